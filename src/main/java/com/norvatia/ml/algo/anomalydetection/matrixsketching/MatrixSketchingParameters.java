/*
 * Holds the configuration for a streaming matrix-sketching anomaly detector, with defaults in the
 * field initialisers and a set of public constants. Values arrive by fluent setters, some of which
 * range-check and throw MLException, or as JSON text through a static map from parameter name to a
 * lambda that parses the string and calls the matching setter. The JSON constructor hands that map
 * to the inherited setCustomAlgorithmParamValues. toJSON writes most fields back as strings under
 * the same keys, so its output can be fed through the map again.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.SeasonalityHandler.Seasonality;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixSketchingParameters extends AlgorithmParameters {

	/**
	 * Apart from CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT and RPCA_RECENT_POINTS_DEFAULT, which seed
	 * cdIdentificationWindow and recentPoints below, none of these constants is read in this
	 * class.
	 */
	public static final boolean RPCA_DOADFT = false;
	public static final boolean RPCA_FORCEDIFF = false;
	public static final int MAX_FEATURE_SPACE = 180;
	public static final int MIN_OBSERVATIONS = 7;
	public static final int DEFAULT_REDUCED_DIMENSION = 3;
	public static final int MIN_LOOKUP_POINTS = 168;
	public static final int MIN_SEASON = 24; // MINIMUM SEASONALITY CHECK
	public static final int DAY_CLEAN_WINDOW = 48;
	public static final int REAL_MATRIX_UPPER_BOUND = 4096;
	public static final int RETAIN = 672; // 4 * WEEK = 672 POINTS (1HR DATA)
	public static final int RETAIN_MERGED_LOOKUP = 1345; // FOR rpca AFTER MERGING
	public static final int CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT = 288;

	public static final int RPCA_RECENT_POINTS_DEFAULT = 12; // -> 12 POINTS(1HR DATA) --> 12HR
	public static final int RPCA_LEAST_SEASON = 7;
	public static final int PCMCI_MIN_LAG = 0;// NO LAG
	public static final int PCMCI_MAX_CONDITIONS_PX = -1;// NO LIMIT
	public static final int PCMCI_MAX_CONDITIONS_PY = -1;// NO LIMIT
	public static final int PCMCI_MAX_CONDITION_DIMENSION = -1;// NO LIMIT
	public static final int PCMCI_MAX_COMBINATIONS = 1;// COMBINATIONS DISABLED
	protected static final double PCMCI_ALPHA = 0.01;

	/**
	 * Every flag starts false except preScale and updateOnQuery, which start true; each has a map
	 * key and a setter of the same name, with isCount and isPercentage set through setAsCount and
	 * setAsPercentage.
	 */
	private boolean deepExplain = false, retrain = false, querySyncWithGranularity = false, customSplit = false,
			driftInFeatureSpace = false, restartConceptDriftTracking = false, preScale = true, causalExplain = false,
			isCount = false, isPercentage = false, reportAsInteger = false, suppressNegatives = false,
			updateOnQuery = true, isSeasonal = false;
	private int cdIdentificationWindow = CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT, lag = 4, minDataPointsForPCMCI = 20,
			recentPoints = RPCA_RECENT_POINTS_DEFAULT;

	/**
	 * criterionValue starts at 0.0, a value its own setter refuses, so 0.0 marks it as never set.
	 * rpcaThreshold has no key in the setter map and is not written by toJSON, so only
	 * setRpcaThreshold can change it.
	 */
	private double criterionValue = 0.0, conceptDriftTolerance = 0.75, causalThreshold = 0.3, rpcaThreshold = 0.0,
			rpcaFilterAnomaliesBelow = 0.2, rpcaFilterUpperAnomaliesBelow = 0.0, rpcaFilterLowerAnomaliesBelow = 0.0;
	private long timestamp = 0l;
	private String timeZoneId = "PST";
	private List<String> pastWeek = new ArrayList<String>();
	/**
	 * Held in seconds: 604800 = 7 * 24 * 60 * 60, seven days. setTTL takes days and converts.
	 */
	private int ttl = 604800;
	private boolean modelExport = false;

	private String modelIdForExport = null, zuidForExport = null;
	private MatrixSketchingType sketchingAlgorithm = MatrixSketchingType.SKETCH_UPDATE;
	private MatrixSketchingCriterion criterion = MatrixSketchingCriterion.AUTO_SET_THRESHOLD;
	private Seasonality seasonality = null;
	private Granularity currentGranularity = Granularity.STATIC;
	/**
	 * Starts as {STATIC}; setGranularities replaces the whole set rather than adding to it.
	 */
	private HashSet<Granularity> granularities = new HashSet<>(Arrays.asList(Granularity.STATIC));
	private JSONArray attributeOrder = new JSONArray();

	/**
	 * Maps each JSON parameter name to a setter lambda. Each lambda casts the AlgorithmParameters
	 * argument to this class, so it only works on instances of it. Each lambda also parses the
	 * string value into the setter's type.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		// Initializing the Map
		final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(
				31);
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
		// including a misspelling, sets the flag to false without an error.
		tempReferenceMap.put("deepExplain", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setDeepExplain(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("retrain", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setRetrain(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("querySyncWithGranularity", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setQuerySyncWithGranularity(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("customSplit", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCustomSplit(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("driftInFeatureSpace", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setDriftInFeatureSpace(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("restartConceptDriftTracking", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj)
					.setRestartConceptDriftTracking(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("preScale", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setPreScale(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("causalExplain", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCausalExplain(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setAsCount(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("updateOnQuery", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setUpdateOnQuery(Boolean.parseBoolean(paramValue));
		});
		// Integer.parseInt throws NumberFormatException for text that is not a whole number, such
		// as "4.0".
		tempReferenceMap.put("cdIdentificationWindow", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCDIdentificationWindow(Integer.parseInt(paramValue));
		});
		tempReferenceMap.put("lag", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setLag(Integer.parseInt(paramValue));
		});
		tempReferenceMap.put("minDataPointsForPCMCI", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setMinDataPointsForPCMCI(Integer.parseInt(paramValue));
		});
		// Goes through setCriterionValue's range check, so "0" or "-1" raises MLException rather
		// than being stored.
		tempReferenceMap.put("criterionValue", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCriterionValue(Double.parseDouble(paramValue));
		});
		tempReferenceMap.put("conceptDriftTolerance", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setConceptDriftTolerance(Double.parseDouble(paramValue));
		});
		tempReferenceMap.put("causalThreshold", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCausalThreshold(Double.parseDouble(paramValue));
		});
		tempReferenceMap.put("timestamp", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setTimestamp(Long.parseLong(paramValue));
		});
		tempReferenceMap.put("timeZoneId", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setTimeZoneId(paramValue);
		});
		// The value must be JSON array text; it is parsed into a JSONArray and then turned into
		// the list by Utils.getListData.
		tempReferenceMap.put("pastWeek", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj)
					.setPastWeek(Utils.getListData(new JSONArray(paramValue)));
		});
		// valueOf needs the exact constant name; any other text throws IllegalArgumentException.
		// The same holds for the criterion, currentGranularity and seasonality keys.
		tempReferenceMap.put("sketchingAlgorithm", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj)
					.setSketchingAlgorithm(MatrixSketchingType.valueOf(paramValue));
		});
		tempReferenceMap.put("criterion", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj)
					.setCriterion(MatrixSketchingCriterion.valueOf(paramValue));
		});
		tempReferenceMap.put("currentGranularity", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setCurrentGranularity(Granularity.valueOf(paramValue));
		});
		// Expects JSON array text of Granularity names, e.g. ["STATIC"], which replaces the
		// default set.
		tempReferenceMap.put("granularities", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setGranularities(new JSONArray(paramValue));
		});
		tempReferenceMap.put("attributeOrder", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setAttributeOrder(new JSONArray(paramValue));
		});
		tempReferenceMap.put("modelIdForExport", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setModelIdForExport(paramValue);
		});
		tempReferenceMap.put("zuidForExport", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setZuidForExport(paramValue);
		});
		tempReferenceMap.put("seasonality", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setSeasonality(Seasonality.valueOf(paramValue));
		});
		tempReferenceMap.put("isSeasonal", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setSeasonal(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("modelExport", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setModelExport(Boolean.parseBoolean(paramValue));
		});
		tempReferenceMap.put("recentPoints", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setRecentPoints(Integer.parseInt(paramValue));
		});
		// The value is in days and passes through setTTL's 1..30 check; "3" is stored as 3 * 86400
		// = 259200 seconds.
		tempReferenceMap.put("ttl", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setTTL(Integer.parseInt(paramValue));
		});
		// The JSON keys drop the rpca prefix of their setters: filterAnomaliesBelow,
		// filterUpperAnomaliesBelow and filterLowerAnomaliesBelow feed the setRpcaFilter...
		// methods.
		tempReferenceMap.put("filterAnomaliesBelow", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj).setRpcaFilterAnomaliesBelow(Double.parseDouble(paramValue));
		});
		tempReferenceMap.put("filterUpperAnomaliesBelow", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj)
					.setRpcaFilterUpperAnomaliesBelow(Double.parseDouble(paramValue));
		});
		tempReferenceMap.put("filterLowerAnomaliesBelow", (algoParamObj, paramValue) -> {
			((MatrixSketchingParameters) algoParamObj)
					.setRpcaFilterLowerAnomaliesBelow(Double.parseDouble(paramValue));
		});
		// Wrapped as unmodifiable, so the key set returned by getParametersName cannot be changed
		// by callers.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * Chains the fluent setters. setCriterionValue throws MLException unless criterionValue is
	 * above zero. Every field not passed here keeps its default.
	 */
	public MatrixSketchingParameters(boolean deepExplain, MatrixSketchingType sketchingAlgorithm,
			MatrixSketchingCriterion criterion, double criterionValue, List<String> pastWeek)
			throws MLException {
		setDeepExplain(deepExplain).setSketchingAlgorithm(sketchingAlgorithm).setCriterion(criterion)
				.setCriterionValue(criterionValue).setPastWeek(pastWeek);
	}

	/**
	 * Passes the name-to-setter map so that values in the JSON can be matched to setters by key; a
	 * bad value surfaces as the exception its parser or setter throws.
	 */
	public MatrixSketchingParameters(final JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	/**
	 * Leaves every field at its default, including criterionValue at 0.0.
	 */
	public MatrixSketchingParameters(){}
	public boolean isDeepExplain() {
		return deepExplain;
	}

	public MatrixSketchingParameters setDeepExplain(boolean deepExplain) {
		this.deepExplain = deepExplain;
		return this;
	}

	public boolean isRetrain() {
		return retrain;
	}

	public MatrixSketchingParameters setRetrain(boolean retrain) {
		this.retrain = retrain;
		return this;
	}

	public boolean isQuerySyncWithGranularity() {
		return querySyncWithGranularity;
	}

	public MatrixSketchingParameters setQuerySyncWithGranularity(boolean querySyncWithGranularity) {
		this.querySyncWithGranularity = querySyncWithGranularity;
		return this;
	}

	public boolean isCustomSplit() {
		return customSplit;
	}

	public MatrixSketchingParameters setCustomSplit(boolean customSplit) {
		this.customSplit = customSplit;
		return this;
	}

	public boolean isDriftInFeatureSpace() {
		return driftInFeatureSpace;
	}

	public MatrixSketchingParameters setDriftInFeatureSpace(boolean driftInFeatureSpace) {
		this.driftInFeatureSpace = driftInFeatureSpace;
		return this;
	}

	/**
	 * Named without the "is" prefix, like preScale(), reportAsInteger() and updateOnQuery(); the
	 * setter's parameter is named reset... but sets restartConceptDriftTracking.
	 */
	public boolean restartConceptDriftTracking() {
		return restartConceptDriftTracking;
	}

	public MatrixSketchingParameters setRestartConceptDriftTracking(boolean resetConceptDriftTracking) {
		this.restartConceptDriftTracking = resetConceptDriftTracking;
		return this;
	}

	public boolean preScale() {
		return preScale;
	}

	public MatrixSketchingParameters setPreScale(boolean preScale) {
		this.preScale = preScale;
		return this;
	}

	public boolean isCausalExplain() {
		return causalExplain;
	}

	public MatrixSketchingParameters setCausalExplain(boolean causalExplain) {
		this.causalExplain = causalExplain;
		return this;
	}

	/**
	 * The setter is named setAsCount while its map key and getter use isCount; isPercentage
	 * follows the same pattern.
	 */
	public MatrixSketchingParameters setAsCount(final boolean isCount) {
		this.isCount = isCount;
		return this;
	}

	public boolean isCount() {
		return isCount;
	}

	public MatrixSketchingParameters setAsPercentage(final boolean isPercentage) {
		this.isPercentage = isPercentage;
		return this;
	}

	public boolean isPercentage() {
		return isPercentage;
	}

	public MatrixSketchingParameters setReportAsInteger(final boolean reportAsInteger) {
		this.reportAsInteger = reportAsInteger;
		return this;
	}

	public boolean reportAsInteger() {
		return reportAsInteger;
	}

	public MatrixSketchingParameters setSuppressNegatives(final boolean suppressNegatives) {
		this.suppressNegatives = suppressNegatives;
		return this;
	}

	public boolean isSuppressNegatives() {
		return suppressNegatives;
	}

	public MatrixSketchingParameters setUpdateOnQuery(boolean updateOnQuery) {
		this.updateOnQuery = updateOnQuery;
		return this;
	}

	public boolean updateOnQuery() {
		return updateOnQuery;
	}

	public int getCDIdentificationWindow() {
		return cdIdentificationWindow;
	}

	public MatrixSketchingParameters setCDIdentificationWindow(int cdIdentificationWindow) throws MLException {
		this.cdIdentificationWindow = cdIdentificationWindow;
		return this;
	}

	public int getLag() {
		return lag;
	}

	public MatrixSketchingParameters setLag(int lag) {
		this.lag = lag;
		return this;
	}

	public int getMinDataPointsForPCMCI() {
		return minDataPointsForPCMCI;
	}

	public MatrixSketchingParameters setMinDataPointsForPCMCI(int minDataPointsForPCMCI) {
		this.minDataPointsForPCMCI = minDataPointsForPCMCI;
		return this;
	}

	public double getCriterionValue() {
		return criterionValue;
	}

	/**
	 * Only strictly positive values pass: 0.0 and negative values throw MLException with
	 * BAD_REQUEST.
	 */
	public MatrixSketchingParameters setCriterionValue(double criterionValue) throws MLException {
		if (criterionValue <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Criterion value cannot be less than or equal to zero", null);
		}
		this.criterionValue = criterionValue;
		return this;
	}

	public double getConceptDriftTolerance() {
		return conceptDriftTolerance;
	}

	/**
	 * Accepts the half-open range (0, 1]: 1.0 is stored, while 0 and 1.5 each throw MLException
	 * with BAD_REQUEST.
	 */
	public MatrixSketchingParameters setConceptDriftTolerance(double conceptDriftTolerance)
			throws MLException {
		if (conceptDriftTolerance <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"conceptDriftTolerance cannot be less than or equal to zero !", null);
		}
		if (conceptDriftTolerance > 1) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"conceptDriftTolerance cannot be greater than 1 !", null);
		}
		this.conceptDriftTolerance = conceptDriftTolerance;
		return this;
	}

	public double getCausalThreshold() {
		return causalThreshold;
	}

	public MatrixSketchingParameters setCausalThreshold(double causalThreshold) {
		this.causalThreshold = causalThreshold;
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public MatrixSketchingParameters setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public MatrixSketchingParameters setTimeZoneId(String timeZoneId) throws MLException {
		this.timeZoneId = timeZoneId;
		return this;
	}

	/**
	 * Returns the stored list itself, so changes made through it are seen by this object.
	 */
	public List<String> getPastWeek() {
		return pastWeek;
	}

	/**
	 * Keeps the caller's list reference as given, so later changes the caller makes to that list
	 * show here too.
	 */
	public MatrixSketchingParameters setPastWeek(List<String> pastWeek) {
		this.pastWeek = pastWeek;
		return this;
	}

	public MatrixSketchingType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}

	public MatrixSketchingParameters setSketchingAlgorithm(MatrixSketchingType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
		return this;
	}

	public MatrixSketchingCriterion getCriterion() {
		return criterion;
	}

	public MatrixSketchingParameters setCriterion(MatrixSketchingCriterion criterion) {
		this.criterion = criterion;
		return this;
	}

	public Granularity getCurrentGranularity() {
		return currentGranularity;
	}

	public MatrixSketchingParameters setCurrentGranularity(Granularity currentGranularity) {
		this.currentGranularity = currentGranularity;
		return this;
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public HashSet<Granularity> getGranularities() {
		return granularities;
	}

	/**
	 * Builds a fresh set, so the earlier contents, including the default STATIC, are dropped. An
	 * empty array leaves an empty set, and repeated names collapse to one entry. A name that is
	 * not a Granularity constant makes valueOf throw IllegalArgumentException, and a non-string
	 * element makes getString throw JSONException.
	 */
	public MatrixSketchingParameters setGranularities(final JSONArray granularities) {
		this.granularities = new HashSet<>();
		for (int eachGranularity = 0; eachGranularity < granularities.length(); eachGranularity++) {
			this.granularities.add(Granularity.valueOf(granularities.getString(eachGranularity)));
		}
		return this;
	}

	public JSONArray getAttributeOrder() {
		return attributeOrder;
	}

	/**
	 * Stores the array reference as given.
	 */
	public MatrixSketchingParameters setAttributeOrder(final JSONArray attributeOrder) {
		this.attributeOrder = attributeOrder;
		return this;
	}

	public String getModelIdForExport() {
		return modelIdForExport;
	}

	public MatrixSketchingParameters setModelIdForExport(final String modelIdForExport) {
		this.modelIdForExport = modelIdForExport;
		return this;
	}

	public String getZuidForExport() {
		return zuidForExport;
	}

	public MatrixSketchingParameters setZuidForExport(final String zuidForExport) {
		this.zuidForExport = zuidForExport;
		return this;
	}

	/**
	 * Has no entry in the setter map or in toJSON, so it is reachable only through this getter and
	 * its setter.
	 */
	public double getRpcaThreshold() {
		return rpcaThreshold;
	}

	public MatrixSketchingParameters setRpcaThreshold(double rpcaThreshold) {
		this.rpcaThreshold = rpcaThreshold;
		return this;
	}

	public double getRpcaFilterAnomaliesBelow() {
		return rpcaFilterAnomaliesBelow;
	}

	/**
	 * The map reaches this setter through the key filterAnomaliesBelow. No range check is applied
	 * here or in the two setters that follow.
	 */
	public MatrixSketchingParameters setRpcaFilterAnomaliesBelow(double filterAnomaliesBelow) {
		this.rpcaFilterAnomaliesBelow = filterAnomaliesBelow;
		return this;
	}

	public double getRpcaFilterUpperAnomaliesBelow() {
		return rpcaFilterUpperAnomaliesBelow;
	}

	public MatrixSketchingParameters setRpcaFilterUpperAnomaliesBelow(double filterUpperAnomaliesBelow) {
		this.rpcaFilterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
		return this;
	}

	public double getRpcaFilterLowerAnomaliesBelow() {
		return rpcaFilterLowerAnomaliesBelow;
	}

	public MatrixSketchingParameters setRpcaFilterLowerAnomaliesBelow(double filterLowerAnomaliesBelow) {
		this.rpcaFilterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
		return this;
	}

	public Seasonality getSeasonality() {
		return seasonality;
	}

	/**
	 * Returns void, unlike most setters here, so it cannot sit inside a setter chain; setSeasonal
	 * and setModelExport are the same.
	 */
	public void setSeasonality(final Seasonality seasonality) {
		this.seasonality = seasonality;
	}

	public boolean isSeasonal() {
		return isSeasonal;
	}

	public void setSeasonal(boolean isSeasonal) {
		this.isSeasonal = isSeasonal;
	}

	/**
	 * Returns seconds, not the days that setTTL accepts; with the default this is 604800.
	 */
	public int getTTL() {
		return ttl;
	}

	/**
	 * Takes whole days from 1 to 30 inclusive and stores seconds. For example, 30 becomes 30 * 24
	 * * 60 * 60 = 2592000, which fits easily in an int.
	 */
	public MatrixSketchingParameters setTTL(int ttl) throws MLException {
		if (ttl < 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "TTL cannot be less than 1 day !", null);
		}
		if (ttl > 30) {
			throw new MLException(StatusCode.BAD_REQUEST, "TTL cannot be more than 30 days !", null);
		}
		this.ttl = ttl * 24 * 60 * 60;
		return this;
	}

	public boolean doModelExport() {
		return modelExport;
	}

	public void setModelExport(boolean modelExport) {
		this.modelExport = modelExport;
	}

	public int getRecentPoints() {
		return recentPoints;
	}

	public MatrixSketchingParameters setRecentPoints(final int recentPoints) {
		this.recentPoints = recentPoints;
		return this;
	}

	/**
	 * Lists every key the JSON constructor understands, each one a key of PARAMS_SETTER_MAP.
	 */
	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	/**
	 * Every value is written as a string, the same form the setter map parses. Keys not written
	 * here (for example updateOnQuery, ttl, seasonality, isSeasonal, recentPoints, the filter
	 * values, modelExport and the export ids) fall back to their defaults when an object is
	 * rebuilt from this JSON. An unset criterionValue (0.0, which its setter refuses) is left out
	 * the same way.
	 */
	public JSONObject toJSON() {
		// putOpt skips a null value, so the criterionValue key is absent rather than null. Enum
		// fields are written with name(), the exact form their valueOf parsers accept.
		// granularities and attributeOrder are written as their toString text, while pastWeek is
		// written as a JSONArray object built by Utils.getJSONArray.
		return new JSONObject().put("deepExplain", String.valueOf(deepExplain))
				.put("retrain", String.valueOf(retrain))
				.put("querySyncWithGranularity", String.valueOf(querySyncWithGranularity))
				.put("customSplit", String.valueOf(customSplit))
				.put("driftInFeatureSpace", String.valueOf(driftInFeatureSpace))
				.put("restartConceptDriftTracking", String.valueOf(restartConceptDriftTracking))
				.put("preScale", String.valueOf(preScale))
				.put("causalExplain", String.valueOf(causalExplain))
				.put("isCount", String.valueOf(isCount))
				.put("isPercentage", String.valueOf(isPercentage))
				.put("reportAsInteger", String.valueOf(reportAsInteger))
				.put("suppressNegatives", String.valueOf(suppressNegatives))
				.put("cdIdentificationWindow", String.valueOf(cdIdentificationWindow))
				.put("lag", String.valueOf(lag))
				.put("minDataPointsForPCMCI", String.valueOf(minDataPointsForPCMCI))
				.putOpt("criterionValue", criterionValue > 0 ? String.valueOf(criterionValue) : null)
				.put("conceptDriftTolerance", String.valueOf(conceptDriftTolerance))
				.put("causalThreshold", String.valueOf(causalThreshold))
				.put("timestamp", String.valueOf(timestamp)).put("timeZoneId", timeZoneId)
				.put("pastWeek", Utils.getJSONArray(pastWeek))
				.put("sketchingAlgorithm", sketchingAlgorithm.name())
				.put("currentGranularity", currentGranularity.name())
				.put("granularities", granularities.toString())
				.put("criterion", criterion.name())
				.put("attributeOrder", attributeOrder.toString());
				
	}
}
