/*
 * Builds a root-cause JSON for one metricset level: the records are split by their first column
 * into per-metric time series, the series are checked for anomalies, and the findings are gathered
 * into one object keyed by timestamp string. The type of filterBelow picks one of three
 * constructors. The double one runs each metric on its own and merges the results. The int one
 * refines every metric onto the interval most metrics share and runs one multivariate detection.
 * The long one groups metrics by interval and runs findAnomalies once per group, and callers read
 * the outcome through the getters after construction.
 */
package com.norvatia.ml.aiops.instantrca;

import com.norvatia.ml.algo.anomalydetection.ensemble.AnomalyDetectionExecutor;
import com.norvatia.ml.algo.anomalydetection.ensemble.AnomalyDetectionParameters;
import com.norvatia.ml.algo.anomalydetection.ensemble.QueryResult;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

public class MetricLevel {
	
	private String[] levelHierarchy = null;
	
	/**
	 * Maps a timestamp string to a JSONObject of metric name to that metric's validated
	 * explanation.
	 */
	private JSONObject rca = null;
	
	/**
	 * Names of metrics whose extraction threw MLException; in the double constructor, a failing
	 * per-metric anomaly search also lands here.
	 */
	private JSONArray discards = null;
	
	/**
	 * This constructor finds the anomalies of each metric separately and merges them into the RCA.
	 * @param levelHierarchy the name array of the current metricset hierarchy.
	 * @param records the list of the time-series data for the current metricset.
	 * @throws MLException 
	 */
	protected MetricLevel(String[] levelHierarchy, List<String[]> records, double filterBelow, boolean doADFT) throws MLException {
		this.levelHierarchy = levelHierarchy; 
		rca = new JSONObject();
		// One TimeSeriesData serves every metric; its time and values are read right after each
		// extraction, before the next metric is extracted.
		TimeSeriesData tsData = new TimeSeriesData();
		HashMap<String, ArrayList<String[]>> data2D = groupByIndex1Level(records);
		Set<String> data2DKeySet = data2D.keySet();
		Metric metric = null;
		JSONObject eachRCA = null;
		discards = new JSONArray();
		
		for(String eachMetric : data2DKeySet) {
			try {
				// An MLException here or from findAnomalies skips only this metric and records its
				// name; rca keeps whatever earlier metrics added.
				tsData.univariateExtraction(data2D.get(eachMetric), InstantRCA.RECORD_MIN_LIMIT);
				// The interval is given as 0L because this path never refines onto a shared grid.
				metric = new Metric(eachMetric, 0L, (ArrayList<Long>) tsData.getTime(), (ArrayList<Double>) tsData.getDoubleList());
				eachRCA = metric.findAnomalies(filterBelow, doADFT);
				// to combine two rca JSONObject
				for(String eachTime : eachRCA.keySet()) {
					// When two metrics report the same timestamp, their inner entries are merged
					// into the existing object, a later metric overwriting an equal inner key;
					// {"t":{"a":x}} plus {"t":{"b":y}} gives {"t":{"a":x,"b":y}}.
					if(rca.has(eachTime)) {
						JSONObject eachRCASet = eachRCA.getJSONObject(eachTime);
						for(String eachL1 : eachRCASet.keySet()) {
							rca.getJSONObject(eachTime).put(eachL1, eachRCASet.get(eachL1));
						}
					}
					else 
						rca.put(eachTime, eachRCA.get(eachTime));
				}
				
			}
			catch(MLException mlException) {
				discards.put(eachMetric);
			}
		}
	}
	
