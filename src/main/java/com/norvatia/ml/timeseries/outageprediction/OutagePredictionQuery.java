/*
 * Answers an outage-prediction query by loading a Kryo-serialized TreeNode model and passing the
 * request's episode string to an OutagePredictor. For STRATUS storage the model is cached in Redis
 * under the key prefix plus "OUTAGE", and a miss fills that cache from the file-store model. For
 * any other storage the model is read directly from the model's own Redis key, where the trainer's
 * REDIS branch writes it.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.EpisodeData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.TreeNode;

public class OutagePredictionQuery extends Query {

	@Override
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		return null;
	}

	@Override
	public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
		ModelKey modelKey = queryParameters.getModelKey();
		String modelId = modelKey.getModelId();
		TreeNode outageModel = null;
		if(storage.equals(Storage.STRATUS)) {
			// Locking on the interned id gives every query for the same model in this JVM one
			// shared monitor. On a cache miss, only one of them fetches and caches the model,
			// while the others wait and then read the cache; queries for different models do not
			// block each other.
			synchronized(modelId.intern()) {
				if(!Redis.getCluster().exists((modelKey.generateRedisKeyPrefix() + "OUTAGE").getBytes())) {
					super.fetchModel(queryParameters.getModelKey(), storage);
					checkAlgorithmMisMatch(queryParameters.getModelKey());
					outageModel = KryoWrapper.fileToObject(MLFiles.getOutagePredictionModelPath(modelId), TreeNode.class);
					// The cached copy expires after 10800 s, which is 3 hours. A file-store train,
					// update or delete deletes this key, so the next query reloads.
					Redis.getCluster().setex((modelKey.generateRedisKeyPrefix() + "OUTAGE").getBytes(), 10800, KryoWrapper.objectToBytes(outageModel));
				} else {
					outageModel = KryoWrapper.bytesToObject(Redis.getCluster().get((modelKey.generateRedisKeyPrefix() + "OUTAGE").getBytes()), TreeNode.class);
				} 
			}
		} else {
			outageModel = KryoWrapper.bytesToObject(Redis.getCluster().get(modelKey.generateRedisKey().getBytes()), TreeNode.class);
			// A missing model under this key is reported as a bad request; there is no fallback to
			// the file store on this path.
			if(outageModel == null) 
				throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis !", null);
		}
		OutagePredictor op = new OutagePredictor(outageModel);
		String currentEpisode = ((EpisodeData) queryParameters.getData()).getEpisode();
		return op.predictOutage(currentEpisode);
	}

}
