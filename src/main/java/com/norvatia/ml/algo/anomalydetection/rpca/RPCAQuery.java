/*
 * Scores new time-series points against a stored RPCA model and, when the parameters ask to retain
 * them, writes the merged series back. queryModel loads the stored series through getTrainingData,
 * from Redis or a local data file, and appends the query points. It runs OutlierDetector on the
 * combined list and returns that first result. On the retain path it can smooth the data, lets
 * OutlierDetector.windowProcess return a pop count, and stores the list through pushToRedis or as
 * a zipped data folder handed to FileStorageHandler. For stratus storage, fetchModel is the step
 * that unpacks the model folder before queryModel reads it.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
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

import redis.clients.jedis.JedisCluster;

/**
 * Queries the model.
 *
 */
public final class RPCAQuery extends Query {

    private static final Logger LOGGER = Logger.getLogger(RPCAQuery.class.getName());

    /**
     * The stored series comes first and the query points last in one list, and queryData is reset
     * to hold that list and both sizes before detection. For example, 100 stored and 5 new points
     * give a 105-entry list with train size 100 and query size 5.
     */
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        RPCAParameters rpcaParameters = (RPCAParameters) algorithmParameters;

        ModelKey modelKey = queryParameters.getModelKey();
        String modelId = modelKey.getModelId();
        int seasonKey = rpcaParameters.getSeasonKey();
        
        final TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();

        long fetchTime = System.currentTimeMillis();

        // windowing and pushTime stay 0 in the final log line when retain() is false.
        long coreProcessTime = 0, pushTime = 0, windowing = 0;

        List<String> dataList = getTrainingData(modelKey, storage,seasonKey);

        List<String> queryList = queryData.getList();

        fetchTime = System.currentTimeMillis() - fetchTime;

        int trainListSize = dataList.size();
        int queryListSize = queryList.size();

        queryData.setTrainListSize(trainListSize);
        queryData.setQueryListSize(queryListSize);

        // Appends into the list returned by getTrainingData, so from here dataList holds the
        // stored points followed by the query points.
        dataList.addAll(queryList);

        queryData.setList(dataList);

        LOGGER.log(Level.INFO, "RPCA {0}: [trainDataPoints: {1}; queryDataPoints: {2}; doADFT: {3}; window: {4}]",
                new Object[]{modelId, trainListSize, queryListSize, rpcaParameters.doADFT(), rpcaParameters.getWindow()});

        coreProcessTime = System.currentTimeMillis();
        OutlierDetector detector =  new OutlierDetector();
        // This result, computed on the raw query points, is what the method returns in every
        // retain mode; any later detection only shapes what is stored.
        QueryResult queryResult = detector.detectOutlier(queryData, rpcaParameters, trainListSize, queryListSize);
        
        coreProcessTime = System.currentTimeMillis() - coreProcessTime;

        if (rpcaParameters.retain()) {
            windowing = System.currentTimeMillis(); 

            if (rpcaParameters.getRetainMode().equals(OutlierDetector.RetainMode.DIRECT)) {
                if (rpcaParameters.smoothen()) {
                    // DIRECT keeps every query point and replaces the anomalies flagged in
                    // queryResult only when smoothen() is set; otherwise the raw values are
                    // stored.
                    dataList = detector.replaceAnomalies(Utils.asDoubleList(dataList), queryResult, queryListSize);
                }
            } else if (rpcaParameters.getRetainMode().equals(OutlierDetector.RetainMode.AVERAGE)) {
                // Each query string is trimmed and parsed, so a non-numeric entry throws
                // NumberFormatException and an empty query list makes getAsDouble throw
                // NoSuchElementException.
                double queryMean = queryList.stream().map(String::trim).mapToDouble(Double::valueOf).average().getAsDouble();

                // AVERAGE collapses the new points into one. With 100 stored and 5 query points,
                // indices 100 to 104 are cleared and the mean is appended, giving 101 entries and
                // a query size of 1.
                dataList.subList(trainListSize, trainListSize + queryListSize).clear();
                queryListSize = 1;

                queryData.setQueryListSize(queryListSize);
                dataList.add(String.valueOf(queryMean));
                queryData.setList(dataList);

                if (rpcaParameters.smoothen()) {
                    // Detection is rerun on the list that now ends in the mean, and this result,
                    // not queryResult, drives replaceAnomalies with a query size of 1.
                    detector = new OutlierDetector();
                     QueryResult retainQueryResult = detector.detectOutlier(queryData, rpcaParameters, trainListSize, queryListSize);

                    dataList = detector.replaceAnomalies(Utils.asDoubleList(dataList), retainQueryResult, queryListSize);
                }
            } else {
                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Invalid retain mode !", null);
            }

            // The size is read only after windowProcess. The last queryListSize entries after that
            // call are what pushToRedis appends in its incremental branches.
            int popWindow = OutlierDetector.windowProcess(dataList, rpcaParameters.getWindow());

            int pushDimension = dataList.size();

            windowing = System.currentTimeMillis() - windowing;

            pushTime = System.currentTimeMillis();

            if (storage.equals(Storage.REDIS)) {
                pushToRedis(modelKey, dataList.subList(pushDimension - queryListSize, pushDimension), dataList, popWindow,seasonKey);
            } else {
                String userId = queryParameters.getModelKey().getZUID();
                String dataFile = MLFiles.getModelDataFilePath(modelId);
                String dataDir = MLFiles.getModelDataFolderPath(modelId);

                // Any non-Redis storage rewrites the whole series: the old file is removed, the
                // list is written out, and the data folder is zipped to its own path plus .zip
                // before persistData is called with the model and user ids.
                FileUtils.deleteFile(dataFile);
                FileUtils.writeListAsFile(dataList, dataFile);
                FileUtils.zipFolder(dataDir, dataDir + ".zip");

                FileStorageHandler impl = FileStorageHandler.getImplementation();
                impl.persistData(modelId, userId);
            }
            pushTime = System.currentTimeMillis() - pushTime;
        }
        LOGGER.log(Level.INFO, "RPCA {0}: [fetchTime: {1} ms; coreProcessTime: {2} ms; windowing: {3} ms; pushTime: {4} ms]",
                new Object[]{modelId, fetchTime, coreProcessTime, windowing, pushTime});

