/*
 * Describes a diagnostic for an issue: the code fragment, the rule and the detector that produced
 * it, a review kind, the propagation paths involved, and nested diagnostics listed as causes,
 * which form a tree.
 */
package com.dalvevia.scanner.api.issues;

import java.util.ArrayList;
import java.util.List;

public class Diagnostic {

	public enum ReviewKind {
		SYMPTOM, COUNTERMEASURE, VULNERABILITY, SMELL
	}
	
	private ReviewKind kind;
	private final CodeFragment code;
	private final String rule;
	private final Detector detector;
	private final List<PropagationPath> paths;
	private final List<Diagnostic> causes;

	public Diagnostic(CodeFragment code, String rule, Detector detector) {
		this.code = code;
		this.rule = rule;
		// Every new diagnostic starts as a SYMPTOM; kind is the only field that can change after
		// construction.
		this.kind = ReviewKind.SYMPTOM;
		this.detector = detector;
		causes = new ArrayList<>();
		paths = new ArrayList<>();
	}

	public void setKind(ReviewKind kind) {
		this.kind = kind;
	}

	public ReviewKind getKind() {
		return kind;
	}

	public CodeFragment getCode() {
		return code;
	}

	public String getRule() {
		return rule;
	}

	public Detector getDetector() {
		return detector;
	}

	public List<PropagationPath> getPaths() {
		return paths;
	}

	public List<Diagnostic> getCauses() {
		return causes;
	}

}
