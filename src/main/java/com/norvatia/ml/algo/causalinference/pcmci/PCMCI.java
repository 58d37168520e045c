/*
 * Discovers time-lagged causal links among attributes in two stages. A PC stage prunes, for each
 * selected target variable, its candidate lagged parents using conditional independence tests of
 * growing condition size. An MCI stage then tests each candidate again, conditioned on the
 * target's and the candidate's own surviving parents. runPCMCI runs runPCStable and then runMCI.
 * Both stages fan out over selectedVariables with a parallel stream and collect results in the
 * shared allParents, pMax, valMin and significantLinks fields, so writes to them are guarded or go
 * to a concurrent map. A link is an int pair {variable, negative lag}, and dataList holds one list
 * of values per attribute.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class PCMCI {

	private double[][] data;
	private static final int MAX_CONDITIONS = 10;
	private static final int MAX_COND_DIMENSION = 3;

	public enum CondTest {

		PAR_CORR
	};

	public enum Significance {

		ANALYTIC, FIXED_THRESHOLD
	};

	private ArrayList<ArrayList<Double>> dataList = null;
	private CondTest condTest = CondTest.PAR_CORR;
	private ConditionalIndependenceTest condIndTest;
	private int dataPoints;
	private int attributes;
	private List<Integer> selectedVariables;
	/**
	 * Per target variable, the largest p-value and the smallest absolute statistic each candidate
	 * link reached in the PC run of the chosen alpha; keyed by the link arrays themselves, so
	 * lookups match by array identity.
	 */
	private Map<Integer, Map<int[], Double>> pMax = new HashMap<Integer, Map<int[], Double>>();
	private Map<Integer, Map<int[], Double>> valMin = new HashMap<Integer, Map<int[], Double>>();
	/**
	 * Surviving parents per variable, strongest first; concurrent because parallel workers write
	 * it in forEachVariable.
	 */
	private ConcurrentHashMap<Integer, List<int[]>> allParents = new ConcurrentHashMap<Integer, List<int[]>>();
	/**
	 * Significant links found by MCI, keyed by the target's attribute name, or by its index as a
	 * string when no names are given.
	 */
	private HashMap<String, List<SignificantLinks>> significantLinks = new HashMap<String, List<SignificantLinks>>();
	private String[] attributeNames = null;

	/**
	 * Expects dataList as one inner list per attribute, all of the same length; an empty dataList
	 * fails at get(0). attributeNames, if given, is indexed by attribute number when naming links.
	 */
	public PCMCI(ArrayList<ArrayList<Double>> dataList, String[] attributeNames, CondTest condTest,
			List<Integer> selectedVariables) throws MLException {
		this.dataList = dataList;
		this.attributeNames = attributeNames;
		this.condTest = condTest;

		if (condTest == CondTest.PAR_CORR) {

			condIndTest = new ParCorr();
		}

		dataPoints = dataList.get(0).size();
		attributes = dataList.size();
		setSelectedVariables(selectedVariables);
	}

	/**
	 * Takes rows as data points and columns as attributes and transposes them, so dataList holds
	 * one list per attribute as in the other constructor; attributeNames stays null, so links are
	 * named by index.
	 */
	public PCMCI(double[][] data, CondTest condTest, List<Integer> selectedVariables) throws MLException {
		RealMatrix dataMatrix = MatrixUtils.createRealMatrix(data);
		double[][] transposed = dataMatrix.transpose().getData();

		dataList = new ArrayList<>();

		for (int eachRow = 0; eachRow < transposed.length; eachRow++) {

			List<Double> eachAttribute = Arrays.stream(transposed[eachRow]).boxed().collect(Collectors.toList());
			dataList.add(new ArrayList<Double>(eachAttribute));
		}

		dataPoints = dataList.get(0).size();
		attributes = dataList.size();

		this.condTest = condTest;

		if (condTest == CondTest.PAR_CORR) {

			condIndTest = new ParCorr();
		}

		setSelectedVariables(selectedVariables);

//		data structure for storing attributes
//		row = data points
//		col = dimensions(attributes)
//		[1,0.7,1,0.8]
//		[2,0.5,2,0.7]
//		[3,0.1,3.8,0.9]
//		[4,0.9,1,0.8]
	}

	public double[][] getData() {
		return data;
	}

	public ArrayList<ArrayList<Double>> getDataList() {
		return dataList;
	}

	public CondTest getCondTest() {
		return condTest;
	}

	public int getDataPoints() {
		return dataPoints;
	}

	public int getN() {
		return attributes;
	}

	public List<Integer> getSelectedVariables() {
		return selectedVariables;
	}

	public Map<String, List<SignificantLinks>> getSignificantLinks() {
		return significantLinks;
	}

	/**
	 * Null selects every attribute; otherwise each index is range-checked and copied in the given
	 * order, duplicates included, and the first out-of-range index throws BAD_REQUEST.
	 */
	private void setSelectedVariables(List<Integer> selectedVariables) throws MLException {
		this.selectedVariables = new ArrayList<Integer>();

		if (selectedVariables == null) {
			IntStream.range(0, attributes).forEach(x -> this.selectedVariables.add(x));
		} else {
			for (int i = 0; i < selectedVariables.size(); i++) {
				int var = selectedVariables.get(i);

				if (var < 0 || var >= attributes) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"Selected attributes must lie between 0 and attributes - 1", null);
				} else {
					this.selectedVariables.add(var);
				}
			}
		}
	}

	/**
	 * Returns every size-dim set of condition links drawn from the other current parents. The list
	 * passed in is a copy, so removing the tested parent does not affect the caller; contains and
	 * remove match by array identity, which works because parent comes from that same list.
	 */
	private List<int[][]> iterConditions(int[] parent, int dim, List<int[]> allParents) {
		if (allParents.contains(parent)) {
			allParents.remove(parent);
		}

		int[][] domain = new int[allParents.size()][];
		domain = allParents.toArray(domain);
		return Combinations.combinations(domain, dim);

	}

	/**
	 * Orders links by absolute statistic, strongest first: values {a: 0.2, b: -0.6} give [b, a].
	 */
	private List<int[]> sortParents(Map<int[], Double> parentsStatisticMap) {
		return parentsStatisticMap.entrySet().stream()
				.sorted((val1, val2) -> Double.compare(Math.abs(val2.getValue()), Math.abs(val1.getValue())))
				.map(x -> x.getKey()).collect(Collectors.toList());
	}

	/**
	 * With no map given, each selected variable gets every other variable at each lag
	 * tauMin..tauMax as {var, -lag}, with no self-links; for 3 attributes, lags 1..2 and variable
	 * 0 that is {1,-1},{1,-2},{2,-1},{2,-2}. A given map is copied shallowly and only validated:
	 * keys and link variables must be valid indices and each absolute lag must lie within
	 * tauMin..tauMax, else BAD_REQUEST.
	 */
	private Map<Integer, List<int[]>> getSelectedLinks(int tauMin, int tauMax,
			Map<Integer, List<int[]>> selectedLinks) throws MLException {
		Map<Integer, List<int[]>> selectedLinksTemp = null;

		if (selectedLinks == null) {
			selectedLinksTemp = new HashMap<Integer, List<int[]>>();
			for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
				if (selectedVariables.contains(eachVariable)) {

					List<int[]> links = new ArrayList<>();

					for (int var = 0; var < attributes; var++) {
						if (eachVariable != var) {
							for (int lag = tauMin; lag <= tauMax; lag++) {
								links.add(new int[] { var, -lag });
							}
						}
					}

					selectedLinksTemp.put(eachVariable, links);
				}
			}
		} else {
			selectedLinksTemp = new HashMap<>(selectedLinks);
			for (Map.Entry<Integer, List<int[]>> entry : selectedLinksTemp.entrySet()) {
				int var = entry.getKey();

				if (var < 0 || var >= attributes) {
					throw new MLException(StatusCode.BAD_REQUEST, "Variables should lie between 0 and attributes-1!",
							null);
				}

				for (int[] link : entry.getValue()) {

					if (link[0] < 0 || link[0] >= attributes) {
						throw new MLException(StatusCode.BAD_REQUEST,
								"Variables should lie between 0 and attributes-1!", null);
					}

					if (Math.abs(link[1]) < tauMin || Math.abs(link[1]) > tauMax) {
						throw new MLException(StatusCode.BAD_REQUEST,
								"Absolute value of lag should lie between tauMin and tauMax!", null);
					}

				}

			}
		}

		return selectedLinksTemp;
	}

	/**
	 * PC pruning for one target at one alpha. Round condsDim tests each remaining parent against
	 * the target at lag 0 under condition sets of that size, at most maxCombinations of them. The
	 * loop stops past maxCondDim or once fewer than condsDim other parents remain, so 3 parents
	 * with maxCondDim 3 run rounds 0, 1 and 2.
	 */
	private PCResult runPCStableSingle(int index, int tauMin, int tauMax, double pcAlpha, int maxCondDim,
			int maxCombinations, List<int[]> selectedLinks) throws MLException {
		List<int[]> parents = new ArrayList<>(selectedLinks);
		List<int[]> nonsigParents = new ArrayList<>();
		Map<int[], Double> parentsValues = new HashMap<>();
		// These shadow the fields of the same names; they hold this run's per-link extremes, which
		// forEachVariable stores per variable.
		Map<int[], Double> pMax = new HashMap<>();
		Map<int[], Double> valMin = new HashMap<>();
		int combIndex, parentIndex;
		int condsDim = 0;
		while ((condsDim <= maxCondDim) && (parents.size() - 1 >= condsDim)) {
			nonsigParents.clear();

			for (parentIndex = 0; parentIndex < parents.size(); parentIndex++) {

				int[] parent = parents.get(parentIndex);

				List<int[][]> combinations = iterConditions(parent, condsDim, new ArrayList<>(parents));
				for (combIndex = 0; combIndex < combinations.size() && combIndex < maxCombinations; combIndex++) {

					int[][] z = combinations.get(combIndex);

					List<int[]> zList = Arrays.stream(z).collect(Collectors.toList());

					List<int[]> y = new ArrayList<>();
					y.add(new int[] { index, 0 });
					List<int[]> x = new ArrayList<>();
					x.add(parent);
					Map<String, Double> testResults = condIndTest.runTest(condTest, x, y, zList, tauMax,
							DataProcessing.CutOff.TWO_TAU_MAX, Significance.ANALYTIC, 0.1, dataList);

					if (testResults != null) {
						double value = testResults.get("Value");
						double pValue = testResults.get("PValue");

						// pmax and valMin
						if (parentsValues.containsKey(parent)) {
							// Tracks the weakest absolute statistic a parent showed; a NaN value
							// keeps the previous one.
							parentsValues.put(parent, Double.isNaN(value) ? parentsValues.get(parent)
									: Math.min(Math.abs(value), parentsValues.get(parent)));

						} else {
							parentsValues.put(parent, Math.abs(value));
						}
						if (pMax.containsKey(parent)) {
							pMax.put(parent, Math.max(Math.abs(pValue), (pMax.get(parent))));
						} else {
							pMax.put(parent, Math.abs(pValue));
						}
						if (valMin.containsKey(parent)) {
							valMin.put(parent, Math.min(Math.abs(value), (valMin.get(parent))));
						} else {
							valMin.put(parent, Math.abs(value));
						}
						// One condition set that makes the parent independent is enough to drop
						// it, so its remaining sets are skipped.
						if (pValue > pcAlpha) {
							nonsigParents.add(parent);
							break;
						}
					}
				}
			}

			for (int[] parent : nonsigParents) {
				parentsValues.remove(parent);
			}
			// The next round's parents are exactly the links still in parentsValues, re-sorted so
			// the strongest come first and are used first as conditions.
			parents = sortParents(parentsValues);
			condsDim++;
		}
		return new PCResult(parents, pMax, valMin);
	}

	private Map<Integer, List<int[]>> runPCStable(int tauMin, int tauMax, double[] pcAlpha, int maxCondDim,
			int maxCombinations, Map<Integer, List<int[]>> selectedLinks) throws MLException {
		if (tauMin < 0 || tauMax < tauMin) {
			throw new MLException(StatusCode.BAD_REQUEST, "Condition 0 <= tau_min <= tau_max does not hold!", null);
		}

		if (maxCombinations <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "maxCombinations must be greater than 0!", null);
		}

		if (maxCondDim < 0) {
			// Defaults to half the candidate count, capped at MAX_COND_DIMENSION. For example, 4
			// attributes with lags 1..2 give 4, which is capped to 3.
			maxCondDim = (attributes * (tauMax - tauMin + 1)) / 2;
			maxCondDim = Math.min(maxCondDim, MAX_COND_DIMENSION);
		}

		double[] pcAlphaCopy = null;
		boolean selectOptimalAlpha = true;

		// No alphas means trying 0.05 and 0.1 and picking one by score; a single given alpha turns
		// the selection off, and more than one keeps it on.
		if (pcAlpha == null) {
			pcAlphaCopy = new double[] { 0.05, 0.1 };
		} else {

			if (pcAlpha.length == 1) {
				selectOptimalAlpha = false;
			}

			pcAlphaCopy = pcAlpha.clone();

		}

		ConditionalIndependenceTest test = null;

		if (condTest == CondTest.PAR_CORR) {

			test = new ParCorr();
		}

		// maxCondDim is reassigned above, so the lambda cannot capture it; these effectively final
		// copies are what the workers see.
		double[] pcAlphaOptimal = pcAlphaCopy;
		int maxCondDimOptimal = maxCondDim;
		boolean chooseOptimalAlpha = selectOptimalAlpha;
		ConditionalIndependenceTest independenceTest = test;
		Map<Integer, List<int[]>> selected = getSelectedLinks(tauMin, tauMax, selectedLinks);

		// Variables left out of the selection keep no parents, and the MCI stage still finds a list.
		IntStream.range(0, attributes).forEach(x -> allParents.put(x, new ArrayList<>()));
		// Holds the first exception any worker throws; it is rethrown once the whole parallel
		// stream has finished.
		AtomicReference<MLException> error = new AtomicReference<>();
		selectedVariables.parallelStream().forEach(j -> {

			try {
				forEachVariable(j, tauMin, tauMax, pcAlphaOptimal, maxCondDimOptimal, maxCombinations,
						chooseOptimalAlpha, independenceTest, selected);
			} catch (MLException e) {
				error.compareAndSet(null, e);
			}

		});
		if (error.get() != null) {
			throw error.get();
		}

		return allParents;

	}

	/**
	 * Runs the PC stage for one variable at each alpha. With selection on, each result is scored
	 * by the test's model selection criterion and the lowest score wins, ties keeping the earlier
	 * alpha. With selection off, optIndex stays 0, so the first alpha is used. The winning
	 * parents, pMax and valMin are stored under the variable.
	 */
	public void forEachVariable(int variable, int tauMin, int tauMax, double[] pcAlphaCopy, int maxCondDim,
			int maxCombinations, boolean selectOptimalAlpha, ConditionalIndependenceTest test,
			Map<Integer, List<int[]>> selectedLinks) throws MLException {
		// The selected links of the variable are its candidates; a variable missing from a given
		// map has none. With no map given, getSelectedLinks lists every other variable at each lag.
		List<int[]> links = selectedLinks.getOrDefault(variable, new ArrayList<>());

		Map<Double, PCResult> results = new HashMap<>();
		double minScore = Double.MAX_VALUE;
		double score = 0;
		int optIndex = 0;
		for (int iscore = 0; iscore < pcAlphaCopy.length; iscore++) {
			double pcAlphaHere = pcAlphaCopy[iscore];
			PCResult result = runPCStableSingle(variable, tauMin, tauMax, pcAlphaHere, maxCondDim, maxCombinations,
					links);

			results.put(pcAlphaHere, result);
			if (selectOptimalAlpha) {
				score = test.getModelSelectionCriteria(dataList, variable, result.getParents(), tauMax);

				if (score < minScore) {
					minScore = score;
					optIndex = iscore;
				}
			}
		}
		double optimalAlpha = pcAlphaCopy[optIndex];

		// allParents is a ConcurrentHashMap, so this put needs no lock.
		allParents.put(variable, results.get(optimalAlpha).getParents());
		// called from a parallel stream, so the plain maps need guarding
		synchronized (valMin) {
			valMin.put(variable, results.get(optimalAlpha).getValMin());
		}
		synchronized (pMax) {
			pMax.put(variable, results.get(optimalAlpha).getpMax());
		}

	}

	/**
	 * MCI stage: each selected variable's candidates are re-tested in parallel through
	 * forEachVariableMCI, then links that also appear in the reverse direction are removed.
	 * parents must hold an entry for each variable reached, as runPCStable provides for every
	 * attribute.
	 */
	private HashMap<String, List<SignificantLinks>> runMCI(int tauMin, int tauMax, int maxCondsPX, int maxCondsPY,
			double alpha, Map<Integer, List<int[]>> selectedLinks, Map<Integer, List<int[]>> parents, double threshold)
			throws MLException {

		if (tauMin < 0 || tauMax < tauMin) {
			throw new MLException(StatusCode.BAD_REQUEST, "Condition 0 <= tau_min <= tau_max does not hold!", null);
		}

		if (parents == null) {
			throw new MLException(StatusCode.BAD_REQUEST, "Parents should not be null!", null);
		}

		if (maxCondsPX < 1) {
			// Defaults to the candidate count capped at MAX_CONDITIONS. For example, 3 attributes
			// with lags 0..5 give 18, which is capped to 10.
			maxCondsPX = attributes * (tauMax - tauMin + 1);
			maxCondsPX = Math.min(maxCondsPX, MAX_CONDITIONS);
		}

		// Same default and cap as maxCondsPX.
		if (maxCondsPY < 1) {
			maxCondsPY = attributes * (tauMax - tauMin + 1);
			maxCondsPY = Math.min(maxCondsPY, MAX_CONDITIONS);
		}

		int maxCondPX = maxCondsPX;
		int maxCondPY = maxCondsPY;
		Map<Integer, List<int[]>> selected = getSelectedLinks(tauMin, tauMax, selectedLinks);
		AtomicReference<MLException> error = new AtomicReference<>();

		selectedVariables.parallelStream().forEach(j -> {

			try {

				forEachVariableMCI(j, tauMin, tauMax, maxCondPX, maxCondPY, alpha, selected, parents, threshold);
			} catch (MLException e) {
				error.compareAndSet(null, e);
			}

		});
		if (error.get() != null) {
			throw error.get();
		}

		// Keeps a link unless its parent lists this key back; a parent with no entry keeps it.
		// Links found in both directions are dropped, and keys left with no links are omitted.
		HashMap<String, List<SignificantLinks>> modifiedResults = new HashMap<String, List<SignificantLinks>>();
		Set<String> keys = significantLinks.keySet();
		String parent;
		int count;
		for (String eachKeys : keys) {
			List<SignificantLinks> links = significantLinks.get(eachKeys);

			List<SignificantLinks> newLinks = new ArrayList<SignificantLinks>();

			for (SignificantLinks eachLinks : links) {

				if (eachLinks.getParents() == null) {

					continue;
				}
				parent = eachLinks.getParents();
				List<SignificantLinks> parentsOfParents = significantLinks.get(parent);

				if (parentsOfParents == null) {
					newLinks.add(eachLinks);
					continue;
				}
				count = 0;
				for (SignificantLinks eachParentsOfParents : parentsOfParents) {

					if (eachParentsOfParents.getParents().equals(eachKeys)) {

						count++;
						break;
					}
				}

				if (count == 0) {
					newLinks.add(eachLinks);
				}
			}
			if (!newLinks.isEmpty()) {

				modifiedResults.put(eachKeys, newLinks);
			}

		}

		return modifiedResults;

	}

	/**
	 * Conditions on at most maxCondsPY of the target's parents and at most maxCondsPX of the
	 * candidate's parents; since the parent lists are sorted strongest first, the cap keeps the
	 * strongest.
	 */
	public void forEachVariableMCI(int variable, int tauMin, int tauMax, int maxCondsPX, int maxCondsPY, double alpha,
			Map<Integer, List<int[]>> selectedLinks, Map<Integer, List<int[]>> parents, double threshold)
			throws MLException {

		List<int[]> parentList = new ArrayList<>();

		List<int[]> condY = null;
		if (parents.get(variable).size() <= maxCondsPY) {

			condY = new ArrayList<int[]>(parents.get(variable));
		} else {

			condY = parents.get(variable).subList(0, maxCondsPY);
		}

		int[] currentNode = new int[] { variable, 0 };
		List<int[]> x, y;

		// Only the selected links of the variable are tested.
		parentList.addAll(selectedLinks.getOrDefault(variable, new ArrayList<>()));
		List<SignificantLinks> links = new ArrayList<>();
		for (int count = 0; count < parentList.size(); count++) {
			SignificantLinks link = null;
			int[] parent = parentList.get(count);
			List<int[]> condX = null;
			if (parents.get(parent[0]).size() <= maxCondsPX) {

				condX = new ArrayList<int[]>(parents.get(parent[0]));
			} else {
				condX = parents.get(parent[0]).subList(0, maxCondsPX);
			}
			// Shifts the candidate's own parents by the candidate's lag, giving their time
			// relative to the target: for candidate {2,-1}, its parent {0,-2} becomes {0,-3}.
			List<int[]> condXLagged = condX.stream().map(e -> new int[] { e[0], e[1] + parent[1] })
					.collect(Collectors.toList());

			// The candidate is removed from the conditions so it is not conditioned on itself;
			// lagged candidate-parents are then added unless an equal pair is already present.
			List<int[]> z = condY.stream().filter(e -> (e[0] != parent[0] || e[1] != parent[1]))
					.collect(Collectors.toList());

			for (int[] condxlag : condXLagged) {
				if (z.stream().filter(e -> (e[0] == condxlag[0] && e[1] == condxlag[1])).count() == 0) {

					z.add(condxlag);
				}
			}

			x = new ArrayList<int[]>();
			x.add(parent);
			y = new ArrayList<int[]>();

			y.add(currentNode);
			int[] x0 = x.get(0);
			int i = x0[0];
			// Links record the absolute lag, so {1,-2} is reported as lag 2 of attribute 1.
			int tau = Math.abs(x0[1]);

			Map<String, Double> result = condIndTest.runTest(condTest, x, y, z, tauMax,
					DataProcessing.CutOff.TWO_TAU_MAX, Significance.ANALYTIC, 0.0, dataList);

			if (result != null) {
				double pValue = 2;
				// A link is kept only if Value is at least threshold and PValue is at most alpha;
				// with threshold 0.1 and alpha 0.05, Value 0.3 with PValue 0.01 is kept, while
				// Value 0.3 with PValue 0.2 is not.
				if (result.get("Value") >= threshold) {
					if (result.get("PValue") <= alpha) {
						pValue = result.get("PValue");

						link = new SignificantLinks((attributeNames == null) ? String.valueOf(i) : attributeNames[i], tau,
								pValue, result.get("Value"));
						links.add(link);
					}
				}
			}

		}

		// A target with no significant links gets no entry, which the reverse-direction filter in
		// runMCI treats as a parent with no links, keeping links to it.
		if (!links.isEmpty()) {

			// called from a parallel stream, so the shared map needs guarding
			synchronized (significantLinks) {
				significantLinks.put(
						(attributeNames == null) ? String.valueOf(currentNode[0]) : attributeNames[currentNode[0]],
						links);
			}
		}

	}

	/**
	 * Public entry: runs PC then MCI with the same lags and selected links, feeding PC's parents
	 * into MCI. A negative maxCondDim and maxConds values below 1 fall back to capped defaults,
	 * and a null pcAlpha tries 0.05 and 0.1.
	 */
	public HashMap<String, List<SignificantLinks>> runPCMCI(int tauMin, int tauMax, int maxCondsPX, int maxCondsPY,
			int maxCondDim, int maxCombinations, double[] pcAlpha, double alpha,
			Map<Integer, List<int[]>> selectedLinks, double threshold) throws MLException {

		Map<Integer, List<int[]>> allParents = runPCStable(tauMin, tauMax, pcAlpha, maxCondDim, maxCombinations,
				selectedLinks);
		return runMCI(tauMin, tauMax, maxCondsPX, maxCondsPY, alpha,
				selectedLinks, allParents, threshold);
	}

}
