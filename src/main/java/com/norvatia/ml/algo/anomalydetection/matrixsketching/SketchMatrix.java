/*
 * Stores the state a streaming matrix-sketching anomaly model keeps between calls. This covers
 * option flags, threshold, mean and variance values, scaling ranges, the sketch and basis
 * matrices, look-ups, pending attribute changes and causal links. The class is Java-serializable.
 * Fields tagged VersionFieldSerializer.Since(n) follow Kryo's versioned field scheme, so data
 * written at an older version leaves them at their declared defaults. Apart from plain accessors,
 * the only behaviour is lazy creation of the pending-change containers and in-place updating of
 * the granularity handler. SeasonalityHandler reads the look-up matrix, timestamps, last timestamp
 * and attribute order from here, and its query method appends to the stored timestamp list
 * directly.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

/**
 * Getters hand out the stored objects themselves, so arrays, matrices, lists and maps obtained
 * here change the model when modified. No method is synchronized.
 */
public class SketchMatrix implements Serializable
{
	/**
	 * Equals the highest Since version used on the fields. Java serialization rejects a stream
	 * whose serialVersionUID differs.
	 */
	private static final long serialVersionUID = 4L;

	/**
	 * Whether a deep explanation is required or not
	 */
	private Boolean deepExplain = null;

	/**
	 * Whether a custom split or not
	 */
	@VersionFieldSerializer.Since(1)
	private Boolean customSplit = null;

	/**
	 * Whether a weekly update of model or not
	 */
	@VersionFieldSerializer.Since(2)
	private Boolean weeklyUpdate = null;
	
	/**
	 * Last updated week day
	 */
	@VersionFieldSerializer.Since(2)
	private int lastUpdatedWeekDay = 0;

	/**
	 * Tagged Since(3), so data serialized at an earlier version leaves it null.
	 */
	@VersionFieldSerializer.Since(3)
	private Boolean causalExplain = null;
	
	/**
	 * Whether model loaded is seasonal or not
	 */
	@VersionFieldSerializer.Since(4)
	private Boolean seasonalModel = false;

	/**
	 * Size of the sketch matrix
	 */
	private int ell = 0;

	/**
	 * No of features used to create the sketch matrix
	 */
	private int noOfFeatures = 0;

	/**
	 * The reduced no of dimensions
	 */
	private int reducedDimension = 0;

	/**
	 * Hour
	 */
	private int currentHour = -1;

	/**
	 * Threshold
	 */
	private double currentThreshold = 0.0;

	/**
	 * Custom Threshold
	 */
	private double currentCustomThreshold = 0.0;

	/**
	 * Size
	 */
	private double currentSize = 0.0;

	/**
	 * Mean
	 */
	private double currentMean = 0.0;

	/**
	 * Variance
	 */
	private double currentVariance = 0.0;

	/** TimeStamp **/
	@VersionFieldSerializer.Since(4)
	private long interval = 0;
	/**
	 * SeasonalityHandler rejects a query whose timestamp is lower than this value and accepts an
	 * equal one. Data from before version 4 reads as 0, which admits any non-negative timestamp.
	 */
	@VersionFieldSerializer.Since(4)
	private long lastTimeStamp = 0;

	/**
	 * Scaling ranges
	 */
	private double[] scalingRanges = null;
	
	/**
	 * Minimum ranges
	 */
	@VersionFieldSerializer.Since(1)
	private double[] minRanges = null;

	/**
	 * Timezone ID
	 */
	@VersionFieldSerializer.Since(1)
	private String timeZoneId = null;

	/**
	 * The sketch matrix & the scaled randomized sketch matrix
	 */
	private RealMatrix sketchUpdateMatrix = null;
	/**
	 * Held next to sketchUpdateMatrix; the two are set independently, and nothing in this class
	 * ties one to the other.
	 */
	private RealMatrix randomizedSketchUpdateMatrix = null;

