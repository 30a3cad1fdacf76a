/*
 * Pairs a countermeasure text with proposals for applying it; a proposal's causes are themselves
 * Remediation objects, so the two types nest recursively.
 */
package com.dalvevia.scanner.api.issues;

import java.util.ArrayList;
import java.util.List;

public class Remediation {
	private String countermeasure;
	private List<RemediationProposal> proposals = new ArrayList<>();

	public void setCountermeasure(String countermeasure) {
		this.countermeasure = countermeasure;
	}

	public void setProposals(List<RemediationProposal> proposals) {
		this.proposals = proposals;
	}

	public List<RemediationProposal> getProposals() {
		return proposals;
	}

	public String getCountermeasure() {
		return countermeasure;
	}
}
