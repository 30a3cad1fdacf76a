/*
 * Describes one candidate fix location: a code fragment, an integer weight and the propagation
 * paths associated with it.
 */
package com.dalvevia.scanner.api.issues;

import com.google.common.collect.Lists;

import java.util.List;

public class BestFixPoint {

	private CodeFragment code;
	private int weight;
	private final List<BestFixPath> paths = Lists.newArrayList();

	public void setCode(CodeFragment code) {
		this.code = code;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public List<BestFixPath> getPaths() {
		return paths;
	}

	public CodeFragment getCode() {
		return code;
	}

	@Override
	public String toString() {
		// Calls code.toString() directly, so code must be set first; with weight 3 the text ends
		// in ", weight=3".
		return code.toString() + ", weight=" + weight;
	}
}
