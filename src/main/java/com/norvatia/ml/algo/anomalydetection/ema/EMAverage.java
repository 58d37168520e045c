/*
 * Keeps an exponential moving average and variance of per-period totals. updateEMA(double) adds
 * values into the pending aggregate, and updateEMA() closes the period: it checks that total
 * against a band of noOfStds standard deviations around the average, then folds it in and resets
 * the total. The weight is 2/(n+1), so n = 9 gives 0.2. A variance of -1 marks a model that has
 * folded nothing yet, and no anomaly is reported while it holds.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters.Period;

import java.util.HashMap;
import java.util.Map;

/**
 * Exponential moving average and variance over per-period aggregates
 *
 */
public class EMAverage {

	private double expMovingAverage;
	private double expMovingVariance;
	private double weight;
	private int n;
	private Period period;
	private double aggregate;
	private int noOfStds;
	private boolean isUpdated; 

	public EMAverage(int n)
	{
		expMovingAverage = 0;
		expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		aggregate = 0;
		noOfStds = 1;
		isUpdated = true;

		this.n = n;
		weight = 2.0/(n+1);
	}


	public EMAverage(int n,int noOfStds,Period period)
	{
		expMovingAverage = 0;
		expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		aggregate = 0;
		this.noOfStds = 1;
		isUpdated = true;
		
		this.n = n;
		weight = 2.0/(n+1);
		this.period = period;
		this.noOfStds = noOfStds;
	}

	/**
	 * Seeds both the average and the pending aggregate with the first value and marks the state as
	 * not folded.
	 */
	public EMAverage(int n,int noOfStds,double data, Period period)
	{
		expMovingAverage = 0;
		expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		aggregate = 0;
		this.noOfStds = 1;
		isUpdated = true;
		
		this.n = n;
		weight = 2.0/(n+1);
		this.noOfStds = noOfStds;
		expMovingAverage = data;
		this.period = period;
		aggregate = data;
		isUpdated = false;
	}
	
	/**
	 * Restores a saved state as given; only the weight is recomputed, from n.
	 */
	public EMAverage(int n,int noOfStds,double expMovingAverage,double expMovingVariance,Period period, boolean isUpdated,double aggregate)
	{
		this.expMovingAverage = 0;
		this.expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		this.aggregate = 0;
		this.noOfStds = 1;
		this.isUpdated = true;
		
		this.n = n;
		weight = 2.0/(n+1);
		this.noOfStds = noOfStds;
		this.expMovingAverage = expMovingAverage; 
		this.expMovingVariance = expMovingVariance; 
		this.period = period; 
		this.isUpdated = isUpdated;
		this.aggregate = aggregate;
		
	}

	public double getExpMovingAverage() {
		return expMovingAverage;
	}

	public double getExpMovingVariance() {
		return expMovingVariance;
	}


	public Period getPeriod() {
		return period;
	}


	public void setPeriod(Period period) {
		this.period = period;
	}


	public double getAggregate() {
		return aggregate;
	}


	public int getN() {
		return n;
	}


	public boolean isUpdated() {
		return isUpdated;
	}

	/**
	 * Returns null when no anomaly is found. Scores are the relative distance past the crossed
	 * threshold, capped at 1, and they are reported only above 0.00999. For example, average 10,
	 * variance 4 and noOfStds 2 give the band 6 to 14. An aggregate of 20 scores |14-20|/14 ≈
	 * 0.43, and an aggregate of 3 scores 0.5.
	 */
	public Map<String, String> updateEMA()
	{
		double upper_threshold = expMovingAverage + noOfStds*Math.sqrt(expMovingVariance);
		double lower_threshold = expMovingAverage - noOfStds*Math.sqrt(expMovingVariance);
		
		double score;

		//if variance is -1 for an entry in model no anomaly has to be checked
		Map<String,String> anomaly= null;
		if(expMovingVariance != -1 && aggregate > upper_threshold)
		{
			score = Math.abs((upper_threshold - aggregate)/upper_threshold);

			if(score > 1){score = 1;}
			if(score > 0.00999)
			{
				anomaly = new HashMap<String,String>();
				anomaly.put("THRESHOLD", String.valueOf(upper_threshold));
				anomaly.put("ACTUAL", String.valueOf(aggregate));
				anomaly.put("SCORE", String.valueOf(score));
				anomaly.put("PERIODTYPE", period.toString());
			}
		}

		
		
//		LOWER THRESHOLD ANOMALY CHECKING
		
		if(expMovingVariance != -1 && aggregate < lower_threshold)
		{
			score = Math.abs((lower_threshold - aggregate)/lower_threshold);

			if(score > 1){score = 1;}
			if(score > 0.00999)
			{
				anomaly = new HashMap<String,String>();
				anomaly.put("LOWERTHRESHOLD", String.valueOf(lower_threshold));
				anomaly.put("ACTUAL", String.valueOf(aggregate));
				anomaly.put("SCORE", String.valueOf(score));
				anomaly.put("PERIODTYPE", period.toString());
			}
		}
		

		// Folding happens after both checks, so the aggregate is judged against the band from
		// earlier periods only.
		updateEMAV(aggregate);
		aggregate = 0;
		return anomaly;
	}

	/**
	 * While the model is untouched (average equal to the pending aggregate, variance -1), each
	 * value is also added to the average. The first period's running total thus doubles as the
	 * seed average. From 0, adding 5 then 3 leaves both at 8.
	 */
	public void updateEMA(double data)
	{



		if(expMovingAverage == aggregate && expMovingVariance == -1)
		{
			expMovingAverage += data;
		}
		
		aggregate += data;
		isUpdated = false;
	}





	private void updateEMAV(double data)
	{	
		// The deviation is taken from the average before it moves; taking it afterwards would
		// shrink the variance step.
		double deviation = data - expMovingAverage;
		expMovingAverage = weight*data + (1-weight)*expMovingAverage;

		//if the model is created using initialvalue then a -1 variance might be there as default. Fixing that here
		if(expMovingVariance == -1)
			expMovingVariance = 0;

		// For example, weight 0.2, a prior average of 10 and data 20 give an average of 12. The
		// variance from 0 becomes 0.8*(0.2*(20-10)^2) = 16.
		expMovingVariance = (1 - weight)*(expMovingVariance + weight*Math.pow(deviation, 2));
		isUpdated = true;
	}

}
