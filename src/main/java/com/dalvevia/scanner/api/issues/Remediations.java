/*
 * Collects Remediation entries for an issue; IssuesService.remediations treats an empty list as no
 * result.
 */
package com.dalvevia.scanner.api.issues;

import java.util.ArrayList;
import java.util.List;

public class Remediations {
	
	private final List<Remediation> remediations = new ArrayList<>();
	
	public void add(Remediation remediation) {
		remediations.add(remediation);
	}
	
	public List<Remediation> getRemediations(){
		return remediations;
	}

}
