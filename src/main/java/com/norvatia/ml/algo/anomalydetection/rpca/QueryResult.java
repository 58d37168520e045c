package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of one RPCA detection. Indices count from the first scored point (the first point after
 * the history), so with no history they are positions in the input series.
 * <p>
 * Each explanation holds Expected, Actual, Difference, DeviationPercentage and
 * ContextualSignificance. An anomaly whose actual value is above its expected value is an upper
 * anomaly, below it a lower one.
 */
public class QueryResult implements QueryResponse {

	private final List<Integer> anomalies;
	private final Map<Integer, Map<String, Double>> explanation;
	private final Map<Integer, Map<String, Double>> lowerAnomalies;
	private final Map<Integer, Map<String, Double>> upperAnomalies;
	/**
	 * One expected value per scored point.
	 */
	private final double[] expectedValues;

	QueryResult(List<Integer> anomalies, Map<Integer, Map<String, Double>> explanation, Map<Integer, Map<String, Double>> lowerAnomalies, Map<Integer, Map<String, Double>> upperAnomalies, double[] expectedValues) {
		this.anomalies = anomalies;
		this.explanation = explanation;
		this.lowerAnomalies = lowerAnomalies;
		this.upperAnomalies = upperAnomalies;
		this.expectedValues = expectedValues;
	}

	public List<Integer> getAnomalies() {
		return anomalies;
	}

	public Map<Integer, Map<String, Double>> getExplanation() {
		return explanation;
	}

	public Map<Integer, Map<String, Double>> getLowerAnomalies() {
		return lowerAnomalies;
	}

	public Map<Integer, Map<String, Double>> getUpperAnomalies() {
		return upperAnomalies;
	}

	public double[] getExpectedValues() {
		return expectedValues;
	}

	/**
	 * One object: "anomalies" (indices), "upperAnomalies" and "lowerAnomalies" (indices), and
	 * "explanation" keyed by index.
	 */
	@Override
	public JSONArray toJSON() {
		JSONObject result = new JSONObject();
		result.put("anomalies", JsonConverstionUtils.listToJson(anomalies));
		result.put("upperAnomalies", JsonConverstionUtils.listToJson(new ArrayList<>(upperAnomalies.keySet())));
		result.put("lowerAnomalies", JsonConverstionUtils.listToJson(new ArrayList<>(lowerAnomalies.keySet())));
		JSONObject explained = new JSONObject();
		for (Map.Entry<Integer, Map<String, Double>> each : explanation.entrySet()) {
			explained.put(String.valueOf(each.getKey()), new JSONObject(each.getValue()));
		}
		result.put("explanation", explained);
		return new JSONArray().put(result);
	}
}
