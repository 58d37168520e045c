/*
 * Trains, updates, deletes and exports RPCA anomaly-detection models, kept either as a Redis list
 * or as a local data file persisted through FileStorageHandler. train cleans the given series by
 * detecting and replacing outliers, passes it through windowProcess, and stores it. For non-Redis
 * storage it also writes the properties and hands off to postTrainProcess, which zips and persists
 * the model folder for stratus. update reuses RPCAQuery.queryModel to merge new points into the
 * stored series, fetching stratus models first. delete removes the Redis key or the stored data
 * and property, and exportModel reads a model's whole Redis list.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.JedisCluster;

/**
 * Trains on input data.
 *
 */
public final class RPCATrainer extends Trainer {

    private static final Logger LOGGER = Logger.getLogger(RPCATrainer.class.getName());
    public static final String IDENTIFIER = "rpca";


    /**
     * Trains on the input data.
     *
     * @param trainerParams Set of training parameters.
     * @param algorithmParams Set of algorithm parameters.
     * @param storage Storage type - redis/stratus.
     *
     * @return A JSON containing the parameters generated at the time of
     * training.
     *
     * @throws MLException Exception.
     */
    @Override
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

        // startingTime feeds the trainingTime field, which is measured up to just before the
        // properties are written and only on the non-Redis path.
        long startingTime = System.currentTimeMillis();

        // Set params
        RPCAParameters parameters = (RPCAParameters) algorithmParams;

        // The training data are converted to a list of Double numbers.
        List<Double> trainingPoints = Utils.asDoubleList(((TimeSeriesData) trainerParams.getData()).getList());

        // Parsing into doubles happens first, so the count below is taken from the parsed list.
        int trainingPointsCount = trainingPoints.size();