	/**
	 * This constructor refines all metrics to the most recurrent interval and finds their anomalies together.
	 * @param levelHierarchy the name array of the current metricset hierarchy.
	 * @param records the list of the time-series data for the current metricset.
	 * @throws MLException 
	 */
	protected MetricLevel(String[] levelHierarchy, List<String[]> records, int filterBelow) throws MLException {
		this.levelHierarchy = levelHierarchy;
		TimeSeriesData tsData = new TimeSeriesData();
		ArrayList<Long> time = null;
		ArrayList<Double> series = null;
		// Counts how many metrics share each interval, measured in TIME_CHUNK units; the map on
		// the next line lists their names for choosing the pivot.
		HashMap<Long, Integer> intervalFrequencies = new HashMap<Long, Integer>();
		HashMap<Long, ArrayList<String>> intervalMetricIndex = new HashMap<Long, ArrayList<String>>();
		ArrayList<String> metricList = null;
		
		long currentInterval = Long.MAX_VALUE;
		long initialTimestamp = 0L;
		long finalTimestamp = 0L;
		
		HashMap<String, Metric> metricDB = new HashMap<String, Metric>();
		
		HashMap<String, ArrayList<String[]>> data2D = groupByIndex1Level(records);
		Set<String> data2DKeySet = data2D.keySet();
		
		for(String metric : data2DKeySet) {
			
			try {
				tsData.univariateExtraction(data2D.get(metric), InstantRCA.RECORD_MIN_LIMIT);
			}
			catch(MLException mlException) {
				// discards starts null in this constructor, so the first failure raises
				// NullPointerException and the handler creates the array.
				try {
					discards.put(metric);
				}
				catch(NullPointerException nPE) {
					discards = new JSONArray();
					discards.put(metric);
				}
				continue;
			}
			time = (ArrayList<Long>) tsData.getTime();
			series = (ArrayList<Double>) tsData.getDoubleList();
			
			// interval in minutes
			currentInterval = (long) Math.ceil(RefineTimeSeries.mostRecurrentLeastInterval(time) * 1.0/InstantRCA.TIME_CHUNK);
			
			// Here the Metric gets its interval in chunk units, whereas the long constructor
			// passes milliseconds.
			metricDB.put(metric, new Metric(metric, currentInterval, time, series));
			
			if(intervalFrequencies.containsKey(currentInterval)) {
				intervalFrequencies.replace(currentInterval, intervalFrequencies.get(currentInterval)+1);
				intervalMetricIndex.get(currentInterval).add(metric);
			}
			else { 
				intervalFrequencies.put(currentInterval, 1); 
				metricList = new ArrayList<String>();
				metricList.add(metric);
				intervalMetricIndex.put(currentInterval, metricList);
			}
			
			// currentInterval is reused as scratch for the metric's last timestamp, so
			// finalTimestamp ends as the latest last timestamp across all extracted metrics of
			// every interval.
			currentInterval = time.get(time.size() - 1);
			if(currentInterval > finalTimestamp)
				finalTimestamp = currentInterval;
		}
		
		// With no extractable metric the constructor returns and rca stays null.
		if(metricDB.isEmpty()) return;
		
		currentInterval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies);
		
		// Converts the chosen chunk count back to a time span, e.g. 3 chunks become 3 *
		// TIME_CHUNK.
		long interval = currentInterval * InstantRCA.TIME_CHUNK;
		
		TreeMap<Long, String> initialTimestampIndex = new TreeMap<>();
		
		// The pivot is the metric with the earliest start among those of the chosen interval only;
		// on equal starts the name put last replaces the earlier one.
		for(String eachMetric : intervalMetricIndex.get(currentInterval)) {
			initialTimestampIndex.put(metricDB.get(eachMetric).getInitialTimestamp(), eachMetric);
		}
		
		initialTimestamp = initialTimestampIndex.firstKey();
		
		String pivotMetricName = initialTimestampIndex.firstEntry().getValue();
		
		// Stretches the end so the span is a whole number of intervals: start 0, end 250000,
		// interval 60000 leaves remainder 10000, so the end becomes 300000.
		long remainder = (finalTimestamp - initialTimestamp) % interval;
		if(remainder > 0)
			finalTimestamp = finalTimestamp + interval - remainder;
				
		Metric pivotMetric = metricDB.get(pivotMetricName);
		Metric eachMetric = null;
		
		ArrayList<Long> timeForRefining = null;
		// The pivot is refined first; its refined timestamps become the row times, and the matrix
		// gets one row per timestamp and one column per metric, pivot included.
		timeForRefining = pivotMetric.addInitialFinalTimestamps(initialTimestamp, finalTimestamp);
		
