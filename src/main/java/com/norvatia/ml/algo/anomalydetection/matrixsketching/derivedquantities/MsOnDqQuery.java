/*
 * Answers a query against a stored derived-quantities model. Each numeric key/value pair in the
 * query becomes a point made of the mean and standard deviation the key would have after adding
 * the value. The model is read from Redis with Kryo, and its sketch seeds one MatrixSketching
 * instance that is used for every key. Flagged keys go into the response with their raw values,
 * and the statistics of unflagged keys are folded into the model. The sketch and statistics are
 * then written back under the same key with a 604800-second (seven-day) expiry.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query Model for MatrixSketchOnDerivedQuantity
 */
public class MsOnDqQuery extends Query {

    /**
     * @param queryParameters Query parameters
     * @param algorithmParameters Algorithm parameters
     * @param storage Storage from where Model needs to be pulled
     * @return Query Model Response
     * @throws MLException if the query cannot be processed
     */
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        if(!storage.equals(Storage.REDIS)) throw new MLException(StatusCode.BAD_REQUEST, "Currently supporting REDIS storage only !", null);

        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParameters;
        // This key is used both to load the model and to store it again after the query.
        String redisKey = queryParameters.getModelKey().generateRedisKey();
        MsOnDqModel dQModel = pullFromRedis(redisKey);
        MatrixSketching matrixSketching = new MatrixSketching();
        // The stored sketch is the baseline that each detect call below runs against.
        matrixSketching.setSketch(dQModel.getSketch());

        TimeSeriesData timeSeriesData = (TimeSeriesData) queryParameters.getData();
        if (!timeSeriesData.isQueryJSON()) throw new MLException(StatusCode.BAD_REQUEST, "queryJSON is null !", null);
        JSONObject queryJSON = timeSeriesData.getQueryJSON() ;
        // An empty query JSON is rejected, so at least one key is checked.
        if(queryJSON.isEmpty()) throw new MLException(StatusCode.BAD_REQUEST, "queryJOSN is empty !", null);

        HashMap<String, BasicStatistics> derivedQuantities = dQModel.getDerivedQuantities();
        BasicStatistics eachStatistics = null;
        // A 2×1 point reused for every key, with the mean in row 0 and the standard deviation in
        // row 1.
        double[][] msQuery = new double[2][1];
        double eachQueryValue = 0;
        JSONObject explanation = new JSONObject();
        Map<Integer, Map<String, Double>> eachMSResult = null;

        for (String eachKey: queryJSON.keySet()) {
            try {
                // Each value must be numeric, and the error names the offending key.
                eachQueryValue = queryJSON.getDouble(eachKey);
            } catch (JSONException jException) {
                throw new MLException(StatusCode.BAD_REQUEST, "Invalid query value for " + eachKey + " !", null);
            }
            if (derivedQuantities.containsKey(eachKey)) {
                // For a known key, a copy of the stored statistics is updated; it replaces the
                // stored one below only when the value is not anomalous.
                eachStatistics = KryoWrapper.copyObject(derivedQuantities.get(eachKey));
                eachStatistics.updateStatistics(eachQueryValue);
            } else {
                // A key unseen in training starts its statistics from this single value.
                eachStatistics = new BasicStatistics(new double[]{eachQueryValue});
            }
            msQuery[0][0] = eachStatistics.getMean() ;
            msQuery[1][0] = eachStatistics.getStandardDeviation();
            // Runs detection on the point with STATIC granularity, using the current time in the
            // configured time zone.
            matrixSketching.detect(MatrixUtils.createRealMatrix(msQuery), false,
                    false, false, matrixSketchingParameters.isCount(), matrixSketchingParameters.isPercentage(), matrixSketchingParameters.reportAsInteger(),
                    matrixSketchingParameters.isSuppressNegatives(), matrixSketchingParameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON,
                    matrixSketchingParameters.getCriterionValue(), 0, matrixSketchingParameters.getCriterion(), null, StreamingAnomalyDetector.getCurrentTimeInstance(0L, matrixSketchingParameters.getTimeZoneId()),
                    StreamingAnomalyDetector.Granularity.STATIC, matrixSketchingParameters.getAttributeOrder(), matrixSketchingParameters.getRpcaThreshold(), matrixSketchingParameters.getRpcaFilterAnomaliesBelow(), matrixSketchingParameters.getRpcaFilterUpperAnomaliesBelow(), matrixSketchingParameters.getRpcaFilterLowerAnomaliesBelow(), MatrixSketchingParameters.RPCA_RECENT_POINTS_DEFAULT, null, false);
            eachMSResult = matrixSketching.getExplanation();
            // When the explanation holds entry 0 with key "0", the key and its raw value are
            // reported and the stored statistics stay unchanged. Otherwise the updated statistics
            // replace them, so later queries build on this value.
            if (eachMSResult.containsKey(0) && eachMSResult.get(0).containsKey("0")) {
                explanation.put(eachKey, eachQueryValue);
            } else {
                derivedQuantities.put(eachKey, eachStatistics);
            }
        }
        // The sketch as it stands after all detect calls is stored, together with the merged
        // statistics.
        dQModel.setSketch(matrixSketching.getSketch());
        dQModel.setDerivedQuantities(derivedQuantities);
        // setting on redis...
        Redis.getCluster().setex(redisKey.getBytes(), 604800, KryoWrapper.objectToBytes(dQModel));
        return new QueryResult(explanation);
    }

    @Override
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {

    }


    /**
     * A missing Redis entry means no model was trained, or its entry has expired, for this key,
     * and is reported as BAD_REQUEST.
     */
    private MsOnDqModel pullFromRedis(String redisKey) throws MLException {
        byte[] modelFromRedis = Redis.getCluster().get(redisKey.getBytes());
        if (modelFromRedis == null) throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis !", null);
        return KryoWrapper.bytesToObject(modelFromRedis, MsOnDqModel.class);
    }

}
