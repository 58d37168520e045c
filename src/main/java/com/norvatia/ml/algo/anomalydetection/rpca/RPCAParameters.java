package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Robust Principal Component Analysis frequency domain algorithm (for training/evaluation) Parameters
 */
public class RPCAParameters extends AlgorithmParameters {
    /**
     * Should apply the augmented Dickey-Fuller test (ADF) and difference a non-stationary series
     */
    private boolean doADFT = false;
    
    /**
     * Forces taking the discrete difference
     */
    private boolean forceDiff = false;
    
    /**
     * Should use periodic decomposition
     */
    private boolean retain = true;
    
    /**
     * Should apply smoothening function
     */
    private boolean smoothen = true;
    
    /**
     * Analyse the data as count data instead of continuous numerical values
     */
    private boolean isCount = false;
    
    /**
     * Analyse the data as percentage values instead of continuous numerical values
     */
    private boolean isPercentage = false;
    
    /**
     * Should report anomalies as integer values only(rounded)
     */
    private boolean reportAsInteger = false;
    
    /**
     * Ignore floored or cropped values
     */
    private boolean suppressNegatives = false;
    
    /**
     * Size of the window (Entire length of the seasonal cycle)
     */
    private int window = 4096;
    
    /**
     * Length of the chunks of the seasonal cycle
     */
    private int seasonalSplit = 0;
    
    /**
     * If numbers, Positions at which the seasonal splits are separated  i.e. "MM" -> 15 , mean -> 1
     * If booleans, index of points encoded as true
     */
    private int seasonKey = 0;
    
    /**
     * Lowest accepted length of the seasonality; setLeastSeason rejects anything below -1.
     */
    private int leastSeason = 7;

    /**
     * Aggregate number of points using a sliding window
     */
    private int recentPoints = 5;

    /**
     * Number of points to be used as query
     */
    private int queryPoints = 0;

    /**
     * Margin of error/precision value for outlier detection
     */
    private double threshold = 0;

    /**
     * Bound score at which outliers are filtered
     */
    private double filterAnomaliesBelow = 0;

    /**
     * Lower bound score at which outliers are filtered
     */
    private double filterLowerAnomaliesBelow = 0;

    /**
     * Upper bound score at which outliers are filtered
     */
    private double filterUpperAnomaliesBelow = 0;
    
    /**
     * Retain mode while considering seasonality
     */
    private OutlierDetector.RetainMode retainMode = OutlierDetector.RetainMode.DIRECT;
    
    /**
     * Should export model on to Zuid specified
     */
    private boolean modelExport = false;
    
    /**
     * Model id of model to be exported
     */
    private String modelIdForExport = null;
    
    /**
     * ZUID to export trained model
     */
    private String zuidForExport = null;
    
    /**
     * checkLastValue, incrementLastValue and outageWindow have no entry in PARAMS_SETTER_MAP and
     * are not written by toJSON. They can only be set through their setters, and they are lost
     * when parameters go through JSON.
     */
    private boolean checkLastValue = false;
    
    private boolean incrementLastValue = false;
    
    /**
     * Defaults to an empty, modifiable list. setAppendList stores the given reference, and
     * getAppendList returns that same list, so changes made by a caller show up here.
     */
    private List<String> appendList = new ArrayList<>();

