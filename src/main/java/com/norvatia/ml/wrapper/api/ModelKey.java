package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;

/**
 * Identifies a model by its algorithm, its owner (zuid) and its id.
 */
public class ModelKey {

    private final Algorithm algorithm;

    private final String zuid;

    private final String modelId;

    public ModelKey(Algorithm algorithm, String zuid, String modelId) {
        this.algorithm = algorithm;
        this.zuid = zuid;
        this.modelId = modelId;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getZUID() {
        return zuid;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * The prefix every Redis key of this model starts with; callers add a suffix to it.
     */
    public String generateRedisKeyPrefix() {
        return algorithm.getName() + "_" + zuid + "_" + modelId + "_";
    }

    public String generateRedisKey() {
        return generateRedisKeyPrefix() + "MODEL";
    }
}
