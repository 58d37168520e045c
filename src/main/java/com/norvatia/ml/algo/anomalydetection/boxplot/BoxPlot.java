package com.norvatia.ml.algo.anomalydetection.boxplot;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Tukey box plot statistics plus simple location measures over a double array. boxPlot and midMean
 * sort the array passed in, in place, so the caller sees it reordered afterwards.
 */
public class BoxPlot
{
	/**
	 * Keeps every half-slice taken for the quartiles non-empty; with five values each half holds
	 * at least two.
	 */
	protected static final int MIN_OBSERVATIONS = 5;
	protected static final double TUKEY_WHISKER_COEFFICIENT = 1.5;
	protected static final double CONFIDENCE_COEFFICIENT = 1.58;

	/**
	 * Uses the whisker coefficient 1.5 on both sides and the notch coefficient 1.58.
	 */
	public QueryResult boxPlot(double[] data, boolean isMedianInclusive) throws MLException
	{
		return this.boxPlot(data, TUKEY_WHISKER_COEFFICIENT,TUKEY_WHISKER_COEFFICIENT, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}
	
	public QueryResult boxPlot(double[] data, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, boolean isMedianInclusive) throws MLException
	{
		return this.boxPlot(data, lowerWhiskerCoefficient, upperWhiskerCoefficient, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}
	
	/**
	 * Compute the box plot for the given <code>data</code> and return a {@link QueryResult}.
	 * A warning closure COEFFICIENT will be used to compute the whisker (outlier estimation).
	 * @param data an array of double to compute box plot
	 * @param lowerWhiskerCoefficient acts as a threshold coefficient for the lower warning closure (usually 1.5)
	 * @param upperWhiskerCoefficient acts as a threshold coefficient for the upper warning closure (usually 1.5)
	 * @param notchConfidenceCoefficient acts as a threshold coefficient for the confidence box notch (usually 1.58) 
	 * @param isMedianInclusive a boolean specifying whether to include the median when computing Tukey's Q1 and Q3.
	 * @return result a QueryResult.
	 * @throws MLException
	 */
	public QueryResult boxPlot(double[] data, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, double notchConfidenceCoefficient, boolean isMedianInclusive) throws MLException
	{
		// Must run before data.length is read, so a null array raises BAD_REQUEST and not a
		// NullPointerException.
		preCheck(data);
		
		int population = data.length;
		int halfSize = population/2;
		
		// median and both end scans below rely on ascending order.
		Arrays.sort(data);
		
		double q0 = data[0]; //minimum value
		double q4 = data[population-1]; //maximum value
		
		double q2 = median(data);
		double q1 = 0; //first quartile
		double q3 = 0; //third quartile
		
		// With five values d0..d4 (halfSize 2), inclusive gives q1 = d1 and q3 = d3, while
		// exclusive drops the median and gives (d0+d1)/2 and (d3+d4)/2. For an even count both
		// modes split the array the same way.
		if (isMedianInclusive) { 
			// in case median inclusion is chosen
			q1 = median(Arrays.copyOfRange(data, 0, halfSize+(population%2 == 0 ? 0:1)));
			q3 = median(Arrays.copyOfRange(data, halfSize, population));
		}
		else {
			// in case median exclusion is chosen
			q1 = median(Arrays.copyOfRange(data, 0, halfSize));
			q3 = median(Arrays.copyOfRange(data, halfSize+(population%2 == 0 ? 0:1), population));
		}
		
		// InterQuartileRange is difference between Q1 and Q3
		double interQuartileRange = q3-q1;
		
		//computing the lower and upper whisker margins as a coefficient of the Interquartile range
		double lowerWhiskerMargin =  lowerWhiskerCoefficient*interQuartileRange;
		double upperWhiskerMargin =  upperWhiskerCoefficient*interQuartileRange;
		
		//computing the notch and its margins
		double notchMargin =  notchConfidenceCoefficient*interQuartileRange/Math.sqrt(population);
		// notchMargin is coefficient * IQR / sqrt(n); with IQR 4, n 16 and coefficient 1.58 it is
		// 1.58, so the notch spans q2 ± 1.58.
		double lowerNotch = q2-notchMargin;
		double upperNotch = q2+notchMargin;
		
		//computing the outlier estimation to detect outliers. Values outside which are outliers.
		double Q0Estimate =  q1-lowerWhiskerMargin;
		double Q4Estimate = q3+upperWhiskerMargin;
		
		double scanPoint = 0;
		
		//Streaming from each end of the sorted list to trigger the closing of the whisker and collect the outliers if any outside the whiskers		
		ArrayList<Double> outliersList = new ArrayList<Double>();
		// Values below q1 - lowerWhiskerMargin are outliers, and the first value at or above it
		// becomes q0. If no value in the lower half qualifies, q0 stays data[0].
		for ( int eachIndexFromQ0 =0; eachIndexFromQ0 < halfSize; eachIndexFromQ0++) {
			scanPoint =  data[eachIndexFromQ0];
			
			if (data[eachIndexFromQ0] >= Q0Estimate)
			{
				q0 = scanPoint;
				break;
			}
			
			outliersList.add(scanPoint);
		}
		
		// computing the Q4 extreme and outliers
		for ( int eachIndexFromQ4 =population-1; eachIndexFromQ4 > halfSize; eachIndexFromQ4--) {
			// This scan stops above halfSize and the lower one below it, so no value is listed
			// twice. If nothing qualifies, q4 stays the maximum.
			scanPoint =  data[eachIndexFromQ4];
			
			if (scanPoint <= Q4Estimate) {
				q4 = scanPoint;
				break;
			}
			
			outliersList.add(scanPoint);
		}
		
		// Low outliers come first in ascending order, then high ones in descending order. The
		// array is empty when there are none.
		double[] outliers = outliersList.stream().mapToDouble(Double::doubleValue).toArray();
		
		return new QueryResult(q0, q1, q2, q3, q4, interQuartileRange, lowerWhiskerMargin, upperWhiskerMargin, notchMargin, lowerNotch, upperNotch, outliers);
	}

	/**
	 * Compute the <b>median</b> of the <code>data</code>.
	 * @param data an array of double whose median to be computed
	 * @return median a double value
	 */
	
	private double median(double[] data) {
		int population = data.length;
		// Expects sorted, non-empty input; an even count averages the two middle values, e.g.
		// {1,2,3,4} gives 2.5.
		return population%2 == 0 ? (data[population/2]+data[(population/2)-1])/2:data[population/2]; 
	}
	
	/**
	 * Compute the <b>midmean</b> of the <code>data</code>
	 * @param data an array of double whose midmean to be computed
	 * @return midmean a double value
	 */
	
	public double midMean(double[] data) {
		// For 10 values chunk is 2 and weight 0.5, so data[2] and data[7] are halved, indices 2..7
		// are summed and the divisor is (10-4-2)+1 = 5. With 8 values weight stays 1 and the
		// divisor is 4.
		int nOfSamples = data.length;
		
		Arrays.sort(data);
		
		int chunk = nOfSamples/4;
		
		// Compute the interpolation coefficient of the first and interested indices in case  n/4 is non integer or nth_even%4 != 0, 
		double weight = 1;
		
		// A single value is its own midmean; interpolating would scale that one element twice.
		if (nOfSamples%4 != 0 && nOfSamples > 1) {
			weight = 1-((nOfSamples/4.0) - chunk);
			// Writes into the caller's array, which keeps the scaled values after the call.
			data[chunk] = data[chunk]*weight;
			data[nOfSamples-chunk-1] = data[nOfSamples-chunk-1]*weight;
		}
		
		// An empty array gives 0.0/0, i.e. NaN.
		return Arrays.stream(data, chunk, nOfSamples-chunk).sum()/(((nOfSamples-(2*chunk)-2) + (2*weight)));
	}
	
	/**
	 * Compute and return <b>mode</b> of the <code>data</code>.
	 * @param data an array of double whose mode is to be computed
	 * @return mode a double value
	 */
	
	public double mode(double[] data) {
		// Ties go to the value that first reaches the top count; an empty array returns 0. Boxed
		// Double keys count 0.0 and -0.0 apart but all NaN values together.
		Map<Double, Integer> countMap = new HashMap<Double, Integer>();
		int greatestCount = 0;
		double mode = 0;
		
		for (double value: data) {
			countMap.put(value, countMap.getOrDefault(value, 0)+1);
		
			int count = countMap.get(value);
			if (count > greatestCount) {
				greatestCount = count;
				mode = value;
			}
		}	
		
		return mode;
	}
	
	/**
	 * An interior method to check for the basics. 
	 * @param data
	 * @throws MLException
	 */
	private void preCheck(double[] data) throws MLException {
		if (data == null) {
			throw new MLException(StatusCode.BAD_REQUEST, "data cannot be null !", null);
		}
		else if (data.length < MIN_OBSERVATIONS) {
			throw new MLException(StatusCode.BAD_REQUEST, "data should have at least "+MIN_OBSERVATIONS+" entries !", null);
		}
	}
}
