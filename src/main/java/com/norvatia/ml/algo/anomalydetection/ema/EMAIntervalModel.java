package com.norvatia.ml.algo.anomalydetection.ema;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable state in three groups, daily, interval and day of week. Each group holds an EMA, a
 * variance, an aggregate and an update-flag array. The model also keeps the last timestamp and a
 * count map keyed by string.
 */
public class EMAIntervalModel implements Serializable {

	/**
	 * Fixed at 1, so adding or removing fields raises no version mismatch on deserialization;
	 * fields absent from the stream come back as their defaults.
	 */
	private static final long serialVersionUID = 1L;
	
	private double[] dailyEMA;
	private double[] dailyVariance;
	private double[] dailyAggregate;
	private boolean[] dailyIsUpdated;
	
	private double[] intervalEMA;
	private double[] intervalVariance;
	private double[] intervalAggregate;
	private boolean[] intervalIsUpdated;
	
	private double[] dayOfWeekEMA;
	private double[] dayOfWeekVariance;
	private double[] dayOfWeekAggregate;
	private boolean[] dayOfWeekIsUpdated;
	
	/**
	 * A primitive long, so it reads 0 until set; every array and the map read null until set.
	 */
	private long lastTimestamp;
	
	/**
	 * Writing the model succeeds only if the Map implementation set here is itself serializable;
	 * otherwise NotSerializableException is thrown.
	 */
	private Map<String,Integer> userAggregate;

	/**
	 * @return the dailyEMA
	 */
	public double[] getDailyEMA() {
		// Getters return the stored arrays themselves and setters keep the reference passed in, so
		// the model and its caller share the same arrays.
		return dailyEMA;
	}

	/**
	 * @param dailyEMA the dailyEMA to set
	 */
	public void setDailyEMA(double[] dailyEMA) {
		this.dailyEMA = dailyEMA;
	}

	/**
	 * @return the dailyVariance
	 */
	public double[] getDailyVariance() {
		return dailyVariance;
	}

	/**
	 * @param dailyVariance the dailyVariance to set
	 */
	public void setDailyVariance(double[] dailyVariance) {
		this.dailyVariance = dailyVariance;
	}

	/**
	 * @return the dailyAggregate
	 */
	public double[] getDailyAggregate() {
		return dailyAggregate;
	}

	/**
	 * @param dailyAggregate the dailyAggregate to set
	 */
	public void setDailyAggregate(double[] dailyAggregate) {
		this.dailyAggregate = dailyAggregate;
	}

	/**
	 * @return the dailyIsUpdated
	 */
	public boolean[] getDailyIsUpdated() {
		return dailyIsUpdated;
	}

	/**
	 * @param dailyIsUpdated the dailyIsUpdated to set
	 */
	public void setDailyIsUpdated(boolean[] dailyIsUpdated) {
		this.dailyIsUpdated = dailyIsUpdated;
	}

	/**
	 * @return the intervalEMA
	 */
	public double[] getIntervalEMA() {
		return intervalEMA;
	}

	/**
	 * @param intervalEMA the intervalEMA to set
	 */
	public void setIntervalEMA(double[] intervalEMA) {
		this.intervalEMA = intervalEMA;
	}

	/**
	 * @return the intervalVariance
	 */
	public double[] getIntervalVariance() {
		return intervalVariance;
	}

	/**
	 * @param intervalVariance the intervalVariance to set
	 */
	public void setIntervalVariance(double[] intervalVariance) {
		this.intervalVariance = intervalVariance;
	}

	/**
	 * @return the intervalAggregate
	 */
	public double[] getIntervalAggregate() {
		return intervalAggregate;
	}

	/**
	 * @param intervalAggregate the intervalAggregate to set
	 */
	public void setIntervalAggregate(double[] intervalAggregate) {
		this.intervalAggregate = intervalAggregate;
	}

	/**
	 * @return the intervalIsUpdated
	 */
	public boolean[] getIntervalIsUpdated() {
		return intervalIsUpdated;
	}

	/**
	 * @param intervalIsUpdated the intervalIsUpdated to set
	 */
	public void setIntervalIsUpdated(boolean[] intervalIsUpdated) {
		this.intervalIsUpdated = intervalIsUpdated;
	}

	/**
	 * @return the dayOfWeekEMA
	 */
	public double[] getDayOfWeekEMA() {
		return dayOfWeekEMA;
	}

	/**
	 * @param dayOfWeekEMA the dayOfWeekEMA to set
	 */
	public void setDayOfWeekEMA(double[] dayOfWeekEMA) {
		this.dayOfWeekEMA = dayOfWeekEMA;
	}

	/**
	 * @return the dayOfWeekVariance
	 */
	public double[] getDayOfWeekVariance() {
		return dayOfWeekVariance;
	}

	/**
	 * @param dayOfWeekVariance the dayOfWeekVariance to set
	 */
	public void setDayOfWeekVariance(double[] dayOfWeekVariance) {
		this.dayOfWeekVariance = dayOfWeekVariance;
	}

	/**
	 * @return the dayOfWeekAggregate
	 */
	public double[] getDayOfWeekAggregate() {
		return dayOfWeekAggregate;
	}

	/**
	 * @param dayOfWeekAggregate the dayOfWeekAggregate to set
	 */
	public void setDayOfWeekAggregate(double[] dayOfWeekAggregate) {
		this.dayOfWeekAggregate = dayOfWeekAggregate;
	}

	/**
	 * @return the dayOfWeekIsUpdated
	 */
	public boolean[] getDayOfWeekIsUpdated() {
		return dayOfWeekIsUpdated;
	}

	/**
	 * @param dayOfWeekIsUpdated the dayOfWeekIsUpdated to set
	 */
	public void setDayOfWeekIsUpdated(boolean[] dayOfWeekIsUpdated) {
		this.dayOfWeekIsUpdated = dayOfWeekIsUpdated;
	}

	/**
	 * @return the lastTimestamp
	 */
	public long getLastTimestamp() {
		return lastTimestamp;
	}

	/**
	 * @param lastTimestamp the lastTimestamp to set
	 */
	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	/**
	 * @return the userAggregate
	 */
	public Map<String, Integer> getUserAggregate() {
		return userAggregate;
	}

	/**
	 * @param userAggregate the userAggregate to set
	 */
	public void setUserAggregate(Map<String, Integer> userAggregate) {
		this.userAggregate = userAggregate;
	}

}
