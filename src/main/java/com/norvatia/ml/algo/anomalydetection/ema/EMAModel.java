package com.norvatia.ml.algo.anomalydetection.ema;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable state in three groups, monthly, daily and interval. Each group holds an EMA, a
 * variance, an aggregate and an int latest-period array. The model also keeps the last timestamp
 * and a count map keyed by string.
 */
public class EMAModel implements Serializable {
	
	/**
	 * Fixed at 1, so adding or removing fields raises no version mismatch on deserialization;
	 * fields absent from the stream come back as their defaults.
	 */
	private static final long serialVersionUID = 1L;
	
	// Monthly EMA
	private double[] monthlyEMA;
	private double[] monthlyVariance;
	private double[] monthlyAggregate;
	private int[] monthlyLatestPeriod;
	
	// Daily EMA
	private double[] dailyEMA;
	private double[] dailyVariance;
	private double[] dailyAggregate;
	private int[] dailyLatestPeriod;
	
	// Interval EMA
	private double[] intervalEMA;
	private double[] intervalVariance;
	private double[] intervalAggregate;
	private int[] intervalLatestPeriod;
	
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
	 * @return the monthlyEMA
	 */
	public double[] getMonthlyEMA() {
		// Accessors hand out and store array references directly, so the model and its caller
		// share the same arrays.
		return monthlyEMA;
	}
	/**
	 * @param monthlyEMA the monthlyEMA to set
	 */
	public void setMonthlyEMA(double[] monthlyEMA) {
		this.monthlyEMA = monthlyEMA;
	}
	/**
	 * @return the monthlyVariance
	 */
	public double[] getMonthlyVariance() {
		return monthlyVariance;
	}
	/**
	 * @param monthlyVariance the monthlyVariance to set
	 */
	public void setMonthlyVariance(double[] monthlyVariance) {
		this.monthlyVariance = monthlyVariance;
	}
	/**
	 * @return the monthlyAggregate
	 */
	public double[] getMonthlyAggregate() {
		return monthlyAggregate;
	}
	/**
	 * @param monthlyAggregate the monthlyAggregate to set
	 */
	public void setMonthlyAggregate(double[] monthlyAggregate) {
		this.monthlyAggregate = monthlyAggregate;
	}
	/**
	 * @return the monthlyLatestPeriod
	 */
	public int[] getMonthlyLatestPeriod() {
		return monthlyLatestPeriod;
	}
	/**
	 * @param monthlyLatestPeriod the monthlyLatestPeriod to set
	 */
	public void setMonthlyLatestPeriod(int[] monthlyLatestPeriod) {
		this.monthlyLatestPeriod = monthlyLatestPeriod;
	}
	/**
	 * @return the dailyEMA
	 */
	public double[] getDailyEMA() {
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
	 * @return the dailyLatestPeriod
	 */
	public int[] getDailyLatestPeriod() {
		return dailyLatestPeriod;
	}
	/**
	 * @param dailyLatestPeriod the dailyLatestPeriod to set
	 */
	public void setDailyLatestPeriod(int[] dailyLatestPeriod) {
		this.dailyLatestPeriod = dailyLatestPeriod;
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
	 * @return the intervalLatestPeriod
	 */
	public int[] getIntervalLatestPeriod() {
		return intervalLatestPeriod;
	}
	/**
	 * @param intervalLatestPeriod the intervalLatestPeriod to set
	 */
	public void setIntervalLatestPeriod(int[] intervalLatestPeriod) {
		this.intervalLatestPeriod = intervalLatestPeriod;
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
