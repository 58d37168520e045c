package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

/**
 * Correlation helpers. Matrix inputs have one row per sample and one column per feature, which is
 * the layout Commons Math expects.
 */
public class CorrelationAnalysis {


	private static final int MIN_SAMPLES = 2;


	/**
	 * 
	 * 
	 * The sample correlation coefficient of two features f1<sub>x_dx1</sub> and
	 * f2<sub>x_dx1</sub> each having 1x_d<sub>x_d</sub> samples can be written as follows:
	 * 
	 * &nbsp;<img src="https://render.githubusercontent.com/render/math?math=r_{xy}=\frac{cov(x,y)}{s_{x}s_{y}}">
	 * 
	 * &nbsp;<img src="https://render.githubusercontent.com/render/math?math=\:\:\:\:\:\:\:=\frac{\sum_{i=1}^{n}(x_i - \bar{f_1})(y_i - \bar{f_2})}{(n-1)s_{x}s_{y}}-------(1)">
	 * 
	 * 
	 * Where:
	 * 
	 * &nbsp; &nbsp;<img src="https://render.githubusercontent.com/render/math?math=s_{f_1}">, <img src="https://render.githubusercontent.com/render/math?math=s_{f_2}"> are the sample standard deviations of the respective features,
	 * 
	 * &nbsp; &nbsp;<img src="https://render.githubusercontent.com/render/math?math=\bar{f_1}">, <img src="https://render.githubusercontent.com/render/math?math=\bar{f_2}"> are the sample means of the respective features
	 * 
	 * @param feature1<sub>x_dx1</sub> First feature 
	 * @param feature2<sub>x_dx1</sub> Second feature
	 * @return The correlation coefficient <img src="https://render.githubusercontent.com/render/math?math=r_{f_1f_2}">, of the feature pairs
	 * @throws MLException If any of the input is null or insufficient samples
	 */
	public static double sampleCorrelationCoefficient (double [] feature1, double [] feature2) throws MLException {

		preCheck(feature1, feature2);

		int sampleSize = feature1.length;

		BasicStatistics feature1Stats = new BasicStatistics(feature1);

		BasicStatistics feature2Stats = new BasicStatistics(feature2);

		double feature1Mean = feature1Stats.getMean();

		double feature1Stdev = feature1Stats.getStandardDeviation();

		double feature2Mean = feature2Stats.getMean();

		double feature2Stdev = feature2Stats.getStandardDeviation();

		// Two constant features count as perfectly correlated. One constant feature against a
		// varying one counts as uncorrelated, so the formula never divides by zero.
		if(feature1Stdev==0 && feature2Stdev==0) {
			return 1;
		}

		if(feature1Stdev==0) {
			return 0;
		}

		if(feature2Stdev==0) {
			return 0;
		}

		double corr = 0;

		for(int eachSample=0; eachSample<sampleSize; eachSample++) {
			// Sum of the co-deviations from each feature's mean.
			corr+=((feature1[eachSample]-feature1Mean)*(feature2[eachSample]-feature2Mean));
		}

		// BasicStatistics reports the sample (n-1) variance, so dividing by (n-1)*s1*s2 gives
		// Pearson's r.
		return (corr)/((sampleSize-1)*feature1Stdev*feature2Stdev);

	}

	/**
	 * @param featureSet<sub>n_ddxn_ddx1</sub> This the feature matrix, starting from 0th row, each column values of features are placed as rows 
	 * @return Spearman correlation coefficients and it's details
	 * @throws MLException If any of the input is null or insufficient samples
	 */
	public static CorrelationDetails spearmanCorrelationCoefficient(double[][] featureSet) throws MLException {

		preCheck(featureSet);

		// Commons Math computes Spearman as Pearson over ranks. The rank-level Pearson object also
		// supplies the p-values and standard errors.
		PearsonsCorrelation spearmanCorrelation = new SpearmansCorrelation(MatrixUtils.createRealMatrix(featureSet)).getRankCorrelation();

		return new CorrelationDetails(spearmanCorrelation);

	}

	/**
	 * @param featureSet<sub>n_ddxn_ddx1</sub> This the feature matrix, starting from 0th row, each column values of features are placed as rows 
	 * @return Kendall correlation coefficients
	 * @throws MLException If any of the input is null or insufficient samples
	 */
	public static double [][] kendallCorrelationCoefficient(double[][] featureSet) throws MLException {

		preCheck(featureSet);

		// Constant columns produce NaN coefficients, which are replaced with 0 below.
		double [][] kendallCorrelationCoefficient = new KendallsCorrelation().computeCorrelationMatrix(featureSet).getData();

		replaceNaNs(kendallCorrelationCoefficient);

		return kendallCorrelationCoefficient;
	}

	/**
	 * This method computes {@link PearsonsCorrelation PearsonsCorrelation } between two features
	 * 
	 * @param feature1<sub>n_ddxn_ddx1</sub> First feature
	 * @param feature2<sub>n_ddxn_ddx1</sub> Second feature
	 * @return The pearson correlation coefficient for the given input feature pair
	 */
	public static double pearsonCorrelationCoefficient(double[] feature1, double[] feature2) {
		// No preCheck here. Mismatched lengths or fewer than two samples surface as Commons Math
		// exceptions, and constant inputs give NaN.
		return new PearsonsCorrelation().correlation(feature1, feature2);
	}

