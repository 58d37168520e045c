/*
 * Removes seasonal structure from multivariate time series before matrix sketching, using STL
 * decomposition and keeping each series' remainder. In the training method, each row is
 * comma-separated text with an integer timestamp first. That method builds one series per column,
 * records the dominant sampling interval and the last timestamp, and returns the residual matrix.
 * The query method joins a sketch's stored look-up columns with new columns, checks time order and
 * row count, and writes each attribute's newest STL residual into the last query column. It also
 * records a map from fundamental frequency to attribute names. Both methods add per-attribute STL
 * strength onto one field and divide by the attribute count.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Holds the results of the most recent call to either method; the getters and setters expose them.
 */
public class SeasonalityHandler {

	/** Minimum number of similar fundamental frequencies extracted amongst different attributes **/
	private static final int MIN_FREQUENCY_TO_BE_DETECTED = 3;

	/** Top N most recurrent fundamental frequency **/
	private static final int TOP_N_MOST_RECURRENT_FREQUENCY = 3;

	/** Training Data **/
	private double[][] rawtrainingData = null;

	/**
	 * Key into SEASONALITY_MAP, which turns the chosen seasonality into an STL period.
	 */
	public enum Seasonality {
		HOURLY, DAILY, WEEKLY, MONTHLY
	}

	/** Query Data **/
	private RealMatrix rawQueryDataMatrix = null;

	/** Time Stamps for the Sketch Update Algorithm **/
	private ArrayList<Long> timeStamps = null;

	/** Top fundamental frequencies mapped to their attributes **/
	private Map<Integer, List<String>> frequencyProfile = null;

	/**
	 * Summed over attributes during a call and divided by the attribute count at the end of that
	 * call.
	 */
	private double seasonalityStrength = 0;

	/** TimeStamp **/
	private long interval = 0;
	/**
	 * Timestamp of the last training row, or the query timestamp after a query call.
	 */
	private long lastTimeStamp = 0;

	/**
	 * Periods counted in samples of 15-minute data: 4 per hour, 96 per day (24 × 4), 672 per week
	 * (7 × 96) and 2880 for 30 days (30 × 96).
	 */
	protected static final HashMap<Seasonality, Integer> SEASONALITY_MAP = new HashMap<Seasonality, Integer>()
	{
		// Needed because the double-brace initializer creates an anonymous subclass of HashMap,
		// which is Serializable.
		private static final long serialVersionUID = 1L;

		{
			put(Seasonality.HOURLY, 4);   // 15 Minutes Interval
			put(Seasonality.DAILY, 96);   // 15 Minutes Interval
			put(Seasonality.WEEKLY, 672); // 15 Minutes Interval
			put(Seasonality.MONTHLY, 2880); // 15 Minutes Interval
		}
	};

	protected double[][] removeSeasonalityInTrainData(List<String> trainingList,
			MatrixSketchingParameters parameters,
			boolean transpose) throws MLException
	{
		long currentInterval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> series = new ArrayList<ArrayList<Double>>();
		HashMap<Long, Integer> intervalFrequencies = new HashMap<Long, Integer>();
		// The column count comes from the first row only, so "1000,1.5,2.0" gives featureDimension
		// 2. An empty list fails here with IndexOutOfBoundsException.
		String[] eachLine = trainingList.get(0).split(",");
		int featureDimension = eachLine.length - 1;
		int totalObservation = trainingList.size();

		/** Populate Series & Time stamps **/
		for (int eachColumn = 0; eachColumn < featureDimension; eachColumn++) {
			series.add(new ArrayList<Double>());
		}
		for (int eachInstant = 0; eachInstant < totalObservation; eachInstant++)
		{
			eachDataPoint = trainingList.get(eachInstant).split(",");
			/** TimeStamps **/
			try {
				// Any unparsable timestamp, not only a decimal one, ends in BAD_REQUEST.
				timestamps.add(Long.parseLong(eachDataPoint[0]));
			} catch (Exception e) {
				throw new MLException(StatusCode.BAD_REQUEST, "TimeStamps can't be of decimal values !", null);
			}
			if (eachInstant != 0)
			{
				// Tallies the gaps between neighbouring rows: timestamps 0, 900, 1800, 1800 give
				// {900: 2, 0: 1}.
				currentInterval = (timestamps.get(eachInstant) - timestamps.get(eachInstant - 1));
				if (intervalFrequencies.containsKey(currentInterval))
				{
					intervalFrequencies.put(currentInterval,
							(intervalFrequencies.get(currentInterval) + 1));
				}
				else
				{
					intervalFrequencies.put(currentInterval, 1);
				}
			}

			/** Series **/
			for (int eachColumn = 1; eachColumn <= featureDimension; eachColumn++)
			{
				if (eachDataPoint.length == (featureDimension + 1) &&
						Utils.hasValue(eachDataPoint[eachColumn]))
				{
					// Only a row as wide as the first row, with a non-empty cell, yields a number.
					// Otherwise the slot gets null, so every series keeps totalObservation entries
					// aligned with the timestamps.
					series.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				}
				else
				{
					series.get(eachColumn - 1).add(null);
				}
			}
		}
		this.timeStamps = timestamps;

		// Calculate the most recurrent least interval !
		intervalFrequencies.remove(0l);
		// Zero gaps from repeated timestamps are dropped first, so the example above leaves {900:
		// 2} for the selection.
		this.interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies);
		lastTimeStamp = timestamps.get(totalObservation - 1);

