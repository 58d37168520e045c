/*
 * Flags outliers with a box plot whose whiskers are adjusted for skew. It sorts the samples and
 * takes the quartiles as medians of the lower and upper halves. It then asks Medcouple for a
 * skewness value and stretches each fence exponentially by that value. Every sample on or beyond a
 * fence is collected. The two shorter overloads fill in default coefficients and delegate to the
 * full method, which returns everything in a QueryResult.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;

public class AdjustedBoxPlot
{
	/**
	 * Minimum number of observations
	 */
	protected static final int MIN_OBSERVATIONS = 5;
	/**
	 * Default multiplier for both whiskers; with a medcouple of 0 the fences reduce to q1 -
	 * 1.5*IQR and q3 + 1.5*IQR.
	 */
	protected static final double TUKEY_WHISKER_COEFFICIENT = 1.50;
	/**
	 * Default notch multiplier; with 25 samples and an IQR of 10 the notch margin is 1.58*10/5 =
	 * 3.16.
	 */
	protected static final double CONFIDENCE_COEFFICIENT = 1.58;


	public QueryResult adjustedBoxPlot(double[] samples, boolean isMedianInclusive) throws MLException
	{
		return adjustedBoxPlot(samples, TUKEY_WHISKER_COEFFICIENT, TUKEY_WHISKER_COEFFICIENT, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}


	public QueryResult adjustedBoxPlot(double[] samples, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, boolean isMedianInclusive) throws MLException
	{
		return adjustedBoxPlot(samples, lowerWhiskerCoefficient, upperWhiskerCoefficient, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}


	public QueryResult adjustedBoxPlot(double[] samples, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, double notchConfidenceCoefficient, boolean isMedianInclusive) throws MLException
	{
		if (samples == null)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "samples cannot be null", null);
		}

		int nOfSamples = samples.length;

		if (nOfSamples < MIN_OBSERVATIONS)
		{
			throw new MLException(StatusCode.BAD_REQUEST, "The number of samples should be atleast " + MIN_OBSERVATIONS, null);
		}

		int halfSize = nOfSamples / 2;

		// Sorts the caller's array in place, so callers see their input reordered; the quartile
		// slicing and the median calls below rely on this ascending order.
		Arrays.sort(samples);

		double q1 = 0.0;
		double q2 = median(samples);
		double q3 = 0.0;

		// Inclusive mode puts the middle element into both halves when the size is odd. With 7
		// samples (halfSize 3), inclusive uses indices 0-3 and 3-6 and exclusive uses 0-2 and 4-6.
		// With an even size both modes use 0..halfSize-1 and halfSize..n-1.
		if (isMedianInclusive)
		{
			q1 = median(Arrays.copyOfRange(samples, 0, halfSize + (nOfSamples % 2 == 0 ? 0 : 1)));
			q3 = median(Arrays.copyOfRange(samples, halfSize, nOfSamples));
		}
		else
		{
			q1 = median(Arrays.copyOfRange(samples, 0, halfSize));
			q3 = median(Arrays.copyOfRange(samples, halfSize + (nOfSamples % 2 == 0 ? 0 : 1), nOfSamples));
		}

		double interQuartileRange = q3 - q1;
		double medcouple = getMedcouple(samples);

		double lowerFence = 0.0, upperFence = 0.0;

		// A positive medcouple lengthens the upper whisker by exp(3*mc) and shortens the lower one
		// by exp(-4*mc); a negative one mirrors this, e.g. mc = -0.2 gives a lower factor
		// exp(0.6), about 1.82, and an upper factor exp(-0.8), about 0.45.
		if (medcouple >= 0.0)
		{
			lowerFence = q1 - lowerWhiskerCoefficient * Math.exp(-4 * medcouple) * interQuartileRange;
			upperFence = q3 + upperWhiskerCoefficient * Math.exp(3 * medcouple) * interQuartileRange;
		}
		else
		{
			lowerFence = q1 - lowerWhiskerCoefficient * Math.exp(-3 * medcouple) * interQuartileRange;
			upperFence = q3 + upperWhiskerCoefficient * Math.exp(4 * medcouple) * interQuartileRange;
		}

		double notchMargin = notchConfidenceCoefficient * interQuartileRange / Math.sqrt(nOfSamples);
		double lowerNotch = q2 - notchMargin;
		double upperNotch = q2 + notchMargin;

		ArrayList<Double> outliers = new ArrayList<Double>();

		for (int eachSample = 0; eachSample < nOfSamples; eachSample++)
		{
			// Samples exactly on a fence count as outliers; since samples are sorted, the outlier
			// array comes out in ascending order.
			if (samples[eachSample] <= lowerFence || samples[eachSample] >= upperFence)
			{
				outliers.add(samples[eachSample]);
			}
		}

		return new QueryResult(medcouple, q1, q2, q3, lowerFence, upperFence, interQuartileRange, notchMargin, lowerNotch, upperNotch, outliers.stream().mapToDouble(Double::doubleValue).toArray());
	}


	private double getMedcouple(double[] samples)
	{
		return new Medcouple().evaluate(samples);
	}


	/**
	 * Expects a sorted, non-empty array; for an even length it averages the two middle elements.
	 */
	private double median(double[] samples)
	{
		int nOfSamples = samples.length;

		return nOfSamples % 2 == 0 ? (samples[nOfSamples / 2] + samples[nOfSamples / 2 - 1]) / 2.0 : samples[nOfSamples / 2];
	}


}
