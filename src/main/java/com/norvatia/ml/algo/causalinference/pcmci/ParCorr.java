/*
 * Tests conditional independence by partial correlation: row 0 of the input is X, row 1 is Y, and
 * later rows form the conditioning set Z, with observations in columns. X and Y are standardized,
 * regressed on Z by least squares without intercept, and their residuals are correlated. Companion
 * methods turn a correlation into a Student t p-value or confidence interval and score a parent
 * set by t·ln(RSS)+2k.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class ParCorr extends ConditionalIndependenceTest {

	/**
	 * With standardize set, rows of the caller's array are replaced in place by their z-scores, so
	 * later calls see standardized data.
	 */
	@Override
	public double[] getSingleResiduals(double[][] arrays, boolean standardize, int targetVar) {
		int rows = arrays.length;
		int dimZ = rows - 2; 
		int observations = arrays[0].length;
		if (standardize) {
			for (int i=0; i<arrays.length;i++) {
				double mean = StatUtils.mean(arrays[i]);
				double stdev = Math.sqrt(StatUtils.populationVariance(arrays[i], mean));
				// Constant rows are left unchanged to avoid dividing by zero.
				if (stdev != 0) {
					arrays[i] = DoubleStream.of(arrays[i]).map(x -> (x - mean)/stdev).toArray();
				}
			}
		}

		double[] y = Arrays.copyOf(arrays[targetVar], observations);

		// Regression runs only if Z has at least one row and fewer rows than observations;
		// otherwise the target row itself is returned.
		if (dimZ > 0 && dimZ < observations) {
			RealMatrix data = MatrixUtils.createRealMatrix(arrays);
			data = data.transpose();
			double[][] z = data.getSubMatrix(0, data.getRowDimension() - 1, 2, data.getColumnDimension() - 1).getData();
			OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
			
			// Run Ordinary Least Squares regression
			try {
				ols.setNoIntercept(true);
				ols.newSampleData(y, z);
				return ols.estimateResiduals();
			} catch (SingularMatrixException e) {
				// In case z is singular, add error epsilon
				double[][] errorMatrix = getRandomErrorMatrix(z.length, z[0].length);
				ols.setNoIntercept(true);
				ols.newSampleData(y, MatrixUtils.createRealMatrix(z).add(MatrixUtils.createRealMatrix(errorMatrix)).getData());
				return ols.estimateResiduals();
			}
		} else {
			return y;
		}
	}

	public double[][] getRandomErrorMatrix(int m, int n) {
		double[][] error = new double[m][n];
		for (int i =0; i < m; i++) {
			for (int j =0; j < n; j++) {
				error[i][j] = Math.random()*0.00001;
			}
		}
		return error;
	}

	@Override
	public double[] getDependenceMeasure(double[][] array, int[] xyz) {
		if (array == null) {
			return new double[]{0.0, 0.0};
		}
		double[] values = new double[2];
		double[] xResiduals = getSingleResiduals(array, true, 0);
		double[] yResiduals = getSingleResiduals(array, true, 1);
		PearsonsCorrelation cor = new PearsonsCorrelation();
		double value = pearson(xResiduals, yResiduals, cor)[0];
		values[0] = value;
		double correlation = cor.correlation(array[0], array[1]);
		// A residual correlation of exactly 1 is pulled just below 1: by a random amount under
		// 1e-7 if the raw X-Y correlation is also 1, else by (1 - correlation)·1e-7, e.g. 1 - 5e-8
		// for 0.5.
		double correctedValue = value == 1.0 ? 
				correlation == 1.0 ? 
						value - Math.random()*0.0000001 : value - (1.0-correlation)*0.0000001 : value;
		values[1] = correctedValue;
		return values;
	}

	/**
	 * Calculates the Pearson's Correlation coefficient between two arrays of
	 * values, together with its p-value.
	 */
	public double[] pearson(double[] y, double[] z, PearsonsCorrelation cor) {
		double[] result = {0.0, 0.0};

		result[0] = cor.correlation(y, z);
		// Two-sided p-value via the regularized beta: t² = r²·df/(1-r²), x = df/(df+t²), p =
		// I_x(df/2, 1/2); e.g. r=0.5 and 12 samples give df=10, x=0.75. If |r| is 1, p stays 0.
		int df = y.length - 2;

		if (!(Math.abs(result[0]) == 1.0)) {
			double t_squared = Math.pow(result[0], 2) * (df / ((1.0 - result[0]) * (1.0 + result[0])));
			double x = (df / (df + t_squared));
			x = Math.min(x, 1);
			result[1] = Beta.regularizedBeta(x, 0.5 * df, 0.5);
		}

		return result;
	}

	@Override
	public double getAnalyticSignificance(double value, int sampleLength, int dimensions) {
		int degOfFreedom = sampleLength - dimensions;
		// Below one degree of freedom the result is NaN; otherwise t = r·sqrt(df/(1-r²)), e.g.
		// r=0.5 and df=10 give t≈1.83.
		if (degOfFreedom < 1) {
			return Double.NaN;
		} else if (Math.abs(Math.abs(value) - 1.0) <= Double.MIN_VALUE) {
			return 0.0;
		} else {
			double val = value * Math.sqrt(degOfFreedom / (1.0 - value * value));
			TDistribution tDist = new TDistribution(degOfFreedom);
			return (1.0 - tDist.cumulativeProbability(Math.abs(val))) * 2.0;
		}

	}

	@Override
	public double[] getAnalyticsConfidence(double value, int degOfFreedom, double confidenceLevel) {
		// A confidenceLevel of 0.95 gives 0.975; both t quantiles are shifted by the observed t
		// and mapped back to correlations by t/sqrt(df+t²).
		double confidenceInt = 1. - (1. - confidenceLevel)/2.;
		double val = value*Math.sqrt(degOfFreedom/(1. - value*value));
		TDistribution tDist = new TDistribution(degOfFreedom);
		double[] confidenceBounds = {0.0, 0.0};
		double lowerPPF = tDist.inverseCumulativeProbability(1.0 - confidenceInt) + val;
		confidenceBounds[0] = lowerPPF/Math.sqrt(degOfFreedom + lowerPPF*lowerPPF);
		double upperPPF = tDist.inverseCumulativeProbability(confidenceInt) + val;
		confidenceBounds[1] = upperPPF/Math.sqrt(degOfFreedom + upperPPF*upperPPF);
		return confidenceBounds;
	}

	/**
	 * In case of PC_alpha, get the model selection criterion for the parent set
	 * estimate of node j. Here the Akaike Information criterion is used.
	 */
	@Override
	public double getModelSelectionCriteria(ArrayList<ArrayList<Double>> dataList, int j, List<int[]> parents, int tauMax) throws MLException {
		// X and Y both name variable j at lag 0; int[] entries compare by identity, so equal
		// parent arrays are not merged.
		Set<int[]> x = new HashSet<>();
		x.add(new int[]{j, 0});
		Set<int[]> y = new HashSet<>();
		y.add(new int[]{j, 0});
		Set<int[]> z = new HashSet<>(parents);
		DataProcessing processor = new DataProcessing(dataList);
		processor.constructArray(x, y, z, tauMax, DataProcessing.CutOff.TWO_TAU_MAX);
		double[][] laggedArray = processor.getConstructedArray();
		if (laggedArray == null) {
			return Double.MAX_VALUE;
		}
		int dim = laggedArray.length;
		int t = laggedArray[0].length;
		// Residuals of variable j after regressing on its parents; dim-1 counts Y plus the
		// parents.
		double[] yRes = getSingleResiduals(laggedArray, true, 1);

		double rss = Arrays.stream(yRes).map(d-> d*d).sum();
		int parameters = dim-1;
		return t * Math.log(rss) + 2 * parameters;
	}

}
