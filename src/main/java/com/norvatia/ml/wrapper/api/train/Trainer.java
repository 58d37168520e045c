/*
 * Keeps a static registry from each algorithm to the Trainer subclass named under "trainer" in its
 * conf, and supplies the shared flow for training, updating and deleting models. train calls the
 * subclass's createModel and then writes the property file locally. For STRATUS it then zips and
 * uploads the model folder and property file, and finally it adds the model id to the result.
 * update refuses every request unless a subclass overrides it, and delete removes the model and
 * property objects from the object store. checkAlgorithm is static so that Query can share it.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trains, updates and deletes the models of one algorithm. One instance per algorithm conf is
 * registered by initialize.
 */
public abstract class Trainer {

    private static final Map<Algorithm, Trainer> TRAINERS = new HashMap<>();

    public static void initialize(JSONArray algorithmConfs) throws MLException {
        TRAINERS.putAll(Algorithm.createInstances(algorithmConfs, "trainer", Trainer.class));
    }

    /**
     * Returns null when no conf of this algorithm named a trainer class.
     */
    public static Trainer getTrainer(Algorithm algorithm) {
        return TRAINERS.get(algorithm);
    }

    protected abstract JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algorithmParams) throws MLException;

    /**
     * Builds the model in its local folder, writes its properties and hands it to the storage.
     */
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        // postTrainProcess zips whatever lies in the model folder once createModel returns, so a
        // subclass must have written its files there by then; a null result is replaced by an
        // empty object.
        JSONObject result = createModel(trainerParams, algorithmParams);
        if (result == null) {
            result = new JSONObject();
        }
        // The property file is serialized here, before the upload that reads it from disk, so the
        // modelId added at the return is not part of the stored result.
        writeProperties(trainerParams, algorithmParams, result);
        postTrainProcess(trainerParams.getModelKey(), storage);
        return result.put("modelId", trainerParams.getModelKey().getModelId());
    }

    public JSONObject update(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {
        // Default for algorithms without update support; the update type and storage are not
        // consulted.
        throw new MLException(StatusCode.BAD_REQUEST, "Update is not supported for algorithm " + trainerParams.getModelKey().getAlgorithm(), null);
    }

    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        // Storage is not consulted here, and the local model folder and the data object are not
        // touched; only the model and property objects are removed.
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.deleteModel(modelKey.getModelId(), modelKey.getZUID());
        impl.deleteProperty(modelKey.getModelId(), modelKey.getZUID());
        return new JSONObject().put("message", "Model deleted");
    }

    /**
     * Writes the model's property file: its algorithm, its parameters and the training result.
     */
    protected void writeProperties(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, JSONObject result) throws MLException {
        ModelKey modelKey = trainerParams.getModelKey();
        // In org.json, put with a null value removes the key, so a model trained without
        // parameters has no algorithmParameters entry in its file.
        JSONObject properties = new JSONObject()
                .put("algorithm", modelKey.getAlgorithm().getName())
                .put("algorithmParameters", algorithmParams == null ? null : algorithmParams.toJSON())
                .put("result", result);
        try {
            File propertyFile = new File(MLFiles.getModelPropertyFilePath(modelKey.getModelId()));
            // Creates the model's top folder so the write has a parent; the mkdirs result is not
            // checked, so a failure shows up as an IOException from Files.write.
            propertyFile.getParentFile().mkdirs();
            // Files.write with default options creates or truncates the file, so retraining the
            // same model id overwrites the earlier properties.
            Files.write(propertyFile.toPath(), properties.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The two-argument constructor gives this failure INTERNAL_SERVER_ERROR.
            throw new MLException(e.getMessage(), e);
        }
    }

    /**
     * For STRATUS the model folder is zipped and sent with the property file; other storage keeps the files local.
     */
    protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
        if (storage == Storage.STRATUS) {
            String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            // modelDir + ".zip" is the same path as MLFiles.getModelZipPath, which persistModel
            // uploads next.
            impl.zipFolder(modelDir, modelDir + ".zip");
            impl.persistModel(modelKey.getModelId(), modelKey.getZUID());
            impl.persistProperty(modelKey.getModelId(), modelKey.getZUID());
        }
    }

    /**
     * Refuses a model whose property file names another algorithm than the key.
     */
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        checkAlgorithm(modelKey);
    }

    public static void checkAlgorithm(ModelKey modelKey) throws MLException {
        // Reads the local property file, so a STRATUS model must be fetched first; a missing
        // "algorithm" entry yields optString's default instead of an exception.
        String algorithm = FileUtils.convertFileToJson(MLFiles.getModelPropertyFilePath(modelKey.getModelId())).optString("algorithm");
        // For example, a key for algorithm X whose file names Y fails with BAD_REQUEST, and the
        // message names both.
        if (!algorithm.equals(modelKey.getAlgorithm().getName())) {
            throw new MLException(StatusCode.BAD_REQUEST, "Model " + modelKey.getModelId() + " belongs to algorithm " + algorithm + ", not " + modelKey.getAlgorithm().getName(), null);
        }
    }
}