        return queryResult;
    }

    /**
     * Only stratus storage does anything here. Data and property are fetched for the model and
     * user, then the archive at the folder path plus .zip, the path that queryModel and
     * postTrainProcess zip into, is unpacked into that folder.
     */
    @Override
    protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {

        if (storage.equals(Storage.STRATUS)) {

            String modelId = modelKey.getModelId();
            String userId = modelKey.getZUID();

            String modelDirectory = MLFiles.getModelDataFolderPath(modelId);

            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchData(modelId, userId);
            impl.fetchProperty(modelId, userId);

            FileUtils.unzipFolder(modelDirectory + ".zip", modelDirectory);
        }
    }

    @Override
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {

    }

    /**
     * Redis returns the whole list under the model key, since range 0 to -1 covers every element,
     * and an empty list is reported as MODEL_NOT_FOUND. Every other storage reads the local model
     * data file, with no emptiness check.
     */
    protected List<String> getTrainingData(ModelKey modelKey, Storage storage,int seasonKey) throws MLException {

        if (storage.equals(Storage.REDIS)) {
            List<String> dataFromRedis = Redis.getCluster().lrange(modelKey.generateRedisKey(), 0, -1);

            if (dataFromRedis.isEmpty()) {
                throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not available in redis !", null);
            }

            return dataFromRedis;
        }
        String filePath = MLFiles.getModelDataFilePath(modelKey.getModelId());
        return FileUtils.convertFileToList(filePath);
    }

    protected void pushToRedis(ModelKey modelKey, List<String> addToModel, List<String> updatedModel, int popWindow,int seasonKey) {
        String redisKey = modelKey.generateRedisKey();
        JedisCluster redisCluster = Redis.getCluster();

        // With seasonKey above zero, popWindow is ignored and the key is rebuilt from the whole
        // updated list.
        if (seasonKey > 0) {
            redisCluster.del(redisKey);
            redisCluster.rpush(redisKey, Utils.listToArray(updatedModel));
            redisCluster.expire(redisKey, 604800);
        }
        else{
            
            // popWindow 0 appends only the new points, and 1 first removes one point from the
            // head. Any other value replaces the key with the whole updated list. Every branch
            // resets the expiry to 604800 seconds, which is seven days.
            if (popWindow == 0) {
                redisCluster.rpush(redisKey, Utils.listToArray(addToModel));
                redisCluster.expire(redisKey, 604800);
            } else if (popWindow == 1) {
                redisCluster.lpop(redisKey);
                redisCluster.rpush(redisKey, Utils.listToArray(addToModel));
                redisCluster.expire(redisKey, 604800);

            } else {
                redisCluster.del(redisKey);
                redisCluster.rpush(redisKey, Utils.listToArray(updatedModel));
                redisCluster.expire(redisKey, 604800);
            } 
        }
        
    }
}
