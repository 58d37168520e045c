/*
 * Trains the derived-quantities model from lines of the form "key,v1,v2,…". Each line gives
 * per-key statistics and a (mean, standard deviation) row. The rows train a MatrixSketching
 * instance with prescaling turned off. The statistics map and resulting sketch are stored together
 * in Redis under the model key with a seven-day expiry, in the form that MsOnDqQuery reads. delete
 * removes that entry.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Trainer model for Matrix Sketching on Derived Quantity method
 */
public class MsOnDqTrainer extends Trainer {

    public static final String IDENTIFIER = "dq";

    /**
     * @param trainerParams Trainer parameters
     * @param algorithmParams Algorithm parameter
     * @param storage Storage where Model needs to be stored
     * @return JSON holding the modelId
     * @throws MLException if training fails
     */
    @Override
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        if(!storage.equals(Storage.REDIS)) throw new MLException(StatusCode.BAD_REQUEST, "Currently supporting REDIS storage only!", null);
        TimeSeriesData trainingData = (TimeSeriesData) trainerParams.getData();
        List<String> dataList = trainingData.getList();
        int sampleSize = dataList.size();
        // An empty data list is rejected before any parsing.
        if(sampleSize == 0) throw new MLException(StatusCode.BAD_REQUEST, "Atleast one sample is required for training !", null);

        int eachSampleDimension = 0, samples = 0;
        String[] eachLineSplit = null;
        double[] eachSeries = null;
        // Sized for every line, but only the first samples rows are filled, because short lines
        // are skipped.
        double[][] dqMatrix = new double[sampleSize][2];
        HashMap<String, BasicStatistics> derivedQuantities = new HashMap<String, BasicStatistics>();
        BasicStatistics eachStatistics = null;
        // each line: key followed by its series values
        for( int eachLine = 0; eachLine < sampleSize; ++eachLine) {
            eachLineSplit = dataList.get(eachLine).split(",");
            // The first field is the key, so "cpu,1,2,3" yields three values.
            eachSampleDimension = eachLineSplit.length - 1;
            eachSeries = new double[eachSampleDimension];
            // A line with fewer than two values adds no statistics and no matrix row.
            if(eachSampleDimension > 1) {
                for(int eachElement = 1; eachElement <= eachSampleDimension; ++eachElement) {
                    try {
                        eachSeries[eachElement - 1] = Double.parseDouble(eachLineSplit[eachElement]);
                    } catch (NumberFormatException nFException) {
                        // An unparseable value becomes 0.0 instead of failing, so "cpu,1,x,3"
                        // gives {1, 0, 3}.
                        eachSeries[eachElement - 1] = 0.0;
                    }
                }
                // A repeated key overwrites the earlier statistics in the map, but each occurrence
                // still adds its own row to the matrix.
                derivedQuantities.put(eachLineSplit[0], new BasicStatistics(eachSeries));
                eachStatistics = derivedQuantities.get(eachLineSplit[0]);
                dqMatrix[samples][0] = eachStatistics.getMean();
                dqMatrix[samples++][1] = eachStatistics.getStandardDeviation();
            }
        }
        // This is reached when every line has fewer than two values.
        if(samples == 0) throw new MLException(StatusCode.BAD_REQUEST, "Atleast one sample is required for training !", null);
        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;
        // Prescaling is forced off on the parameter object, whatever the caller set, before its
        // value is passed to train.
        matrixSketchingParameters.setPreScale(false);
        MatrixSketching matrixSketch = new MatrixSketching();
        // Arrays.copyOf trims the matrix to the filled rows so unused zero rows do not enter
        // training.
        matrixSketch.train(Arrays.copyOf(dqMatrix, samples), matrixSketchingParameters.getSketchingAlgorithm(), matrixSketchingParameters.isDeepExplain(),
                matrixSketchingParameters.isCausalExplain(), matrixSketchingParameters.isCustomSplit(),
                matrixSketchingParameters.preScale(), matrixSketchingParameters.getCDIdentificationWindow(),
                matrixSketchingParameters.getMinDataPointsForPCMCI(), matrixSketchingParameters.getLag(), matrixSketchingParameters.getConceptDriftTolerance(),
                matrixSketchingParameters.getCurrentGranularity(), matrixSketchingParameters.getAttributeOrder(), null, false);
        // The statistics and sketch are kept together, because the query needs both.
        MsOnDqModel dqModel = new MsOnDqModel(derivedQuantities, matrixSketch.getSketch());
        ModelKey modelKey = trainerParams.getModelKey();
        // pushing it on redis
        Redis.getCluster().setex(modelKey.generateRedisKey().getBytes(), 604800, KryoWrapper.objectToBytes(dqModel));
        return new JSONObject().put("modelId", modelKey.getModelId());
    }


    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {
        return null;
    }

    /**
     * @param modelKey Model Key for which model needs to be deleted
     * @param algorithmParameters Algorithm Parameters
     * @param storage Storage
     * @return Status of the delete operation
     * @throws MLException MLException with status code BAD_REQUEST if the storage is not REDIS
     */
    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        if(!storage.equals(Storage.REDIS)) throw new MLException(StatusCode.BAD_REQUEST, "Currently supporting REDIS storage only !", null);
        // Removes the entry under the key generated the same way as in train.
        Redis.getCluster().del(modelKey.generateRedisKey());
        return new JSONObject().put("message", "Model deleted");
    }


}
