/*
 * Holds the results of one adjusted box plot run and renders them as JSON for the query response
 * interface. The results are the medcouple, quartiles, fences, IQR, notch values and outliers.
 * Values arrive through the constructor. The protected setters each return this, so code in the
 * same package can chain changes.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse
{
	private double medcouple = 0.0;
	private double q1 = 0.0;
	private double q2 = 0.0;
	private double q3 = 0.0;
	private double lowerFence = 0.0;
	private double upperFence = 0.0;
	private double interQuartileRange = 0.0;
	private double notchMargin = 0.0;
	private double lowerNotch = 0.0;
	private double upperNotch = 0.0;
	/**
	 * Stored as given by the constructor or setter, so the caller's array and this field are the
	 * same object.
	 */
	private double[] outliers = null;


	/**
	 * Parameter order must match the call in AdjustedBoxPlot; all ten leading parameters are plain
	 * doubles, so a swapped argument would still compile.
	 */
	protected QueryResult(double medcouple, double q1, double q2, double q3, double lowerFence, double upperFence, double interQuartileRange, double notchMargin, double lowerNotch, double upperNotch, double[] outliers)
	{
		this.medcouple = medcouple;
		this.q1 = q1;
		this.q2 = q2;
		this.q3 = q3;
		this.lowerFence = lowerFence;
		this.upperFence = upperFence;
		this.interQuartileRange = interQuartileRange;
		this.notchMargin = notchMargin;
		this.lowerNotch = lowerNotch;
		this.upperNotch = upperNotch;
		this.outliers = outliers;
	}


	public double getMedcouple()
	{
		return medcouple;
	}


	/**
	 * Returns this so setters can be chained, e.g. setQ1(a).setQ3(b).
	 */
	protected QueryResult setMedcouple(double medcouple)
	{
		this.medcouple = medcouple;

		return this;
	}


	public double getQ1()
	{
		return q1;
	}


	protected QueryResult setQ1(double q1)
	{
		this.q1 = q1;

		return this;
	}


	public double getQ2()
	{
		return q2;
	}


	protected QueryResult setQ2(double q2)
	{
		this.q2 = q2;

		return this;
	}


	public double getQ3()
	{
		return q3;
	}


	protected QueryResult setQ3(double q3)
	{
		this.q3 = q3;

		return this;
	}


	public double getLowerFence()
	{
		return lowerFence;
	}


	protected QueryResult setLowerFence(double lowerFence)
	{
		this.lowerFence = lowerFence;

		return this;
	}


	public double getUpperFence()
	{
		return upperFence;
	}


	protected QueryResult setUpperFence(double upperFence)
	{
		this.upperFence = upperFence;

		return this;
	}


	public double getInterQuartileRange()
	{
		return interQuartileRange;
	}


	protected QueryResult setInterQuartileRange(double interQuartileRange)
	{
		this.interQuartileRange = interQuartileRange;

		return this;
	}


	public double getNotchMargin()
	{
		return notchMargin;
	}


	protected QueryResult setNotchMargin(double notchMargin)
	{
		this.notchMargin = notchMargin;

		return this;
	}


	public double getLowerNotch()
	{
		return lowerNotch;
	}


	protected QueryResult setLowerNotch(double lowerNotch)
	{
		this.lowerNotch = lowerNotch;

		return this;
	}


	public double getUpperNotch()
	{
		return upperNotch;
	}


	protected QueryResult setUpperNotch(double upperNotch)
	{
		this.upperNotch = upperNotch;

		return this;
	}


	/**
	 * Hands out the stored array itself, so changes a caller makes to it show in later reads and
	 * in toJSON.
	 */
	public double[] getOutliers()
	{
		return outliers;
	}


	protected QueryResult setOutliers(double[] outliers)
	{
		this.outliers = outliers;

		return this;
	}


	@Override
	public JSONArray toJSON()
	{
		// Every number is written as a string via String.valueOf, not as a JSON number. Outliers
		// become Arrays.toString text such as "[1.0, 42.0]", or "null" when the array is null. The
		// object is wrapped in a one-element JSONArray to match the return type.
		JSONObject jsonObject = new JSONObject().put("medcouple", String.valueOf(medcouple)).put("q1", String.valueOf(q1)).put("q2", String.valueOf(q2)).put("q3", String.valueOf(q3)).put("lowerFence", String.valueOf(lowerFence)).put("upperFence", String.valueOf(upperFence)).put("interQuartileRange", String.valueOf(interQuartileRange)).put("notchMargin", String.valueOf(notchMargin)).put("lowerNotch", String.valueOf(lowerNotch)).put("lowerNotch", String.valueOf(lowerNotch)).put("upperNotch", String.valueOf(upperNotch)).put("outliers", Arrays.toString(outliers));

		return new JSONArray().put(jsonObject);
	}
}
