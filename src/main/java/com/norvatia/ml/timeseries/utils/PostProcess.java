/*
 * Applies output rules from ForecastParameters to forecast values and to PerformanceIndicators
 * margins. A value may be floored at zero, rounded as a count, clamped to [-100, 100] as a
 * percentage or rounded as an integer. postProcessValue then pulls it toward optional lower and
 * upper bounds. Both public entry points first reject a metric flagged as both count and
 * percentage, and both rewrite their input in place and return it.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostProcess {
	
	/**
	 * Only the first matching rule applies before returning, and no bounds are applied here.
	 */
	public static double postProcessCore(double value, boolean isCount, boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives) throws MLException {
		
		if(suppressNegatives && value < 0.0) {
			return 0.0;
		}
		if(isCount) {
			return (value < 0.0) ? 0.0 : Math.round(value);
		}
  	if(isPercentage) {
  		return (value > 100) ? 100.0 : ((value < -100) ? -100.0 :  value);
  	}
  	if(reportAsInteger) {
  		return Math.round(value);
  	}
  	
  	return value;
	}
	
	public static void checkPostProcessConfigurations(boolean isCount, boolean isPercentage) throws MLException {
		if(isCount && isPercentage) {
    	throw new MLException(StatusCode.BAD_REQUEST, "4126, Metric can either be a count or a percentage, but not both !", null);
    }
	}
	
	/**
	 * The getters hand back the instance's own JSON objects, so their margins are replaced in
	 * place and the same instance is returned. The flat array is read at the prediction array's
	 * indices, relying on both having one entry per forecast step.
	 */
	public static PerformanceIndicators postProcessPerformanceIndicators(PerformanceIndicators performanceIndicators, ForecastParameters parameters) throws MLException {
		
		JSONObject confidenceMargins = performanceIndicators.getConfidenceMargins();
    JSONObject predictionMargins = performanceIndicators.getPredictionMargins();
    JSONObject flatPredictionMargins = performanceIndicators.getFlatPredictionMargins();
    boolean isCount = parameters.isCount();
    boolean isPercentage = parameters.isPercentage();
    boolean reportAsInteger = parameters.reportAsInteger();
    boolean isSuppressNegatives = parameters.isSuppressNegatives();
    
    checkPostProcessConfigurations(isCount, isPercentage);
    
    // Keys come from the multiplier map the margins were built with, so each getJSONArray and
    // getDouble lookup finds its entry.
    String[] intervalMultiplierKeySet = performanceIndicators.getIntervalMultipliersKeyStrings();
	  Double upperBound = parameters.getUpperBound();
    Double lowerBound = parameters.getLowerBound();
  	
  	for(int eachMultiplierIndex = 0; eachMultiplierIndex < intervalMultiplierKeySet.length; eachMultiplierIndex++) {
  		String key = intervalMultiplierKeySet[eachMultiplierIndex];
  		JSONArray predMarginArray = predictionMargins.getJSONArray(key);
  		JSONArray updatedPredMarginArray = new JSONArray();
  		
  		JSONArray flatpredMarginArray = flatPredictionMargins.getJSONArray(key);
  		JSONArray updatedFlatpredMarginArray = new JSONArray();
  		
  		for(int eachIndex = 0; eachIndex < predMarginArray.length(); eachIndex++) {
  			double predMarginValue = predMarginArray.getDouble(eachIndex);
  			double flatPredMarginValue = flatpredMarginArray.getDouble(eachIndex);
  			
  			if(isSuppressNegatives) {
  				predMarginValue = (predMarginValue < 0) ? 0.0 : predMarginValue;
  				flatPredMarginValue = (flatPredMarginValue < 0) ? 0.0 : flatPredMarginValue;
  			}
  			
  			updatedPredMarginArray.put(MathUtils.twoDecimalFormat(postProcessValue(predMarginValue, isCount, isPercentage, reportAsInteger, lowerBound, upperBound)));
  			updatedFlatpredMarginArray.put(MathUtils.twoDecimalFormat(postProcessValue(flatPredMarginValue, isCount, isPercentage, reportAsInteger, lowerBound, upperBound)));
  		}
  		 // put replaces the previous array under the same key.
  		 predictionMargins.put(key, updatedPredMarginArray);
  		 flatPredictionMargins.put(key, updatedFlatpredMarginArray);
  	
  		 double confMarginValue = confidenceMargins.getDouble(key);
  	     
  	     if(isSuppressNegatives) {
  	    	 confMarginValue = (confMarginValue < 0) ? 0.0 : confMarginValue;
  	     }
  	     confMarginValue = MathUtils.twoDecimalFormat(postProcessValue(confMarginValue, isCount, isPercentage, reportAsInteger, lowerBound, upperBound));
  	     confidenceMargins.put(key, confMarginValue);
  	}
  	
  	return performanceIndicators;
	}
	
	public static double[][] postProcess(double[][] predictions, ForecastParameters parameters) throws MLException {
    
		boolean suppressNegatives = parameters.isSuppressNegatives();
    boolean isCount = parameters.isCount();
    boolean isPercentage = parameters.isPercentage();
    boolean reportAsInteger = parameters.reportAsInteger();
    
    Double upperBound = parameters.getUpperBound();
    Double lowerBound = parameters.getLowerBound();
    
    checkPostProcessConfigurations(isCount, isPercentage);
    
    double eachEstimate = 0.0;
    
    for(int eachRowIndex = 0; eachRowIndex < predictions.length; eachRowIndex++) {
    	
    	double[] eachRow = predictions[eachRowIndex];
    	
    	for(int eachColumnIndex = 0; eachColumnIndex < predictions[eachRowIndex].length; eachColumnIndex++) {
    		eachEstimate = eachRow[eachColumnIndex];
    		
    		if(suppressNegatives) { //Same negative suppression as in postProcessCore
    			eachEstimate= (eachEstimate < 0) ? 0.0 : eachEstimate;
    		}
    		
    		eachRow[eachColumnIndex] = MathUtils.fourDecimalFormat(postProcessValue(eachEstimate, isCount, isPercentage, reportAsInteger, lowerBound, upperBound));
    	}
    	predictions[eachRowIndex] = eachRow;
    }
  	
    return predictions;
  }
	
	/**
	 * Unlike postProcessCore, every rule runs in turn on the running value, and bounds nudge
	 * rather than clamp. Below lowerBound the value is first scaled by 1.25. If it is still below,
	 * it becomes 1.25 times a positive bound or 0.75 times a negative one. With lowerBound 10, 9
	 * becomes 11.25, while 4 becomes 5 and then 12.5. Upper bounds mirror this: with upperBound
	 * 100, 120 becomes 90, and 200 becomes 150 and then 75.
	 */
	public static double postProcessValue(double value, boolean isCount, boolean isPercentage, boolean reportAsInteger, Double lowerBound, Double upperBound) {
  	if(isCount) {
  		// Math.round returns a long, which widens back to double here.
  		value = (value < 0.0) ? 0.0 : Math.round(value);
  	}
  	if(isPercentage) {
  		value = (value > 100) ? 100.0 : ((value < -100) ? -100.0 :  value);
  	}
  	if(reportAsInteger) {
  		value = Math.round(value);
  	}
  	if(lowerBound != null) {
  		if(value < lowerBound) {
  			value = 1.25*value;
  		}
  		if(value < lowerBound) {
  			value = (lowerBound > 0) ? 1.25*lowerBound : 0.75*lowerBound;
  		}
  	}
  	if(upperBound != null) {
  		if(value > upperBound) {
  			value = 0.75*value;
  		}
  		if(value > upperBound) {
  			value = (upperBound > 0) ? 0.75*upperBound : 1.25*upperBound;
  		}
  	}
  	return value;
  }

}
