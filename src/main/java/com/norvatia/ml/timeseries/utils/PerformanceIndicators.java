/*
 * Scores a fitted series against its actuals and derives uncertainty margins for any forecast
 * tail. The constructor does all the work. It compares the first timeSeries.length estimate
 * entries with the actuals to get the error metrics, LEPS, AICc and BIC. It then treats the
 * remaining estimate entries as forecast steps and builds margin JSON objects, keyed by confidence
 * level, from the in-sample MSE. Getters only read the stored results, and the static helpers
 * compute single metrics without an instance.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PerformanceIndicators {
  
  public static enum ForecastQuality {POOR, ACCEPTABLE, GOOD};
  /**
   * Maps a two-sided confidence percentage to its standard normal z multiplier, e.g. 95.0 to 1.96;
   * as a HashMap its keys iterate in hash order, which sets the key order of every margin object.
   */
  private static final Map<Double, Double> INTERVAL_MULTIPLIERS = new HashMap<Double, Double>() {

	  private static final long serialVersionUID = 1L;
	  
		{
			 put(70.0, +1.04);
			 put(75.0, +1.15);
			 put(80.0, +1.28);
			 put(85.0, +1.44);
			 put(90.0, +1.64);
			 put(95.0, +1.96);
			 put(99.0, +2.58);
		}
  };
  
  private int instants = 0;
  private int hyperparameterCount = 0;
  /**
   * Fields left at positive infinity mean the constructor skipped that metric, as it does for AICc
   * and BIC on a constant series.
   */
  private double rmse = Double.POSITIVE_INFINITY;
  private double rmseForComparison = Double.POSITIVE_INFINITY;
  private double mapd = Double.POSITIVE_INFINITY;
  private double wmapd = Double.POSITIVE_INFINITY;
  private double leps = 0.0;
  private double aicc = Double.POSITIVE_INFINITY;
  private double bic = Double.POSITIVE_INFINITY;
  private double normalizedStdev = 0.0;
  private double sse = Double.POSITIVE_INFINITY;
  private JSONObject confidenceMargins= null;
  private JSONObject predictionMargins = null;
  private JSONObject flatPredictionMargins = null;
  
  public PerformanceIndicators(double[] timeSeries, double[] estimate, boolean seasonalModel, int modelParameters) throws MLException {
  	if(estimate.length < timeSeries.length) {
  		throw new MLException("estimate length should be at least that of timeSeries", null);
  	}
    
    TimeSeriesUtils.preCheckFiniteness(estimate, 0.0);
  	
    instants = timeSeries.length;
    hyperparameterCount = modelParameters;
    sse = 0.0;
    rmse = 0.0;
    mapd = 0.0;
    wmapd = 0.0;
    double error = 0.0;
    double sumOfActuals = 0.0;
    double logLikelihood = 0;

    BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries); 
    // Only the fitted span is summarised, so forecast values do not shift the estimate's mean or
    // stdev.
    BasicStatistics estimateStatistics = new BasicStatistics(Arrays.copyOf(estimate, instants)); 
    // True when either the actuals or the fitted estimate are constant; then no normal fits are
    // built, LEPS stays 0 and every forecast stdev stays 0.
    boolean zeroVariance = timeSeriesStatistics.isZeroVariance() ? true : estimateStatistics.isZeroVariance();
    NormalDistribution timeSeriesDistribution = null;
    NormalDistribution estimateDistribution = null; 

    if(!zeroVariance) {
      timeSeriesDistribution = new NormalDistribution(timeSeriesStatistics.getMean(), timeSeriesStatistics.getStandardDeviation());
      estimateDistribution = new NormalDistribution(estimateStatistics.getMean(), estimateStatistics.getStandardDeviation());
    }

    double actualsMean = timeSeriesStatistics.getMean();
    double estimateStdev = estimateStatistics.getStandardDeviation();
    double sumOfSquaredDeviations = 0.0;
    
    for(int eachInstant = 0; eachInstant < instants; eachInstant++) {

    	sumOfActuals = sumOfActuals + timeSeries[eachInstant];
    	error = estimate[eachInstant] - timeSeries[eachInstant];
    	// Total sum of squares of the actuals, later the denominator of each forecast step's
    	// distance factor.
    	sumOfSquaredDeviations = sumOfSquaredDeviations + Math.pow((timeSeries[eachInstant] - actualsMean), 2.0);
    	sse = sse + (error * error);
    	// An actual of 0 makes this term infinite, or NaN when the error is also 0.
    	mapd = mapd + Math.abs(error / timeSeries[eachInstant]);
    	wmapd = wmapd + Math.abs(error);
    	if(!zeroVariance) {
    		// Gap between the actual's percentile under the actuals' normal fit and the estimate's
    		// percentile under its own fit, so each term lies in [0, 1]; percentiles 0.60 and 0.45
    		// add 0.15.
    		leps = leps +  Math.abs(timeSeriesDistribution.cumulativeProbability(timeSeries[eachInstant]) - estimateDistribution.cumulativeProbability(estimate[eachInstant]));
    	}

      if(!timeSeriesStatistics.isZeroVariance() && !estimateStatistics.isZeroVariance()) {
        // When the estimate is constant, the log-likelihood stays 0 and adds nothing to AICc and
        // BIC. Logs are summed, as the product of many probabilities underflows to 0.
        logLikelihood += Math.log(timeSeriesDistribution.probability(estimate[eachInstant] - estimateStdev, estimate[eachInstant] + estimateStdev));
      }  	    	    	
    }    
    
    double mse = MathUtils.fourDecimalFormat(sse / instants);
    // Holds the unrounded mean squared error; rmse is its square root, and the formatted mse above
    // scales the forecast stdevs.
    rmseForComparison = (sse / instants);
    rmse = MathUtils.fourDecimalFormat(Math.sqrt(rmseForComparison));
    mapd = MathUtils.fourDecimalFormat((mapd / instants) * 100.0);
    // Absolute errors summing to 5 against actuals summing to 200 give 2.5; the outer abs keeps
    // the result positive when the actuals sum is negative.
    wmapd = MathUtils.fourDecimalFormat(Math.abs((wmapd / sumOfActuals) * 100.0));
    
    if(!zeroVariance) {
    	leps = MathUtils.fourDecimalFormat(leps / instants);
    }

    if(!timeSeriesStatistics.isZeroVariance()) {    	
      // AICc correction denominator n - k - 1; n 10 and k 2 give 7 and a penalty of 2*2*3/7, about
      // 1.71, added to 2(k - logLikelihood).
      int dF2 = instants - modelParameters - 1;
      dF2 = (dF2 == 0) ? 1 : dF2; //To avoid division by zero.  
      aicc = MathUtils.fourDecimalFormat((2 * (modelParameters - logLikelihood)) + ((2.0 * modelParameters * (modelParameters + 1)) / (dF2)));
      // Each log-likelihood term is the log of a probability, so it is at most 0 and a poorer fit
      // raises both criteria.
      bic = MathUtils.fourDecimalFormat((modelParameters * Math.log(instants)) - (2 * logLikelihood));
    }

    int forecastPoints = estimate.length - instants;
    // Standard error of the estimate's mean; stdev 6 over 9 instants gives 2, so the 95%
    // confidence margin is 3.92.
    normalizedStdev = (estimateStdev / Math.sqrt(instants));
    double[] predictionStdev = new double[forecastPoints];
    double[] flatPredictionStdev = new double[forecastPoints];
    double stdErrorFactor = 0.0;
    double predictionSigma = 0.0;
    double flatPredictionSigma = 0.0;
    if(!zeroVariance) {
    	for(int eachPrediction = 0; eachPrediction < forecastPoints; eachPrediction++) {
        // Squared distance of this forecast from the actuals' mean over the total sum of squares,
        // widening margins far from the observed level.
        stdErrorFactor = (Math.pow(estimate[instants + eachPrediction] - actualsMean, 2.0) / sumOfSquaredDeviations);
        // With mse 4 and factor 0, step 1 gives sigma 2 and step 4 gives 4; the flat sigma fixes
        // the step term at 1 and stays near 2.
        predictionSigma = Math.sqrt(mse * (eachPrediction + 1 + stdErrorFactor));
        flatPredictionSigma = Math.sqrt(mse * (1 + stdErrorFactor));
        // A zero sumOfSquaredDeviations or other non-finite result becomes 0 rather than NaN in the JSON.
        predictionStdev[eachPrediction] = (Double.isFinite(predictionSigma)) ? predictionSigma : 0.0;
        flatPredictionStdev[eachPrediction] = (Double.isFinite(flatPredictionSigma)) ? flatPredictionSigma : 0.0;
    	}
    }
    
    confidenceMargins= new JSONObject();
    predictionMargins = new JSONObject();
    flatPredictionMargins = new JSONObject();
    
    // Keys are String.valueOf forms such as "95.0"; prediction arrays hold one entry per forecast
    // step and are empty when estimate has no tail.
    for(Double eachConfidenceLevel : INTERVAL_MULTIPLIERS.keySet()) {
    	confidenceMargins.put(String.valueOf(eachConfidenceLevel), MathUtils.twoDecimalFormat(normalizedStdev * INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)));
    	predictionMargins.put(String.valueOf(eachConfidenceLevel), new JSONArray(MatrixUtils.createRealVector(predictionStdev).mapMultiply(INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)).mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray()));
    	flatPredictionMargins.put(String.valueOf(eachConfidenceLevel), new JSONArray(MatrixUtils.createRealVector(flatPredictionStdev).mapMultiply(INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)).mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray()));
    }
    
  }
  
  public String[] getIntervalMultipliersKeyStrings() {
  	return INTERVAL_MULTIPLIERS.keySet().stream().map(String::valueOf).toArray(String[]::new);
  }
  
  public int getHyperparameterCount() {
    return hyperparameterCount;
  }
    
  public double getSSE() {
    return sse;
  }
  
  public double getRMSE() {
    return rmse;
  }
  
  public double getRMSEForComparison() {
    return rmseForComparison;
  }
  
  public double getMAPD() {
    return mapd;
  }
  
  /**
   * MAPD 12 gives 88, and MAPD 130 gives 30.
   */
  public double getMAPDBasedAccuracy() {
    return Math.abs(100 - mapd);
  }
  
  public double getWMAPD() {
    return wmapd;
  }
  
  public double getWMAPDBasedAccuracy() {
    return Math.abs(100 - wmapd);
  }
  
  public double getLEPS() {
    return leps;
  }
  
  /**
   * Ranges 0 to 100; a constant series or estimate leaves LEPS at 0 and reports 100.
   */
  public double getLEPSBasedAccuracy() {
    return (1 - leps) * 100.0;
  }
  
  public double getAICc() {
    return aicc;
  }
  
  public double getBIC() {
    return bic;
  }
  
  public double getNormalizedStdev() {
  	return normalizedStdev;
  }
  
  public JSONObject getConfidenceMargins() {
  	return confidenceMargins;
  }
  
  public JSONObject getPredictionMargins() {
    return predictionMargins;
  }
  
  public JSONObject getFlatPredictionMargins() {
  	return flatPredictionMargins;
  }
	
	/**
	 * LEPS 0.25 gives 75 and ACCEPTABLE; a zero-variance case always reports GOOD.
	 */
	public ForecastQuality getForecastQuality() {
		double lepsBasedAccuracy = getLEPSBasedAccuracy();
		
		if(lepsBasedAccuracy < 30) {
			return ForecastQuality.POOR;
		}
		else if(lepsBasedAccuracy < 80) {
			return ForecastQuality.ACCEPTABLE;
		}
		else {
			return ForecastQuality.GOOD;
		}
	}


  
  /**
   * The static helpers call TimeSeriesUtils.checkTotalInstants first and return values without
   * MathUtils formatting.
   */
  public static final double computeRMSE(double[] timeSeries, double[] estimate) throws MLException {

    TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);

    int seriesInstants = timeSeries.length;
    double mse = 0.0;
    
    for(int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {
      mse = mse + Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2.0);
    }
      
    return Math.sqrt(mse / seriesInstants);
  }
  
  public static final double computeMSE(double[] timeSeries, double[] estimate) throws MLException {

    TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
    
    int seriesInstants = timeSeries.length;
    double mse = 0.0;
      
    for(int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {
      mse = mse + Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2.0);
    }
    
    return mse / seriesInstants;
  }
  
  
  /**
   * R² 0.9 with n 10 and p 2 gives 1 - 0.1 * 9 / 7, about 0.871.
   */
  public static final double computeAdjustedRSquared(double[] timeSeries, double[] estimate, int parameters) throws MLException {
    
    double rSquared = computeRSquared(timeSeries, estimate);
    int seriesInstants = timeSeries.length;
    
    return 1 - (((1 - rSquared) * (seriesInstants - 1)) / (seriesInstants - parameters - 1));
  }
   
  
  public static final double computeRSquared(double[] timeSeries, double[] estimate) throws MLException {    
    
    TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
    
    int seriesInstants = timeSeries.length;
    double sse = 0.0;
    double sst = 0.0;
    
    BasicStatistics basicStatistics = new BasicStatistics(timeSeries);
    
    // A constant series has zero total sum of squares, so +infinity is returned before dividing.
    if(basicStatistics.isZeroVariance()) {
    	return Double.POSITIVE_INFINITY;
    }
    
    double baseLineMean = basicStatistics.getMean();
    
    for(int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {
        
      sse = sse + Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2.0);
      sst = sst + Math.pow(timeSeries[eachInstant] - baseLineMean, 2.0);
    }
    
    return 1 - (sse / sst);
  }
  
  
  /**
   * Sums each estimate's log density under a normal fitted to the actuals, reading
   * timeSeries.length entries; a constant series returns the fixed 9999.0 instead.
   */
  public static double computeLogLikelihood(double[] timeSeries, double[] estimate) throws MLException {
    
    double logLikelihood = 0.0;
    int sampleSize = timeSeries.length;
    BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
    
    if(timeSeriesStatistics.isZeroVariance()) {
    	return 9999.0;
    }
    
    NormalDistribution timeSeriesDistribution = new NormalDistribution(timeSeriesStatistics.getMean(), timeSeriesStatistics.getStandardDeviation());
    
    for(int eachInstant = 0; eachInstant < sampleSize; eachInstant++) {
      logLikelihood = logLikelihood + timeSeriesDistribution.logDensity(estimate[eachInstant]);
    }   
    
    return logLikelihood;
  }
  
}
