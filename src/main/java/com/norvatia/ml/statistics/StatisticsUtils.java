package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.stream.DoubleStream;

import org.apache.commons.math3.distribution.NormalDistribution;

public class StatisticsUtils {

	/**
	 * Compute the mean for the given input data
	 * 
	 * @param inputArray data points   
	 * @return mean
	 */
	public static final double mean(double[] inputArray) {

		// An empty array has no average, so getAsDouble throws NoSuchElementException.
		return DoubleStream.of(inputArray).parallel().average().getAsDouble();
	}

	/**
	 * @param currentValue
	 * @param previousSize
	 * @param previousMean
	 * @return Latest mean after including the given data point
	 * @throws MLException If previousSize is less than one
	 */
	public static final double updateMean(double currentValue, int previousSize, double previousMean) throws MLException {
		if(previousSize<1) {
			throw new MLException("previousSize should be atleast 1 !", null);
		}
		return  (previousMean*previousSize+currentValue)/(previousSize+1);
	}

	/**
	 * Compute standard deviation of given data, w.r.t given mean
	 * 
	 * @param inputArray data points
	 * @param mean for which standard deviation has to be calculated  
	 * @return standard deviation
	 */
	public static final double standardDeviation(double[] inputArray, double mean) {
		// Sample standard deviation (n-1 divisor). A single point gives 0/0, which is NaN.
		return Math.sqrt(DoubleStream.of(inputArray).parallel().map(value -> Math.pow(value - mean, 2)).sum()/(inputArray.length-1));
	}

	/**
	 * @param inputArray
	 * @return standard deviation for the input array
	 * @throws MLException If inputArray is null
	 */
	public static final double standardDeviation(double[] inputArray) throws MLException {

		if(inputArray == null) {
			throw new MLException("inputArray cannot be null ! ", null);	
		}

		double size = inputArray.length;

		// Fewer than two points have no sample spread, so 0 is returned.
		if(size < 2) {
			return 0;
		}

		// Computing the new mean
		double mean = inputArray[0];
		double variance = 0;

		double previousMean = 0;
		double previousVariance = 0;

		// Same Welford-style recurrence as BasicStatistics, without rounding the mean.
		for(int index=1; index<size; index++) {

			previousMean = mean;
			previousVariance = variance;

			// updating the mean
			mean = (mean*index+inputArray[index])/(index+1);

			// updating the variance
			variance = (((index-1)*previousVariance)+(inputArray[index]-mean)*(inputArray[index]-previousMean))/index;

		}

		return Math.sqrt(variance);
	}

	/**
	 * Updates the standard deviation incrementally with a new data point
	 * @param previousSize Number of data points before the new one
	 * @return Latest standard deviation
	 * @throws MLException If previousSize is less than one
	 */
	public static final double updateStandardDeviation(double currentValue, int previousSize, double previousMean, double previousStDev) throws MLException {
		// Treats previousStDev as a sample standard deviation. Example: previous {1} (mean 1,
		// stdev 0) plus 3 gives sqrt((0 + (3-2)*(3-1))/1) = sqrt(2). previousSize < 1 is rejected
		// inside updateMean.
		return Math.sqrt(((previousSize-1)*Math.pow(previousStDev, 2)+(currentValue-updateMean(currentValue, previousSize, previousMean))*(currentValue-previousMean))/previousSize);
	}

	/**
	 * Normalize the input set w.r.t to given mean
	 * 
	 * @param inputArray data points
	 * @param mean of data points
	 * @param stdev standard deviation
	 * @return normalized output w.r.t input mean
	 */
	public static double[] normalDistribution(double[] inputArray, double mean, double stdev) {
		// A stdev of 0 gives infinite or NaN entries; this overload does not guard it.
		return DoubleStream.of(inputArray).map(value -> (value-mean)/stdev).toArray();
	}


	/**
	 * Normalize the input set w.r.t to mean of input data points
	 * 
	 * @param inputArray data points
	 * @return normalized output w.r.t input mean
	 * @throws MLException If inputArray is null or empty
	 */
	public static double[] normalDistribution(double[] inputArray) throws MLException {

		BasicStatistics statistics = new BasicStatistics(inputArray);

		double mean = statistics.getMean();

		double stdev = statistics.getStandardDeviation();

		// Constant input is returned as the same array instance, neither copied nor centred.
		if(stdev==0) {
			return inputArray;
		}

		return DoubleStream.of(inputArray).map(value -> (value-mean)/stdev).toArray();

	}

	/**
	 * Confidence multiplier for a given confidence level
	 * 
	 * <img src="https://render.githubusercontent.com/render/math?math=\huge Confidence%20Multiplier=\Phi ^{-1}(\frac{1-\alpha}{2})">
	 * 
	 * @param confidenceLevel Range is from 0 to 1 exclusive
	 * @return confidence multiplier 
	 * @throws MLException If given confidence level is not in allowed range
	 */
	public static double confidenceMultiplier(double confidenceLevel) throws MLException {

		if(confidenceLevel<0) {
			throw new MLException(StatusCode.BAD_REQUEST, "confidenceLevel has to be positive ! ", null);
		}

		if(confidenceLevel>=1) {
			throw new MLException(StatusCode.BAD_REQUEST, "confidenceLevel has to be striclty below 1 ! ", null);
		}

		// Two-sided critical value. Example: 0.95 gives Phi^-1(0.025) = -1.96, so the result is
		// 1.96. A level of 0 gives Phi^-1(0.5) = 0.
		return Math.abs(new NormalDistribution().inverseCumulativeProbability((1-(confidenceLevel))/2));

	}

}
