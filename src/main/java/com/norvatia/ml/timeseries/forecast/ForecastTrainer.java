/*
 * Trains, updates and deletes time-series forecast models kept as files under a model id. The
 * single-series train call checks the series and runs ForecastHandler, filling in defaults for
 * missing parameters. It takes the tail of the estimates as the forecast, frames thresholds, and
 * writes a ForecastCache with Kryo. The framework train call does no fitting: it checks row order,
 * serializes the raw TimeSeriesData and writes properties, then zips and persists the model for
 * STRATUS storage. Update fetches and unzips the stored model, then either replaces the cached
 * data or appends the new rows after checks, and persists the model again.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ForecastTrainer extends Trainer {

    private static final Logger LOGGER = Logger.getLogger(ForecastTrainer.class.getName());
    
    public Forecast train(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters, ModelKey modelKey) throws MLException {
        
        // Validation runs before the retain check, so a malformed series fails here even when
        // retain is false.
        TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, ForecastParameters.MIN_LEARNING_SIZE);
        
        if (!parameters.isRetain()) {
            throw new MLException(StatusCode.BAD_REQUEST, "4145, Must retain data in Train phase !", null);
        }
        
        long startTime = System.currentTimeMillis();
        
        ForecastHandler handler = new ForecastHandler();
        
        // Only the first element of each array parameter is used, for example frequencies {24,
        // 168} gives 24. A null interval is derived from the timestamps, and null or empty arrays
        // default to validation on, frequency -1 and model BLEND_2.
        Forecast forecastResult = handler.singleSeriesForecast(timestamps,
                                   timeSeries,
                                   parameters.getInterval() == null ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) : parameters.getInterval(), 
                                   parameters.getValidateFrequencies() == null || parameters.getValidateFrequencies().length == 0 ? true : parameters.getValidateFrequencies()[0],
                                   parameters.isSmoothenAnomalies(),
                                   parameters.getMissingDataInfo(),
                                   parameters.getForecast(),
                                   parameters.getFrequencies() == null || parameters.getFrequencies().length == 0 ? -1 : parameters.getFrequencies()[0],
                                   parameters.getMinimumFrequency(),
                                   parameters.isDetectLevelShift(),
                                   parameters.getForecastModels() == null || parameters.getForecastModels().length == 0 ? ForecastParameters.ForecastModel.BLEND_2 : parameters.getForecastModels()[0],
                                   ForecastParameters.STLModel.COMPETE,
                                   new OLSRegressionParameters(),
                                   new ETSParameters(),
                                   new ARIMAParameters());
        
        long totalTrainingTime = System.currentTimeMillis() - startTime;
        
        double[] estimates = forecastResult.getEstimates();
        
        // Takes the last getForecast() estimates as the forecast: with 110 estimates and a
        // forecast of 10, indices 100 to 109 are copied. A forecast count larger than the estimate
        // count makes the start index negative, and copyOfRange throws.
        double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);
        
        forecastResult.setForecast(parameters, forecasts);
        
        handler.frameAdaptiveThresholds(forecastResult, parameters);
        
        // The infinities are the start values, so an empty refined series leaves min at +Infinity
        // and max at -Infinity. NaN entries fail both comparisons and never change either bound.
        double minValue = Double.POSITIVE_INFINITY;
        double maxValue = Double.NEGATIVE_INFINITY;
        
        double[] refinedSeries = forecastResult.getRefinedSeries();
        
        double eachRefinedSeriesValue = Double.NaN;
        
        for(int eachIndex = 0; eachIndex < refinedSeries.length; eachIndex ++) {
            eachRefinedSeriesValue = refinedSeries[eachIndex];
            if( eachRefinedSeriesValue < minValue)
                minValue = eachRefinedSeriesValue;
            if( eachRefinedSeriesValue > maxValue)
                maxValue =  eachRefinedSeriesValue;
        }
        
        // The last timestamp of the result is stored as the last model update time, together with
        // the forecast array and the range of the refined series.
        ForecastCache forecastCache = new ForecastCache(forecastResult)
                                          .setForecastArray(forecasts)
                                          .setLastModelUpdatedTimestamp(forecastResult.getLastTimestamp())
                                          .setMinValue(minValue)
                                          .setMaxValue(maxValue);
         
        KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), forecastCache);
        
        LOGGER.log(Level.INFO, "ForecastTrainer {0} : TrainPoints: {1}; TimeTaken: {2} ms; IsSeasonal: {3}; HasTrend: {4}; Frequency: {5}; ForecastModel: {6} ; Last model updated TimeStamp: {7}", 
                new Object[]{modelKey.getModelId(), timestamps.size(), totalTrainingTime, forecastResult.isSeasonalGivenModel(), forecastResult.hasTrendGivenModel(), forecastResult.getFrequency(), forecastResult.getForecastModel(), forecastCache.getLastModelUpdatedTimestamp()});

        return forecastResult;
    }
    
    /**
     * Removes the whole local model folder of this id, not just the forecast cache file.
     */
    public void delete(ModelKey modelKey) throws MLException {
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelKey.getModelId()));
    }

    @Override
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

        long startingTime = System.currentTimeMillis();
        String modelId = trainerParams.getModelKey().getModelId();
        JSONObject trainingResult = createModel(trainerParams, algorithmParams);
        long trainingTime = System.currentTimeMillis() - startingTime;
        int trainingPointsCount = trainingResult.getInt("trainingPointsCount");
        trainingResult.remove("trainingPointsCount");
        trainingResult.put("trainingTime", trainingTime);
        // Properties are written before postTrainProcess, whose STRATUS branch persists the
        // model's property together with the model.
        writeProperties(trainerParams, algorithmParams, trainingResult);
        postTrainProcess(trainerParams.getModelKey(), storage);
        LOGGER.log(Level.INFO, "ForecastTrainer {0}: TrainPoints: {1}; TimeTaken: {2} ms", 
                new Object[]{modelId, trainingPointsCount, trainingTime});
        // JSONObject.put returns the same object, so the result with modelId added is what gets
        // returned.
        return trainingResult.put("modelId", trainerParams.getModelKey().getModelId());
    }

    /**
     * Stores the raw data rows as the model, with no fitting; the rows are later parsed as
     * comma-separated with the timestamp in the first field. Only the row count is returned.
     */
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {
        TimeSeriesData data = (TimeSeriesData) trainerParameters.getData();
        RefineTimeSeries.preCheckChronologicalOrder(data.getList());
        KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(trainerParameters.getModelKey().getModelId()), data);
        return new JSONObject().put("trainingPointsCount", data.getList().size());
    }

    protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
        // Only STRATUS storage zips and persists; for any other storage the files stay local.
        if (storage.equals(Storage.STRATUS)) {
            String modelId = modelKey.getModelId();
            String userId = modelKey.getZUID();
            String modelDir = MLFiles.getModelModelFolderPath(modelId);
            // The archive is written next to the folder, with ".zip" appended to its path.
            FileUtils.zipFolder(modelDir, modelDir + ".zip");
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistModel(modelId, userId);
            impl.persistProperty(modelId, userId);
        }
    } 
    
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {

        // The list is checked for null before emptiness, so an absent update list and an empty one
        // give different error codes.
        if (((TimeSeriesData) updateParams.getData()).getList() == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4146, UpdateFile is required!", null);
        }
        if (((TimeSeriesData) updateParams.getData()).getList().isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, "4147, Update Data is Empty ! Atleast one data point is required to update !", null);
        }
        
        long startingTime = System.currentTimeMillis();
        JSONObject updateResult = new JSONObject();
        String modelId = updateParams.getModelKey().getModelId();
        String zuid = updateParams.getModelKey().getZUID();
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        // Model and property are fetched before the algorithm check and before the unzip into the
        // "model" subfolder, so both steps work on the stored copy.
        impl.fetchModel(modelId, zuid);
        impl.fetchProperty(modelId, zuid);
        checkAlgorithmMisMatch(updateParams.getModelKey());
        FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelFolderPath(modelId) + File.separator + "model");
        
        // Retrain replaces the cached data with the update rows as they are, with none of the
        // column or timestamp checks of the append path. Only this branch adds a "message" to the
        // result.
        if ((((ForecastParameters) algorithmParams).isReTrain())) {
            TimeSeriesData updateData = (TimeSeriesData) updateParams.getData();
            KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updateData);
            FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
            impl.persistModel(modelId, zuid);
            long trainingTime = System.currentTimeMillis() - startingTime;
            updateResult.put("trainingTime", trainingTime).put("message", "ModelUpdated");
            LOGGER.log(Level.INFO, "ForecastUpdate : reTrain: {0}; dataPoints: {1}; TimeTaken: {2} ms", new Object[]{true, updateData.getList().size(), trainingTime});
            return updateResult;
        }
        TimeSeriesData trainingData = KryoWrapper.fileToObject(MLFiles.getForecastMultivariateCacheModelPath(modelId), TimeSeriesData.class);
        TimeSeriesData updateData = (TimeSeriesData) updateParams.getData();
        List<String> trainData = trainingData.getList();
        int trainDataSize = trainData.size();
        int updateDataSize = updateData.getList().size();
        
        // Compares the field counts of only the first row of each set: "1000,3.2,4.1" against
        // "1001,5.0" fails (2 against 1). Subtracting 1 on both sides does not change the
        // comparison.
        if (trainData.get(0).split(",").length - 1 != updateData.getList().get(0).split(",").length - 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4019, Dimention mismatch ! - train data and update data is not in same dimention !", null);
        }

        // The first update timestamp must be strictly after the last training timestamp. If the
        // training data ends at 1000, an update starting at 1000 is rejected and 1001 is accepted.
        // A non-numeric first field makes parseLong throw NumberFormatException.
        long currentStamp = Long.parseLong(updateData.getList().get(0).split(",")[0]);
        long previousStamp = Long.parseLong(trainData.get(trainData.size() - 1).split(",")[0]);
        if (currentStamp <= previousStamp) {
            throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ", null);
        }
        
        // The boundary check above covers only the join between the two sets; this call checks the
        // order inside the update rows.
        RefineTimeSeries.preCheckChronologicalOrder(updateData.getList());
        
        // addAll changes the deserialized training list in place. trainDataSize was read earlier,
        // so the log still shows the count before the update.
        trainData.addAll(updateData.getList());

        TimeSeriesData updatedData = new TimeSeriesData(trainData);
        int updatedDataSize = updatedData.getList().size();
        KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updatedData);
        // Only the model is zipped and persisted again; the property is not re-persisted on
        // update.
        FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
        impl.persistModel(modelId, zuid);
        long trainingTime = System.currentTimeMillis() - startingTime;
        updateResult.put("trainingTime", trainingTime);
        LOGGER.log(Level.INFO, "ForecastUpdate : reTrain: {0}; TimeTaken: {1} ms; dataPoints in model: {2}; dataPoints given for update: {3}; total Points after update: {4}", new Object[]{false, trainingTime, trainDataSize, updateDataSize, updatedDataSize});
        return updateResult;
        
    }
    
    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        String modelId = modelKey.getModelId();
        String zuid = modelKey.getZUID();
        FileStorageHandler.getImplementation().deleteModel(modelId, zuid);
        FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);
        return new JSONObject().put("message", "Model deleted");
    }

    public ForecastTrainer() {
    }
    
}
