/*
 * Holds one series' raw timestamps and values as the same list objects it was given, so the
 * timestamp mutators change those lists directly. findAnomalies runs RPCA outlier detection on the
 * raw values and returns findings keyed by raw timestamp as {timestamp: {name: {a, dp, cs}}}.
 * validate checks one ensemble explanation against the raw data and returns a single entry
 * timestamp map or null. The remaining helpers read, rewrite or pad the ends of the timestamp
 * list.
 */
package com.norvatia.ml.aiops.instantrca;

import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.algo.anomalydetection.rpca.QueryResult;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * <p>
 * Wraps the details of a single time series as a metric
 * </p>
 */
public class Metric {

	// Metric Details
	String name = null;
	long interval = 0L;
	/**
	 * Captured once at construction; replaceInitialTimestamp does not update it, while
	 * getInitialTimestamp reads the list itself.
	 */
	long rawInitialTimestamp = 0L;
	/**
	 * Stays null until setRefinedSeries is called; in InstantRCA.scan only non-pivot metrics
	 * receive one.
	 */
	double[] refinedSeries = null;
	ArrayList<Long> rawTimestamps = null;
	ArrayList<Double> rawSeries = null;

	protected Metric(String name, long interval, ArrayList<Long> rawTimestamps, ArrayList<Double> rawSeries) {

		this.name = name;
		this.interval = interval;
		// The timestamp list must be non-empty here.
		this.rawInitialTimestamp = rawTimestamps.get(0);
		this.rawTimestamps = rawTimestamps;
		this.rawSeries = rawSeries;
	}

	protected JSONObject findAnomalies(double filterBelow, boolean doADFT) throws MLException {

		OutlierDetector od = new OutlierDetector();
		QueryResult result = od.detectOutlier(rawSeries, (new RPCAParameters().setFilterAnomaliesBelow(filterBelow)).setDoADFT(doADFT));
		Map<Integer, Map<String, Double>> explained = result.getExplanation();
		JSONObject rca = new JSONObject();
		for (Integer eachIndex : explained.keySet())
			rca.put(String.valueOf(rawTimestamps.get(eachIndex)), trimExplanation(explained.get(eachIndex)));
		return rca;
	}

	/**
	 * Removes CombinatorialEffect from the caller's map. On an exact timestamp match, Rise is
	 * taken before Fall without rechecking the value. Otherwise the binarySearch insertion point
	 * picks the next raw sample: timestamps [100, 160, 220] and 170 give -3, so index 2. A
	 * timestamp past the last raw sample, as in a group's padded end, takes the last sample.
	 */
	protected TreeMap<Long, JSONObject> validate(long detectedTimestamp, Map<String, Map<String, Double>> explanation, double filterBelow) {
			// The removal changes the caller's map, so in InstantRCA.scan the reported explanation
			// also loses this entry.
			explanation.remove("CombinatorialEffect");
		if (explanation.isEmpty())  
			return null;
		// binarySearch needs rawTimestamps in ascending order for both the exact match and the
		// insertion point.
		int searchIndex = Collections.binarySearch(rawTimestamps, detectedTimestamp);
		double actualValue = 0.0;
		double expectedValue = 0.0;
		long finalTimestamp = rawTimestamps.get((searchIndex >= 0)? searchIndex : Math.min(-1 * (searchIndex+1), rawTimestamps.size() - 1));
		if (searchIndex >= 0) {
			if (explanation.containsKey("Rise"))
				return trimExplanation(explanation.get("Rise"), filterBelow, finalTimestamp);
			else if (explanation.containsKey("Fall"))
				return trimExplanation(explanation.get("Fall"), filterBelow, finalTimestamp);			
		}
		// Validate for Rise or Fall
		searchIndex = Math.min(-1 * (searchIndex+1), rawTimestamps.size() - 1);
		boolean valid = false;
		actualValue = rawSeries.get(searchIndex);
		Map<String, Double> numerics = null;
		// Rise holds only if the raw value is above Expected and Fall only if it is below; when
		// both keys exist, numerics ends up as Fall's map.
		if (explanation.containsKey("Rise")) {
			numerics = explanation.get("Rise");
			expectedValue = numerics.get("Expected");
			if (actualValue > expectedValue) 
				valid = true;
		}
		if (explanation.containsKey("Fall")) {
			numerics = explanation.get("Fall");
			expectedValue = numerics.get("Expected");
			if (actualValue < expectedValue) 
				valid = true;
		}
		if (valid) {
			// Writes the raw value into the caller's map before the deviation is computed from it.
			numerics.replace("Actual", actualValue);
			return trimExplanation(numerics, filterBelow, finalTimestamp);
		}
		return null;
	}

