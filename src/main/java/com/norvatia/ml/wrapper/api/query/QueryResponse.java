package com.norvatia.ml.wrapper.api.query;

import org.json.JSONArray;

/**
 * The answer of a query or an executor run.
 */
public interface QueryResponse {

    JSONArray toJSON();
}
