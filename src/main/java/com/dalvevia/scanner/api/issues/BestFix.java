/*
 * Holds a symptom description and the list of fix points proposed for it, as returned by
 * IssuesService.bestfix.
 */
package com.dalvevia.scanner.api.issues;

import java.util.ArrayList;
import java.util.List;

public class BestFix {

	private String symptom;
	private List<BestFixPoint> fixPoints = new ArrayList<>();

	public String getSymptom() {
		return symptom;
	}

	public List<BestFixPoint> getFixPoints() {
		return fixPoints;
	}

	public void setSymptom(String symptom) {
		this.symptom = symptom;
	}

	public void setFixPoints(List<BestFixPoint> fixPoints) {
		this.fixPoints = fixPoints;
	}

}
