/*
 * Turns a comma separated dump into root cause results. Rows are grouped by their leading
 * hierarchy columns, each group becomes a MetricLevel, and chronology merges the groups' timestamp
 * keyed findings into one ascending array kept in rca, while non-empty per-group discards are kept
 * in discards. The constructor runs this whole path, so the getters only return what it stored.
 * scan aligns several metrics to one interval grid that starts at the earliest metric, runs the
 * ensemble detector over the resulting matrix and keeps only explanations that Metric.validate
 * accepts. groupByMultipleLevels and buildMetricDB build a nested JSON tree from the same kind of
 * dump, and both it and scanMultipleLevels check input through preCheckDump.
 */
package com.norvatia.ml.aiops.instantrca;

import com.norvatia.ml.algo.anomalydetection.ensemble.AnomalyDetectionExecutor;
import com.norvatia.ml.algo.anomalydetection.ensemble.AnomalyDetectionParameters;
import com.norvatia.ml.algo.anomalydetection.ensemble.QueryResult;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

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
import org.json.JSONException;
import org.json.JSONObject;

public class InstantRCA {

	// Constants for Scanning data
	protected static final boolean SMOOTHEN_ANOMALIES = false;
	/**
	 * Serves both as the minimum number of dump rows in preCheckDump and as the record limit
	 * handed to univariateExtraction in scan.
	 */
	protected static final int RECORD_MIN_LIMIT = 12;
	protected static final int LEVEL_MIN_LIMIT = 2;
	/**
	 * Passed to every RefineTimeSeries built in scan, for the pivot and for each other metric
	 * alike.
	 */
	protected static final double FILL_FRACTION = 1.0;
	protected static final long TIME_CHUNK = 60000L;
	/**
	 * Used twice in scan: as the ensemble detector's filter threshold and as the deviation bound
	 * below which validate rejects a finding.
	 */
	protected static final double ANOMALY_FILTER_THRESHOLD = 0.2;

	/**
	 * Stays null until the constructor runs; chronology appends to it, so it must exist before
	 * scanMultipleLevels is called.
	 */
	private JSONArray rca = null;
	/**
	 * Built at the end of scanMultipleLevels and keyed by the same comma joined hierarchy text
	 * used for grouping.
	 */
	private JSONObject discards = null;

	/**
	 * Instantiates a new InstantRCA instance and analyze multi level data
	 * 
	 * @param dump
	 *            comma separated user data dump, each row is a single time series
	 * @param filterBelow
	 *            deviation percentage below which anomalies must be considered
	 *            invalid
	 * @param doADFT
	 *            true for anomaly detection in frequency domain, else false
	 * @throws MLException
	 */
	public InstantRCA(List<String> dump, double filterBelow, boolean doADFT) throws MLException {

		// Zero is accepted and keeps every deviation; only negative bounds are rejected.
		if (filterBelow < 0)
			throw new MLException(StatusCode.BAD_REQUEST, "4912, Filter bound cannot be less than zero ! ", null);
		// Created before the scan because chronology puts each merged timestamp entry into this
		// array.
		rca = new JSONArray();
		scanMultipleLevels(dump, filterBelow, doADFT);
	}

	/**
	 * Retrieves the Root Cause Analysis of the last executed computation
	 * 
	 * @return rca in a {@code JSONArray}
	 */
	public JSONArray getRCA() {

		return rca;
	}

	/**
	 * Retrieves the Discards of the last executed computation
	 * 
	 * @return discards in a {@code JSONObject}
	 */
	public JSONObject getDiscards() {

		return discards;
	}

