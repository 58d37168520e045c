/*
 * Carries one PC run's output for a single target: its surviving parents, plus per-link maps of
 * the largest p-value and the smallest absolute statistic, keyed by the link arrays themselves so
 * lookups match by identity.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCResult {
	
	private List<int[]> parents = new ArrayList<int[]>();
	private Map<int[], Double> pMax = new HashMap<int[], Double>();
	private Map<int[], Double> valMin = new HashMap<int[], Double>();
	
	public PCResult(List<int[]> parents, Map<int[], Double> pMax, Map<int[], Double> valMin) {
		this.parents = parents;
		this.pMax = pMax;
		this.valMin = valMin;
	}

	public List<int[]> getParents() {
		return parents;
	}

	public Map<int[], Double> getpMax() {
		return pMax;
	}

	public Map<int[], Double> getValMin() {
		return valMin;
	}
	

}
