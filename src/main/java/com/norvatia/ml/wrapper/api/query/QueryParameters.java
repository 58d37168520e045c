/*
 * Holds, in final fields, the model key a query targets and its request data, which Query.query
 * and its subclasses read; the data object is stored as passed, not copied.
 */
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;

/**
 * The model a query is for, and its data.
 */
public class QueryParameters {

    private final ModelKey modelKey;

    private final Data data;

    public QueryParameters(ModelKey modelKey, Data data) {
        this.modelKey = modelKey;
        this.data = data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public Data getData() {
        return data;
    }
}