	/**
	 * The sketch decomposed left singular matrix, U reduced to the corresponding principal components
	 */
	private RealMatrix uReducedDimension = null;

	/**
	 * Granularity specific lookup of data to be replaced by new streaming data in the sketching process
	 */
	@VersionFieldSerializer.Since(1)
	private RealMatrix granularitySpecificLookUp = null;

	/** Time Stamps for the Sketch Update Algorithm **/
	@VersionFieldSerializer.Since(4)
	private ArrayList<Long> timeStamps = null;

	/**
	 * Lookup table
	 */
	private HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = null;

	/**
	 * The MatrixSketching related AD algorithm
	 */
	private StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE;

	/**
	 * Tracks concept drifts
	 */
	private ConceptDriftTracker conceptDriftTracker = null;

	/**
	 * Offsets as per granularity
	 */
	@VersionFieldSerializer.Since(1)
	private GranularityHandler granularityHandler = null;

	/**
	 * The order of the attributes
	 */
	@VersionFieldSerializer.Since(1)
	private JSONArray attributeOrder = null;

	/**
	 * List of attributes to be deleted when sketch update is used
	 */
	@VersionFieldSerializer.Since(1)
	private JSONArray pendingDeletions = null;

	/**
	 * List of attributes to be added when sketch update is used
	 */
	@VersionFieldSerializer.Since(1)
	private HashMap<String, ArrayList<Double>> pendingAdditions = null;
	
	/**
	 * Significant causal links (PCMCI Algorithm Results)
	 */
	@VersionFieldSerializer.Since(2)
	private Map<String, List<SignificantLinks>> causalLinks = null;
			
	/**
	 * Null until set, and also for data written before version 2.
	 */
	public Map<String, List<SignificantLinks>> getCausalLinks() {
		return causalLinks;
	}

	public void setCausalLinks(Map<String, List<SignificantLinks>> causalLinks) {
		this.causalLinks = causalLinks;
	}

	/**
	 * Returns a Boolean that stays null until set, so unboxing it in a condition throws
	 * NullPointerException.
	 */
	public Boolean isDeepExplain() {
		return deepExplain;
	}

	public void setDeepExplain(Boolean deepExplain) {
		this.deepExplain = deepExplain;
	}

	/**
	 * Null until set, and also for data written before version 1.
	 */
	public Boolean getCustomSplit() {
		return customSplit;
	}

	public void setCustomSplit(Boolean customSplit) {
		this.customSplit = customSplit;
	}

	public int getEll() {
		return ell;
	}

	public void setEll(int ell) {
		this.ell = ell;
	}

	public int getNoOfFeatures() {
		return noOfFeatures;
	}

	public void setNoOfFeatures(int noOfFeatures) {
		this.noOfFeatures = noOfFeatures;
	}

	public int getReducedDimension() {
		return reducedDimension;
	}

	public void setReducedDimension(int reducedDimension) {
		this.reducedDimension = reducedDimension;
	}

	/**
	 * Starts at -1 rather than 0 until a value is set.
	 */
	public int getCurrentHour() {
		return currentHour;
	}

	public void setCurrentHour(int currentHour) {
		this.currentHour = currentHour;
	}

	public double getCurrentThreshold() {
		return currentThreshold;
	}

	public void setCurrentThreshold(double currentThreshold) {
		this.currentThreshold = currentThreshold;
	}

	public double getCurrentCustomThreshold() {
		return currentCustomThreshold;
	}

	public void setCurrentCustomThreshold(double currentCustomThreshold) {
		this.currentCustomThreshold = currentCustomThreshold;
	}

	public double getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(double currentSize) {
		this.currentSize = currentSize;
	}

	public double getCurrentMean() {
		return currentMean;
	}

	public void setCurrentMean(double currentMean) {
		this.currentMean = currentMean;
	}

	public double getCurrentVariance() {
		return currentVariance;
	}

	public void setCurrentVariance(double currentVariance) {
		this.currentVariance = currentVariance;
	}

