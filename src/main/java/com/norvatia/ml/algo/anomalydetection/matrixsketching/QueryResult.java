/*
 * Holds the outcome of a detection run and turns it into a one-element JSON array. It stores the
 * drift flag, normal and anomaly record indices, one of two explanation maps and an optional
 * seasonality profile. The executor fills it through the protected constructor, and other callers
 * can use the chaining setters, each of which returns this.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements {@code QueryResponse} to represent the result of
 * Matrix Sketching Model can be converted to JSON Array.
 * 
 */
public class QueryResult implements QueryResponse {

	/**
	 * Each field starts as false or null, and the serialiser below reads the fields as they stand.
	 */
	private boolean conceptDriftIdentified = false;
	/**
	 * Kept for callers but never written by toJSON.
	 */
	private JSONArray attributeOrder = null;
	private List<Integer> normalIndices = null, anomalyIndices = null;
	private Map<Integer, Map<String, Double>> explanation = null;
	private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;

	/**
	 * Must be set whenever isSeasonalModel is true, because toJSON then reads the profile without
	 * a null check.
	 */
	private SeasonalityHandler seasonalityProfile = null;
	private boolean isSeasonalModel = false;

	public QueryResult() {
	}

	/**
	 * Stores the given lists and maps by reference, so later changes to them by the caller appear
	 * in this result.
	 */
	protected QueryResult(boolean conceptDriftIdentified, List<Integer> normalIndices, List<Integer> anomalyIndices,
			Map<Integer, Map<String, Double>> explanation,
			Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
		this.conceptDriftIdentified = conceptDriftIdentified;
		this.normalIndices = normalIndices;
		this.anomalyIndices = anomalyIndices;
		this.explanation = explanation;
		this.deepExplanation = deepExplanation;
	}

	public boolean isConceptDriftIdentified() {
		return conceptDriftIdentified;
	}

	public QueryResult setConceptDriftIdentified(boolean conceptDriftIdentified) {
		this.conceptDriftIdentified = conceptDriftIdentified;
		return this;
	}

	public List<Integer> getNormalIndices() {
		return normalIndices;
	}

	public QueryResult setNormalIndices(List<Integer> normalIndices) {
		this.normalIndices = normalIndices;
		return this;
	}

	public List<Integer> getAnomalyIndices() {
		return anomalyIndices;
	}

	public QueryResult setAnomalyIndices(List<Integer> anomalyIndices) {
		this.anomalyIndices = anomalyIndices;
		return this;
	}

	public Map<Integer, Map<String, Double>> getExplanation() {
		return explanation;
	}

	public QueryResult setExplanation(Map<Integer, Map<String, Double>> explanation) {
		this.explanation = explanation;
		return this;
	}

	public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
		return deepExplanation;
	}

	public QueryResult setDeepExplanation(Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
		this.deepExplanation = deepExplanation;
		return this;
	}

	public JSONArray getAttributeOrder() {
		return attributeOrder;
	}

	public QueryResult setAttributeOrder(JSONArray attributeOrder) {
		this.attributeOrder = attributeOrder;
		return this;
	}

	public SeasonalityHandler getSeasonalityProfile() {
		return seasonalityProfile;
	}

	public QueryResult setSeasonalityProfile(SeasonalityHandler seasonalityProfile) {
		this.seasonalityProfile = seasonalityProfile;
		return this;
	}

	public boolean isSeasonalModel() {
		return isSeasonalModel;
	}

	public QueryResult setSeasonalModel(boolean isSeasonalModel) {
		this.isSeasonalModel = isSeasonalModel;
		return this;
	}

	/**
	 * This method converts QueryResult into JSONArray
	 */
	@Override
	public JSONArray toJSON() throws JSONException {
		// The drift flag is written as the string "true" or "false" rather than as a JSON boolean.
		JSONObject jsonObject = new JSONObject().put("conceptDriftIdentified", String.valueOf(conceptDriftIdentified))
				.put("anomalyIndices", JsonConverstionUtils.listToJson(anomalyIndices))
				.put("normalIndices", JsonConverstionUtils.listToJson(normalIndices));

		// Both explanation kinds share the key "explanation"; the flat map wins when both are set,
		// and the key is left out when neither is.
		if(explanation != null) {
			jsonObject.put("explanation", new JSONObject(explanation));
		} else if (deepExplanation != null) {
			jsonObject.put("explanation", new JSONObject(deepExplanation));
		}

		// Seasonal output adds two objects: the suggested frequency profile with its strength, and
		// the last timestamp with the most recurrent interval.
		if (this.isSeasonalModel) {
			JSONObject seasonalityProfileJson = new JSONObject()
					.put("suggestedSeasonality",
							JsonConverstionUtils.mapToJson(this.seasonalityProfile.getFrequencyProfile()))
					.put("seasonalityStrength", this.seasonalityProfile.getSeasonalityStrength());
			jsonObject.put("seasonalityProfile", seasonalityProfileJson);

			JSONObject timeProfileJson = new JSONObject().put("lastTimeStamp", this.seasonalityProfile.getLastTimeStamp())
					.put("mostReccurentLeastInterval", this.seasonalityProfile.getInterval());
			jsonObject.put("timeProfile", timeProfileJson);
		}

		return new JSONArray().put(jsonObject);
	}
}
