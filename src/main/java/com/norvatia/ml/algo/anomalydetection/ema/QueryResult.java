/*
 * Holds the output of an EMA query and renders it as a one-element JSON array. The output is
 * either anomaly maps keyed by integer index, per-user anomaly maps, or raw EMA values, with
 * optional thresholds grouped by period.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters.Period;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for hold the prediction response of ema model
 * 
 *
 */
public class QueryResult implements QueryResponse {
	
	private List<Map<Integer, Map<String,String>>> anomalies;
	private List<Map<String,String>> multipleUsersAnomalies;
	private double[] emaValues = null;
	
	private Map<String, double[]> thresholds;
	private Map<Period, Map<String, double[]>> thresholdsMap;
	
	public QueryResult() {}

	protected QueryResult(List<Map<Integer, Map<String,String>>> anomalies, List<Map<String,String>> multipleUsersAnomalies)
	{
		this.anomalies = anomalies;
		this.multipleUsersAnomalies = multipleUsersAnomalies;
	}


	public List<Map<Integer, Map<String, String>>> getAnomalies() {
		return anomalies;
	}


	public void setAnomalies(List<Map<Integer, Map<String, String>>> anomalies) {
		this.anomalies = anomalies;
	}


	public List<Map<String, String>> getMultipleUsersAnomalies() {
		return multipleUsersAnomalies;
	}


	public void setMultipleUsersAnomalies(
			List<Map<String, String>> multipleUsersAnomalies) {
		this.multipleUsersAnomalies = multipleUsersAnomalies;
	}


	public double[] getEmaValues() {
		return emaValues;
	}


	public void setEmaValues(double[] emaValues) {
		this.emaValues = emaValues;
	}
	
	
	/**
	 * The period argument is not used; one thresholds map is kept whatever the period.
	 */
	public Map<String, double[]> getThresholds(Period periodType) {
		return thresholds;
	}


	public void setThresholds(Period periodType, Map<String, double[]> thresholds) {
		this.thresholds = thresholds;
	}


	public Map<Period, Map<String, double[]>> getThresholdsMap() {
		return thresholdsMap;
	}


	public void setThresholdsMap(Map<Period, Map<String, double[]>> thresholdMap) {
		this.thresholdsMap = thresholdMap;
	}


	/**
	 * Only one result kind is written, chosen in order: anomalies, then multipleUsersAnomalies,
	 * then emaValues. thresholdsMap is added on its own whenever it is set. Its Period keys become
	 * strings through org.json's map constructor. The thresholds field is never written. If
	 * nothing is set, the array holds one empty object.
	 */
	public JSONArray toJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		
		if(anomalies != null)
		{
			jsonObject.put("anomalies",JsonConverstionUtils.listOfMapToJson(anomalies));
		} 
		else if(multipleUsersAnomalies != null)
		{
			jsonObject.put("multipleUsersAnomalies", JsonConverstionUtils.listOfMapToJson(multipleUsersAnomalies));
		}
		else if(emaValues != null)
		{
			jsonObject.put("emaValues",JsonConverstionUtils.arrayToJson(emaValues));
		}
		
		if(thresholdsMap != null)
		{
			jsonObject.put("thresholdsMap", new JSONObject(thresholdsMap));
		}
		return new JSONArray().put(jsonObject);
	}
}
