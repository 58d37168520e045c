package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anomalous derived quantities of a query, key to queried value.
 */
public class QueryResult implements QueryResponse {

	private JSONObject explanation;

	public QueryResult(JSONObject explanation) {
		this.explanation = explanation;
	}

	@Override
	public JSONArray toJSON() {
		return new JSONArray().put(new JSONObject().put("explanation", explanation));
	}
}
