/*
 * Holds one outage-prediction parameter, an epoch-millisecond timestamp: the JSON constructor can
 * set it through the "timestamp" setter, and toJSON writes it back under that same key.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parameters of outage prediction: the timestamp (epoch milliseconds) an update episode belongs to.
 */
public class OutagePredictionParameters extends AlgorithmParameters {

    /**
     * The value arrives as a string and Long.parseLong throws NumberFormatException when it is not
     * a whole number.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP = Collections.singletonMap(
            "timestamp", (algoParamObj, paramValue) -> ((OutagePredictionParameters) algoParamObj).setTimestamp(Long.parseLong(paramValue)));

    /**
     * Defaults to the moment the object is built and keeps that value unless setTimestamp is
     * called.
     */
    private long timestamp = System.currentTimeMillis();

    public OutagePredictionParameters() {
    }

    public OutagePredictionParameters(JSONObject algorithmParamsJson) throws MLException {
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public OutagePredictionParameters setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject().put("timestamp", timestamp);
    }
}
