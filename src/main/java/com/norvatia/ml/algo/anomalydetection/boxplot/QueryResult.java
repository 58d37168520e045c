package com.norvatia.ml.algo.anomalydetection.boxplot;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of one boxPlot call. q0 and q4 hold the whisker ends found by the scans, which can differ
 * from the data minimum and maximum when outliers exist; q1, q2 and q3 are the quartiles and
 * median.
 */
public class QueryResult implements QueryResponse{
	private double q0 = 0;
	private double q1 = 0;
	private double q2 = 0;
	private double q3 = 0;
	private double q4 = 0;
	
	private double interQuartileRange = 0;
	
	private double lowerWhiskerMargin = 0;
	private double upperWhiskerMargin = 0;
	
	private double notchMargin = 0;
	private double lowerNotch = 0;
	private double upperNotch = 0;
	
	private double[] outliers = null;
	
	/**
	 * Keeps the outliers array as given, without copying, so later changes to it show through
	 * getOutliers.
	 */
	protected QueryResult(double q0, double q1, double q2, double q3, double q4, double interQuartileRange, double lowerWhiskerMargin, double upperWhiskerMargin, double notchMargin, double lowerNotch, double upperNotch, double[] outliers)
	{
		this.q0=q0;
		this.q1=q1;
		this.q2=q2;
		this.q3=q3;
		this.q4=q4;
		
		this.interQuartileRange = interQuartileRange;
		
		this.lowerWhiskerMargin = lowerWhiskerMargin;
		this.upperWhiskerMargin = upperWhiskerMargin;
		
		this.notchMargin = notchMargin;
		this.lowerNotch=lowerNotch;
		this.upperNotch=upperNotch;
		
		this.outliers = outliers;
	}

	/**
	 * @return the q0
	 */
	public double getQ0() {
		return q0;
	}

	/**
	 * @param q0 the q0 to set
	 */
	protected QueryResult setQ0(double q0) {
		this.q0 = q0;
		return this;
	}

	/**
	 * @return the q1
	 */
	public double getQ1() {
		return q1;
	}

	/**
	 * @param q1 the q1 to set
	 */
	protected QueryResult setQ1(double q1) {
		this.q1 = q1;
		return this;
	}

	/**
	 * @return the q2
	 */
	public double getQ2() {
		return q2;
	}

	/**
	 * @param q2 the q2 to set
	 */
	protected QueryResult setQ2(double q2) {
		this.q2 = q2;
		return this;
	}

	/**
	 * @return the q3
	 */
	public double getQ3() {
		return q3;
	}

	/**
	 * @param q3 the q3 to set
	 */
	protected QueryResult setQ3(double q3) {
		this.q3 = q3;
		return this;
	}

	/**
	 * @return the q4
	 */
	public double getQ4() {
		return q4;
	}

	/**
	 * @param q4 the q4 to set
	 */
	protected QueryResult setQ4(double q4) {
		this.q4 = q4;
		return this;
	}

	/**
	 * @return the interQuartileRange
	 */
	public double getInterQuartileRange() {
		return interQuartileRange;
	}

	/**
	 * @param interQuartileRange the interQuartileRange to set
	 */
	protected QueryResult setInterQuartileRange(double interQuartileRange) {
		this.interQuartileRange = interQuartileRange;
		return this;
	}

	/**
	 * @return the lowerWhiskerMargin
	 */
	public double getLowerWhiskerMargin() {
		return lowerWhiskerMargin;
	}

	/**
	 * @param lowerWhiskerMargin the lowerWhiskerMargin to set
	 */
	protected QueryResult setLowerWhiskerMargin(double lowerWhiskerMargin) {
		this.lowerWhiskerMargin = lowerWhiskerMargin;
		return this;
	}

	/**
	 * @return the upperWhiskerMargin
	 */
	public double getUpperWhiskerMargin() {
		return upperWhiskerMargin;
	}

	/**
	 * @param upperWhiskerMargin the upperWhiskerMargin to set
	 */
	protected QueryResult setUpperWhiskerMargin(double upperWhiskerMargin) {
		this.upperWhiskerMargin = upperWhiskerMargin;
		return this;
	}

	/**
	 * @return the notchMargin
	 */
	public double getNotchMargin() {
		return notchMargin;
	}

	/**
	 * @param notchMargin the notchMargin to set
	 */
	protected QueryResult setNotchMargin(double notchMargin) {
		this.notchMargin = notchMargin;
		return this;
	}

	/**
	 * @return the lowerNotch
	 */
	public double getLowerNotch() {
		return lowerNotch;
	}

	/**
	 * @param lowerNotch the lowerNotch to set
	 */
	protected QueryResult setLowerNotch(double lowerNotch) {
		this.lowerNotch = lowerNotch;
		return this;
	}

	/**
	 * @return the upperNotch
	 */
	public double getUpperNotch() {
		return upperNotch;
	}

	/**
	 * @param upperNotch the upperNotch to set
	 */
	protected QueryResult setUpperNotch(double upperNotch) {
		this.upperNotch = upperNotch;
		return this;
	}

	/**
	 * @return the outliers
	 */
	public double[] getOutliers() {
		// Returns the stored array itself; modifying it changes this result.
		return outliers;
	}

	/**
	 * @param outliers the outliers to set
	 */
	protected QueryResult setOutliers(double[] outliers) {
		this.outliers = outliers;
		return this;
	}
	
	/**
	 * Every number is written as a string, e.g. 2.5 becomes "2.5". Outliers become Arrays.toString
	 * text such as "[1.0, 9.0]", or "null" for a null array, not a JSON array. The one object is
	 * wrapped in a single-element JSONArray.
	 */
	public JSONArray toJSON() {
		
		JSONObject jsonObject = new JSONObject().put("Q0", String.valueOf(q0)).put("Q1", String.valueOf(q1)).put("Q2", String.valueOf(q2)).put("Q3", String.valueOf(q3)).put("Q4", String.valueOf(q4))
				.put("interQuartileRange", String.valueOf(interQuartileRange))
				.put("lowerWhiskerMargin", String.valueOf(lowerWhiskerMargin)).put("upperWhiskerMargin", String.valueOf(upperWhiskerMargin))
				.put("notchMargin", String.valueOf(notchMargin)).put("lowerNotch", String.valueOf(lowerNotch)).put("upperNotch", String.valueOf(upperNotch))
				.put("outliers", Arrays.toString(outliers));
		
		return new JSONArray().put(jsonObject);
	}

	
}