	/**
	 * Formats each value to four decimals under short keys and nests them under the metric name.
	 */
	private JSONObject trimExplanation(Map<String, Double> numerics) {

		JSONObject trimmed = new JSONObject();
		trimmed.put("a", MathUtils.fourDecimalFormat(numerics.get("Actual")));
		trimmed.put("dp", MathUtils.fourDecimalFormat(numerics.get("DeviationPercentage")));
		trimmed.put("cs", MathUtils.fourDecimalFormat(numerics.get("ContextualSignificance")));
		return new JSONObject().put(name, trimmed);				
	}
	private TreeMap<Long, JSONObject> trimExplanation(Map<String, Double> numerics, double filterBelow, long timestamp) {

		HashMap<String, Double> trimmed = new HashMap<String, Double>();
		double actualValue = numerics.get("Actual");
		double expectedValue = numerics.get("Expected");
		double deviationPercentage = 0.0;
		// With Expected at zero, a plain difference replaces the percentage. Example: Actual 110
		// and Expected 100 give 10; Actual 0.1 and Expected 0 give 0.1, dropped when filterBelow
		// is 0.2.
		if (expectedValue != 0.0)
			deviationPercentage = ((actualValue - expectedValue)/expectedValue) * 100 ; 
		else 
			deviationPercentage = actualValue - expectedValue ; 
		if (Math.abs(deviationPercentage) < filterBelow)
			return null;
		trimmed.put("a", MathUtils.fourDecimalFormat(actualValue));
		trimmed.put("dp", MathUtils.fourDecimalFormat(deviationPercentage)); 
		trimmed.put("cs", MathUtils.fourDecimalFormat(numerics.get("ContextualSignificance")));
		TreeMap<Long, JSONObject> timeMapped = new TreeMap<Long, JSONObject>();
		timeMapped.put(timestamp, new JSONObject(trimmed));				
		return timeMapped;
	}

	/**
	 * Finds the closest timestamp above the specified timestamp
	 * @param key query
	 * @return closest timestamp above the query
	 */
	protected long findClosestTimestamp(long key) {

		// Returns the key itself on an exact match, otherwise the next larger raw timestamp.
		// Example: [100, 160, 220] and 170 give 220.
		int searchIndex = Collections.binarySearch(rawTimestamps, key);
		return (searchIndex >= 0) ? key : rawTimestamps.get(-1 * (searchIndex + 1));
	}

	protected void replaceInitialTimestamp(long initialTimestamp) {

		// Only the timestamp changes; the first value stays, so both lists keep the same length.
		rawTimestamps.set(0, initialTimestamp);
	}
	
	protected void addInitialTimestamp(long initialTimestamp) {

		rawTimestamps.add(0, initialTimestamp);
		// Repeats the first value so the series stays as long as the timestamps, padding a flat
		// start.
		rawSeries.add(0, rawSeries.get(0));
	}

	protected void addFinalTimestamp(long finalTimestamp) {

		rawTimestamps.add(finalTimestamp);
		// Repeats the last value so the padded end matches the previous sample.
		rawSeries.add(rawSeries.get(rawSeries.size() - 1));
	}

	/**
	 * Works on a copy and overwrites the first and last positions instead of adding entries.
	 * Example: [100, 160, 220] with 50 and 300 gives [50, 160, 300].
	 */
	protected ArrayList<Long> addInitialFinalTimestamps(long initialTimestamp, long finalTimestamp) {

		ArrayList<Long> addedTime = new ArrayList<Long>(rawTimestamps);
		addedTime.set(0, initialTimestamp);
		addedTime.set(rawTimestamps.size() - 1, finalTimestamp);
		return addedTime;
	}

	protected long getInitialTimestamp() {

		return rawTimestamps.get(0);
	}

	protected long getFinalTimestamp() {

		return rawTimestamps.get(rawTimestamps.size() - 1);
	}

	public String getName() {

		return name;
	}

	public long getInterval() {

		return interval;
	}

	public ArrayList<Long> getRawTimestamps() {

		return rawTimestamps;
	}

	public ArrayList<Double> getRawSeries() {

		return rawSeries;
	}

	public double[] getRefinedSeries() {
		
		return refinedSeries;
	}

	protected Metric setRefinedSeries(double[] refinedSeries) {

		this.refinedSeries = refinedSeries;
		return this;
	}

}
