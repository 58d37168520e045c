/*
 * Trains, updates and deletes matrix-sketch anomaly models, stored either as Kryo files at MLFiles
 * paths or as Kryo bytes in a Redis cluster. Training checks the granularity set and the training
 * list, turns the list into a matrix, runs MatrixSketching.train and stores the resulting
 * SketchMatrix. A STATIC model is stored once; otherwise it is stored once per granularity, each
 * copy carrying a handler built over one shared tracker map. Updating loads the copy for the
 * current granularity and then does one of two things: on retrain it builds a new sketch from the
 * update data alone, carrying over settings from the stored sketch, and otherwise it appends the
 * data to the stored sketch through addToSketch. In both cases it writes the result back to the
 * same file or key. Deletion mirrors the storage scheme, and small long arrays passed into the
 * helpers gather timings and byte counts for the log lines.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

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
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONObject;

/**
 * Overrides the storage-aware train and delete of Trainer and hands any non-Redis storage to the
 * superclass, apart from the four-argument update, which handles file storage itself.
 */
public class MatrixSketchingTrainer extends Trainer {

    private static final Logger LOGGER=Logger.getLogger(MatrixSketchingTrainer.class.getName());
    
	public static final String IDENTIFIER = "mx";

	/**
	 * File-based training: after validation, the model is written to the model path of the bare
	 * model id for STATIC, or to the path of modelId + "-" + granularity name for each
	 * granularity; the JSON result holds only the model id.
	 */
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams) throws MLException {
		
		ModelKey modelKey = trainerParams.getModelKey();
			
		// The cast assumes the caller passed MatrixSketchingParameters; any other subtype fails
		// here with a ClassCastException before any checks run.
		MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;
		
		boolean customSplit = matrixSketchingParameters.isCustomSplit();
		
        StreamingAnomalyDetector.Granularity currentGranularity = matrixSketchingParameters.getCurrentGranularity();
        HashSet<StreamingAnomalyDetector.Granularity> granularities = matrixSketchingParameters.getGranularities();
	    int granularitiesCount = granularities.size();
	    
		// A single granularity is accepted only when the current one is STATIC, so {HOURLY} with
		// current HOURLY is rejected and {STATIC} with current STATIC passes; two or more
		// granularities cannot be combined with customSplit. An empty set has count 0 and matches
		// neither branch.
		if(granularitiesCount == 1 && !currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Atleast 2 different granularities must be specified ! ",
					null);				
		}else if(granularitiesCount > 1 && customSplit) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"customSplit is not applicable for multiple granularities ! ",
					null);
		}
		
	    // A null list and a list shorter than MatrixSketchingParameters.MIN_OBSERVATIONS are both
	    // rejected as BAD_REQUEST before any matrix is built.
	    List<String> trainingList = ((TimeSeriesData)trainerParams.getData()).getList();
	    if(trainingList == null) {
	    	throw new MLException(StatusCode.BAD_REQUEST,
					"Training data is required ! ",
					null);
	    }
	    else if (trainingList.size() < MatrixSketchingParameters.MIN_OBSERVATIONS) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Atleast 7 training points are required ! ",
					null);
		}
	    
	    MatrixSketching matrixSketch = new MatrixSketching();
	    
	    // The Redis train log reads this kind of matrix as samples in rows and features in
	    // columns, so row 0's length is the feature count.
	    double[][] completeTrainingData = StreamingAnomalyDetector.getDataMatrix(trainingList);
	    
		// The trailing null and false mean no seasonality handler is used and the model is
		// non-seasonal on this file path.
		matrixSketch.train(
				completeTrainingData, matrixSketchingParameters.getSketchingAlgorithm(),
				matrixSketchingParameters.isDeepExplain(),matrixSketchingParameters.isCausalExplain(),
				customSplit,
				matrixSketchingParameters.preScale(),
				matrixSketchingParameters.getCDIdentificationWindow(),
				matrixSketchingParameters.getMinDataPointsForPCMCI(),
				matrixSketchingParameters.getLag(),
				matrixSketchingParameters.getConceptDriftTolerance(),
                currentGranularity,
                matrixSketchingParameters.getAttributeOrder(),
                null,false
                );
		
		SketchMatrix model = matrixSketch.getSketch();
        
        if(currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
            KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelKey.getModelId()), model);
        }else {
            // Only non-STATIC models record a time zone, because only they need a calendar
            // instance for granularity tracking.
            String timeZoneId=matrixSketchingParameters.getTimeZoneId();
            model.setTimeZoneId(timeZoneId);
            Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), timeZoneId);
            // The tracker map is built once from the full granularity set, the request timestamp
            // in the request time zone, and basic statistics of the whole training matrix; every
            // per-granularity handler below shares this same map.
            HashMap<StreamingAnomalyDetector.Granularity, GranularityHandler.GranularityTracker> tracker = new GranularityHandler(
                matrixSketchingParameters.getGranularities(), timeInstance,
                GranularityHandler.generateBasicStatistics(completeTrainingData)).getTracker();
            
            // The same model object is mutated on each pass, so it must be written inside the loop
            // before the next setGranularityHandler call; each file then holds the same sketch
            // with its own granularity's handler.
            for(StreamingAnomalyDetector.Granularity eachGranularity : granularities) {
                model.setGranularityHandler(new GranularityHandler(eachGranularity, tracker));
                KryoWrapper.objectToFile(
                    MLFiles.getMatrixSketchingModelPath(modelKey.getModelId() + "-" + eachGranularity.name()), model
                );
            }
        }
	      return new JSONObject().put("modelId", modelKey.getModelId());
	}

	/**
	 * File-based update: it loads the sketch for the current granularity, then either retrains it
	 * or appends data to it, and overwrites the same file.
	 */
	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams) throws MLException {
		
		MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;
		
		ModelKey modelKey = updateParams.getModelKey();
		String modelId = modelKey.getModelId();
        
        StreamingAnomalyDetector.Granularity currentGranularity = matrixSketchingParameters.getCurrentGranularity();
		
		TimeSeriesData updateData = (TimeSeriesData)updateParams.getData();
		List<String> updateList = updateData != null ? updateData.getList() : null;
		
		SketchMatrix sketch=null;
        // The path follows the training scheme: the bare modelId for STATIC and modelId-NAME
        // otherwise, so an update must name the same current granularity that the model was stored
        // under.
        sketch = KryoWrapper.fileToObject(
                 MLFiles.getMatrixSketchingModelPath(
                     currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC) ? modelId : modelId + "-" + currentGranularity.name()
                 ), SketchMatrix.class
                );
		
		// On retrain, the drift window and tolerance come from the stored tracker when one exists
		// and from the request only when it does not. This keeps an existing model's drift
		// settings fixed across retrains.
		if(matrixSketchingParameters.isRetrain()) {
			int cdIdentificationWindow = sketch.getConceptDriftTracker() == null ? 
                matrixSketchingParameters.getCDIdentificationWindow() :
                sketch.getConceptDriftTracker().getCDIdentificationWindow();
			double conceptDriftTolerance = sketch.getConceptDriftTracker() == null ? 
                matrixSketchingParameters.getConceptDriftTolerance() :
                sketch.getConceptDriftTracker().getConceptDriftTolerance();
			if(updateList == null) {
				throw new MLException(StatusCode.BAD_REQUEST, "Update data is required ! ", null);
			}
			if(updateList.isEmpty()) {
				throw new MLException(StatusCode.BAD_REQUEST, "Atleast 1 update point is required ! ", null);
			}
			
			MatrixSketching matrixSketch = new MatrixSketching();
			
        	// The new sketch is trained on the update data only. The algorithm, deepExplain,
        	// causal, customSplit and attribute-order settings are taken from the stored sketch,
        	// while preScale, lag and the PCMCI minimum come from the request.
        	matrixSketch.train(StreamingAnomalyDetector.getDataMatrix(updateList), 
                sketch.getSketchingAlgorithm(), sketch.isDeepExplain(),
                sketch.getCausalExplain(), sketch.getCustomSplit(),
                matrixSketchingParameters.preScale(), cdIdentificationWindow,
                matrixSketchingParameters.getMinDataPointsForPCMCI(), 
                matrixSketchingParameters.getLag(), conceptDriftTolerance,
                matrixSketchingParameters.getCurrentGranularity(), sketch.getAttributeOrder(),
        		null, false
            );
        	// Copying the time zone and granularity handler into the fresh sketch lets granularity
        	// tracking continue from where the stored model left off.
        	matrixSketch.getSketch().setTimeZoneId(sketch.getTimeZoneId());
        	matrixSketch.getSketch().setGranularityHandler(sketch.getGranularityHandler());
        	
        	KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(
                currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC) ? modelId : modelId + "-" + currentGranularity.name()),
                matrixSketch.getSketch()
            );
        	// Retrain returns here, so the incremental path below runs only when isRetrain is
        	// false.
        	return new JSONObject().put("message", "Model retrained !");
        }
        
        // Three cases follow: update data present, no data on a deepExplain sketch, or no data
        // otherwise, which is an error.
        RealMatrix updateMatrix = null;
        boolean updateLookUp = false;
        
		if (updateList != null && !updateList.isEmpty()) {		        
			// The transposed matrix holds features as rows and samples as columns, so the row
			// count is compared with the sketch's feature count; for example, 10 points of 3
			// values give a 3x10 matrix, and a 4-feature sketch fails with "U3!=T4".
			updateMatrix = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(updateList));
            // The lookup is refreshed from new data only when the sketch uses deepExplain without
            // customSplit.
            updateLookUp = sketch.isDeepExplain() && !sketch.getCustomSplit();
            int updateFeatureSpace = updateMatrix.getRowDimension();
            int trainFeatureSpace = sketch.getNoOfFeatures();
			if (updateFeatureSpace != trainFeatureSpace) {
				throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space U" + updateFeatureSpace + "!=T" + trainFeatureSpace, null);
			}
		} else if(sketch.isDeepExplain()){
            updateMatrix = sketch.getGranularitySpecificLookUp();
            updateLookUp = false;
            if(matrixSketchingParameters.getCDIdentificationWindow() != -1) {
                sketch.setConceptDriftTracker(
                    new ConceptDriftTracker(
                            matrixSketchingParameters.getCDIdentificationWindow(),
                            matrixSketchingParameters.getConceptDriftTolerance()
                        )
                	);
            }else{
                sketch.getConceptDriftTracker().restartConceptDriftTracking();
            }
		}else {
			if(updateList == null) {
				throw new MLException(StatusCode.BAD_REQUEST, "Update data is required ! ", null);
			} 
			if(updateList.isEmpty()) {
				throw new MLException(StatusCode.BAD_REQUEST, "Atleast 1 update point is required ! ", null);
			}
        }
        
		// The loaded sketch is wrapped so that addToSketch changes it in place, and that same
		// object is then serialized back.
		MatrixSketching matrixSketch = new MatrixSketching();
        matrixSketch.setSketch(sketch);
        
        // RealMatrix.copy gives a deep copy, so in the lookup case addToSketch works on a separate
        // matrix rather than on the lookup object held by the sketch.
        matrixSketch.addToSketch(
                updateMatrix.copy(), updateLookUp);
        
        KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(
            currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC) ? modelId : modelId + "-" + currentGranularity.name()),
            matrixSketch.getSketch()
        );
        
		return new JSONObject().put("message", "Model Updated !");
    }
    
    /**
     * Redis training follows the same validation as the file path but adds seasonality support and
     * timing logs; for any other storage it defers to Trainer.train.
     */
    @Override
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        
        ModelKey modelKey = trainerParams.getModelKey();
		MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;
        if(storage.equals(Storage.REDIS)) {

            boolean customSplit = matrixSketchingParameters.isCustomSplit();
    		
            StreamingAnomalyDetector.Granularity currentGranularity = matrixSketchingParameters.getCurrentGranularity();
            HashSet<StreamingAnomalyDetector.Granularity> granularities = matrixSketchingParameters.getGranularities();
            int granularitiesCount = granularities.size();
            
            if(granularitiesCount == 1 && !currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "Atleast 2 different granularities must be specified ! ",
                        null);				
            }else if(granularitiesCount > 1 && customSplit) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "customSplit is not applicable for multiple granularities ! ",
                        null);
            }
    		
    	    List<String> trainingList = ((TimeSeriesData)trainerParams.getData()).getList();
    	    if(trainingList == null) {
    	    	throw new MLException(StatusCode.BAD_REQUEST, "Training data is required ! ", null);
    	    }
    	    if (trainingList.size() < MatrixSketchingParameters.MIN_OBSERVATIONS) {
    			throw new MLException(StatusCode.BAD_REQUEST, "Atleast 7 training points are required ! ",null);
    		}
    	    // A seasonal model must name its seasonality, because the seasonality handler needs it
    	    // to remove the seasonal part from the data.
    	    if(matrixSketchingParameters.isSeasonal() && matrixSketchingParameters.getSeasonality() == null) {
            	throw new MLException(StatusCode.BAD_REQUEST, "If seasonal model, mention the seasonality also ! Available seasonality - HOURLY|DAILY|WEEKLY|MONTHLY ",null);
    	    }
    	    
    	    MatrixSketching matrixSketch = new MatrixSketching();

            SeasonalityHandler seasonalityHandler = new SeasonalityHandler();
            
            double[][] completeTrainingData;
            // For seasonal models, removeSeasonalityInTrainData returns the de-seasonalized matrix
            // and keeps timestamps, interval and last timestamp in the handler, which are read
            // back after training.
            if(matrixSketchingParameters.isSeasonal()) {
                completeTrainingData = seasonalityHandler.removeSeasonalityInTrainData(trainingList, matrixSketchingParameters, true);
            }else {
                completeTrainingData = StreamingAnomalyDetector.getDataMatrix(trainingList);;
            }
            // The timer covers only MatrixSketching.train, not parsing or the Redis push.
            long coreProcessTime = System.currentTimeMillis();
    		matrixSketch.train(
    				completeTrainingData, matrixSketchingParameters.getSketchingAlgorithm(),
    				matrixSketchingParameters.isDeepExplain(),matrixSketchingParameters.isCausalExplain(),
    				customSplit,
    				matrixSketchingParameters.preScale(),
    				matrixSketchingParameters.getCDIdentificationWindow(),
    				matrixSketchingParameters.getMinDataPointsForPCMCI(),
    				matrixSketchingParameters.getLag(),
    				matrixSketchingParameters.getConceptDriftTolerance(),
                    currentGranularity,
                    matrixSketchingParameters.getAttributeOrder(),
                    seasonalityHandler,
                    matrixSketchingParameters.isSeasonal()
                );
            coreProcessTime = System.currentTimeMillis() - coreProcessTime;
            
    		SketchMatrix model = matrixSketch.getSketch();

            // The handler's time metadata is copied into the model on both paths; on the
            // non-seasonal path the handler was never given data, so these are whatever a fresh
            // handler returns.
            model.setTimeStamps(seasonalityHandler.getTimeStamps());
            model.setInterval(seasonalityHandler.getInterval());
            model.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
            
            model.setSeasonalModel(matrixSketchingParameters.isSeasonal());
	      	// Push time and byte count accumulate across every pushToRedis call, so with several
	      	// granularities the log shows totals over all keys.
	      	long[] dataPushStats = {
	      			0l, // push time in ms
	      			0 // model size in bytes
	      	};
            
            if(currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC)) {
	            // The STATIC key comes from generateRedisKey. Other keys are the prefix plus the
	            // granularity name with no "-" in between, unlike the file paths.
	            pushToRedis(modelKey.generateRedisKey(), model, matrixSketchingParameters.getTTL(), dataPushStats);
            }else {
                String timeZoneId=matrixSketchingParameters.getTimeZoneId();
                model.setTimeZoneId(timeZoneId);
                Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), timeZoneId);
                HashMap<StreamingAnomalyDetector.Granularity, GranularityHandler.GranularityTracker> tracker = new GranularityHandler(
                    matrixSketchingParameters.getGranularities(), timeInstance,
                    GranularityHandler.generateBasicStatistics(completeTrainingData)).getTracker();
                
                for(StreamingAnomalyDetector.Granularity eachGranularity : granularities) {
                    // The model is serialized to bytes inside pushToRedis before the next handler
                    // is set, so each key keeps its own granularity's handler.
                    model.setGranularityHandler(new GranularityHandler(eachGranularity, tracker));
    	            pushToRedis(modelKey.generateRedisKeyPrefix() + eachGranularity.name(), 
    	                model, matrixSketchingParameters.getTTL(), dataPushStats
    	            );
                }
            }
            
            // In the log, featureSpace is the width of row 0 and sampleSize is the row count of
            // the matrix that was actually trained.
            LOGGER.log(Level.INFO,
                    "MX train : {0} : [featureSpace : {1}; sampleSize: {2}; deepExplain: {3}; coreProcessTime: {4} ms, modelPush: {5} bytes, {6} ms]",new Object[]{
                    modelKey.getModelId(),completeTrainingData[0].length,
                    completeTrainingData.length,matrixSketchingParameters.isDeepExplain(),coreProcessTime, dataPushStats[1], dataPushStats[0]});
        }
        else {
            super.train(trainerParams, algorithmParams, storage);
        }
        return new JSONObject().put("modelId", modelKey.getModelId());
    }
    
    /**
     * On Redis, the stored sketch is pulled from the key of the current granularity, updated and
     * pushed back. On other storage, the model is fetched, unzipped, updated as the Kryo file of
     * the bare model id, rezipped and persisted. The JSON result is always empty.
     */
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams,
            UpdateType updateType, Storage storage) throws MLException {
        if(storage.equals(Storage.REDIS)) {
            MatrixSketchingParameters mParameters = (MatrixSketchingParameters) algorithmParams;
            ModelKey modelKey = updateParams.getModelKey();
            StreamingAnomalyDetector.Granularity currentGranularity = mParameters.getCurrentGranularity();
            // The key is chosen the same way as in Redis train, so it matches the key that
            // training wrote for this granularity.
            String redisKey = currentGranularity.equals(StreamingAnomalyDetector.Granularity.STATIC) ? modelKey.generateRedisKey() :
                modelKey.generateRedisKeyPrefix() + currentGranularity.name();

            long[] dataPullStats = {
                0l, // pull time in ms
            	0 // model size in bytes
        	};
            long[] dataPushStats = {
                0l, // push time in ms
            	0 // model size in bytes
        	};
            SketchMatrix sketch = pullFromRedis(redisKey, dataPullStats);
            
            // updateModel fills this array with the feature count, the sample count and the
            // elapsed milliseconds, in that order.
            long[] stats = new long[3];
            sketch = updateModel((TimeSeriesData)updateParams.getData(), sketch, (MatrixSketchingParameters) algorithmParams, stats);

            // The push uses the request's TTL via SETEX, so the key's expiry restarts on every
            // update.
            pushToRedis(redisKey, sketch, mParameters.getTTL(), dataPushStats);

			LOGGER.log(Level.INFO,
					"MX update : {0} : [featureSpace : {1}; sampleSize: {2}; deepExplain: {3}; coreProcessTime: {4} ms; modelFetch: {5} bytes, {6} ms; modelPush: {7} bytes, {8} ms]",
					new Object[] { modelKey.getModelId(), stats[0], stats[1], sketch.isDeepExplain(), 
                        stats[2], dataPullStats[1], dataPullStats[0],
                        dataPushStats[1], dataPushStats[0]
			});
        }else {
            String modelId = updateParams.getModelKey().getModelId();
            String zuid = updateParams.getModelKey().getZUID();
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            // The model and its properties are fetched before the algorithm check and the unzip,
            // which both depend on local files being present.
            impl.fetchModel(modelId, zuid);
            impl.fetchProperty(modelId, zuid);
            checkAlgorithmMisMatch(updateParams.getModelKey());
            // The archive is unpacked into the model folder so the Kryo file can be read, and it
            // is rezipped only after the updated sketch is written, so the persisted zip includes
            // the update.
            FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelFolderPath(modelId) + File.separator + "model");
            SketchMatrix sketch = KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(modelId), SketchMatrix.class);
            long[] stats = new long[3];
            sketch = updateModel((TimeSeriesData)updateParams.getData(), sketch, (MatrixSketchingParameters) algorithmParams, stats);
            KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), sketch);
            FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", 
            MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
            impl.persistModel(modelId, zuid);
            LOGGER.log(Level.INFO,
				"MX update : {0} : [featureSpace : {1}; sampleSize: {2}; deepExplain: {3}; coreProcessTime: {4} ms]",
				new Object[] { modelId, stats[0], stats[1], sketch.isDeepExplain(), 
                    stats[2]
                });
        }
        return new JSONObject();
    }

    /**
     * updateModel serves both storage branches. On retrain it returns a new SketchMatrix, and
     * otherwise it changes the passed sketch in place and returns that same object.
     */
    private SketchMatrix updateModel(TimeSeriesData data, SketchMatrix sketchMatrix, MatrixSketchingParameters matrixSketchingParameters, long[] stats) throws MLException {
        long startTime = System.currentTimeMillis();

        SeasonalityHandler seasonalityHandler = new SeasonalityHandler();
		if(matrixSketchingParameters.isRetrain()) {
			int cdIdentificationWindow = sketchMatrix.getConceptDriftTracker() == null ? 
                matrixSketchingParameters.getCDIdentificationWindow() :
                sketchMatrix.getConceptDriftTracker().getCDIdentificationWindow();
			double conceptDriftTolerance = sketchMatrix.getConceptDriftTracker() == null ? 
                matrixSketchingParameters.getConceptDriftTolerance() :
                sketchMatrix.getConceptDriftTracker().getConceptDriftTolerance();
			List<String> updateList = data.getList();
			if(updateList == null) {
				throw new MLException(StatusCode.BAD_REQUEST, "Update data is required ! ", null);
			}
			if(updateList.isEmpty()) {
				throw new MLException(StatusCode.BAD_REQUEST, "Atleast 1 update point is required ! ", null);
            }
            if(sketchMatrix.isSeasonalModel() && matrixSketchingParameters.getSeasonality() == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "If seasonal model, mention the seasonality also ! Available seasonality - HOURLY|DAILY|WEEKLY|MONTHLY ",null);
            }
            double[][] updateMatrix;
            try {
                // The retrain matrix has samples as rows (features as columns), which is why stats
                // reads row 0's length as features and the row count as samples.
                updateMatrix = sketchMatrix.isSeasonalModel()?
                    seasonalityHandler.removeSeasonalityInTrainData(updateList, matrixSketchingParameters, true) 
                    : StreamingAnomalyDetector.getDataMatrix(updateList);
            }catch(MLException e) {
                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Error while processing data!", e);
            }
            
			MatrixSketching matrixSketch = new MatrixSketching();
			
        	matrixSketch.train(updateMatrix, 
                sketchMatrix.getSketchingAlgorithm(), sketchMatrix.isDeepExplain(),
                sketchMatrix.getCausalExplain(), sketchMatrix.getCustomSplit(),
                matrixSketchingParameters.preScale(), cdIdentificationWindow,
                matrixSketchingParameters.getMinDataPointsForPCMCI(), 
                matrixSketchingParameters.getLag(), conceptDriftTolerance,
                matrixSketchingParameters.getCurrentGranularity(), sketchMatrix.getAttributeOrder(),
        		seasonalityHandler, sketchMatrix.isSeasonalModel()
            );
            // Elapsed time on retrain covers parsing as well as training, measured from the start
            // of updateModel.
            stats[0] = updateMatrix[0].length;
            stats[1] = updateMatrix.length;
            stats[2] = System.currentTimeMillis() - startTime;
            SketchMatrix model = matrixSketch.getSketch();
            // The new model takes its seasonality metadata from this request's handler, and its
            // time zone and granularity handler from the stored sketch.
            model.setTimeStamps(seasonalityHandler.getTimeStamps());
            model.setInterval(seasonalityHandler.getInterval());
            model.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
            model.setSeasonalModel(sketchMatrix.isSeasonalModel());
            model.setTimeZoneId(sketchMatrix.getTimeZoneId());
            model.setGranularityHandler(sketchMatrix.getGranularityHandler());
            return model;
        }
        else{
            RealMatrix updateMatrix;
            if(data.getList() == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "Update data is required ! ", null);
            }
            if(data.getList().isEmpty()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Atleast 1 update point is required ! ", null);
            }
            if(sketchMatrix.isSeasonalModel() && matrixSketchingParameters.getSeasonality() == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "If seasonal model, mention the seasonality also ! Available seasonality - HOURLY|DAILY|WEEKLY|MONTHLY ",null);
            }
            try {
                // The feature check below reads rows as features for both branches. The
                // non-seasonal branch uses the transposed matrix, and the seasonal branch calls
                // removeSeasonalityInTrainData with false rather than the true used for training.
                updateMatrix = sketchMatrix.isSeasonalModel() ? 
                    MatrixUtils.createRealMatrix(
                        seasonalityHandler.removeSeasonalityInTrainData(data.getList(), matrixSketchingParameters, false)
                    ) : MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(data.getList()));
            }catch(MLException e) {
                throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Error while processing data!", e);
            }
            
            int updateFeatureSpace = updateMatrix.getRowDimension();
            int trainFeatureSpace = sketchMatrix.getNoOfFeatures();
			if (updateFeatureSpace != trainFeatureSpace) {
				throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space U" + updateFeatureSpace + "!=T" + trainFeatureSpace, null);
            }
            StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), matrixSketchingParameters.getTimeZoneId());
			MatrixSketching matrixSketch = new MatrixSketching();
			matrixSketch.setSketch(sketchMatrix);
            
            // Raw training data exists only after removeSeasonalityInTrainData ran above, so it is
            // passed only for seasonal models and is null otherwise.
            matrixSketch.addToSketch(updateMatrix, sketchMatrix.isSeasonalModel() ? MatrixUtils.createRealMatrix(seasonalityHandler.getRawtrainingData()).transpose() : null,
				sketchMatrix.isSeasonalModel());
            // For seasonal models, the new timestamps are appended to the stored list and the last
            // timestamp moves forward, so the list grows with every update.
            if(sketchMatrix.isSeasonalModel()) {
                sketchMatrix.getTimeStamps().addAll(seasonalityHandler.getTimeStamps());
                sketchMatrix.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
            }
            stats[0] = updateFeatureSpace;
            // Because the matrix is transposed here, the sample count is the column dimension, not
            // the row dimension as on the retrain path.
            stats[1] = updateMatrix.getColumnDimension();
            stats[2] = System.currentTimeMillis() - startTime;
			return matrixSketch.getSketch();
		}
    }
    
	/**
	 * Trains straight from the request's list with none of train's count or granularity checks,
	 * logs only the training time, and writes a single file under the bare model id whatever the
	 * current granularity is.
	 */
	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
			throws MLException {
		
		String modelId = trainerParameters.getModelKey().getModelId();
	    
		MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParameters;

	    MatrixSketching matrixSketch = new MatrixSketching();
	    
	    double[][] completeTrainingData = StreamingAnomalyDetector.getDataMatrix(((TimeSeriesData)trainerParameters.getData()).getList());
	    
	    long coreProcessTime = System.currentTimeMillis();
		matrixSketch.train(
				completeTrainingData, matrixSketchingParameters.getSketchingAlgorithm(),
				matrixSketchingParameters.isDeepExplain(),matrixSketchingParameters.isCausalExplain(),
				matrixSketchingParameters.isCustomSplit(),
				matrixSketchingParameters.preScale(),
				matrixSketchingParameters.getCDIdentificationWindow(),
				matrixSketchingParameters.getMinDataPointsForPCMCI(),
				matrixSketchingParameters.getLag(),
				matrixSketchingParameters.getConceptDriftTolerance(),
                matrixSketchingParameters.getCurrentGranularity(),
                matrixSketchingParameters.getAttributeOrder(),
                null,false
            );
        coreProcessTime = System.currentTimeMillis() - coreProcessTime;
        LOGGER.log(Level.INFO,"MX {0}: [coreProcessTime: {1} ms]", new Object[] {
            modelId,coreProcessTime
        });

        SketchMatrix model = matrixSketch.getSketch();		
		KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), model);
		return new JSONObject();
	}
	
	/**
	 * Redis delete removes only the single STATIC key when the set contains STATIC, even if other
	 * granularities are also listed; otherwise it removes prefix + NAME for each granularity.
	 */
	@Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        if (storage.equals(Storage.REDIS)) {
			MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
			HashSet<StreamingAnomalyDetector.Granularity> granularities = parameters.getGranularities();
			if(granularities.contains(StreamingAnomalyDetector.Granularity.STATIC)) {
				Redis.getCluster().del(modelKey.generateRedisKey());
			}else {
				String redisKeyPrefix = modelKey.generateRedisKeyPrefix();
				for (StreamingAnomalyDetector.Granularity eachGranularity : granularities) {
					Redis.getCluster().del(redisKeyPrefix + eachGranularity.name());
				}
			}
            return new JSONObject().put("message","Model deleted");
        }
        else {
            return super.delete(modelKey, algorithmParameters, storage);
        }
    }
    
    /**
     * File deletion uses the same rule as Redis delete, removing the model folder of the bare id
     * for STATIC or one modelId-NAME folder per granularity.
     */
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters) throws MLException {
        MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
			String modelId = modelKey.getModelId();
			HashSet<StreamingAnomalyDetector.Granularity> granularities = parameters.getGranularities();
			if(granularities.contains(StreamingAnomalyDetector.Granularity.STATIC)) {
				FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
			}else {
				for (StreamingAnomalyDetector.Granularity eachGranularity : granularities) {
					FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId + "-" + eachGranularity.name()));
				}
			}
        return new JSONObject().put("message","Model deleted");
    }

    /**
     * Reads the key's bytes from the cluster and turns a missing key into MODEL_NOT_FOUND. Time
     * and size are added to the caller's array only when the read succeeds, and += lets one array
     * total several pulls.
     */
    private SketchMatrix pullFromRedis(String redisKey, long[] dataPullStats) throws MLException{

      long startTime = System.currentTimeMillis();
      byte[] modelFromRedis=Redis.getCluster().get(redisKey.getBytes());
      if(modelFromRedis==null) {
                throw new MLException(StatusCode.MODEL_NOT_FOUND,
                    "Model not available in redis !", null);
      }
      dataPullStats[0] += (System.currentTimeMillis() - startTime);
      dataPullStats[1] += modelFromRedis.length;
      return KryoWrapper.bytesToObject(modelFromRedis, SketchMatrix.class);
    }

    /**
     * Serialization runs before the timer starts, so the recorded time covers only the SETEX call,
     * whose TTL Redis reads in seconds; time and bytes are added to the caller's totals.
     */
    private void pushToRedis(String redisKey, SketchMatrix model, int ttl, long[] dataPushStats) throws MLException{
        byte[] modelInBytes = KryoWrapper.objectToBytes(model);
        long startTime = System.currentTimeMillis();
        Redis.getCluster().setex(redisKey.getBytes(),
          ttl,modelInBytes);
        dataPushStats[0] += (System.currentTimeMillis() - startTime);
        dataPushStats[1] += modelInBytes.length;
    }
}
