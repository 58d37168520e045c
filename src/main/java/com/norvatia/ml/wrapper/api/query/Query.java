/*
 * Keeps a static registry from each algorithm to the Query subclass named under "query" in its
 * conf. query runs three steps in a fixed order. fetchModel brings a STRATUS model's property file
 * and unzipped model folder onto local disk, checkAlgorithmMisMatch reads that local property
 * file, and queryModel answers. The fetch must come first because both later steps read local
 * files.
 */
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Answers queries on the stored models of one algorithm. One instance per algorithm conf is
 * registered by initialize.
 */
public abstract class Query {

    private static final Map<Algorithm, Query> QUERIES = new HashMap<>();

    public static void initialize(JSONArray algorithmConfs) throws MLException {
        QUERIES.putAll(Algorithm.createInstances(algorithmConfs, "query", Query.class));
    }

    /**
     * Returns null when no conf of this algorithm named a query class.
     */
    public static Query getQuery(Algorithm algorithm) {
        return QUERIES.get(algorithm);
    }

    protected abstract QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException;

    public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        fetchModel(queryParameters.getModelKey(), storage);
        checkAlgorithmMisMatch(queryParameters.getModelKey());
        return queryModel(queryParameters, algorithmParameters, storage);
    }

    /**
     * For STRATUS the model and its property file are fetched and the model unzipped into its
     * folder; other storage has nothing to fetch.
     */
    protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
        if (storage == Storage.STRATUS) {
            String modelId = modelKey.getModelId();
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            // The zip and the property file are downloaded to the local paths MLFiles gives for
            // this model id; unzipping then fills the model folder that queryModel reads.
            impl.fetchModel(modelId, modelKey.getZUID());
            impl.fetchProperty(modelId, modelKey.getZUID());
            impl.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
        }
    }

    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        // Reuses the trainer's static check, so queries refuse a model of another algorithm by the
        // same rule.
        Trainer.checkAlgorithm(modelKey);
    }
}
