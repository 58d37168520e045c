package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follows a feature space that changes between queries. Registered attributes missing from a
 * query become pending deletions (their slot is then filled by the scaling range), and come back
 * when they reappear; unknown attributes become pending additions, which collect one value per
 * query and join the sketch once enough values are seen.
 */
public class DynamicFeatureSpaceAdaptation {

	public DynamicFeatureSpaceAdaptation() {
	}

	/**
	 * Compares the query's attributes with the sketch's attribute order. The query is left as is.
	 */
	public DynamicFeatureSpaceAdaptation(SketchMatrix sketch, JSONObject queryJSON) {
		JSONArray attributeOrder = sketch.getAttributeOrder();
		JSONArray pendingDeletions = new JSONArray();
		for (int eachAttribute = 0; eachAttribute < attributeOrder.length(); eachAttribute++) {
			String attributeName = attributeOrder.getString(eachAttribute);
			if (!queryJSON.has(attributeName))
				pendingDeletions.put(attributeName);
		}
		sketch.setPendingDeletions(pendingDeletions);

		HashMap<String, ArrayList<Double>> pendingAdditions = new HashMap<String, ArrayList<Double>>();
		HashMap<String, ArrayList<Double>> previousAdditions = sketch.getPendingAdditions();
		List<Object> registered = attributeOrder.toList();
		for (String eachKey : queryJSON.keySet()) {
			if (!registered.contains(eachKey) && (previousAdditions == null || !previousAdditions.containsKey(eachKey)))
				pendingAdditions.put(eachKey, new ArrayList<Double>());
		}
		if (!pendingAdditions.isEmpty())
			sketch.updatePendingAdditions(pendingAdditions);
	}

	/**
	 * Appends the eligible features (name to values, oldest first) as new rows of the sketch:
	 * attribute order, feature count, scaling ranges and lookups take them in; the principal
	 * components and sketch matrices get zero rows, so the sketch learns the new features from
	 * later updates.
	 */
	public void incrementalFeatureSpaceSketchUpdate(SketchMatrix sketch, HashMap<String, double[]> eligibleAdditions) {
		int previousFeatures = sketch.getNoOfFeatures();
		int features = previousFeatures + eligibleAdditions.size();
		TreeMap<String, double[]> additions = new TreeMap<String, double[]>(eligibleAdditions);

		double[] scalingRanges = sketch.getScalingRanges();
		double[] minRanges = sketch.getMinRanges();
		if (scalingRanges != null) {
			scalingRanges = Arrays.copyOf(scalingRanges, features);
			minRanges = minRanges == null ? null : Arrays.copyOf(minRanges, features);
		}

		RealMatrix lookUp = sketch.getGranularitySpecificLookUp();
		int lookUpPoints = lookUp == null ? 0 : Math.min(lookUp.getColumnDimension(), MatrixSketchingParameters.RETAIN);
		double[][] newLookUp = new double[features][];
		for (int eachFeature = 0; lookUp != null && eachFeature < previousFeatures; eachFeature++) {
			double[] row = lookUp.getRow(eachFeature);
			newLookUp[eachFeature] = Arrays.copyOfRange(row, row.length - lookUpPoints, row.length);
		}

		int eachFeature = previousFeatures;
		for (Map.Entry<String, double[]> eachAddition : additions.entrySet()) {
			double[] values = eachAddition.getValue();
			sketch.getAttributeOrder().put(eachAddition.getKey());
			if (scalingRanges != null) {
				double min = Arrays.stream(values).min().getAsDouble();
				scalingRanges[eachFeature] = Arrays.stream(values).max().getAsDouble() - min;
				if (minRanges != null)
					minRanges[eachFeature] = min;
			}
			newLookUp[eachFeature] = Arrays.copyOfRange(values, values.length - lookUpPoints, values.length);
			if (sketch.getLookUp() != null) {
				for (HashMap<Integer, ArrayList<Double>> eachDay : sketch.getLookUp().values()) {
					int dayPoints = Math.min(eachDay.get(0).size(), values.length);
					ArrayList<Double> dayValues = new ArrayList<Double>();
					for (int eachValue = values.length - dayPoints; eachValue < values.length; eachValue++)
						dayValues.add(values[eachValue]);
					eachDay.put(eachFeature, dayValues);
				}
			}
			eachFeature++;
		}

		sketch.setNoOfFeatures(features);
		sketch.setScalingRanges(scalingRanges);
		sketch.setMinRanges(minRanges);
		if (lookUp != null)
			sketch.setGranularitySpecificLookUp(MatrixUtils.createRealMatrix(newLookUp));
		sketch.setUReducedDimension(withZeroRows(sketch.getUReducedDimension(), features));
		sketch.setSketchUpdateMatrix(withZeroRows(sketch.getSketchUpdateMatrix(), features));
		sketch.setRandomizedSketchUpdateMatrix(withZeroRows(sketch.getRandomizedSketchUpdateMatrix(), features));
	}

	private static RealMatrix withZeroRows(RealMatrix matrix, int rows) {
		if (matrix == null)
			return null;
		RealMatrix grown = MatrixUtils.createRealMatrix(rows, matrix.getColumnDimension());
		grown.setSubMatrix(matrix.getData(), 0, 0);
		return grown;
	}
}