	/**
	 * @param featureSet<sub>n_ddxn_ddx1</sub> This the feature matrix, starting from 0th row, each column values of features are placed as rows 
	 * @return Pearson correlation coefficients and it's details
	 */
	public static CorrelationDetails pearsonCorrelationAnalysis(double[][] featureSet) {

		// No preCheck runs here, so invalid matrices reach the Commons Math constructor directly.
		PearsonsCorrelation pearsonCorrelation = new PearsonsCorrelation(featureSet);

		return new CorrelationDetails(pearsonCorrelation);

	}


	/**
	 * Correlation, p-value and standard-error matrices share the same feature-by-feature layout.
	 * NaN entries are stored as 0.
	 */
	public static class CorrelationDetails {

		private double [][] correlationMatrix = null;

		private double [][] pValues = null;

		private double [][] standardErrors = null;


		/**
		 * Constructor for correlation details of a given feature matrix
		 * 
		 * @param correlationMatrix Correlation matrix of given feature matrix 
		 * @param pValues pValues of correlation matrix of given feature matrix
		 * @param standardErrors standard errors of correlation matrix of given feature matrix 
		 */
		protected CorrelationDetails(double[][] correlationMatrix, double[][] pValues, double[][] standardErrors) {
			this.correlationMatrix = correlationMatrix;
			this.pValues = pValues;
			this.standardErrors = standardErrors;
		}


		/**
		 * Constructor for correlation details of a given feature matrix
		 * 
		 * @param pearsonCorrelation Pearson correlation object holding the details of given feature matrix
		 */
		protected CorrelationDetails(PearsonsCorrelation pearsonCorrelation) {

			correlationMatrix = pearsonCorrelation.getCorrelationMatrix().getData();

			// Constant features yield NaN correlations. Callers receive 0 instead.
			replaceNaNs(correlationMatrix);

			try {

				// The p-values use a t-distribution with (samples - 2) degrees of freedom. With
				// only two samples that is zero, and the call throws.
				pValues = pearsonCorrelation.getCorrelationPValues().getData();

				replaceNaNs(pValues);

			} catch(MaxCountExceededException|NotStrictlyPositiveException pException) {

				// When p-values cannot be computed, a zero matrix of the same shape is used so
				// callers always get a full matrix.
				pValues = new double[correlationMatrix.length][correlationMatrix[0].length];

			}

			standardErrors = pearsonCorrelation.getCorrelationStandardErrors().getData();

			replaceNaNs(standardErrors);
		}


		/**
		 * @return Returns correlation matrix
		 */
		public double[][] getCorrelationMatrix() {
			return correlationMatrix;
		}


		/**
		 * @return the pValues
		 */
		public double[][] getPValues() {
			return pValues;
		}


		/**
		 * @return the standardErrors
		 */
		public double[][] getStandardErrors() {
			return standardErrors;
		}



	}


	/**
	 * Checks run in order: null, then length, per feature, then equal lengths. The first failure
	 * is the one reported.
	 */
	private static void preCheck(double[] feature1, double[] feature2) throws MLException {

		if(feature1==null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4998, feature1 is null !", null);
		}

		if(feature1.length<MIN_SAMPLES) {
			// The numeric prefix in each message is shared by every check of the same kind.
			throw new MLException(StatusCode.BAD_REQUEST, "4997, Atleast "+MIN_SAMPLES+" samples required !", null);
		}

		if(feature2==null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4998, feature2 is null !", null);
		}

		if(feature2.length<MIN_SAMPLES) {
			throw new MLException(StatusCode.BAD_REQUEST, "4997, Atleast "+MIN_SAMPLES+" samples required !", null);
		}

		if(feature1.length!=feature2.length) {
			throw new MLException(StatusCode.BAD_REQUEST, "4996, Dimension mismatch in feature set !", null);
		}

	}


	private static void preCheck(double[][] featureSet) throws MLException {

		if(featureSet==null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4998, featureSet is null !", null);
		}

		if(featureSet.length<MIN_SAMPLES) {
			throw new MLException(StatusCode.BAD_REQUEST, "4997, Atleast "+MIN_SAMPLES+" samples required !", null);
		}

		// Only the first row is checked for width; all rows are assumed to have the same length.
		if(featureSet[0].length<MIN_SAMPLES) {
			throw new MLException(StatusCode.BAD_REQUEST, "4997, Atleast "+MIN_SAMPLES+" features required !", null);
		}

	}

	private static void replaceNaNs(double[] array) {

		for(int eachEntry=0; eachEntry<array.length;eachEntry++) {
			if(Double.isNaN(array[eachEntry])) {
				array[eachEntry] = 0d;
			}	
		}
	}

	private static void replaceNaNs(double[][] matrix) {

		for(int eachRow=0; eachRow<matrix.length;eachRow++) {
			replaceNaNs(matrix[eachRow]);
		}
	}

}
