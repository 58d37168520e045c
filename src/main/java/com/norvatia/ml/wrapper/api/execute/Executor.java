/*
 * Keeps a static registry from each algorithm to the Executor subclass named under "executor" in
 * its conf, filled after Algorithm.initialize. execute is a template method: preExecutorProcess
 * and then executeAlgorithm receive the same data, parameters and job id. A subclass puts its
 * checks or setup in the first step and builds the response in the second.
 */
package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Runs an algorithm on the request data without a stored model. One instance per algorithm conf
 * is registered by initialize.
 */
public abstract class Executor {

    private static final Map<Algorithm, Executor> EXECUTORS = new HashMap<>();

    public static void initialize(JSONArray algorithmConfs) throws MLException {
        EXECUTORS.putAll(Algorithm.createInstances(algorithmConfs, "executor", Executor.class));
    }

    /**
     * Returns null when no conf of this algorithm named an executor class.
     */
    public static Executor getExecutor(Algorithm algorithm) {
        return EXECUTORS.get(algorithm);
    }

    public QueryResponse execute(Data data, AlgorithmParameters algorithmParameters, String jobId) throws MLException {
        // An exception here ends the run before executeAlgorithm is called.
        preExecutorProcess(data, algorithmParameters, jobId);
        return executeAlgorithm(data, algorithmParameters, jobId);
    }

    protected abstract void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String jobId) throws MLException;

    protected abstract QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String jobId) throws MLException;
}
