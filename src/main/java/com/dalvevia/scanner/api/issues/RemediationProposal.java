/*
 * Holds the detector behind a proposal, the remediations listed as its causes, and example code
 * fragments; both lists are final and are changed in place through their getters.
 */
package com.dalvevia.scanner.api.issues;

import java.util.ArrayList;
import java.util.List;

public class RemediationProposal {
	private Detector detector;
	private final List<Remediation> causes = new ArrayList<>();
	private final List<CodeFragment> examples = new ArrayList<>();
	
	public void setDetector(Detector detector) {
		this.detector = detector;
	}
	
	public Detector getDetector() {
		return detector;
	}
	
	public List<Remediation> getCauses() {
		return causes;
	}
	
	public List<CodeFragment> getExamples() {
		return examples;
	}
}