		int seriesCount = 0;
		// Residuals are laid out feature × time and raw values time × feature.
		double[][] completeTrainingData = new double[featureDimension][totalObservation];
		this.rawtrainingData = new double[totalObservation][featureDimension];
		for (ArrayList<Double> eachSeries : series)
		{
			// Each series receives a fresh copy of the stored timestamp list.
			RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(new ArrayList<Long>(timeStamps), eachSeries,
					interval, false);
			// The period follows the requested seasonality; for example, DAILY decomposes with a
			// period of 96 samples.
			StlDecomposition stl = new StlDecomposition(SEASONALITY_MAP.get(parameters.getSeasonality()));
			StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(),
					refinedTimeSeries.getSeries());
			// Adds each series' strength onto the field; after the loop the sum turns into the mean.
			seasonalityStrength += STLDecomposition.ComputeSeasonalityStrength(stlComponents);
			double[] residualComponent = stlComponents.getRemainder();
			// Copies only the first totalObservation remainder values.
			for (int eachValue = 0; eachValue < totalObservation; eachValue++)
			{
				completeTrainingData[seriesCount][eachValue] = residualComponent[eachValue];
				rawtrainingData[eachValue][seriesCount] = eachSeries.get(eachValue);
			}

			seriesCount = seriesCount + 1;
		}

		// With no feature columns, seriesCount is 0 and this divides by zero.
		seasonalityStrength = seasonalityStrength / seriesCount;

		// With transpose set, the result has observations as rows, the same layout as
		// rawtrainingData.
		return transpose ? MatrixUtils.transpose(completeTrainingData) : completeTrainingData;
	}

	protected RealMatrix removeSeasonalityInQueryJSONMatrix(RealMatrix transposedQueryData,
			MatrixSketchingParameters parameters,
			SketchMatrix sketch) throws MLException
	{
		// The copy keeps the input values, because the last column of transposedQueryData is
		// overwritten below.
		this.rawQueryDataMatrix = transposedQueryData.copy();
		RealMatrix granularitySpecificLookUp = sketch.getGranularitySpecificLookUp();
		ArrayList<Long> timeStamp = sketch.getTimeStamps();

		/**
		 * Control whether the timestamp of incoming feed is greater than
		 * the latest stored timestamp
		 */
		long lastTimeStamp = sketch.getLastTimeStamp();
		// An equal timestamp passes and only an older one is rejected. The local lastTimeStamp
		// above shadows the field, which is why the end of the method writes this.lastTimeStamp.
		long currentTimeStamp = parameters.getTimestamp();
		if (lastTimeStamp > currentTimeStamp) {
			throw new MLException(StatusCode.BAD_REQUEST, "Timestamps are not in chronological order !", null);
		}

		int rowDim = granularitySpecificLookUp.getRowDimension();
		int colDim = granularitySpecificLookUp.getColumnDimension();
		// Rows are attributes, so the query must have exactly as many rows as the stored look-up.
		if (rowDim != transposedQueryData.getRowDimension()) {
			throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space !", null);
		}

		// getTimeStamps hands back the sketch's own list, so this append grows the sketch's
		// timestamps too, and the entry stays even if a later step throws.
		timeStamp.add(parameters.getTimestamp());
		this.timeStamps = timeStamp;

		// Look-up columns come first, then the query columns: a 3×96 look-up and a 3×1 query give
		// a 3×97 matrix.
		RealMatrix dataForSeasonalityHandling = org.apache.commons.math3.linear.MatrixUtils.createRealMatrix(rowDim,
				(colDim + transposedQueryData.getColumnDimension()));
		dataForSeasonalityHandling.setSubMatrix(granularitySpecificLookUp.getData(), 0, 0);
		dataForSeasonalityHandling.setSubMatrix(transposedQueryData.getData(), 0, colDim);

		// Recomputed over the whole timestamp history, including the entry just appended.
		this.interval = RefineTimeSeries.mostRecurrentLeastInterval(timeStamp);
		Map<String, Integer> suggestedSeasonality = new HashMap<String, Integer>();
		for (int eachAttribute = 0; eachAttribute < rowDim; eachAttribute++)
		{
			double[] eachVariable = dataForSeasonalityHandling.getRow(eachAttribute);
			ArrayList<Double> eachSeries = Arrays.stream(eachVariable)
					.mapToObj(Double::valueOf)
					.collect(Collectors.toCollection(ArrayList::new));
			// The newest eachSeries.size() timestamps line up with the combined columns; 97
			// columns take the last 97 timestamps. A shorter history throws
			// IndexOutOfBoundsException.
			ArrayList<Long> batchTimeStamps = new ArrayList<Long>(
					timeStamp.subList((timeStamp.size() - eachSeries.size()), timeStamp.size()));

			RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(batchTimeStamps,
					eachSeries, interval, false);

			// Trend Detection
			TrendHandler trendHandler = new TrendHandler(refinedTimeSeries.getSeries());
			boolean hasTrend = trendHandler.isTrendDetected();

			// Check Seasonality
			FrequencyDomainOperations fDomain = null;
			// The spectral step sees the detrended series only when TrendHandler reports a trend.
			fDomain = hasTrend ?
					new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false) :
						new FrequencyDomainOperations(refinedTimeSeries.getSeries(), false);

					// Keyed by attribute name when an order is stored, otherwise by row index. The
					// value is -1 for a non-seasonal attribute, and a repeated name keeps only the
					// last value.
					suggestedSeasonality.put((sketch.getAttributeOrder() != null && !sketch.getAttributeOrder().isEmpty()) ? sketch.getAttributeOrder().getString(eachAttribute) : String.valueOf(eachAttribute),
							(fDomain.isSeasonal() ? fDomain.getFundamentalFrequency(MIN_FREQUENCY_TO_BE_DETECTED) : -1));

					// Remove Seasonality from the attribute
					StlDecomposition stl = new StlDecomposition(SEASONALITY_MAP.get(parameters.getSeasonality()));
					// STL runs on the whole combined series, look-up history included.
					StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(),
							refinedTimeSeries.getSeries());
					seasonalityStrength += STLDecomposition.ComputeSeasonalityStrength(stlComponents);
					double[] residualComponent = stlComponents.getRemainder();
					// Only the final residual is written back, into the last query column.
					transposedQueryData.setEntry(eachAttribute, (transposedQueryData.getColumnDimension() - 1),
							residualComponent[residualComponent.length - 1]);
		}

		// Get Top N occurred frequencies
		Map<Integer, Long> frequencyCounts = suggestedSeasonality.values()
				.stream()
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
		// Counts attributes per frequency (-1 included), keeps the three highest counts, then
		// inverts the result into frequency → attribute names. For example, {a:24, b:24, c:-1}
		// gives counts {24:2, -1:1}, both kept, and the profile {24:[a,b], -1:[c]}. Among equal
		// counts, which ones are kept follows HashMap order, which is unspecified.
		Set<Integer> topFrequencies = frequencyCounts.entrySet()
		.stream()
		.sorted(Map.Entry.<Integer, Long>comparingByValue().reversed())
		.limit(TOP_N_MOST_RECURRENT_FREQUENCY)
		.map(Map.Entry::getKey)
		.collect(Collectors.toSet());

		// Create a final map with the top N frequencies and their corresponding attributes
		this.frequencyProfile = suggestedSeasonality
				.entrySet()
				.stream()
				.filter(entry -> topFrequencies.contains(entry.getValue()))
				.collect(Collectors.groupingBy(Map.Entry::getValue,
								Collectors.mapping(Map.Entry::getKey,
										Collectors.toList()
										)
								));
		// Mean over rowDim attributes of the strengths added in the loop.
		seasonalityStrength = seasonalityStrength / rowDim;
		this.lastTimeStamp = currentTimeStamp;
		return transposedQueryData;
	}

	public double[][] getRawtrainingData() {
		return rawtrainingData;
	}

	public void setRawtrainingData(double[][] rawtrainingData) {
		this.rawtrainingData = rawtrainingData;
	}

	/**
	 * After a query call, this is the sketch's own list, not a copy.
	 */
	public ArrayList<Long> getTimeStamps() {
		return timeStamps;
	}

	public void setTimeStamps(ArrayList<Long> timeStamps) {
		this.timeStamps = timeStamps;
	}

	public RealMatrix getRawQueryDataMatrix() {
		return rawQueryDataMatrix;
	}

	public void setRawQueryDataMatrix(RealMatrix rawQueryDataMatrix) {
		this.rawQueryDataMatrix = rawQueryDataMatrix;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	public void setLastTimeStamp(long lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
	}

	public double getSeasonalityStrength() {
		return seasonalityStrength;
	}

	public void setSeasonalityStrength(double seasonalityStrength) {
		this.seasonalityStrength = seasonalityStrength;
	}

	public Map<Integer, List<String>> getFrequencyProfile() {
		return frequencyProfile;
	}

	public void setFrequencyProfile(Map<Integer, List<String>> frequencyProfile) {
		this.frequencyProfile = frequencyProfile;
	}
}