		RefineTimeSeries refine = new RefineTimeSeries(timeForRefining, new ArrayList<Double>(pivotMetric.getRawSeries()), interval, false, InstantRCA.FILL_FRACTION);
		
		long[] refinedTimestamps = refine.getTime();
		double[] refinedSeries = refine.getSeries();
		RealMatrix matrix = MatrixUtils.createRealMatrix(refinedTimestamps.length, metricDB.size());
		
		int eachColumn = 0;
		
		matrix.setColumn(eachColumn, refinedSeries);
		
		// Removing the pivot lets the loop fill columns 1 onward with the other metrics; it is put
		// back afterwards so validation can find it by name.
		metricDB.remove(pivotMetricName);
		
		// Names are listed in column order, pivot first, so the detector's explanations are keyed
		// by the right metric.
		JSONArray attributeOrder = new JSONArray().put(pivotMetricName);
		
		data2DKeySet = metricDB.keySet();
		
		for(String metric : data2DKeySet) {
			eachMetric = metricDB.get(metric);
			timeForRefining = eachMetric.addInitialFinalTimestamps(initialTimestamp, finalTimestamp);
			
			// Every other metric, whatever its own interval, is refined onto the chosen interval
			// and span; setColumn needs each series to match the pivot's row count.
			refine = new RefineTimeSeries(timeForRefining, new ArrayList<Double>(eachMetric.getRawSeries()), interval, false, InstantRCA.FILL_FRACTION);
			
			refinedSeries = refine.getSeries();
			eachMetric.setRefinedSeries(refinedSeries);
			
			eachColumn++;
			matrix.setColumn(eachColumn, refinedSeries);
			
			attributeOrder.put(metric);
		}
		
		metricDB.put(pivotMetricName, pivotMetric);
		
		AnomalyDetectionParameters parameters = new AnomalyDetectionParameters()
				.setAttributeOrder(attributeOrder)
				.setDoADFT(false)
				.setForceDiff(false)
				.setFilterThreshold(InstantRCA.ANOMALY_FILTER_THRESHOLD);
		
		// Detection runs with ADFT and forced differencing turned off.
		QueryResult result = (QueryResult) new AnomalyDetectionExecutor().executeAlgorithm(matrix.getData(), parameters);
		
		Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanations = result.getDeepExplanation();
		
		long detectedTimestamp = 0L;
		Map<String, Map<String, Map<String, Double>>> detectedMetrics = null;
		
		ArrayList<String> invalidMetrics = new ArrayList<>();
		
		TreeMap<Long, JSONObject> sortedExplains = new TreeMap<>();
		TreeMap<Long, JSONObject> validModified = null;
		
		rca = new JSONObject();
		
