/*
 * Trains, updates and deletes outage-prediction models, each a TreeNode built by OutagePredictor
 * and serialized with Kryo. With REDIS storage the model is just a value under the model's Redis
 * key. Otherwise it is a file that is zipped and persisted through FileStorageHandler. On that
 * file-store path, every train, update or delete ends by deleting the prefix plus "OUTAGE" cache
 * key that the query side fills.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.EpisodeData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.TreeNode;

import org.json.JSONObject;

public class OutagePredictionTrainer extends Trainer {

	public static final String IDENTIFIER = "op";
	
	@Override
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
		ModelKey modelKey = trainerParams.getModelKey();
		String currentEpisode = ((EpisodeData) trainerParams.getData()).getEpisode();
		// Training starts from the episode string alone, while update wraps the stored TreeNode
		// and passes the new episode to updateOutageModel.
		OutagePredictor op = new OutagePredictor(currentEpisode);
		if(storage.equals(Storage.REDIS)) {
			// 604800 s is 7 days, so a Redis model that is never updated expires after a week.
			Redis.getCluster().setex(modelKey.generateRedisKey().getBytes(), 604800, KryoWrapper.objectToBytes(op.getOutageModel()));
		} else {
			KryoWrapper.objectToFile(MLFiles.getOutagePredictionModelPath(modelKey.getModelId()), op.getOutageModel());
			// The base class receives an empty JSON object here, so nothing algorithm-specific is
			// added to the written properties.
			super.writeProperties(trainerParams, algorithmParams, new JSONObject());
			String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
			FileUtils.zipFolder(modelDir, modelDir+".zip");
			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.persistModel(modelKey.getModelId(), modelKey.getZUID());
			impl.persistProperty(modelKey.getModelId(), modelKey.getZUID());
			// This runs only after the new model is persisted, so a query that reloads sees this
			// training's model.
			Redis.getCluster().del(modelKey.generateRedisKeyPrefix() + "OUTAGE");
		}
		// Training returns only the model id, whichever storage was used.
		return new JSONObject().put("modelId", modelKey.getModelId());
	}

	@Override
	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {
		return null;
	}

	@Override
	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {
		if(storage.equals(Storage.REDIS)) {
			String currentEpisode = ((EpisodeData)updateParams.getData()).getEpisode();
			String redisKey = updateParams.getModelKey().generateRedisKey();
			TreeNode outageModel = KryoWrapper.bytesToObject(Redis.getCluster().get(redisKey.getBytes()), TreeNode.class);
			OutagePredictor op = new OutagePredictor(outageModel);
			// algorithmParams must be an OutagePredictionParameters here, because the cast
			// supplies the episode's timestamp; any other type throws ClassCastException.
			op.updateOutageModel(currentEpisode, ((OutagePredictionParameters)algorithmParams).getTimestamp());
			// Writing back with setex restarts the 7-day expiry, so a model that keeps receiving
			// updates stays in Redis.
			Redis.getCluster().setex(redisKey.getBytes(), 604800, KryoWrapper.objectToBytes(op.getOutageModel()));
		} else {
			ModelKey modelKey = updateParams.getModelKey();
			String modelId = modelKey.getModelId(); 
			String zuid = modelKey.getZUID();
			// read latest models from file storage
			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.fetchModel(modelId, zuid);
			impl.fetchProperty(modelId, zuid);
			// validate algorithm
			checkAlgorithmMisMatch(updateParams.getModelKey());
			// unzip to local
			FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
			// Read previous model from disk storage
			String currentEpisode = ((EpisodeData)updateParams.getData()).getEpisode();
			TreeNode outageModel = KryoWrapper.fileToObject(MLFiles.getOutagePredictionModelPath(modelId), TreeNode.class);
			OutagePredictor op = new OutagePredictor(outageModel);
			// This is the same update call as the REDIS branch; only where the TreeNode is read
			// from and written to differs.
			op.updateOutageModel(currentEpisode, ((OutagePredictionParameters)algorithmParams).getTimestamp());
			// Store back to file
			KryoWrapper.objectToFile(MLFiles.getOutagePredictionModelPath(modelId), op.getOutageModel());
			// Zip model folder and persist
			FileUtils.deleteFile(MLFiles.getOutagePredictionModelPath(modelId));
			String modelDir = MLFiles.getModelModelFolderPath(modelId);
			FileUtils.zipFolder(modelDir, modelDir+".zip");
			// Only the model is persisted on update; the properties fetched earlier are not
			// written back.
			impl.persistModel(modelId, zuid);
			// flush cache
			Redis.getCluster().del(modelKey.generateRedisKeyPrefix() + "OUTAGE");
		}
		// Update returns an empty JSON object on both branches.
		return new JSONObject();
	}
	
	@Override
	public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		if(storage.equals(Storage.REDIS)) {
			// For REDIS storage the model is only this key, so deleting it completes the delete
			// and the base class is not called.
			Redis.getCluster().del(modelKey.generateRedisKey());
			return new JSONObject().put("message", "Model deleted");
		}
		JSONObject deleted = super.delete(modelKey, algorithmParameters, storage);
		// The cache key is dropped after the base delete, so a later query for this id does not
		// keep serving the cached TreeNode for the rest of its lifetime.
		Redis.getCluster().del(modelKey.generateRedisKeyPrefix() + "OUTAGE");
		return deleted;
	}

}