	/**
	 * Returns the stored array itself; writing into it alters the model.
	 */
	public double[] getScalingRanges() {
		return scalingRanges;
	}

	public void setScalingRanges(double[] scalingRanges) {
		this.scalingRanges = scalingRanges;
	}

	public double[] getMinRanges() {
		return minRanges;
	}

	public void setMinRanges(double[] minRanges) {
		this.minRanges = minRanges;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	/**
	 * Entry i names row i of the data. When this is null or empty, SeasonalityHandler keys
	 * attributes by row index instead.
	 */
	public JSONArray getAttributeOrder() {
		// Returns the stored JSONArray itself, so edits through it change the names
		// SeasonalityHandler uses as keys.
		return attributeOrder;
	}

	public void setAttributeOrder(JSONArray attributeOrder) {
		this.attributeOrder = attributeOrder;
	}

	public JSONArray getPendingDeletions() {
		return pendingDeletions;
	}

	public void setPendingDeletions(JSONArray pendingDeletions) {
		this.pendingDeletions = pendingDeletions;
	}

	/**
	 * Appends the given array as one nested element, not its items: an empty array plus ["a","b"]
	 * becomes [["a","b"]]. When the field is null, the put throws NullPointerException; the field
	 * is then set to an empty array and the call repeats.
	 */
	protected void updatePendingDeletions(JSONArray pendingDeletions)
	{
		try
		{
			this.pendingDeletions.put(pendingDeletions);
		}
		catch(NullPointerException nPE)
		{
			this.pendingDeletions = new JSONArray();
			updatePendingDeletions(pendingDeletions);
		}
	}

	/**
	 * False for a null or empty array. A nested batch counts as pending even when that batch is
	 * itself empty, because the outer array then has one element.
	 */
	protected boolean anyPendingDeletions()
	{
		return (this.pendingDeletions != null && !this.pendingDeletions.isEmpty());
	}

	public HashMap<String, ArrayList<Double>> getPendingAdditions() {
		return pendingAdditions;
	}

	public void setPendingAdditions(HashMap<String, ArrayList<Double>> pendingAdditions) {
		this.pendingAdditions = pendingAdditions;
	}

	/**
	 * Merges by key, so an attribute that is already pending has its value list replaced, not
	 * extended. A null field is created on first use through the same catch-and-repeat path as
	 * deletions.
	 */
	protected void updatePendingAdditions(HashMap<String, ArrayList<Double>> pendingAdditions)
	{
		try
		{
			this.pendingAdditions.putAll(pendingAdditions);
		}
		catch(NullPointerException npE)
		{
			this.pendingAdditions = new HashMap<String, ArrayList<Double>>();
			updatePendingAdditions(pendingAdditions);
		}
	}

	/**
	 * False for a null or empty map.
	 */
	protected boolean anyPendingAdditions()
	{
		return (this.pendingAdditions != null && !this.pendingAdditions.isEmpty());
	}

	public RealMatrix getSketchUpdateMatrix() {
		return sketchUpdateMatrix;
	}

	public void setSketchUpdateMatrix(RealMatrix sketchUpdateMatrix) {
		this.sketchUpdateMatrix = sketchUpdateMatrix;
	}

	public RealMatrix getRandomizedSketchUpdateMatrix() {
		return randomizedSketchUpdateMatrix;
	}

	public void setRandomizedSketchUpdateMatrix(RealMatrix randomizedSketchUpdateMatrix) {
		this.randomizedSketchUpdateMatrix = randomizedSketchUpdateMatrix;
	}

	public RealMatrix getUReducedDimension() {
		return uReducedDimension;
	}

	public void setUReducedDimension(RealMatrix uReducedDimension) {
		this.uReducedDimension = uReducedDimension;
	}

	/**
	 * SeasonalityHandler requires its row count to equal the query's row count, and it places
	 * these columns before the query's.
	 */
	public RealMatrix getGranularitySpecificLookUp() {
		return granularitySpecificLookUp;
	}

	public void setGranularitySpecificLookUp(RealMatrix granularitySpecificLookUp) {
		this.granularitySpecificLookUp = granularitySpecificLookUp;
	}

	public HashMap<Integer, HashMap<Integer, ArrayList<Double>>> getLookUp() {
		return lookUp;
	}

	public void setLookUp(HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp) {
		this.lookUp = lookUp;
	}

	/**
	 * Reads SKETCH_UPDATE when never set.
	 */
	public StreamingAnomalyDetector.MatrixSketchingType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}