    /**
     * Window points to analyze, to indicate a continuous breakout interval   
     */
    private int outageWindow = 0;
    
    
    /**
     * Static map that obtains a reference to algorithm parameter setter methods
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    
    /**
     * Initializes the algorithm parameter setter methods in {@link #PARAMS_SETTER_MAP} static final variable<br>
     * This static block runs only once per class
     */
    static   {
        
        // Holds the setter lambdas only until they are wrapped into PARAMS_SETTER_MAP below. The
        // capacity is a sizing hint, and the map grows as entries are added.
        final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(22);
        
        // Keys here are the parameter names expected in the input JSON, and the same names are
        // written back by toJSON. Boolean.parseBoolean yields true only for "true" in any letter
        // case; any other text, or null, gives false rather than an error.
        tempReferenceMap.put("doADFT", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setDoADFT(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("forceDiff", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setForceDiff(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("retain", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setRetain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("smoothen", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSmoothen(Boolean.parseBoolean(paramValue)));
        // The key isCount maps to setAsCount, so the JSON name and the setter name differ.
        tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        
        // Integer.parseInt throws NumberFormatException for text that is not a plain integer, such
        // as "4096.0", before the setter runs. The setters for window, leastSeason and queryPoints
        // throw MLException from inside the lambda, so range failures propagate to the caller of
        // the map entry.
        tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put("seasonalSplit", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSeasonalSplit(Integer.parseInt(paramValue)));
        tempReferenceMap.put("seasonKey", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSeasonKey(Integer.parseInt(paramValue)));
        tempReferenceMap.put("leastSeason", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setLeastSeason(Integer.parseInt(paramValue)));
        tempReferenceMap.put("recentPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setRecentPoints(Integer.parseInt(paramValue)));
        tempReferenceMap.put("queryPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setQueryPoints(Integer.parseInt(paramValue)));
        // Double.parseDouble accepts forms like "1e-3", "NaN" and "Infinity", so none of these
        // fail at parse time.
        tempReferenceMap.put("threshold", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setThreshold(Double.parseDouble(paramValue)));

        tempReferenceMap.put("filterAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setFilterAnomaliesBelow(Double.parseDouble(paramValue)));
        tempReferenceMap.put("filterLowerAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setFilterLowerAnomaliesBelow(Double.parseDouble(paramValue)));
        tempReferenceMap.put("filterUpperAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setFilterUpperAnomaliesBelow(Double.parseDouble(paramValue)));
        // Enum valueOf needs the exact constant name, case included. An unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        tempReferenceMap.put("retainMode", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setRetainMode(OutlierDetector.RetainMode.valueOf(paramValue)));
        // The value must be JSON array text such as ["a","b"]; new JSONArray throws JSONException
        // for anything else. toJSON writes appendList in this same array-text form, so it reads
        // back through this entry.
        tempReferenceMap.put("appendList", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setAppendList(Utils.getListData(new JSONArray(paramValue))));

        tempReferenceMap.put("modelExport", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setModelExport(Boolean.parseBoolean(paramValue)));
        // Both export strings are stored exactly as given, with no null or empty check.
        tempReferenceMap.put("modelIdForExport", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setModelIdForExport(paramValue));
        tempReferenceMap.put("zuidForExport", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setZuidForExport(paramValue));
        
        // Wrapping the map stops later changes through the map itself or through the key set
        // returned by getParametersName. The map is static and shared by all instances, which is
        // why each lambda receives the target object instead of holding one.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }
    
    /**
     * Creates RPCAParameters object for RPCA frequency domain algorithm with given algorithm specific parameters in provided JSONobject<br>
     * The following types of values are derived from the JSONObject<br>
     * 
     * <ul>
     *      <li>boolean doADFT</li>
     *      <li>boolean forceDiff</li>
     *      <li>boolean retain</li>
     *      <li>boolean smoothen</li>
     *      <li>boolean isCount</li>
     *      <li>boolean isPercentage</li>
     *      <li>boolean reportAsInteger</li>
     *      <li>boolean suppressNegatives</li>
     *      <li>int window</li>
     *      <li>int seasonalSplit</li>
     *      <li>int seasonKey</li>
     *      <li>int leastSeason</li>
     *      <li>int recentPoints</li>
     *      <li>int queryPoints</li>
     *      <li>double threshold</li>
     *      <li>double filterAnomaliesBelow</li>
     *      <li>double filterLowerAnomaliesBelow</li>
     *      <li>double filterUpperAnomaliesBelow</li>
     *      <li>List<String> appendList</li>
     *      <li>RetainMode retainMode</li>
     *      <li>boolean modelExport</li>
     *      <li>String modelIdForExport</li>
     *      <li>String zuidForExport</li>
     * </ul>
     * 
     * @param algorithmParamsJson JSONObject with key as parameterName and value as corresponding parameterValue
     * @throws MLException If error occurs while setting any algorithms input parameters
     */
    public RPCAParameters(JSONObject algorithmParamsJson) throws MLException {
        
        // Field initializers run before this call, so every field already holds its default when
        // the setters from the map are applied.
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    /**
     * Creates RPCAParameters object for RPCA frequency domain algorithm with default algorithm specific parameters<br>
     */
    public RPCAParameters() {

    }
    
    /**
     * @return <code>true</code> if this algorithm should apply the augmented Dickey-Fuller test (ADF)
     */
    public boolean doADFT() {
        return doADFT;
    }

    /**
     * @param doADFT <code>true</code> to apply the augmented Dickey-Fuller test (ADF) in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setDoADFT(final boolean doADFT) {
        this.doADFT = doADFT;
        // Each setter returns this so calls can be chained, for example new
        // RPCAParameters().setWindow(512).setQueryPoints(1).
        return this;
    }

    /**
     * @return <code>true</code> if this algorithm should always take the discrete difference
     */
    public boolean isForceDiff() {        
        return forceDiff;
    }

    /**
     * @param forceDiff <code>true</code> to always take the discrete difference in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setForceDiff(final boolean forceDiff) {
        this.forceDiff = forceDiff;
        return this;
    }

    /**
     * @return <code>true</code> if this algorithm should use periodic decomposition
     */
    public boolean retain() {        
        return retain;
    }

    /**
     * @param retain <code>true</code> to use periodic decomposition in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setRetain(final boolean retain) {
        this.retain = retain;
        return this;
    }
    
    /**
     * @return <code>true</code> if this algorithm should apply smoothening function
     */
    public boolean smoothen() {
        return smoothen;
    }
    
    /**
     * @param smoothen <code>true</code> to apply smoothening function in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setSmoothen(boolean smoothen) {
        this.smoothen = smoothen;
        return this;
    }

    /**
     * @param isCount <code>true</code> to analyse the data as count data instead of continuous numerical values in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setAsCount(boolean isCount) {
        this.isCount = isCount;
        return this;
    }
    
    /**
     * @return <code>true</code> if this algorithm should analyse the data as count data instead of continuous numerical values
     */
    public boolean isCount() {
        return isCount;
    }
    
    /**
     * @param isPercentage <code>true</code> to analyse the data as percentage values instead of continuous numerical values in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setAsPercentage(boolean isPercentage) {
        this.isPercentage = isPercentage;
        return this;
    }

    /**
     * @return <code>true</code> if this algorithm should analyse the data as percentage values instead of continuous numerical values
     */
    public boolean isPercentage() {
        return isPercentage;
    }
    
    /**
     * @param reportAsInteger <code>true</code> to report anomalies as integer values only(rounded) in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setReportAsInteger(boolean reportAsInteger) {
        this.reportAsInteger = reportAsInteger;
        return this;
    }
    
    /**
     * @return <code>true</code> if this algorithm should  report anomalies as integer values only(rounded)
     */
    public boolean reportAsInteger() {
        return reportAsInteger;
    }
    
    /**
     * @param suppressNegatives <code>true</code> to ignore floored or cropped values in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setSuppressNegatives(boolean suppressNegatives) {
        this.suppressNegatives = suppressNegatives;
        return this;
    }
    
    /**
     * @return <code>true</code> if this algorithm should ignore floored or cropped values
     */
    public boolean isSuppressNegatives() {
        return suppressNegatives;
    }

    /**
     * @return Size of the window (Entire length of the seasonal cycle) in this algorithm
     */
    public int getWindow() {
        return window;
    }

    /**
     * @param window Size of the window (Entire length of the seasonal cycle) in this algorithm
     * @return Same object with updated parameter value
     * @throws MLException If window size is less than zero
     */
    public RPCAParameters setWindow(int window) throws MLException {
        // Only negative sizes are rejected; a window of 0 is accepted.
        if(window < 0){
            throw new MLException(StatusCode.BAD_REQUEST, "4911, Window size cannot be less than zero ! ", null); 
        }
        
        this.window = window;
        return this;
    }    
    
    /**
     * @return Length of the chunks of the seasonal cycle in this algorithm
     */
    public int getSeasonalSplit() {
        return seasonalSplit;
    }

    /**
     * @param seasonalSplit Length of the chunks of the seasonal cycle in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setSeasonalSplit(final int seasonalSplit) {
        // No range check; negative split lengths are stored as given.
        this.seasonalSplit = seasonalSplit;
        return this;
    }
    
    /**
     * @return Season key in this algorithm
     */
    public int getSeasonKey() {
        return seasonKey;
    }

    /**
     * @param seasonKey Season key in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setSeasonKey(final int seasonKey) {
        // No range check; any int is stored.
        this.seasonKey = seasonKey;
        return this;
    }

    /**
     * @return Lowest accepted length of the seasonality in this algorithm
     */
    public int getLeastSeason() {
        return leastSeason;
    }

    /**
     * @param leastSeason Lowest accepted length of the seasonality in this algorithm
     * @return Same object with updated parameter value
     * @throws MLException If seasonality is less than -1
     */
    public RPCAParameters setLeastSeason(final int leastSeason) throws MLException {
        // Accepts -1 and every value from 0 upward, including 0. Anything below -1 is rejected
        // with a BAD_REQUEST MLException.
        if(leastSeason < -1){
            throw new MLException(StatusCode.BAD_REQUEST, "4915, leastSeason size can be -1 or greater than 0 ! ", null);
        }
        this.leastSeason = leastSeason;
        return this;
    }
 
    /**
     * @return Number of points to be aggregated in this algorithm
     */
    public int getRecentPoints() {
        return recentPoints;
    }

    /**
     * @param recentPoints Number of points to be aggregated in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setRecentPoints(final int recentPoints) {
        // No range check; zero and negative counts are stored as given.
        this.recentPoints = recentPoints;
        return this;
    }

    /**
     * @return Number of points to be used as query in this algorithm
     */
    public int getQueryPoints() {
        return queryPoints;
    }

    /**
     * @param queryPoints Number of points to be used as query in this algorithm
     * @return Same object with updated parameter value
     * @throws MLException If queryPoints is less than 1
     */
    public RPCAParameters setQueryPoints(final int queryPoints) throws MLException {
        // The field default of 0 can never be set through this method. queryPoints stays 0 only
        // when this setter is never called.
        if(queryPoints < 1){
            throw new MLException(StatusCode.BAD_REQUEST, "4901, Atleast one point must be used as query ! ", null); 
        }
        this.queryPoints = queryPoints;
        return this;
    }

    /**
     * @return Margin of error/precision value for outlier detection in this algorithm
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * @param threshold Margin of error/precision value for outlier detection in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setThreshold(double threshold) {
        // No range check, so negative, NaN and infinite thresholds are all stored.
        this.threshold = threshold;
        return this;
    }
    
    /**
     * @return Bound score at which outliers are filtered in this algorithm
     */
    public double getFilterAnomaliesBelow() {
        return filterAnomaliesBelow;
    }
    
    /**
     * @param filterAnomaliesBelow Bound score at which outliers are filtered in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setFilterAnomaliesBelow(double filterAnomaliesBelow) throws MLException {
        // Zero is allowed and only negative bounds are rejected. NaN passes, because NaN < 0 is
        // false.
        if(filterAnomaliesBelow < 0){
            throw new MLException(StatusCode.BAD_REQUEST, "4912, Filter bound cannot be less than zero ! ", null);
        }
        this.filterAnomaliesBelow = filterAnomaliesBelow;
        return this;
    }
    
    /**
     * @return Lower bound score at which outliers are filtered in this algorithm
     */
    public double getFilterLowerAnomaliesBelow() {
        return filterLowerAnomaliesBelow;
    }
    
    /**
     * @param filterLowerAnomaliesBelow Lower bound score at which outliers are filtered in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setFilterLowerAnomaliesBelow(double filterLowerAnomaliesBelow) throws MLException {
        // Same rule as filterAnomaliesBelow: zero passes, negatives throw, and the bound is not
        // checked against the upper bound.
        if(filterLowerAnomaliesBelow < 0){
            throw new MLException(StatusCode.BAD_REQUEST, "4913, Filter lower bound cannot be less than zero ! ", null);
        }
        this.filterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
        return this;
    }
    
    /**
     * @return Upper bound score at which outliers are filtered in this algorithm
     */
    public double getFilterUpperAnomaliesBelow() {
        return filterUpperAnomaliesBelow;
    }
    
    /**
     * @param filterUpperAnomaliesBelow Upper bound score at which outliers are filtered in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setFilterUpperAnomaliesBelow(double filterUpperAnomaliesBelow) throws MLException {
        // Same rule as the other filter bounds: zero passes and negatives throw.
        if(filterUpperAnomaliesBelow < 0){
            throw new MLException(StatusCode.BAD_REQUEST, "4914, Filter upper bound cannot be less than zero ! ", null);
        }
        this.filterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
        return this;
    }

    /**
     * @return Retain mode, to scale down seasonality, in this algorithm
     */
    public OutlierDetector.RetainMode getRetainMode() {
        return retainMode;
    }
    
    /**
     * @param retainMode Retain mode, to scale down seasonality, in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setRetainMode(OutlierDetector.RetainMode retainMode) {
        // Not null-checked.
        this.retainMode = retainMode;
        return this;
    }
    
    public List<String> getAppendList()	{
    	// Returns the stored list itself, not a copy.
    	return appendList;
    }
    
    /**
     * Stores the given list without copying it, and null is not rejected.
     */
    public RPCAParameters setAppendList(List<String> list) {
    	this.appendList = list;
    	return this;
    }
    
    /**
     * Defaults to false and is only changed through setCheckLastValue.
     */
    public boolean isCheckLastValue() {
		return checkLastValue;
	}

	public RPCAParameters setCheckLastValue(boolean checkLastValue) {
		this.checkLastValue = checkLastValue;
		return this;
	}
	
	/**
	 * Defaults to false and is only changed through setIncrementLastValue.
	 */
	public boolean isIncrementLastValue() {
		return incrementLastValue;
	}

	public RPCAParameters setIncrementLastValue(boolean incrementLastValue) {
		this.incrementLastValue = incrementLastValue;
		return this;
	}
    
    /**
     * @return <code>true</code> if this algorithm should export model after training
     */
    public boolean doModelExport() {
        // Defaults to false, and the value is not written by toJSON.
        return modelExport;
    }
    
    /**
     * @param modelExport <code>true</code> to export model after training
     * @return Same object with updated parameter value
     */
    public RPCAParameters setModelExport(boolean modelExport) {
        this.modelExport = modelExport;
        return this;
    }


    /**
     * @return Model Id which is used to differentiate from other models, for model export
     */
    public String getModelIdForExport() {
        // Null until set. The JSON constructor sets it from the modelIdForExport key when present.
        return modelIdForExport;
    }

    /**
     * @param modelIdForExport Model Id which is used to differentiate from other models, for model export
     * @return Same parameters object with updated value
     */
    public RPCAParameters setModelIdForExport(String modelIdForExport) {
        this.modelIdForExport = modelIdForExport;
        return this;
    }

    /**
     * @return ZUID to export trained model, in this algorithm
     */
    public String getZuidForExport() {
        // Null until set. The JSON constructor sets it from the zuidForExport key when present.
        return zuidForExport;
    }
    
    /**
     * @param zuidForExport ZUID to export trained model, in this algorithm
     * @return Same object with updated parameter value
     */
    public RPCAParameters setZuidForExport(String zuidForExport) {
        this.zuidForExport = zuidForExport;
        return this;
    }

    /**
     * Retrieves set of algorithm related parameter names
     * @return Set of algorithm related parameter names
     */
    public static Set<String> getParametersName() {
        // The returned set is a read-only view of the setter map's keys. It lists only the names
        // accepted by the JSON constructor, which excludes outageWindow, checkLastValue and
        // incrementLastValue.
        return PARAMS_SETTER_MAP.keySet();
    }

    /**
     * Retrieves all algorithm parameters and value
     * @return Algorithm parameters as key and value in JSON object
     */
    public JSONObject toJSON() {

        // Every value is written as a String, matching the setter map, which parses each value
        // from text. modelExport, modelIdForExport and zuidForExport have setter entries but are
        // not written here, so they are not preserved in this output. queryPoints is left out while
        // it holds its unset default of 0, which its setter refuses.
        return (new JSONObject())
            .put("doADFT", String.valueOf(doADFT))
            .put("forceDiff", String.valueOf(forceDiff))
            .put("retain", String.valueOf(retain))
            .put("smoothen", String.valueOf(smoothen))
            .put("isCount", String.valueOf(isCount))
            .put("isPercentage", String.valueOf(isPercentage))
            .put("reportAsInteger", String.valueOf(reportAsInteger))
            .put("suppressNegatives", String.valueOf(suppressNegatives))

            .put("window", String.valueOf(window))
            .put("seasonalSplit", String.valueOf(seasonalSplit))
            .put("seasonKey", String.valueOf(seasonKey))
            .put("leastSeason", String.valueOf(leastSeason))
            .put("recentPoints", String.valueOf(recentPoints))
            .putOpt("queryPoints", queryPoints == 0 ? null : String.valueOf(queryPoints))
            .put("threshold", String.valueOf(threshold))
        
            .put("filterAnomaliesBelow", String.valueOf(filterAnomaliesBelow))
            .put("filterLowerAnomaliesBelow", String.valueOf(filterLowerAnomaliesBelow))
            .put("filterUpperAnomaliesBelow", String.valueOf(filterUpperAnomaliesBelow))
            .put("appendList", Utils.getJSONArray(appendList).toString())
            .put("retainMode", String.valueOf(retainMode));
    }

    /**
     * Defaults to 0 and is only changed through setOutageWindow.
     */
    public int getOutageWindow() {
        return outageWindow;
    }

    /**
     * No range check, and outageWindow is not accepted through the JSON constructor or written by
     * toJSON.
     */
    public RPCAParameters setOutageWindow(int outageWindow) {
        this.outageWindow = outageWindow;
        return this;
    }
}