		// Explanations are keyed by matrix row index, and refinedTimestamps turns that index into
		// a time.
		for(Integer eachTimeIndex : deepExplanations.keySet()) {
			detectedTimestamp = refinedTimestamps[eachTimeIndex];
			detectedMetrics = deepExplanations.get(eachTimeIndex);
			for(String detectedMetric : detectedMetrics.keySet()) {
				eachMetric = metricDB.get(detectedMetric);
				// validate returns null to reject a finding; otherwise its first entry gives the
				// timestamp to report under and the value stored for the metric.
				validModified = eachMetric.validate(detectedTimestamp, detectedMetrics.get(detectedMetric), filterBelow);
				if(validModified == null)
					invalidMetrics.add(detectedMetric);
				else {
					long validTimestamp = validModified.firstKey(); 
					// Findings from different rows that validate to the same timestamp share one
					// JSONObject, and an equal metric name overwrites.
					if(sortedExplains.containsKey(validTimestamp))
						sortedExplains.get(validTimestamp).put(detectedMetric, validModified.firstEntry().getValue());
					else 
						sortedExplains.put(validTimestamp, new JSONObject().put(detectedMetric, validModified.firstEntry().getValue()));
				}
			}
			
			// sortedExplains grows across all rows, so each pass re-puts every entry so far; after
			// the last row, rca holds every validated timestamp with its findings.
			if(!sortedExplains.isEmpty()) {
				for(Long eachSorted : sortedExplains.keySet()) { 
					rca.put(String.valueOf(eachSorted), sortedExplains.get(eachSorted));
				}
			}
			
		}
	}
	
	/**
	 * This constructor groups the metrics by their interval and finds the anomalies of each group.
	 * @param levelHierarchy the name array of the current metricset hierarchy.
	 * @param records the list of the time-series data for the current metricset.
	 * @throws MLException 
	 */
	protected MetricLevel(String[] levelHierarchy, List<String[]> records, long filterBelow) throws MLException {
		this.levelHierarchy = levelHierarchy; 
		TimeSeriesData tsData = new TimeSeriesData();
		ArrayList<Long> time = null;
		ArrayList<Double> series = null;
		
		long currentInterval = Long.MAX_VALUE;
		
		// Groups Metric objects by interval in milliseconds so that each group is analysed at its
		// own interval.
		HashMap<Long, ArrayList<Metric>> metricDB = new HashMap<>(); 
		
		HashMap<String, ArrayList<String[]>> data2D = groupByIndex1Level(records);
		Set<String> data2DKeySet = data2D.keySet();
		
		for(String metric : data2DKeySet) {
			
			try {
				tsData.univariateExtraction(data2D.get(metric), InstantRCA.RECORD_MIN_LIMIT);
			}
			catch(MLException mlException) {
				// As in the int constructor, discards is created on the first failure.
				try {
					discards.put(metric);
				}
				catch(NullPointerException nPE) {
					discards = new JSONArray();
					discards.put(metric);
				}
				continue;
			}
			time = (ArrayList<Long>) tsData.getTime();
			series = (ArrayList<Double>) tsData.getDoubleList();
			
			// interval rounded up to whole minutes, in milliseconds
			currentInterval = (long) (Math.ceil(RefineTimeSeries.mostRecurrentLeastInterval(time) * 1.0/InstantRCA.TIME_CHUNK));
			// Rounding up happens in chunk units before scaling back, so a raw interval of 1.5
			// chunks becomes 2 * TIME_CHUNK.
			currentInterval *= InstantRCA.TIME_CHUNK;
			
			if(metricDB.containsKey(currentInterval)) {
				metricDB.get(currentInterval).add(new Metric(metric, currentInterval, time, series));
			}
			else { 
				ArrayList<Metric> perInterval = new ArrayList<>();
				perInterval.add(new Metric(metric, currentInterval, time, series));
				metricDB.put(currentInterval, perInterval);
			}
			
		}
		
		// With no extractable metric the constructor returns and rca stays null.
		if(metricDB.isEmpty()) return;
		
		// rca must exist before the groups run, because findAnomalies writes straight into it.
		rca = new JSONObject();
		
		// Groups run in HashMap order, and each writes its timestamps into the shared rca.
		for(long intervalGroup : metricDB.keySet()) {
			ArrayList<Metric> perInterval = metricDB.get(intervalGroup);
			findAnomalies(intervalGroup, perInterval, filterBelow);
		}
	}
	
	/**
	 * This returns the RCA JSONObject for the current metricset hierarchy.
	 * @return the RCA in JSONObject format
	 */
	protected JSONObject getRCA() {
		// Null when the int or long constructor found no metric it could extract.
		return this.rca;
	}
	
	/**
	 * This returns the name array for the current metricset hierarchy
	 * @return the name array of the metricset
	 */
	protected String[] getLevelHierarchy() {
		return this.levelHierarchy;
	}
	
	/**
	 * This returns the list of discarded metrics in a JSONArray.
	 * @return the list of metrics which could not be formatted.
	 */
	protected JSONArray getDiscards() {
		// Null when the int or long constructor discarded nothing.
		return this.discards;
	}
	
	/**
	 * Refines one interval group onto a common grid, runs multivariate detection and adds the
	 * validated findings to rca, which must already exist.
	 */
	private void findAnomalies(long interval, ArrayList<Metric> metrics, double filterBelow) throws MLException {
		
		// The grid spans from the earliest start to the latest end within the group.
		long initialTimestamp = Long.MAX_VALUE;
		long finalTimestamp = 0L;
		long helperTimestamp = 0L;
		
		for(Metric metric : metrics) {
			
			helperTimestamp = metric.getInitialTimestamp();
			if(helperTimestamp < initialTimestamp) 
				initialTimestamp = helperTimestamp;
			
			helperTimestamp = metric.getFinalTimestamp();
			if(helperTimestamp > finalTimestamp)
				finalTimestamp = helperTimestamp;
		}
		
		long remainder = (finalTimestamp - initialTimestamp) % interval;
		if(remainder > 0)
			finalTimestamp = finalTimestamp + interval - remainder;
		
		// Rows for an inclusive grid: start 0, end 300000, interval 60000 gives 300000/60000 + 1 =
		// 6 rows.
		int dimension = (int) ((finalTimestamp - initialTimestamp)/interval) + 1;
		int featureSpace = metrics.size();
		int index = 0;
		
		RefineTimeSeries refine = null;
		
		RealMatrix matrix = MatrixUtils.createRealMatrix(dimension, featureSpace);
		
		JSONArray attributeOrder = new JSONArray();
		
		HashMap<String, Metric> metricDB = new HashMap<>();
		
		// A metric that cannot be refined fails the whole group, so no column is left unfilled.
		for(Metric metric : metrics) {
			metricDB.put(metric.name, metric);
			
			attributeOrder.put(metric.name);
					
			// Every metric is refined over the same start, end and interval, so each column should
			// hold dimension values.
			refine = new RefineTimeSeries(metric.addInitialFinalTimestamps(initialTimestamp, finalTimestamp), new ArrayList<Double>(metric.getRawSeries()), interval, false, InstantRCA.FILL_FRACTION);
						
			matrix.setColumn(index, refine.getSeries());
							
			index++;
		}
		
		// The row times come from the last metric refined; all share one grid, and each group
		// holds at least one metric, so refine is set here.
		long[] refinedTimestamps = refine.getTime();
		AnomalyDetectionParameters parameters = new AnomalyDetectionParameters()
				.setAttributeOrder(attributeOrder)
				.setDoADFT(false)
				.setForceDiff(false)
				.setFilterThreshold(InstantRCA.ANOMALY_FILTER_THRESHOLD);
		
		QueryResult result = (QueryResult) new AnomalyDetectionExecutor().executeAlgorithm(matrix.getData(), parameters);
		
		Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanations = result.getDeepExplanation();
		
		long detectedTimestamp = 0L;		
		Metric eachMetric = null;
		Map<String, Map<String, Map<String, Double>>> detectedMetrics = null;
		
		ArrayList<String> invalidMetrics = new ArrayList<>();
		
		TreeMap<Long, JSONObject> sortedExplains = new TreeMap<>();
		TreeMap<Long, JSONObject> validModified = null;
		
		// Validates each detected metric as the int constructor does, collecting accepted findings
		// by validated timestamp.
		for(Integer eachTimeIndex : deepExplanations.keySet()) {
			detectedTimestamp = refinedTimestamps[eachTimeIndex];
			detectedMetrics = deepExplanations.get(eachTimeIndex);
			for(String detectedMetric : detectedMetrics.keySet()) {
				eachMetric = metricDB.get(detectedMetric);
				validModified = eachMetric.validate(detectedTimestamp, detectedMetrics.get(detectedMetric), filterBelow);
				if(validModified == null)
					invalidMetrics.add(detectedMetric);
				else {
					long validTimestamp = validModified.firstKey(); 
					if(sortedExplains.containsKey(validTimestamp))
						sortedExplains.get(validTimestamp).put(detectedMetric, validModified.firstEntry().getValue());
					else 
						sortedExplains.put(validTimestamp, new JSONObject().put(detectedMetric, validModified.firstEntry().getValue()));
				}
			}
			
			if(!sortedExplains.isEmpty()) {
				for(Long eachSorted : sortedExplains.keySet()) { 
					// put replaces any object already stored under that timestamp string,
					// including one written by an earlier interval group.
					rca.put(String.valueOf(eachSorted), sortedExplains.get(eachSorted));
				}
			}
			
		}

	}
	
	/**
	 * Shrinks each row's explanations to a map per metric with "a" (Actual), "dp"
	 * (DeviationPercentage) and "cs" (ContextualSignificance), each passed through
	 * fourDecimalFormat. A Fall's deviation is negated so its sign shows the direction, and when a
	 * metric has both Rise and Fall the Fall entry replaces the Rise one. Metrics with neither get
	 * no entry, yet every row index still gets a map, possibly empty.
	 */
	@SuppressWarnings("unused")
	private HashMap<Integer, HashMap<String, HashMap<String, Double>>> trimDeepExplanations(Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanations) {
		
		HashMap<Integer, HashMap<String, HashMap<String, Double>>> trimmed = new HashMap<Integer, HashMap<String, HashMap<String, Double>>>();
		Map<String, Map<String, Map<String, Double>>> metricLevel = null;
		Map<String, Map<String, Double>> explain = null;
		HashMap<String, HashMap<String, Double>> trimmedMetricLevel = null;
		HashMap<String, Double> reduced = null;
		Map<String, Double> toBeReduced = null;
		
		for(Integer eachIndex : deepExplanations.keySet()) {
			metricLevel = deepExplanations.get(eachIndex);
			trimmedMetricLevel = new HashMap<String, HashMap<String, Double>>();
			for(String eachMetric : metricLevel.keySet()) {
				explain = metricLevel.get(eachMetric);
				if(explain.containsKey("Rise")) {
					toBeReduced = explain.get("Rise");
					reduced = new HashMap<String, Double>();
					reduced.put("a", MathUtils.fourDecimalFormat(toBeReduced.get("Actual")));
					reduced.put("dp", MathUtils.fourDecimalFormat(toBeReduced.get("DeviationPercentage")));
					reduced.put("cs", MathUtils.fourDecimalFormat(toBeReduced.get("ContextualSignificance")));
					trimmedMetricLevel.put(eachMetric, reduced);
				}
				if(explain.containsKey("Fall")) {
					toBeReduced = explain.get("Fall");
					reduced = new HashMap<String, Double>();
					reduced.put("a", MathUtils.fourDecimalFormat(toBeReduced.get("Actual")));
					reduced.put("dp", MathUtils.fourDecimalFormat(Double.valueOf(-1.0 * toBeReduced.get("DeviationPercentage").doubleValue())));
					reduced.put("cs", MathUtils.fourDecimalFormat(toBeReduced.get("ContextualSignificance")));
					trimmedMetricLevel.put(eachMetric, reduced);
				}
			}
			trimmed.put(eachIndex, trimmedMetricLevel);
		}
		
		return trimmed;
	}
	
	/**
	 * This method segregates the hierarchial 3D record of a metricset into 2D martix records categorized 
	 * by the root level keys of the metricset.
	 * @param dumpLevel1 the list of the records of 3D level metricset 
	 * @return hashmap of 2D list keys by their level 1 metricset.
	 */
	private HashMap<String, ArrayList<String[]>> groupByIndex1Level(List<String[]> dumpLevel1) {
		// Records keep their input order within each key; empty input yields an empty map.
		HashMap<String, ArrayList<String[]>> level1Map = new HashMap<String, ArrayList<String[]>>();
		String key = null;
		for(String[] eachRecord : dumpLevel1) {
			// Column 0 is the metric name; copyOfRange stores the rest of the record without it,
			// so a record holding only a name yields an empty array.
			key = eachRecord[0];
			if(level1Map.containsKey(key))
				level1Map.get(key).add(Arrays.copyOfRange(eachRecord, 1, eachRecord.length));
			else {
				ArrayList<String[]> list = new ArrayList<String[]>();
				list.add(Arrays.copyOfRange(eachRecord, 1, eachRecord.length));
				level1Map.put(key, list);
			}
		}
		return level1Map;
	}
	
}
