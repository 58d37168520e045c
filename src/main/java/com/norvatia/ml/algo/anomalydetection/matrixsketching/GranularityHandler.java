package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Granularity of one stored model and the trackers shared by every granularity model. Each
 * tracker collects the normal query points of its current period (hour, day, week, month,
 * quarter or year) and releases them once a query falls in a later period.
 */
public class GranularityHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	private Granularity granularity = Granularity.STATIC;
	private HashMap<Granularity, GranularityTracker> tracker = new HashMap<Granularity, GranularityTracker>();

	/**
	 * One tracker per granularity other than STATIC, each starting its period at timeInstance.
	 * Trackers keep at most 4096 / features points, the newest ones.
	 */
	public GranularityHandler(HashSet<Granularity> granularities, Calendar timeInstance, BasicStatistics[] basicStats) {
		int capacity = MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND / basicStats.length;
		for (Granularity eachGranularity : granularities) {
			if (!eachGranularity.equals(Granularity.STATIC))
				tracker.put(eachGranularity, new GranularityTracker(eachGranularity, timeInstance.getTimeInMillis(), capacity));
		}
	}

	public GranularityHandler(Granularity granularity, HashMap<Granularity, GranularityTracker> tracker) {
		this.granularity = granularity;
		this.tracker = tracker;
	}

	/**
	 * Statistics of each feature (column) of samples x features training data.
	 */
	public static BasicStatistics[] generateBasicStatistics(double[][] completeTrainingData) throws MLException {
		double[][] features = StreamingAnomalyDetector.getMatrixTranspose(completeTrainingData);
		BasicStatistics[] basicStats = new BasicStatistics[features.length];
		for (int eachFeature = 0; eachFeature < features.length; eachFeature++)
			basicStats[eachFeature] = new BasicStatistics(features[eachFeature]);
		return basicStats;
	}

	/**
	 * Hands the normal points (features x points) at time to every tracker and returns the
	 * granularities whose period ended with this query; their points, this query's included, are
	 * then ready in getUpdateMatrix. With querySyncWithGranularity each query is one period of this
	 * handler's granularity, so its tracker releases at every query.
	 */
	public HashSet<Granularity> trackForUpdates(Calendar time, RealMatrix normalPoints, boolean querySyncWithGranularity) {
		HashSet<Granularity> updates = new HashSet<Granularity>();
		for (GranularityTracker eachTracker : tracker.values()) {
			boolean periodEnded = (querySyncWithGranularity && eachTracker.granularity.equals(granularity))
					|| eachTracker.periodEnded(time);
			eachTracker.collect(time, normalPoints);
			if (periodEnded && eachTracker.release())
				updates.add(eachTracker.granularity);
		}
		return updates;
	}

	public GranularityTracker getGranularityTracker(Granularity granularity) {
		return tracker.get(granularity);
	}

	public HashMap<Granularity, GranularityTracker> getTracker() {
		return tracker;
	}

	public GranularityHandler setGranularity(Granularity granularity) {
		this.granularity = granularity;
		return this;
	}

	public void setTracker(HashMap<Granularity, GranularityTracker> tracker) {
		this.tracker = tracker;
	}

	public static class GranularityTracker implements Serializable {

		private static final long serialVersionUID = 1L;

		private Granularity granularity;
		private long lastTimeStamp;
		private int capacity;

		/**
		 * Points of the current period, one array (a column) per point
		 */
		private ArrayList<double[]> collected = new ArrayList<double[]>();

		/**
		 * Points of the last ended period, features x points
		 */
		private double[][] updateData = null;

		public GranularityTracker(Granularity granularity, long lastTimeStamp, int capacity) {
			this.granularity = granularity;
			this.lastTimeStamp = lastTimeStamp;
			this.capacity = capacity;
		}

		/**
		 * A copy, since addToSketch scales its matrix in place.
		 */
		public RealMatrix getUpdateMatrix() {
			return MatrixUtils.createRealMatrix(updateData);
		}

		/**
		 * Whether time lies in a later period than the last point.
		 */
		private boolean periodEnded(Calendar time) {
			Calendar last = (Calendar) time.clone();
			last.setTimeInMillis(lastTimeStamp);
			return periodStart(time) > periodStart(last);
		}

		private boolean release() {
			if (collected.isEmpty())
				return false;
			updateData = StreamingAnomalyDetector.getMatrixTranspose(collected.toArray(new double[0][]));
			collected = new ArrayList<double[]>();
			return true;
		}

		private void collect(Calendar time, RealMatrix points) {
			for (int eachColumn = 0; eachColumn < points.getColumnDimension(); eachColumn++)
				collected.add(points.getColumn(eachColumn));
			while (collected.size() > capacity)
				collected.remove(0);
			lastTimeStamp = time.getTimeInMillis();
		}

		private long periodStart(Calendar time) {
			Calendar start = (Calendar) time.clone();
			start.set(Calendar.MILLISECOND, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MINUTE, 0);
			if (!granularity.equals(Granularity.HOURLY))
				start.set(Calendar.HOUR_OF_DAY, 0);
			switch (granularity) {
			case WEEKLY:
				start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7));
				break;
			case MONTHLY:
				start.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case QUARTERLY:
				start.set(Calendar.DAY_OF_MONTH, 1);
				start.set(Calendar.MONTH, start.get(Calendar.MONTH) - start.get(Calendar.MONTH) % 3);
				break;
			case YEARLY:
				start.set(Calendar.DAY_OF_YEAR, 1);
				break;
			default:
				break;
			}
			return start.getTimeInMillis();
		}
	}
}
