/*
 * One shared instance wraps StratusClient calls. Each persist uploads the local file at the path
 * MLFiles gives, each fetch downloads to that same path, and each delete removes the object. Only
 * writes create the owner's bucket. zipFolder and unzipFolder delegate to FileUtils, so callers
 * zip the model folder before persistModel and unzip after fetchModel.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.stratus.StratusClient;
import com.norvatia.ml.wrapper.util.FileUtils;

/**
 * Moves a model's zipped model folder, its property file and its zipped data folder to and from
 * the object store. Each owner (zuid) has a bucket; objects are keyed by model id.
 */
public class FileStorageHandler {

    /**
     * Holds no state; getImplementation always returns this one instance.
     */
    private static final FileStorageHandler IMPLEMENTATION = new FileStorageHandler();

    private static final String MODEL = "model.zip";

    private static final String PROPERTY = "property.json";

    private static final String DATA = "data.zip";

    public static FileStorageHandler getImplementation() {
        return IMPLEMENTATION;
    }

    public void persistModel(String modelId, String zuid) throws MLException {
        // Uploads the zip that Trainer.postTrainProcess wrote. putObject takes (local path, key,
        // bucket), while getObject below takes (local path, bucket, key).
        StratusClient.putObject(MLFiles.getModelZipPath(modelId), key(modelId, MODEL), bucket(zuid, true));
    }

    public void fetchModel(String modelId, String zuid) throws MLException {
        StratusClient.getObject(MLFiles.getModelZipPath(modelId), bucket(zuid, false), key(modelId, MODEL));
    }

    public void deleteModel(String modelId, String zuid) throws MLException {
        // Deletes pass create=false, so a missing bucket is not created just to delete from it.
        StratusClient.deleteObject(bucket(zuid, false), key(modelId, MODEL));
    }

    public void persistProperty(String modelId, String zuid) throws MLException {
        StratusClient.putObject(MLFiles.getModelPropertyFilePath(modelId), key(modelId, PROPERTY), bucket(zuid, true));
    }

    public void fetchProperty(String modelId, String zuid) throws MLException {
        StratusClient.getObject(MLFiles.getModelPropertyFilePath(modelId), bucket(zuid, false), key(modelId, PROPERTY));
    }

    public void deleteProperty(String modelId, String zuid) throws MLException {
        StratusClient.deleteObject(bucket(zuid, false), key(modelId, PROPERTY));
    }

    public void persistData(String modelId, String zuid) throws MLException {
        // The data zip path is the data folder plus ".zip", the same pattern
        // MLFiles.getModelZipPath uses for the model folder.
        StratusClient.putObject(MLFiles.getModelDataFolderPath(modelId) + ".zip", key(modelId, DATA), bucket(zuid, true));
    }

    public void fetchData(String modelId, String zuid) throws MLException {
        StratusClient.getObject(MLFiles.getModelDataFolderPath(modelId) + ".zip", bucket(zuid, false), key(modelId, DATA));
    }

    public void deleteData(String modelId, String zuid) throws MLException {
        StratusClient.deleteObject(bucket(zuid, false), key(modelId, DATA));
    }

    public void zipFolder(String sourcePath, String zipPath) throws MLException {
        FileUtils.zipFolder(sourcePath, zipPath);
    }

    public void unzipFolder(String zipPath, String destinationPath) throws MLException {
        FileUtils.unzipFolder(zipPath, destinationPath);
    }

    private static String key(String modelId, String name) {
        // For example, model id m1 and MODEL give the key "m1/model.zip".
        return modelId + "/" + name;
    }

    /**
     * The owner's bucket, created first when an object is about to be written to it.
     */
    private static String bucket(String zuid, boolean create) throws MLException {
        // The zuid is lowercased, so zuid "AB12" maps to NONVERSIONED_BUCKET_NAME + "ab12" and
        // zuids that differ only in case share one bucket; a null zuid throws
        // NullPointerException.
        String bucket = StratusClient.NONVERSIONED_BUCKET_NAME + zuid.toLowerCase();
        // The existence check runs on every write, which costs one extra call per upload; fetches
        // and deletes skip it.
        if (create && !StratusClient.isBucketExists(bucket)) {
            StratusClient.createBucket(bucket, false, true, StratusClient.BucketACL.PRIVATE);
        }
        return bucket;
    }
}
