/*
 * Builds every path of a model from the model storage path and the model id. The model's top
 * folder holds the property file and the data folder, and its model subfolder holds each
 * algorithm's model file under a fixed name. All paths are plain strings joined with
 * File.separator, and nothing here creates or checks files.
 */
package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.util.FileUtils.Filename;

import java.io.File;

/**
 * Paths of the conf folder and of each model's files under the model storage path. Every model
 * file lies in the model's "model" folder, so zipping that folder carries the whole model.
 */
public class MLFiles {

    /**
     * Only static helpers, so no instances.
     */
    private MLFiles() {
    }

    public static String getAlgorithmConfDir() {
        return ConfManager.getConfDirPath() + File.separator + Filename.ALGORITHM_CONF_DIR.getName();
    }

    public static String getModelFolderPath(String modelId) {
        return ConfManager.getModelStoragePath() + File.separator + modelId;
    }

    public static String getModelModelFolderPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + Filename.MODEL_DIR.getName();
    }

    public static String getModelZipPath(String modelId) {
        // The zip lies beside the model folder, not inside it, so zipping the folder never
        // includes its own zip: for id m1, <storage>/m1/<model dir> is zipped to
        // <storage>/m1/<model dir>.zip.
        return getModelModelFolderPath(modelId) + ".zip";
    }

    public static String getModelDataFolderPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + Filename.DATA_DIR.getName();
    }

    public static String getModelDataFilePath(String modelId) {
        // The training file sits inside the data folder, which FileStorageHandler uploads as the
        // sibling "<data folder>.zip".
        return getModelDataFolderPath(modelId) + File.separator + Filename.TRAINING_FILE.getName();
    }

    public static String getModelPropertyFilePath(String modelId) {
        // The property file sits in the top folder, outside the model subfolder, so it is not in
        // the model zip and is stored as its own object.
        return getModelFolderPath(modelId) + File.separator + Filename.MODEL_PROP_JSON.getName();
    }

    private static String getModelFilePath(String modelId, String name) {
        // Shared by the per-algorithm getters below; each passes a fixed file name under the model
        // subfolder.
        return getModelModelFolderPath(modelId) + File.separator + name;
    }

    public static String getMatrixSketchingModelPath(String modelId) {
        return getModelFilePath(modelId, "matrixsketching");
    }

    public static String getEMAModelPath(String modelId) {
        return getModelFilePath(modelId, "ema");
    }

    public static String getEMAIntervalModelPath(String modelId) {
        return getModelFilePath(modelId, "emainterval");
    }

    public static String getForecastCacheModelPath(String modelId) {
        return getModelFilePath(modelId, "forecastcache");
    }

    public static String getForecastMultivariateCacheModelPath(String modelId) {
        return getModelFilePath(modelId, "forecastmultivariatecache");
    }

    public static String getOutagePredictionModelPath(String modelId) {
        return getModelFilePath(modelId, "outageprediction");
    }

    public static String getTemplateGenerationModelPath(String modelId) {
        return getModelFilePath(modelId, "templategeneration");
    }
}
