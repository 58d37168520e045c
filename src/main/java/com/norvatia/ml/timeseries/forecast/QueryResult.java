package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

/**
 * The answer of a forecast job: one entry per column, then the optional error list and
 * anomaly profiles, as ForecastHandler builds them.
 */
public class QueryResult implements QueryResponse {

    private JSONArray forecasts = new JSONArray();

    public QueryResult setForecasts(JSONArray forecasts) {
        this.forecasts = forecasts;
        return this;
    }

    @Override
    public JSONArray toJSON() {
        return forecasts;
    }
}
