package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters.Period;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExponentialMovingAverage {

	private double expMovingAverage;
	private double expMovingVariance;
	private double weight;
	private int n;
	private Period period;
	private int latestPeriod;
	private double aggregate;
	private int noOfStds;

	public ExponentialMovingAverage(int n)
	{
		expMovingAverage = 0;
		expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		latestPeriod = 0;
		aggregate = 0;
		noOfStds = 1;

		this.n = n;
		weight = 2.0/(n+1);
	}


	public ExponentialMovingAverage(int n,int noOfStds,Period period)
	{
		expMovingAverage = 0;
		expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		latestPeriod = 0;
		aggregate = 0;
		this.noOfStds = 1;

		this.n = n;
		weight = 2.0/(n+1);
		this.period = period;
		this.noOfStds = noOfStds;
	}

	public ExponentialMovingAverage(int n,int noOfStds,double data, Period period, int latestPeriod)
	{
		expMovingAverage = 0;
		expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		this.latestPeriod = 0;
		aggregate = 0;
		this.noOfStds = 1;

		this.n = n;
		weight = 2.0/(n+1);
		this.noOfStds = noOfStds;
		expMovingAverage = data;
		this.period = period;
		aggregate = data;
		this.latestPeriod = latestPeriod;
	}
	
	public ExponentialMovingAverage(int n,int noOfStds,double expMovingAverage,double expMovingVariance,Period period, int latestPeriod,double aggregate)
	{
		this.expMovingAverage = 0;
		this.expMovingVariance = -1;
		weight = 0;
		this.n = 1;
		this.period = Period.INTERVAL;
		this.latestPeriod = 0;
		this.aggregate = 0;
		this.noOfStds = 1;

		this.n = n;
		weight = 2.0/(n+1);
		this.noOfStds = noOfStds;
		this.expMovingAverage = expMovingAverage; 
		this.expMovingVariance = expMovingVariance; 
		this.period = period; 
		this.latestPeriod = latestPeriod;
		this.aggregate = aggregate;
		
	}

	public double getExpMovingAverage() {
		return expMovingAverage;
	}

	public double getWeight() {
		return weight;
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

	public int getLatestPeriod() {
		return latestPeriod;
	}



	public double getAggregate() {
		return aggregate;
	}


	public int getN() {
		return n;
	}

	/**
	 * The arrays must be the same length. Consecutive entries with the same period are summed, and
	 * a sum is added to the list each time the period changes and for the last period. A period
	 * that appears again later starts a separate aggregate.
	 */
	public List<Double> aggregateData(double data[], int periods[]) throws MLException
	{
		if(data.length != periods.length)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "Lengths of data and periods array are not equal!",null);
		}

		List<Double> aggregates = new ArrayList<Double>();

		double sum = data.length > 0 ? data[0] : 0;
		for(int i=1; i<data.length;i++)
		{
			if(periods[i] == periods[i-1])
			{
				sum += data[i];
			}
			else
			{
				aggregates.add(sum);
				sum = data[i];
			}
		}
		if(data.length > 0)
			aggregates.add(sum);
		return aggregates;
	}

	/**
	 * Every aggregate except the last is checked against the current band and then folded in, so
	 * each is compared with the state left by the one before it. Map keys are aggregate indexes,
	 * not input indexes. The last aggregate is kept pending together with its period: a later call
	 * in the same period adds to it, and one in another period folds it in first. Returns null
	 * when there is no anomaly.
	 */
	public Map<Integer, Map<String, String>> updateEMA(double data[], int periods[]) throws MLException {
		Map<String,String> anomaly;
		Map<Integer,Map<String,String>> anomalies = null;

		List<Double> aggregates = aggregateData(data,periods);

		if(periods[0] == latestPeriod)
		{
			aggregates.set(0, aggregates.get(0).doubleValue() + aggregate);
		}
		else if(latestPeriod != 0)
		{
			updateEMA(aggregate);
		}

		for(int i=0; i <aggregates.size()-1;i++)
		{
			double dataPoint = aggregates.get(i).doubleValue();
			double threshold = expMovingAverage + noOfStds*Math.sqrt(expMovingVariance);

			if(dataPoint > threshold)
			{
				anomaly = new HashMap<String,String>();
				anomaly.put("THRESHOLD", String.valueOf(threshold));
				anomaly.put("ACTUAL", String.valueOf(dataPoint));
				anomaly.put("PERIODTYPE", period.toString());

				if(anomalies == null)
					anomalies = new HashMap<Integer,Map<String,String>>();

				anomalies.put(i, anomaly);
			}

			updateEMA(dataPoint);
		}

		aggregate = aggregates.get(aggregates.size()-1);
		latestPeriod = periods[periods.length-1];
		return anomalies;
	}

	public Map<String, String> updateEMA(double data,int period)
	{
		double score;

		Map<String,String> anomaly= null;
		double threshold = expMovingAverage + noOfStds*Math.sqrt(expMovingVariance);
		double value = data;

		// 0 means no period has been seen yet, so the first call adopts its period.
		if(latestPeriod == 0)
		{
			latestPeriod = period;
		}

		// Within the same period, the check uses the running total of the period so far. On a new
		// period, the previous total is folded in first and only data is checked. The threshold is
		// computed beforehand, so it reflects the state before this point.
		if(period == latestPeriod)
		{
			value = value + aggregate;

			if(expMovingAverage == aggregate && expMovingVariance == -1)
			{
				expMovingAverage += data;
			}
			
			aggregate += data;
		}
		else
		{
			updateEMA(aggregate);
			aggregate = data;
			latestPeriod = period;
		}

		if(expMovingVariance != -1 && value > threshold)
		{
			score = Math.abs((threshold - value)/threshold);

			if(score > 1){score = 1;}
			if(score > 0.00999)
			{
				anomaly = new HashMap<String,String>();
				anomaly.put("THRESHOLD", String.valueOf(threshold));
				anomaly.put("ACTUAL", String.valueOf(value));
				anomaly.put("SCORE", String.valueOf(score));
				anomaly.put("PERIODTYPE", this.period.toString());
			}
		}

		return anomaly;
	}

	/**
	 * Requires 1 <= n <= data.length. For example, length 10 and n 3 give 8 averages. The average
	 * is seeded with data[0] and then data[0] is folded again. This object's average and variance
	 * are overwritten.
	 */
	public double[] getMovingAveragesOnTheFly(double[] data)
	{
		int length = data.length;
		double[] averages = new double[length - n + 1];


		this.expMovingAverage = data[0];
		for(int i=0;i<n;i++)
		{
			updateEMA(data[i]);
		}
		averages[0] = this.expMovingAverage;

		for(int i=n;i<length;i++)
		{
			updateEMA(data[i]);
			averages[i-n+1] = this.expMovingAverage;
		}

		return averages;
	}

	private void updateEMA(double data)
	{
		double deviation = data - expMovingAverage;
		expMovingAverage = weight*data + (1-weight)*expMovingAverage;

		//if the model is created using initialvalue then a -1 variance might be there as default. Fixing that here
		if(expMovingVariance == -1)
			expMovingVariance = 0;

		expMovingVariance = (1 - weight)*(expMovingVariance + weight*Math.pow(deviation, 2));
	}

}