        // An empty series is rejected with BAD_REQUEST before any detection, log entry or storage
        // write.
        if (trainingPointsCount == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "No data points given.", null);
        }

        // The model key is used to address the model in storage (redis/stratus).
        ModelKey modelKey = trainerParams.getModelKey();

        String modelId = modelKey.getModelId();

        LOGGER.log(Level.INFO, "RPCA {0}: [dataPoints: {1}; doADFT: {2}; window: {3}]",
                new Object[]{modelId, trainingPointsCount, parameters.doADFT(), parameters.getWindow()});

        long coreProcessTime = System.currentTimeMillis();
        // Detect outliers in training data.
        // The four boolean flags are set to false to skip the corresponding operations.
        OutlierDetector detector =  new OutlierDetector();
        // Unlike RPCAQuery, which passes a TimeSeriesData object, this overload takes the parsed
        // doubles and every setting explicitly, with 0 and the point count passed as plain
        // integers.
        QueryResult outliersDetected = detector.detectOutlier(
                trainingPoints,
                parameters.doADFT(),
                parameters.isForceDiff(),
                false,
                false,
                false,
                false,
                0,
                trainingPointsCount,
                parameters.getRecentPoints(),
                parameters.getLeastSeason(),
                parameters.getThreshold(),
                parameters.getFilterAnomaliesBelow(),
                parameters.getFilterLowerAnomaliesBelow(),
                parameters.getFilterUpperAnomaliesBelow());

        coreProcessTime = System.currentTimeMillis() - coreProcessTime;

        long windowingTime = System.currentTimeMillis();
        // Replace the detected outliers in training data.
        List<String> anomaliesReplaced = detector.replaceAnomalies(trainingPoints, outliersDetected, trainingPointsCount);
        // The returned pop count is not used here; anomaliesReplaced is stored as it stands after
        // this call.
        OutlierDetector.windowProcess(anomaliesReplaced, parameters.getWindow());

        windowingTime = System.currentTimeMillis() - windowingTime;

        // For Redis the result holds only modelId; trainingTime is added only on the non-Redis
        // path.
        JSONObject trainingResult = new JSONObject().put("modelId", modelId);

        long pushTime = System.currentTimeMillis();

        if (storage.equals(Storage.REDIS)) {
            String redisKey = modelKey.generateRedisKey();
            JedisCluster redisCluster = Redis.getCluster();

            // Save the cleaned training data.
            redisCluster.rpush(redisKey, Utils.listToArray(anomaliesReplaced));
            // rpush appends to any list already under the key, and the 604800-second expiry of
            // seven days matches what RPCAQuery sets on each push.
            redisCluster.expire(redisKey, 604800);
        } else {
            // The data file is written before postTrainProcess zips the model data folder for
            // stratus storage.
            FileUtils.writeListAsFile(anomaliesReplaced,
                    MLFiles.getModelDataFilePath(modelId));
            try {
                trainingResult.put("trainingTime", (System.currentTimeMillis() - startingTime));
                writeProperties(trainerParams, algorithmParams, trainingResult);
                postTrainProcess(trainerParams.getModelKey(), storage);

            } catch (JSONException jsonException) {

                // A JSONException raised anywhere in this block, including while writing
                // properties, surfaces as INTERNAL_SERVER_ERROR with the original as its cause.
                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, jsonException.getLocalizedMessage(), jsonException);
            }
        }
        pushTime = System.currentTimeMillis() - pushTime;

        LOGGER.log(Level.INFO, "RPCA {0}: [coreProcessTime: {1} ms; windowing: {2} ms; pushTime: {3} ms]",
                new Object[]{modelId, coreProcessTime, windowingTime, pushTime});

        // Model has been created, send id.
        return trainingResult;
    }

    /**
     * Pick the data points and push them into the stored model.
     *
     * @param updateParams Params passed to update the model.
     * @param algorithmParams Algo specific params
     * @param updateType Type of update.
     * @param storage Storage type - redis/stratus.
     *
     * @throws MLException Exception.
     */
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {

        // Updating runs a query. queryModel appends the new points and writes the merged series
        // back only when retain() is set in the parameters, otherwise it just runs detection. The
        // detection result is discarded and the same message is returned either way.
        RPCAQuery query = new RPCAQuery();

        // Stratus models are fetched and unpacked first so the local data file exists, and the
        // algorithm check runs before the query.
        if (storage==Storage.STRATUS) {
        query.fetchModel(updateParams.getModelKey(),storage);
        checkAlgorithmMisMatch(updateParams.getModelKey());
        query.queryModel(new QueryParameters(updateParams.getModelKey(), updateParams.getData()), algorithmParams, storage);
        } else {

        // Redis and any other storage query directly; getTrainingData then reads the Redis list or
        // the local data file.
        query.queryModel(new QueryParameters(updateParams.getModelKey(), updateParams.getData()), algorithmParams, storage);
        }

        return new JSONObject().put("message", "Model updated");
    }

    /**
     * Returns an empty object, because train stores the cleaned series itself.
     */
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) {

        // Nothing created here.
        return new JSONObject();
    }

    /**
     * Only stratus storage is affected. The model data folder is zipped to its path plus .zip, and
     * both data and properties are persisted for the model and user.
     */
    protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {

        if (storage.equals(Storage.STRATUS)) {

            String modelId = modelKey.getModelId();
            String userId = modelKey.getZUID();

            String dataDir = MLFiles.getModelDataFolderPath(modelId);

            FileUtils.zipFolder(dataDir, dataDir + ".zip");

            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistData(modelId, userId);
            impl.persistProperty(modelId, userId);
        }
    }

    /**
     * For stratus this repeats the zip and persist of both data and properties through
     * postTrainProcess; other storage does nothing.
     */
    protected void postUpdateProcess(ModelKey modelKey, UpdateType updateType, Storage storage) throws MLException {

        if (storage.equals(Storage.STRATUS)) {
            postTrainProcess(modelKey, storage);
        }
    }

    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {

        // Redis models lose only their list key, while any other storage deletes both data and
        // property through FileStorageHandler. Both paths return the same message.
        if (storage.equals(Storage.REDIS)) {
            Redis.getCluster().del(modelKey.generateRedisKey());
            return new JSONObject().put(
                    "message", "Model deleted");
        } else {

            String modelId = modelKey.getModelId();
            String zuid = modelKey.getZUID();

            FileStorageHandler.getImplementation().deleteData(modelId, zuid);
            FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);
        }

        return new JSONObject()
                .put("message", "Model deleted");

    }

    /**
     * Reads only from Redis, whatever storage the model used. The key is built from the algorithm
     * registered under "ad", the user id and the model id. Range 0 to -1 returns the whole list,
     * and an empty list is reported as MODEL_NOT_FOUND.
     */
    public static ModelExport exportModel(String modelId, String zuid) throws MLException {

       ModelKey modelKey= new ModelKey(Algorithm.getAlgorithm("ad"), zuid, modelId);

       List<String> dataFromRedis = Redis.getCluster().lrange(modelKey.generateRedisKey(), 0, -1);
          
        if (dataFromRedis.isEmpty()) {
            throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not available in redis !", null);

        }

        return new ModelExport(dataFromRedis);
    }

    
}
