package com.norvatia.ml.algo.causalinference.pcmci;

import java.util.ArrayList;
import java.util.List;

/**
 * Subsets of a fixed size drawn from a list of links, in lexicographic order of their indices, so
 * the first subset is domain[0..k-1]. A size of 0 gives one empty subset.
 */
public class Combinations {

	public static List<int[][]> combinations(int[][] domain, int k) {
		List<int[][]> result = new ArrayList<>();

		for (int[] indices : new org.apache.commons.math3.util.Combinations(domain.length, k)) {
			int[][] subset = new int[k][];

			for (int i = 0; i < k; i++) {
				subset[i] = domain[indices[i]];
			}
			result.add(subset);
		}

		return result;
	}
}
