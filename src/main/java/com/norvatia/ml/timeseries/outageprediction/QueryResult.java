package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current predictions and their proofs for a queried episode.
 */
public class QueryResult implements QueryResponse {

    private final JSONObject result;

    public QueryResult(JSONObject result) {
        this.result = result;
    }

    @Override
    public JSONArray toJSON() {
        return new JSONArray().put(result);
    }
}