	/**
	 * Every column except the last three names the hierarchy, and the last three become one record
	 * of that group. Example: "app,host,cpu,1000,5.0" has 5 columns, so splitDimension is 2, the
	 * key is "app, host" and the record is ["cpu","1000","5.0"].
	 */
	protected void scanMultipleLevels(List<String> dump, double filterBelow, boolean doADFT) throws MLException {

		ArrayList<String[]> splitDump = preCheckDump(dump);
		HashMap<String, List<String[]>> metricLevelRecords = new HashMap<String, List<String[]>>();
		// Reading the width from the first row is enough because preCheckDump already rejected
		// unequal rows and fewer than 4 columns, so splitDimension is at least 1.
		int columnDimension = splitDump.get(0).length;
		int splitDimension = columnDimension - 3;
		String levelHierarchy = null;
		// Grouping by level hierarchy
		for (String[] eachSplit : splitDump) {
			// Arrays.toString joins with ", " and the brackets are stripped, so equal leading
			// columns yield equal keys and rows of one group collect together.
			levelHierarchy = Arrays.toString(Arrays.copyOfRange(eachSplit, 0, splitDimension)).replaceAll("\\[", "")
					.replaceAll("\\]", "");
			if (metricLevelRecords.containsKey(levelHierarchy)) {
				metricLevelRecords.get(levelHierarchy)
						.add(Arrays.copyOfRange(eachSplit, splitDimension, columnDimension));
			} else {
				ArrayList<String[]> newComboRecords = new ArrayList<String[]>();
				newComboRecords.add(Arrays.copyOfRange(eachSplit, splitDimension, columnDimension));
				metricLevelRecords.put(levelHierarchy, newComboRecords);
			}
		}
		ArrayList<MetricLevel> metricLevel = new ArrayList<MetricLevel>();
		// Splitting on "," after trim leaves the space that Arrays.toString put after each comma
		// at the start of every level name except the first.
		for (String eachLevelHierarchy : metricLevelRecords.keySet())
			metricLevel.add(new MetricLevel(eachLevelHierarchy.trim().split(","),
					metricLevelRecords.get(eachLevelHierarchy), filterBelow, doADFT));
		// Clearing drops only these containers; the record lists already handed to each
		// MetricLevel keep their contents.
		splitDump.clear();
		metricLevelRecords.clear();
		// Merging runs after every MetricLevel is built, since chronology reads each level's RCA.
		chronology(metricLevel, columnDimension);
		/* Computing discards */
		discards = new JSONObject();
		JSONArray eachLevelDiscards = null;
		for (MetricLevel eachMetricLevel : metricLevel) {
			eachLevelDiscards = eachMetricLevel.getDiscards();
			// Levels with nothing discarded are left out, so discards can be an empty object.
			if (!eachLevelDiscards.isEmpty())
				discards.put(Arrays.toString(eachMetricLevel.getLevelHierarchy()).replaceAll("\\[", "")
						.replaceAll("\\]", ""), eachLevelDiscards);
		}
	}

	/**
	 * Maps each metric name in data2D to an aligned column and returns the validated findings as
	 * {timestamp: {metric: explanation}}.
	 */
	protected JSONObject scan(HashMap<String, List<String[]>> data2D) throws MLException {

		TimeSeriesData tsData = new TimeSeriesData();
		ArrayList<Long> time = null;
		ArrayList<Double> series = null;
		HashMap<Long, Integer> intervalFrequencies = new HashMap<Long, Integer>();
		HashMap<Long, ArrayList<String>> intervalMetricIndex = new HashMap<Long, ArrayList<String>>();
		ArrayList<String> metricList = null;
		long currentInterval = Long.MAX_VALUE;
		HashMap<String, Metric> metricDB = new HashMap<String, Metric>();
		Set<String> data2DKeySet = data2D.keySet();
		for (String metric : data2DKeySet) {
			// The same TimeSeriesData is reused for each metric, so time and series are read right
			// after each extraction, before the next one.
			tsData.univariateExtraction(data2D.get(metric), RECORD_MIN_LIMIT);
			time = (ArrayList<Long>) tsData.getTime();
			series = (ArrayList<Double>) tsData.getDoubleList();
			currentInterval = RefineTimeSeries.mostRecurrentLeastInterval(time);
			metricDB.put(metric, new Metric(metric, currentInterval, time, series));
			// Counts how many metrics share each interval and records which metrics they are, so
			// one common interval can be chosen next.
			if (intervalFrequencies.containsKey(currentInterval)) {
				intervalFrequencies.replace(currentInterval, intervalFrequencies.get(currentInterval) + 1);
				intervalMetricIndex.get(currentInterval).add(metric);
			} else {
				intervalFrequencies.put(currentInterval, 1);
				metricList = new ArrayList<String>();
				metricList.add(metric);
				intervalMetricIndex.put(currentInterval, metricList);
			}
		}

		// All later refining uses this one interval, including for metrics whose own interval
		// differed.
		currentInterval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies);
		TreeMap<Long, String> initialTimestampIndex = new TreeMap<Long, String>();
		// Only metrics with the chosen interval compete for pivot; two with the same first
		// timestamp collide in the TreeMap and the later one overwrites the earlier.
		for (String eachMetric : intervalMetricIndex.get(currentInterval))
			initialTimestampIndex.put(metricDB.get(eachMetric).getInitialTimestamp(), eachMetric);
		long initialTimestamp = initialTimestampIndex.firstKey();
		// Find Pivot
		String pivotMetricName = initialTimestampIndex.firstEntry().getValue();
		Metric pivotMetric = metricDB.get(pivotMetricName);
		Metric eachMetric = null;
		// The pivot's refined length fixes the matrix row count, and setColumn needs every later
		// series to have that same length.
		RefineTimeSeries refine = new RefineTimeSeries(pivotMetric.getRawTimestamps(), pivotMetric.getRawSeries(),
				currentInterval, false, FILL_FRACTION);
		long[] refinedTimestamps = refine.getTime();
		double[] refinedSeries = refine.getSeries();
		RealMatrix matrix = MatrixUtils.createRealMatrix(refinedTimestamps.length, metricDB.size());
		int eachColumn = 0;
		matrix.setColumn(eachColumn, refinedSeries);