	public void setSketchingAlgorithm(StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
	}

	/**
	 * Null until a tracker is set.
	 */
	public ConceptDriftTracker getConceptDriftTracker() {
		return conceptDriftTracker;
	}

	public void setConceptDriftTracker(ConceptDriftTracker conceptDriftTracker) {
		this.conceptDriftTracker = conceptDriftTracker;
	}

	public GranularityHandler getGranularityHandler() {
		return granularityHandler;
	}

	public void setGranularityHandler(GranularityHandler granularityHandler) {
		this.granularityHandler = granularityHandler;
	}

	/**
	 * Unlike the public setter, this changes the existing handler in place, so granularityHandler
	 * must already be non-null or the call throws NullPointerException. setTracker is called on
	 * whatever setGranularity returns.
	 */
	protected void setGranularityHandler(StreamingAnomalyDetector.Granularity granularity,
			HashMap<StreamingAnomalyDetector.Granularity, GranularityHandler.GranularityTracker> tracker)
	{
		granularityHandler.setGranularity(granularity)
		.setTracker(tracker);
	}

	/**
	 * Get LastUpdatedWeekDay
	 */
	public int getLastUpdatedWeekDay()
	{
		// 0 until set, and also for data written before version 2.
		return lastUpdatedWeekDay;
	}

	/**
	 * Set LastUpdatedWeekDay
	 */
	public void setLastUpdatedWeekDay(int lastUpdatedWeekDay)
	{
		this.lastUpdatedWeekDay = lastUpdatedWeekDay;
	}

	/**
	 * Is it a weekly update ?
	 */
	public Boolean getWeeklyUpdate()
	{
		// Null until set, and also for data written before version 2.
		return weeklyUpdate;
	}

	/**
	 * Set WeeklyUpdate
	 */
	public void setWeeklyUpdate(Boolean weeklyUpdate)
	{
		this.weeklyUpdate = weeklyUpdate;
	}
	
	/**
	 * Get CausalExplain
	 */
	public Boolean getCausalExplain() {
		return causalExplain;
	}

	/**
	 * Set CausalExplain
	 */
	public void setCausalExplain(Boolean causalExplain) {
		this.causalExplain = causalExplain;
	}

	/**
	 * Get interval
	 */
	public long getInterval() {
		// 0 until set, and also for data written before version 4.
		return interval;
	}

	/**
	 * Set interval
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Get LastTimeStamp
	 */
	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	/**
	 * Set LastTimeStamp
	 */
	public void setLastTimeStamp(long lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
	}

	/**
	 * Returns the list itself. SeasonalityHandler's query method appends the incoming timestamp to
	 * it, so the list grows by one per query. For data from before version 4 it is null, and that
	 * append would throw NullPointerException.
	 */
	public ArrayList<Long> getTimeStamps() {
		return timeStamps;
	}
	
	public void setTimeStamps(ArrayList<Long> timeStamps) {
		this.timeStamps = timeStamps;
	}
	
	/**
	 * Unlike the other Boolean flags, this one starts as false, not null, so it reads false until
	 * another value is set.
	 */
	public Boolean isSeasonalModel() {
		return seasonalModel;
	}

	public void setSeasonalModel(Boolean seasonalModel) {
		this.seasonalModel = seasonalModel;
	}
}
