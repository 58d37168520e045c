package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every algorithm's parameters.
 */
public abstract class AlgorithmParameters {

    public abstract JSONObject toJSON();

    /**
     * Hands each parameter that has a setter to it as text; parameters without a setter are ignored.
     */
    protected void setCustomAlgorithmParamValues(JSONObject params, Map<String, BiConsumer<AlgorithmParameters, String>> setters) throws MLException {
        for (String key : params.keySet()) {
            BiConsumer<AlgorithmParameters, String> setter = setters.get(key);
            if (setter != null) {
                setter.accept(this, String.valueOf(params.get(key)));
            }
        }
    }
}
