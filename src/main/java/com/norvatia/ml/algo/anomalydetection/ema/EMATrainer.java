/*
 * Builds, updates and deletes EMA anomaly-detection models, keeping them either in a Redis cluster
 * or as files through FileStorageHandler. Each path picks one of three model shapes: a user-based
 * EMAModel when the data carries users, otherwise an EMAIntervalModel when the parameters are
 * intervalised, otherwise a plain EMAModel. Redis models are stored as Kryo bytes under the model
 * key's Redis key with a 604800-second expiry, and each update rewrites them with a fresh expiry.
 * For file storage, train writes the model through createModel and then writes properties and runs
 * postTrainProcess, while update first fetches and unzips the stored model before loading and
 * rewriting it.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.EMAData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;

import org.json.JSONObject;

import redis.clients.jedis.JedisCluster;

/**
 * Trainer class implementation
 *
 */

public class EMATrainer extends Trainer
{

	/**
	 * Checks the users first, so user-based data gets a user-based EMAModel even when the
	 * parameters are intervalised. Interval and plain models go to different file paths, so a
	 * later update must see the same data shape and parameters to read back the file written here.
	 * Returns an empty object; train adds the timing and model id.
	 */
	protected JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algorithmParams) throws MLException {
		String modelId = trainerParams.getModelKey().getModelId();
		EMAData data = (EMAData) trainerParams.getData();
		EMAParameters emaParameters = (EMAParameters) algorithmParams;

		if(data.getUsers() == null)
		{
			if(emaParameters.isIntervalised())
			{
				EMAIntervalModel emaIntervalModel = EMAOutlierDetector.createModel(emaParameters, data.getTrainingPoints());
				KryoWrapper.objectToFile(MLFiles.getEMAIntervalModelPath(modelId), emaIntervalModel);
			}
			else
			{
				EMAModel model = EMAOutlierDetector.createModel(data.getTrainingPoints(), emaParameters);
				KryoWrapper.objectToFile(MLFiles.getEMAModelPath(modelId), model);
			}
		}
		else
		{
			EMAModel model = EMAOutlierDetector.createModel(data.getTrainingPoints(), data.getUsers(), emaParameters);
			KryoWrapper.objectToFile(MLFiles.getEMAModelPath(modelId), model);
		}

		return new JSONObject();
	}

	/**
	 * Fetches the model and property files for this model id and ZUID and runs the algorithm check
	 * before anything is read. It then unzips model.zip into the model folder and reads the Kryo
	 * file. The same users and intervalised checks as in createModel choose the file path. The
	 * model is updated in place and written back over the same path.
	 */
	protected JSONObject updateModel(TrainerParameters updateParams, AlgorithmParameters algorithmParams) throws MLException {
		ModelKey modelKey = updateParams.getModelKey();
		String modelId = modelKey.getModelId();
		String zuid = modelKey.getZUID();
		FileStorageHandler impl = FileStorageHandler.getImplementation();
		
		impl.fetchModel(modelId, zuid);
		impl.fetchProperty(modelId, zuid);
		checkAlgorithmMisMatch(modelKey);

		String modelDirectory = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "model";
		impl.unzipFolder(modelDirectory + ".zip", modelDirectory);

		EMAParameters emaParameters = (EMAParameters)algorithmParams;
		EMAData data = (EMAData) updateParams.getData();
		
		if(data.getUsers() == null)
		{
			if(emaParameters.isIntervalised())
			{
				EMAIntervalModel emaIntervalModel = KryoWrapper.fileToObject(MLFiles.getEMAIntervalModelPath(modelId), EMAIntervalModel.class);
				EMAOutlierDetector.updateModel(data.getTrainingPoints(), emaParameters, emaIntervalModel);
				KryoWrapper.objectToFile(MLFiles.getEMAIntervalModelPath(modelId), emaIntervalModel);
			}
			else
			{
				EMAModel model = KryoWrapper.fileToObject(MLFiles.getEMAModelPath(modelId), EMAModel.class);
				EMAOutlierDetector.updateModel(data.getTrainingPoints(), emaParameters, model);
				KryoWrapper.objectToFile(MLFiles.getEMAModelPath(modelId), model);
			}
		}
		else
		{
			EMAModel model = KryoWrapper.fileToObject(MLFiles.getEMAModelPath(modelId), EMAModel.class);
			EMAOutlierDetector.updateModel(data.getTrainingPoints(), data.getUsers(), emaParameters, model);
			KryoWrapper.objectToFile(MLFiles.getEMAModelPath(modelId), model);
		}

		return new JSONObject();
	}

	
	/**
	 * The Redis branch builds the model and stores it directly, so writeProperties and
	 * postTrainProcess run only for file storage. The training time covers model building and
	 * storage. It is measured in milliseconds.
	 */
	@Override
	public JSONObject train( TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage )
			throws MLException {
		ModelKey modelKey = trainerParams.getModelKey();
		JSONObject trainingResult = null;
		
		EMAData data = (EMAData) trainerParams.getData();
		EMAParameters emaParameters = (EMAParameters) algorithmParams;
		long startingTime = System.currentTimeMillis();
		
		if(storage == Storage.REDIS)
		{
			JedisCluster redis = Redis.getCluster();
			
			if(data.getUsers() == null)
			{
				if(emaParameters.isIntervalised())
				{
					EMAIntervalModel emaIntervalModel = EMAOutlierDetector.createModel(emaParameters, data.getTrainingPoints());
					// 604800 seconds is seven days; the key expires unless an update rewrites it
					// first.
					redis.setex(modelKey.generateRedisKey().getBytes(),604800,KryoWrapper.objectToBytes(emaIntervalModel));
				}
				else
				{
					EMAModel model = EMAOutlierDetector.createModel(data.getTrainingPoints(), emaParameters);
					redis.setex(modelKey.generateRedisKey().getBytes(),604800,KryoWrapper.objectToBytes(model));
				}
			}
			else
			{
				EMAModel model = EMAOutlierDetector.createModel(data.getTrainingPoints(), data.getUsers(), emaParameters);
				redis.setex(modelKey.generateRedisKey().getBytes(),604800,KryoWrapper.objectToBytes(model));
			}
			
			trainingResult = new JSONObject();
		}
		else
		{
			trainingResult = createModel(trainerParams, algorithmParams);
			writeProperties( trainerParams, algorithmParams, trainingResult );
			postTrainProcess( modelKey, storage );
		}

		long trainingTime = System.currentTimeMillis() - startingTime;
		
		trainingResult.put("trainingTime", trainingTime);
		// JSONObject.put returns the same object, so the returned object holds both trainingTime
		// and modelId.
		return trainingResult.put("modelId", trainerParams.getModelKey().getModelId());
	}


	/**
	 * A Redis model that is missing or has expired gives BAD_REQUEST instead of a new model.
	 * Unlike train, writeProperties and postTrainProcess run for every storage here. They run
	 * after updateTime is recorded, so that time leaves them out.
	 */
	public JSONObject update( TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage )
			throws MLException 
	{
		long startingTime = System.currentTimeMillis();
		JSONObject trainingResult = null;
		
		ModelKey modelKey = updateParams.getModelKey();
		String modelId = modelKey.getModelId();
		
		if(storage == Storage.REDIS)
		{
			EMAParameters emaParameters = (EMAParameters)algorithmParams;
			EMAData data = (EMAData)updateParams.getData();
			
			String redisKey = modelKey.generateRedisKey();
			JedisCluster redis = Redis.getCluster();
			byte[] modelFromRedis = redis.get(redisKey.getBytes());
			
			if(modelFromRedis == null)
			{
				throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis !", null);
			}
			
			if(data.getUsers() == null)
			{
				if(emaParameters.isIntervalised())
				{
					EMAIntervalModel emaIntervalModel = KryoWrapper.bytesToObject(modelFromRedis, EMAIntervalModel.class);
					EMAOutlierDetector.updateModel(data.getTrainingPoints(), emaParameters, emaIntervalModel);
					redis.setex(redisKey.getBytes(),604800, KryoWrapper.objectToBytes(emaIntervalModel));
				}
				else
				{
					EMAModel model = KryoWrapper.bytesToObject(modelFromRedis, EMAModel.class);
					EMAOutlierDetector.updateModel(data.getTrainingPoints(), emaParameters, model);
					redis.setex(redisKey.getBytes(),604800, KryoWrapper.objectToBytes(model));
				}
			}
			else
			{
				EMAModel model = KryoWrapper.bytesToObject(modelFromRedis, EMAModel.class);
				EMAOutlierDetector.updateModel(data.getTrainingPoints(), data.getUsers(), emaParameters, model);
				redis.setex(redisKey.getBytes(),604800, KryoWrapper.objectToBytes(model));
			}
			
			trainingResult = new JSONObject();
		}
		else
		{
			// Locking on the interned id lets concurrent updates of the same model in this JVM run
			// the fetch, unzip, update and write steps one at a time, so one update's write is not
			// lost to another.
			synchronized (modelId.intern()) 
			{
				trainingResult = updateModel(updateParams, algorithmParams);
			}
		}
		
		long trainingTime = System.currentTimeMillis() - startingTime;
		trainingResult.put("updateTime", trainingTime);
		writeProperties( updateParams, algorithmParams, trainingResult );
		postTrainProcess( modelKey, storage );
		return trainingResult;
	}


	/**
	 * Redis models lose their one key. File models have both their model and their property
	 * storage deleted for this model id and ZUID.
	 */
	@Override
	public JSONObject delete( ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage )
			throws MLException {
		
		if(storage.equals(Storage.REDIS))
		{
			Redis.getCluster().del(modelKey.generateRedisKey());
		}
		else
		{
			String modelId = modelKey.getModelId();
			String zuid = modelKey.getZUID();
			FileStorageHandler.getImplementation().deleteModel(modelId, zuid);
			FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);
		}
		
		return new JSONObject().put("message", "Model deleted");
	}
	
	/**
	 * Acts only for STRATUS storage: it zips the model folder into a .zip beside it, then persists
	 * the model and the property for the model id and ZUID. Any other storage value does nothing
	 * here.
	 */
	protected void postTrainProcess( ModelKey modelKey, Storage storage ) throws MLException
	{
		if( storage.equals( Storage.STRATUS ) )
		{
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			
			String modelDir = MLFiles.getModelModelFolderPath(modelId);
			
			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.zipFolder( modelDir, modelDir + ".zip" );
			impl.persistModel( modelId, userId );
			impl.persistProperty(modelId, userId);
		}
	}

}
