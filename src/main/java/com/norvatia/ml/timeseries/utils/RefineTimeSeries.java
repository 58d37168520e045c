/*
 * Resamples a time series onto a regular grid of one fixed interval, ready for forecasting. Every
 * constructor except the empty one ends in refine. The interval is either passed in, or taken as
 * the most frequent nonzero spacing of parsed "time,value" strings. refine runs one of two passes
 * that fill nulls, merge stamps closer than the interval and insert averaged points into wider
 * gaps, then checks the sizes, optionally smooths outliers and stores the arrays the getters
 * return. Input whose share of altered points exceeds the fill fraction is rejected, and static
 * helpers check strict ordering and pick an interval separately.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RefineTimeSeries {

	private static final Logger LOGGER = Logger.getLogger(RefineTimeSeries.class.getName());

	/**
	 * Passed to BasicStatistics to obtain the lower and upper bounds used by smoothenAnomalies.
	 */
	public static final double SIGMA_TOLERANCE_FACTOR = 2;
	/**
	 * Default ceiling on the share of points that may be filled, replaced or merged before the
	 * series is rejected.
	 */
	public static final double FILL_FRACTION = 0.4d;

	/**
	 * Consecutive index 1, 2, 3, … with one entry per refined point, filled only by refine.
	 */
	private double[] dummyTime = null;
	private double[] series = null;
	private long[] time = null;

	public RefineTimeSeries() {
	}

	/**
	 * Uses the caller's interval and the default fill fraction, and runs the per-step checking
	 * pass (refineWithChecks).
	 */
	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, boolean smoothenAnomalies)
			throws MLException {

		refine(time, series, interval, smoothenAnomalies, FILL_FRACTION, false);
	}

	/**
	 * A true missingDataInfo selects refineWOChecks, which checks the missing fraction once at the
	 * end and logs the sizes, instead of failing on each step.
	 */
	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, boolean smoothenAnomalies,
			boolean missingDataInfo) throws MLException {

		refine(time, series, interval, smoothenAnomalies, FILL_FRACTION, missingDataInfo);
	}

	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, boolean smoothenAnomalies,
			double fillFraction) throws MLException {

		refine(time, series, interval, smoothenAnomalies, fillFraction, false);
	}

	/**
	 * Parses "time,value" strings, counts how often each gap between consecutive stamps occurs,
	 * and refines with the most frequent nonzero gap, always smoothing anomalies.
	 */
	public RefineTimeSeries(ArrayList<String> timeseries) throws MLException {

		int instants = timeseries.size();

		long currentInterval = 0;

		String[] eachDataPoint = null;
		ArrayList<Long> time = new ArrayList<Long>();
		ArrayList<Double> series = new ArrayList<Double>();

		HashMap<Long, Integer> intervals = new HashMap<>();

		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {

			eachDataPoint = timeseries.get(eachInstant).split(",");

			// A line with a comma inside the value, or none, gives a length other than 2 and is
			// rejected.
			if (eachDataPoint.length != 2) {
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Invalid Format ! ", null);
			}

			time.add(Long.parseLong(eachDataPoint[0]));
			series.add(Double.parseDouble(eachDataPoint[1]));

			if (eachInstant != 0) {
				currentInterval = time.get(eachInstant) - time.get(eachInstant - 1);

				if (intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				} else {
					intervals.put(currentInterval, 1);
				}

			}

		}

		// Zero gaps come from duplicate stamps and must not become the interval, because the later
		// passes divide by it.
		intervals.remove(0l);

		refine(time, series, selectMostRecurrentLeastInterval(intervals), true, FILL_FRACTION, false);
	}

	private void refine(ArrayList<Long> time, ArrayList<Double> series, long interval, boolean smoothenAnomalies,
			double fillFraction, boolean missingDataInfo) throws MLException {

		// Starts at 1.0; the pass called below appends one entry per kept or inserted point.
		ArrayList<Double> dummyTime = new ArrayList<Double>();

		dummyTime.add(1.0d);

		if (missingDataInfo) {
			refineWOChecks(time, series, dummyTime, interval, fillFraction);
		} else {
			refineWithChecks(time, series, dummyTime, interval, fillFraction);
		}

		// Both passes must leave all three lists the same length, otherwise the refined series is
		// inconsistent (4135).
		if (dummyTime.size() == time.size() && dummyTime.size() == series.size()) {

			// Fewer than 7 refined points is rejected as too little to forecast.
			if ((dummyTime.size()) < 7) {

				throw new MLException(StatusCode.BAD_REQUEST, "4136, Data insufficient to forecast after refining ! ",
						null);
			}

			if (smoothenAnomalies) {

				smoothenAnomalies(series);
			}

			this.time = time.stream().mapToLong(Number::longValue).toArray();
			this.dummyTime = dummyTime.stream().mapToDouble(Number::doubleValue).toArray();
			this.series = series.stream().mapToDouble(Number::doubleValue).toArray();
		} else {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
					"4135, Ambiguity while refining given time series ! ", null);
		}
	}

	private void refineWOChecks(ArrayList<Long> time, ArrayList<Double> series, ArrayList<Double> dummyTime,
			long interval, double fillFraction) throws MLException {

		boolean previousManipulated = false;
		int instantsGiven = time.size();
		int instants = instantsGiven;

		int fills = 0;
		int nullReplacements = 0;
		int manipulations = 0;

		long currentInterval = interval;
		long currentStamp = 0;
		long previousStamp = 0;

		double fillWith = 0d;

		// A null first value is replaced by the first non-null value after it; manipulations
		// counts the nulls skipped on the way.
		if (series.get(0) == null) {
			for (int eachInstant = 1; eachInstant < instants; eachInstant++) {

				if (series.get(eachInstant) != null) {
					series.set(0, series.get(eachInstant));
					break;
				}
				manipulations++;
			}
			// With no non-null value left, every value was null, including a single-element null
			// series where instants - 1 is 0.
			if (manipulations >= (instants - 1)) {
				throw new MLException(StatusCode.BAD_REQUEST, "4133, All the values in a series are null !", null);
			}

			tooManyManipulations(manipulations, instantsGiven, fillFraction);
		}

		for (int eachInstant = 1; eachInstant < instants; eachInstant++) {

			// Replace Nulls !
			for (int toNextIntervalInstant = eachInstant; toNextIntervalInstant < (eachInstant
					+ interval) && toNextIntervalInstant <= (instants - 1); toNextIntervalInstant++) {

				if (series.get(toNextIntervalInstant) == null) {

					if (toNextIntervalInstant == (instants - 1)) {
						// The null in the last position copies the value just before it.
						series.set(toNextIntervalInstant, series.get(instants - 2));

					} else {
						manipulations = 1;

						while ((toNextIntervalInstant + manipulations) < instants
								&& series.get(toNextIntervalInstant + manipulations) == null) {

							manipulations++;
						}

						// When the run of nulls reaches the end there is no right neighbour, so
						// the left value is copied; otherwise the gap is averaged. For [2, null,
						// null, 6], index 1 becomes (2+6)/2 = 4, then index 2 becomes (4+6)/2 = 5.
						if ((toNextIntervalInstant + manipulations) == instants) {
							series.set(toNextIntervalInstant, series.get(toNextIntervalInstant - 1));
						} else {
							series.set(toNextIntervalInstant,
									(series.get(toNextIntervalInstant - 1) + series
											.get(toNextIntervalInstant + manipulations)) / 2.0);
						}
					}

					nullReplacements++;
				}
			}

			currentStamp = time.get(eachInstant);
			previousStamp = time.get(eachInstant - 1);

			// After a merge or fill the previous stamp was rewritten, so ordering is only checked
			// against untouched stamps; equal stamps pass here and are merged below.
			if (!previousManipulated && currentStamp < previousStamp) {
				throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ",
						null);
			} else {
				previousManipulated = false;
			}

			currentInterval = (currentStamp - previousStamp);

			// Stamps closer than the interval are merged. With interval 10 and stamps 0, 5, 8, 20,
			// index 1 absorbs stamp 8 (8-5 < 10), its value becomes the mean of both, and its
			// stamp becomes 10.
			if (currentInterval < interval) {

				manipulations = 0;
				fillWith = 0D;

				if (eachInstant == (instants - 1)) { // Right-Shift : Single
														// Element

					// Re-Align Time
					time.set(eachInstant, (time.get(eachInstant - 1) + interval));
					fillWith = series.get(eachInstant);

				} else {

					// Distances are measured from the original stamp at this index, not the
					// shrinking list, and each removal shifts the next entry into eachInstant.
					while (eachInstant < (time.size() - 1)
							&& (time.get(eachInstant + 1) - currentStamp) < interval) {

						fillWith = fillWith + series.get(eachInstant);

						// Maintain the List Structure, Remove Needless Entry
						time.remove(eachInstant);
						series.remove(eachInstant);

						manipulations++;
					}

					// Re-Align Data
					series.set(eachInstant, (fillWith + series.get(eachInstant)) / ((double) manipulations + 1));

					// Keep instants in step with the shortened lists
					instants = instants - manipulations;
				}

				// Re-Align Time
				time.set(eachInstant, (time.get(eachInstant - 1) + interval));
				previousManipulated = true;

			} else if (currentInterval > interval) {

				// Count of points to insert into a wide gap. With interval 10 and a gap of 35,
				// ceil(3.5) - 1 = 3 points go in at +10, +20 and +30, and the current stamp is
				// then snapped to +40.
				manipulations = ((int) Math.ceil(((double) currentInterval) / ((double) interval))) - 1;

				// The fraction is projected before inserting, so an oversized gap fails without
				// growing the lists; the message estimates how many extra points would bring it
				// under the limit.
				long projectedFills = (long) fills + manipulations;
				long projectedInstants = (long) instants + manipulations;
				double projectedFraction = ((double) (projectedFills + nullReplacements) / (double) projectedInstants);

				if (projectedFraction > fillFraction) {

					throw new MLException(
							StatusCode.BAD_REQUEST,
							"4148, Almost " + MathUtils.fourDecimalFormat(projectedFraction * 100)
									+ " percent of given data is not refined. " + "You need atleast "
									+ ((long) (projectedFills / fillFraction) - projectedInstants + 1)
									+ " datapoints to perform a forecast !",
							null);
				}

				for (int eachFill = 0; eachFill < manipulations; eachFill++) {

					time.add((eachInstant + eachFill), (time.get(eachInstant - 1) + ((eachFill + 1) * interval)));

					// Each inserted value averages the point before it with the current original
					// value, which the insertions push rightward. Between 0 and 8 with two fills
					// this gives 4, then 6.
					series.add((eachInstant + eachFill), (series.get(eachInstant + eachFill - 1)
							+ series.get((eachInstant + eachFill))) / 2);

					dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1.0d);
				}

				fills = fills + manipulations;
				// Skips past the inserted points so the loop continues from the original sample,
				// now at its new index.
				eachInstant = eachInstant + manipulations;
				instants = instants + manipulations;

				// Re-Align Time
				time.set(eachInstant, (time.get(eachInstant - 1) + interval));
				previousManipulated = true;
			}

			// ALIGN DUMMY TIME
			dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1.0d);
		}

		// The final fraction is taken over the refined count, which fills increase and merges
		// decrease.
		double missingFraction = ((double) (fills + nullReplacements) / (double) instants);

		LOGGER.log(
				Level.INFO,
				"Forecast : RefineTimeSeries : MissingDataInfo - True ; Interval : {0} ; DataSize : {1} ; RefineDataSize : {2} ; No. of manipulations : {3}",
				new Object[] { interval, instantsGiven, instants, fills });

		if (missingFraction > fillFraction) {

			throw new MLException(
					StatusCode.BAD_REQUEST,
					"4148, Almost " + MathUtils.fourDecimalFormat(missingFraction * 100)
							+ " percent of given data is not refined. " + "You need atleast "
							+ ((int) (fills / fillFraction) - instants + 1) + " datapoints to perform a forecast !",
					null);
		}
	}

	private void refineWithChecks(ArrayList<Long> time, ArrayList<Double> series, ArrayList<Double> dummyTime,
			long interval, double fillFraction) throws MLException {

		boolean previousManipulated = false;
		int instantsGiven = time.size();
		int instants = instantsGiven;

		int fills = 0;
		int nullReplacements = 0;
		int manipulations = 0;

		long currentInterval = interval;
		long currentStamp = 0;
		long previousStamp = 0;

		double fillWith = 0d;

		if (series.get(0) == null) {
			for (int eachInstant = 1; eachInstant < instants; eachInstant++) {

				if (series.get(eachInstant) != null) {
					series.set(0, series.get(eachInstant));
					break;
				}
				manipulations++;
			}
			if (manipulations >= (instants - 1)) {
				throw new MLException(StatusCode.BAD_REQUEST, "4133, All the values in a series are null !", null);
			}

			tooManyManipulations(manipulations, instantsGiven, fillFraction);
		}

		for (int eachInstant = 1; eachInstant < instants; eachInstant++) {

			// Replace Nulls !
			for (int toNextIntervalInstant = eachInstant; toNextIntervalInstant < (eachInstant
					+ interval) && toNextIntervalInstant <= (instants - 1); toNextIntervalInstant++) {

				if (series.get(toNextIntervalInstant) == null) {

					if (toNextIntervalInstant == (instants - 1)) {
						series.set(toNextIntervalInstant, series.get(instants - 2));

					} else {
						manipulations = 1;

						while ((toNextIntervalInstant + manipulations) < instants
								&& series.get(toNextIntervalInstant + manipulations) == null) {

							manipulations++;
						}

						if ((toNextIntervalInstant + manipulations) == instants) {
							series.set(toNextIntervalInstant, series.get(toNextIntervalInstant - 1));
						} else {
							series.set(toNextIntervalInstant,
									(series.get(toNextIntervalInstant - 1) + series
											.get(toNextIntervalInstant + manipulations)) / 2.0);
						}
					}

					nullReplacements++;
				}
			}

			// Unlike refineWOChecks, every step re-checks nulls plus fills against the original
			// input size, failing with 4137 as soon as the limit is passed.
			tooManyManipulations(nullReplacements + fills, instantsGiven, fillFraction);

			// Stall Instants Identified. Check for Gaps !
			currentStamp = time.get(eachInstant);
			previousStamp = time.get(eachInstant - 1);

			if (!previousManipulated && currentStamp < previousStamp) {
				throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ",
						null);
			} else {
				previousManipulated = false;
			}

			currentInterval = (currentStamp - previousStamp);

			// CASE 1 : RIGHT SHIFT

			if (currentInterval < interval) {

				manipulations = 0;
				fillWith = 0D;

				if (eachInstant == (instants - 1)) { // Right-Shift : Single
														// Element

					// Re-Align Time
					time.set(eachInstant, (time.get(eachInstant - 1) + interval));
					fillWith = series.get(eachInstant);

				} else {

					while (eachInstant < (time.size() - 1)
							&& (time.get(eachInstant + 1) - currentStamp) < interval) {

						fillWith = fillWith + series.get(eachInstant);

						// Maintain the List Structure, Remove Needless Entry
						time.remove(eachInstant);
						series.remove(eachInstant);

						manipulations++;

						// Each removed duplicate counts against the limit as it is merged.
						tooManyManipulations(fills + nullReplacements + manipulations, instantsGiven, fillFraction);
					}

					// Re-Align Data
					series.set(eachInstant, (fillWith + series.get(eachInstant)) / ((double) manipulations + 1));

					// Keep instants in step with the shortened lists
					instants = instants - manipulations;
				}

				// Re-Align Time
				time.set(eachInstant, (time.get(eachInstant - 1) + interval));
				previousManipulated = true;

			} // CASE 2 : STRETCH : Fill Variable Number of Instants with the
				// MEAN VALUE of (adjacent) SLOT INSTANTS !
			else if (currentInterval > interval) {

				manipulations = ((int) Math.ceil(((double) currentInterval) / ((double) interval))) - 1;

				tooManyManipulations(fills + nullReplacements + manipulations, instantsGiven, fillFraction);

				for (int eachFill = 0; eachFill < manipulations; eachFill++) {

					time.add((eachInstant + eachFill), (time.get(eachInstant - 1) + ((eachFill + 1) * interval)));

					series.add((eachInstant + eachFill), (series.get(eachInstant + eachFill - 1)
							+ series.get((eachInstant + eachFill))) / 2);

					dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1.0d);
				}

				fills = fills + manipulations;
				eachInstant = eachInstant + manipulations;
				instants = instants + manipulations;

				// Re-Align Time
				time.set(eachInstant, (time.get(eachInstant - 1) + interval));
				previousManipulated = true;
			}

			// ALIGN DUMMY TIME
			dummyTime.add(dummyTime.get(dummyTime.size() - 1) + 1.0d);
		}

	}

	/**
	 * Throws when count / instants exceeds fillFraction. With 10 points and 0.4, 4 changes (0.4)
	 * pass and 5 (0.5) fail.
	 */
	private void tooManyManipulations(int manipulations, int instants, double fillFraction) throws MLException {

		if (((double) manipulations / (double) instants) > fillFraction) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4137, Too many manipulations to refine and hence inappropriate to forecast ! ", null);
		}

	}

	/**
	 * 
	 * Data SmootheningFunction : Function to remove anomalies in the data !
	 * 
	 * It replaces the values that do not fall between the specified threshold
	 * range (SIGMA_TOLERANCE_FACTOR) with either the previous/next valid
	 * series value. This intends to replace the anomalies with the mean value
	 * of adjacent unaltered samples
	 * 
	 * @throws MLException
	 * 
	 */
	public void smoothenAnomalies(ArrayList<Double> series) throws MLException {

		int lastIndex = series.size() - 1;

		BasicStatistics basicStatistics = new BasicStatistics(series.stream().mapToDouble(Number::doubleValue)
				.toArray());

		double lowerThreshold = basicStatistics.getLowerThreshold(SIGMA_TOLERANCE_FACTOR);
		double upperThreshold = basicStatistics.getUpperThreshold(SIGMA_TOLERANCE_FACTOR);

		int eachIndex = 0, validIndex = 0;
		double eachSample = series.get(0);
		double nextValidSample = 0;

		// Check the leading samples, if deviating from the threshold !
		if (eachSample < lowerThreshold | eachSample > upperThreshold) {

			// First Valid Sample
			validIndex++;

			for (; validIndex <= lastIndex; validIndex++) {

				eachSample = series.get(validIndex);

				if (eachSample >= lowerThreshold && eachSample <= upperThreshold) {

					nextValidSample = eachSample;
					break;
				}
			}

			for (eachIndex = 0; eachIndex < validIndex; eachIndex++) {

				series.set(eachIndex, nextValidSample);
			}
		}

		// validIndex is 0 when the first sample is in range, so the scan then starts at index 1.
		for (eachIndex = validIndex + 1; eachIndex <= lastIndex; eachIndex++) {

			eachSample = series.get(eachIndex);

			if (eachSample < lowerThreshold | eachSample > upperThreshold) {

				for (validIndex = eachIndex + 1; validIndex <= lastIndex; validIndex++) {

					eachSample = series.get(validIndex);

					if (eachSample >= lowerThreshold && eachSample <= upperThreshold) {

						nextValidSample = eachSample;
						break;
					}
				}

				// No in-range value follows, so the trailing run copies the last value before it.
				if (validIndex > lastIndex) { // Check for Trailing Anomalies !

					nextValidSample = series.get(eachIndex - 1);

					for (; eachIndex < validIndex; eachIndex++) {
						series.set(eachIndex, nextValidSample);
					}

				} else {

					for (; eachIndex < validIndex; eachIndex++) {
						// Each value in the run averages its already-replaced predecessor with the
						// next in-range value. For [5, 100, 100, 7] this gives 6 and then 6.5.
						series.set(eachIndex, (series.get(eachIndex - 1) + nextValidSample) / 2);
					}
				}

			}

		}

	}

	/**
	 * Only the text before the first comma of each entry is parsed as the stamp.
	 */
	public static void preCheckChronologicalOrder(List<String> data) throws MLException {

		int size = data.size();
		ArrayList<Long> timeStamps = new ArrayList<>();

		for (int eachIndex = 0; eachIndex < size; eachIndex++) {

			timeStamps.add(Long.parseLong(data.get(eachIndex).split(",")[0]));
		}

		preCheckChronologicalOrder(timeStamps);
	}

	public static void preCheckChronologicalOrder(ArrayList<Long> timeStamps) throws MLException {

		int size = timeStamps.size();

		if (size > 1) {

			for (int eachIndex = 1; eachIndex < size; eachIndex++) {

				// Strict check: equal consecutive stamps fail here, although the refine passes
				// accept them and merge them.
				if (timeStamps.get(eachIndex) <= timeStamps.get(eachIndex - 1)) {
					throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ",
							null);
				}
			}
		}
	}

	/**
	 * 
	 * Function to get the training interval i.e, the interval which ranked
	 * first, among the intervals between the timestamps, for a specified time
	 * series. The ranking is done based on the frequency of the interval
	 * occurring in an entire time series.
	 * 
	 */
	public static long mostRecurrentLeastInterval(ArrayList<Long> timestamps) {

		int instants = timestamps.size();

		long currentInterval = 0;

		HashMap<Long, Integer> intervals = new HashMap<>();

		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {

			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);

				if (intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				} else {
					intervals.put(currentInterval, 1);
				}

			}
		}

		intervals.remove(0l);

		return selectMostRecurrentLeastInterval(intervals);
	}

	/**
	 * 
	 * Helper function to select the first ranked among the given intervals. The
	 * rank is assigned based on the frequency of each interval, occurring in an
	 * entire time series. The interval with maximum frequency gets a higher
	 * rank. If all the intervals have same frequency, then the least one is
	 * assigned with a higher rank.
	 * 
	 */
	public static long selectMostRecurrentLeastInterval(HashMap<Long, Integer> intervalsFrequencyMap) {

		if (intervalsFrequencyMap == null || intervalsFrequencyMap.isEmpty()) {
			return 0;
		}

		long mostRecurrentLeastInterval = Long.MAX_VALUE;
		int eachFrequency = 0, highestFrequency = 0;

		for (Long eachInterval : intervalsFrequencyMap.keySet()) {

			eachFrequency = intervalsFrequencyMap.get(eachInterval);

			if (eachFrequency > highestFrequency) {
				highestFrequency = eachFrequency;
				mostRecurrentLeastInterval = eachInterval;
			} else if (eachFrequency == highestFrequency && eachInterval < mostRecurrentLeastInterval) {
				mostRecurrentLeastInterval = eachInterval;
			}
		}

		return mostRecurrentLeastInterval;
	}

	/**
	 * Holds null until refine has run, as after the no-argument constructor.
	 */
	public long[] getTime() {
		return time;
	}

	public double[] getDummyTime() {
		return dummyTime;
	}

	public double[] getSeries() {
		return series;
	}

	/**
	 * Requires a refined instance; after refine the array has at least 7 entries.
	 */
	public long getLastTimestamp() {
		return time[time.length - 1];
	}

}
