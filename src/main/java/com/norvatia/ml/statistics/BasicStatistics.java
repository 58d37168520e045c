package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.StatUtils;

public class BasicStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used as the spread when variance is zero: 2.5% of the mean.
	 */
	private static final double ZERO_VARIANCE_ERROR = 0.025;

	/**
	 * Significance of a point that sits exactly at the mean.
	 */
	private static final double MEAN_CONSTANT = 0.5;

	private int population;

	private double mean;

	private double variance;



	public BasicStatistics() {

	}

	/**
	 * Constructor for basic statistics of a given input signal
	 * @param inputArray The input signal
	 * @throws MLException If input signal is null or empty
	 */
	public BasicStatistics(double [] inputArray) throws MLException {

		if(inputArray == null) {
			throw new MLException("inputArray cannot be null ! ", null);	
		}

		if(inputArray.length == 0) {
			throw new MLException("inputArray is empty ! ", null);
		}

		population = inputArray.length;

		if(population == 1) {
			mean = inputArray[0];
			variance = 0;
		}

		mean = inputArray[0];
		variance = 0;

		double previousMean = 0;
		double previousVariance = 0;

		for(int index=1; index<population; index++) {

			previousMean = mean;
			previousVariance = variance;

			// Running mean over index+1 points.
			mean = (mean*index+inputArray[index])/(index+1);

			// Welford-style update of the sample variance (divisor n-1). Example: for {1, 3} the
			// mean is 2 and the variance is (0 + (3-2)*(3-1))/1 = 2.
			variance = (((index-1)*previousVariance)+(inputArray[index]-mean)*(inputArray[index]-previousMean))/index;

		}

	}

	/**
	 * Update the descriptive statistics by adding a new data point.
	 * 
	 */
	public void updateStatistics(double currentValue) {

		// Expects population >= 1; it counts the points before this one.
		double previousMean = mean;

		mean = (mean*population+currentValue)/(population+1);

		// Divides by population before the increment, which is the new n-1, keeping the
		// sample-variance convention.
		variance = (variance*(population-1)+(currentValue-mean)*(currentValue-previousMean))/population;

		population++;

		return;
	}

	/**
	 * Computes how much the mean would change, in percent, if the given value were added
	 * @param currentValue The new data point
	 * @return Change in mean as a percentage of the current mean
	 */
	public int getDeviationPercentage(double currentValue) {
		double currentMean = (mean*population+currentValue)/(population+1);

		double changeInMean = Math.abs(mean - currentMean);

		// A mean of zero gives an infinite or NaN ratio before the int cast.
		return (int) ((changeInMean/mean)*100.0);
	}

	/**
	 * @param severityFactor Multipler for the standard deviation, based on the amount of outliers to be
	 * reported
	 * @return Computed upper threshold
	 */
	public double getUpperThreshold(double severityFactor) {
		// Example: mean 100, zero variance and severity 3 give 100 + 3*2.5 = 107.5.
		return (mean+(severityFactor*(isZeroVariance()?(Math.abs(mean)*ZERO_VARIANCE_ERROR):getStandardDeviation())));
	}

	/**
	 * @param severityFactor Multipler for the standard deviation, based on the amount of outliers to be
	 * reported
	 * @return Computed lower threshold
	 */
	public double getLowerThreshold(double severityFactor) {
		return (mean-(severityFactor*(isZeroVariance()?(Math.abs(mean)*ZERO_VARIANCE_ERROR):getStandardDeviation())));
	}

	/**
	 * @return the mean
	 */
	public double getMean() {
		return mean;
	}

	/**
	 * @return the variance
	 */
	public double getVariance() {
		return variance;
	}

	/**
	 * @return standard deviation for the given input signal
	 */
	public double getStandardDeviation() {
		return Math.sqrt(variance);
	}

	/**
	 * @return True if variance is zero 
	 */
	public boolean isZeroVariance() {
		if(variance == 0)
			return true;
		return false;
	}

	/**
	 * Subtracts the mean from every entry of the given signal, in place
	 */
	public void meanCenteredSignal(double [] inputArray) {

		int signalDimension = inputArray.length;

		for(int eachIndex=0; eachIndex<signalDimension; eachIndex++) {
			inputArray[eachIndex] = inputArray[eachIndex] - mean;	
		}

		return;
	}

	/**
	 * @param value
	 * @return Returns count of decimal digits in the input value
	 */
	public static int getCountOfDecimalDigits(double value) {

		int digits = 0;

		// Double.toString gives at least one fractional digit, so 3.0 counts as 1 and 2.25 as 2.
		// Scientific notation such as 1.0E10 counts as 0.
		String firstValue = new Double(value).toString(); 

		if(firstValue.contains("E")) {
			digits = 0;
		} else {
			digits = firstValue.split("\\.")[1].length();
		}

		return digits;
	}

	/**
	 * The last entry is the point under test; all earlier entries form the reference distribution.
	 */
	public static double getContextualSignificance(double[] datapoints) {

		int distributionSize = datapoints.length - 1;

		double mean = StatUtils.mean(datapoints, 0, distributionSize);

		// StatUtils.variance with a given mean uses the n-1 sample divisor.
		double stdev = Math.sqrt(StatUtils.variance(datapoints, mean, 0, distributionSize));

		if (stdev == 0) {

			// With zero spread the normal CDF is undefined, so the result is 0.5 at the mean, 1
			// above it and 0 below it.
			if (datapoints[distributionSize] == mean) {
				return MEAN_CONSTANT;
			} else {
				return datapoints[distributionSize] > mean ? 1.0d : 0.0d;
			}

		} else {

			NormalDistribution distribution = new NormalDistribution(mean, stdev);

			return distribution.cumulativeProbability(datapoints[distributionSize]);

		}		

	}

	/**
	 * Maps significance to [0, 1] by distance from the centre. Example: 0.9 gives 0.8, and 0.5
	 * gives 0.
	 */
	public static double getConfidenceScore(double contexualSignificance) {

		return Math.abs(contexualSignificance-MEAN_CONSTANT)*2d;

	}

}