		// Modify All to Pivot and Add to Matrix
		metricDB.remove(pivotMetricName);
		// Column order in the matrix and attributeOrder must match, so each name is added in the
		// same step as its column.
		JSONArray attributeOrder = new JSONArray().put(pivotMetricName);
		data2DKeySet = metricDB.keySet();
		for (String metric : data2DKeySet) {
			eachMetric = metricDB.get(metric);
			// Overwrites the metric's first raw timestamp in place with the pivot's start so its
			// refined series begins on the same grid row.
			eachMetric.replaceInitialTimestamp(initialTimestamp);
			refine = new RefineTimeSeries(eachMetric.getRawTimestamps(), eachMetric.getRawSeries(), currentInterval,
					false, FILL_FRACTION);
			refinedSeries = refine.getSeries();
			eachMetric.setRefinedSeries(refinedSeries);
			eachColumn++;
			matrix.setColumn(eachColumn, refinedSeries);
			attributeOrder.put(metric);
		}
		metricDB.put(pivotMetricName, pivotMetric);

		// Execute
		AnomalyDetectionParameters parameters = new AnomalyDetectionParameters().setAttributeOrder(attributeOrder)
				.setFilterThreshold(ANOMALY_FILTER_THRESHOLD);
		// Results come back keyed by matrix row, which is mapped back to time through the pivot's
		// refined timestamps.
		QueryResult result = (QueryResult) new AnomalyDetectionExecutor().executeAlgorithm(matrix.getData(), parameters);
		Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanations = result.getDeepExplanation();
		long detectedTimestamp = 0L;
		Map<String, Map<String, Map<String, Double>>> detectedMetrics = null;
		ArrayList<String> invalidMetrics = new ArrayList<String>();
		TreeMap<Long, JSONObject> validModified = null;
		JSONObject byTimestamp = new JSONObject();
		for (Integer eachTimeIndex : deepExplanations.keySet()) {
			detectedTimestamp = refinedTimestamps[eachTimeIndex];
			detectedMetrics = deepExplanations.get(eachTimeIndex);
			for (String detectedMetric : detectedMetrics.keySet()) {
				eachMetric = metricDB.get(detectedMetric);
				// validate may remove entries from this map in place; null marks the metric as
				// rejected for this timestamp.
				validModified = eachMetric.validate(detectedTimestamp, detectedMetrics.get(detectedMetric), ANOMALY_FILTER_THRESHOLD);
				if (validModified == null)
					invalidMetrics.add(detectedMetric);
			}
			// Rejected metrics are removed only after the key loop ends, which avoids changing the
			// map while iterating its keySet.
			for (String eachInvalid : invalidMetrics)
				detectedMetrics.remove(eachInvalid);
			invalidMetrics.clear();
			// A timestamp is reported only if at least one metric survived validation.
			if (!detectedMetrics.isEmpty())
				byTimestamp.put(String.valueOf(detectedTimestamp), new JSONObject(detectedMetrics));
		}
		return byTimestamp;
	}

	protected static HashMap<String, HashMap<String, HashMap<String, List<String[]>>>> groupByIndex3Levels() {

		return null;
	}

	/**
	 * Groups raw rows by their first field and then by their second. Example: "a,b,t,v" gives {a:
	 * {b: [[t, v]]}}.
	 */
	protected static HashMap<String, HashMap<String, List<String[]>>> groupByIndex2Levels(List<String> dumpLevel2) {

		HashMap<String, HashMap<String, List<String[]>>> level2Map = new HashMap<String, HashMap<String, List<String[]>>>();
		HashMap<String, List<String[]>> level2OuterMap = new HashMap<String, List<String[]>>();
		String[] recordSplit = null;
		String key = null;
		// Differentiate Level2Map for elements in dump with equal level
		for (String eachRecord : dumpLevel2) {
			// No width check is done here, so each row only needs at least two fields for the
			// grouping by the second field.
			recordSplit = eachRecord.split(",");
			key = recordSplit[0];
			if (level2OuterMap.containsKey(key))
				level2OuterMap.get(key).add(Arrays.copyOfRange(recordSplit, 1, recordSplit.length));
			else {
				ArrayList<String[]> list = new ArrayList<String[]>();
				list.add(Arrays.copyOfRange(recordSplit, 1, recordSplit.length));
				level2OuterMap.put(key, list);
			}
		}
		for (String eachLevel2 : level2OuterMap.keySet()) {
			level2Map.put(eachLevel2, groupByIndex1Level(level2OuterMap.get(eachLevel2)));
		}
		return level2Map;
	}

	/**
	 * Groups row arrays by element 0 and stores the remainder of each row under that key, keeping
	 * rows in input order.
	 */
	protected static HashMap<String, List<String[]>> groupByIndex1Level(List<String[]> dumpLevel1) {

		HashMap<String, List<String[]>> level1Map = new HashMap<String, List<String[]>>();
		String key = null;
		// Differentiate Level1Map for elements with equal level1
		for (String[] eachRecord : dumpLevel1) {
			key = eachRecord[0];
			if (level1Map.containsKey(key))
				level1Map.get(key).add(Arrays.copyOfRange(eachRecord, 1, eachRecord.length));
			else {
				ArrayList<String[]> list = new ArrayList<String[]>();
				list.add(Arrays.copyOfRange(eachRecord, 1, eachRecord.length));
				level1Map.put(key, list);
			}
		}
		return level1Map;
	}

	/**
	 * Merges each level's timestamp keyed RCA into one object per timestamp, nested under each of
	 * its level names, then appends them to rca.
	 */
	private void chronology(ArrayList<MetricLevel> metricLevel, int columnDimension) {

		JSONObject meticLevelRCA = new JSONObject();
		// The starting value is replaced by each level's hierarchy length before it is used.
		int depth = columnDimension;
		Long time = null;
		String[] levelHierarchy = null;
		TreeMap<Long, JSONObject> sorted = new TreeMap<Long, JSONObject>();
		for (MetricLevel eachLevel : metricLevel) {
			meticLevelRCA = eachLevel.getRCA();
			if (meticLevelRCA != null) {
				levelHierarchy = eachLevel.getLevelHierarchy();
				depth = levelHierarchy.length;
				for (String eachTime : meticLevelRCA.keySet()) {
					time = Long.parseLong(eachTime);
					// The timestamp already holds another level's tree, so this level's entry is
					// merged under its own names instead of replacing it.
					if (sorted.containsKey(time)) {
						switch (depth) {
						case 1:
							// A one-name hierarchy writes directly under that name, replacing
							// anything already stored there.
							sorted.get(time).put(levelHierarchy[0], meticLevelRCA.getJSONObject(eachTime));
							break;
						case 2:
							JSONObject level3 = sorted.get(time);
							if (level3.has(levelHierarchy[0]))
								level3.getJSONObject(levelHierarchy[0]).put(levelHierarchy[1], meticLevelRCA.getJSONObject(eachTime));
							else
								level3.put(levelHierarchy[0],
										new JSONObject().put(levelHierarchy[1], meticLevelRCA.getJSONObject(eachTime)));
							break;
						default:
							JSONObject nested = sorted.get(time);
							// Walks or creates objects for all names except the last, then
							// attaches the level's entry under the last name.
							for (int level = 0; level < depth - 1; level++) {
								if (!nested.has(levelHierarchy[level]))
									nested.put(levelHierarchy[level], new JSONObject());
								nested = nested.getJSONObject(levelHierarchy[level]);
							}
							nested.put(levelHierarchy[depth - 1], meticLevelRCA.getJSONObject(eachTime));
							break;
						}
					} else {
						sorted.put(time, meticLevelRCA.getJSONObject(eachTime));
						switch (depth) {
						case 1:
							sorted.put(time,new JSONObject().put(levelHierarchy[0], meticLevelRCA.getJSONObject(eachTime)));
							break;
						case 2:
							sorted.put(time, new JSONObject().put(levelHierarchy[0], new JSONObject().put(levelHierarchy[1],
											meticLevelRCA.getJSONObject(eachTime))));
							break;
						default:
							JSONObject nested = meticLevelRCA.getJSONObject(eachTime);
							// Wraps from the innermost name outward. Example: hierarchy
							// ["a","b","c"] yields {a: {b: {c: entry}}}.
							for (int level = depth - 1; level >= 0; level--)
								nested = new JSONObject().put(levelHierarchy[level], nested);
							sorted.put(time, nested);
							break;
						}
					}
				}
			}
		}
		// TreeMap keys ascend, so rca lists entries chronologically, each as a single key object
		// {timestamp: tree}.
		for (Long timestamp : sorted.navigableKeySet())
			rca.put(new JSONObject().put(String.valueOf(timestamp), sorted.get(timestamp)));
	}

	protected JSONObject groupByMultipleLevels(List<String> dump) throws MLException {

		List<String[]> splitDump = preCheckDump(dump);
		int columnDimension = splitDump.get(0).length;
		// Every column except the last two becomes a nesting step. Example: 5 columns gives levels
		// 3, so two named objects, then the metric's array, then the appended pair.
		int levels = columnDimension - 2;
		JSONObject groupedMetrics = new JSONObject();

		for (String[] eachDumpRecord : splitDump)
			groupedMetrics = buildMetricDB(groupedMetrics, eachDumpRecord, levels, columnDimension);

		return groupedMetrics;
	}

	/**
	 * Walks or creates one nested level per call, relying on org.json throwing JSONException for a
	 * missing key, and at levels 1 for the metric's array, which is kept. Example: with 5 columns,
	 * levels 3 reads column 0 and levels 1 reads column 2, which is also the key column used at
	 * levels 0.
	 */
	protected JSONObject buildMetricDB(JSONObject metricDB, String[] dumpRecord, int levels, int columnDimension) {

		// At the bottom the last two columns are appended as one pair to the array stored under
		// the metric column; if no array is there, the exception is swallowed and the tree stays
		// unchanged.
		if (levels == 0) {
			try {
				metricDB.getJSONArray(dumpRecord[columnDimension - 3]).put(
						new JSONArray(Arrays.copyOfRange(dumpRecord, columnDimension - 2, columnDimension)));
			} catch (JSONException e) {

			}
			return metricDB;
		} else {

			// Converts the remaining depth into a column index. Example: 5 columns at levels 2
			// reads column 1.
			int levelIndex = columnDimension - (levels + 2);
			String levelName = dumpRecord[levelIndex];
			try {
				return metricDB.put(levelName,
						buildMetricDB(metricDB.getJSONObject(levelName), dumpRecord, levels - 1, columnDimension));
			} catch (JSONException e) {
				// At levels 1 the key holds an array, so getJSONObject throws; optJSONArray reuses
				// that array or creates an empty one, and the pair is then appended at levels 0.
				if (levels == 1)
					metricDB.put(levelName, metricDB.optJSONArray(levelName, new JSONArray()));
				else
					return metricDB.put(levelName, buildMetricDB(new JSONObject(), dumpRecord, levels - 1, columnDimension));
				return buildMetricDB(metricDB, dumpRecord, levels - 1, columnDimension);
			}
		}
	}

	/**
	 * Splits every row once and returns the arrays for callers to group.
	 */
	protected ArrayList<String[]> preCheckDump(List<String> dump) throws MLException {

		if (dump == null)
			throw new MLException(StatusCode.BAD_REQUEST, "dump cannot be null !", null);
		int rowDimension = dump.size();
		if (rowDimension < RECORD_MIN_LIMIT)
			throw new MLException(StatusCode.BAD_REQUEST, "Require atLeast "+RECORD_MIN_LIMIT+" records in dump !", null);
		// String.split drops trailing empty fields, so a row ending in commas counts fewer columns
		// and fails the equal-width check below.
		int columnDimension = dump.get(0).split(",").length;
		// Four columns are needed so at least one hierarchy column precedes the last three.
		if (columnDimension < 4)
			throw new MLException(StatusCode.BAD_REQUEST, "Require atLeast "+LEVEL_MIN_LIMIT+" records in dump !", null);
		ArrayList<String[]> splitList = new ArrayList<String[]>();
		String[] recordSplit = null;
		for (String eachRecord : dump) {
			recordSplit = eachRecord.split(",");
			if (recordSplit.length != columnDimension) // To ensure equal Level Data
				throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch, all records must have equal levels !", null);
			else
				splitList.add(recordSplit);
		}
		return splitList;
	}
}
