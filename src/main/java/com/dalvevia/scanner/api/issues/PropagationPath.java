/*
 * Holds one propagation path as a mutable list of code fragments that is returned directly.
 */
package com.dalvevia.scanner.api.issues;

import java.util.ArrayList;
import java.util.List;

public class PropagationPath {
	private final List<CodeFragment> fragments = new ArrayList<>();

	public List<CodeFragment> getFragments() {
		return fragments;
	}
}
