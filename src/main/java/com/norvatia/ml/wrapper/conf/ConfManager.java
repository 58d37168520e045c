/*
 * Sets up the application's shared configuration state once at startup: it derives the conf,
 * resource and model-storage directories from the given paths, prepares the model output folder,
 * and reads the algorithm configuration array. When Kryo is on the classpath, it registers the
 * global and per-algorithm serializable classes with KryoWrapper. It then passes the same array to
 * Algorithm, Trainer, Query and Executor, and initializes MLToolTypes. The static getters return
 * null until initialize has run.
 */
package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.MLToolTypes;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfManager {

    private static final Logger LOGGER = Logger.getLogger(ConfManager.class.getName());

    /**
     * Static and shared across the process; they are assigned only inside the synchronized
     * initialize, and later calls overwrite them.
     */
    private static String appHomePath;
    private static String confDirPath, modelStoragePath, resourceDirPath;

    /**
     * The model storage root comes from its own argument rather than from homePath, so models can
     * live outside the app home.
     */
    protected synchronized static void initialize(String homePath, boolean cleanOutputDirectory, String modelStoragePath) throws MLException {

        LOGGER.log(Level.INFO, "Initializing ConfManager...");
        // Fails before any path is assigned, so a bad call leaves any earlier values in place.
        if( !Utils.hasValue(homePath) ) {
            throw new MLException("App home path is empty. homePath: "+homePath,null);
        }

        ConfManager.appHomePath = homePath;
        ConfManager.confDirPath = appHomePath + File.separator + FileUtils.Filename.CONF_PATH.getName();
        ConfManager.resourceDirPath = appHomePath + File.separator + FileUtils.Filename.RESOURCE_PATH.getName();
        ConfManager.modelStoragePath = modelStoragePath + File.separator + FileUtils.Filename.MODEL_STORAGE_PATH.getName();

        JSONArray jArray = FileUtils.getJSONArrayFromDir(MLFiles.getAlgorithmConfDir());

        boolean kryoAvailable = isKryoAvailable();
        Properties kryoOrderProperties  = new Properties();

        try {
            File outputFolder = new File(ConfManager.modelStoragePath);
            // With cleanOutputDirectory set, the whole storage folder and its contents are
            // removed; forceMkdir then recreates it empty, and otherwise just ensures it exists.
            if( cleanOutputDirectory ) {
                org.apache.commons.io.FileUtils.deleteDirectory(outputFolder);
            }
            org.apache.commons.io.FileUtils.forceMkdir(outputFolder);

            // The order file is read only when Kryo is present, so deployments without Kryo need
            // no kryo-order.properties file.
            if (kryoAvailable) {
                try (InputStream is = new FileInputStream(confDirPath + File.separator + "kryo-order.properties"))
                {
                    kryoOrderProperties.load(is);
                }
            }
        } catch (IOException e) {
            throw new MLException(e.getMessage(),e);
        }

        // The global serializables are registered first, then each algorithm's own list, all with
        // the same ordering properties.
        if (kryoAvailable) {
            JSONObject globalKryoConfig = FileUtils.convertFileToJson(confDirPath+ File.separator  +"kryo-default-serializable.json");
            KryoWrapper.init(globalKryoConfig.getJSONArray("kryoSerializableObjects"), kryoOrderProperties);
            // Entries without a kryoSerializableObjects key, or with a null value, are skipped.
            jArray.forEach(item ->{
                JSONObject jsonObject = (JSONObject) item;
                if(!jsonObject.isNull("kryoSerializableObjects")){
                    JSONArray serializables = jsonObject.getJSONArray("kryoSerializableObjects");
                    try {
                        KryoWrapper.init(serializables,kryoOrderProperties);
                    } catch (MLException e) {
                        // forEach takes a Consumer, which cannot throw the checked MLException, so
                        // it is wrapped; it escapes initialize unwrapped as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            LOGGER.log(Level.INFO, "Kryo not found on classpath; skipping Kryo initialization.");
        }

        LOGGER.log(Level.INFO,"Initializing the Algorithm...");
        // Each subsystem gets the same jArray, and they run in this fixed order.
        Algorithm.initialize(jArray);

        LOGGER.log(Level.INFO,"Initializing the Trainer...");
        Trainer.initialize(jArray);

        LOGGER.log(Level.INFO,"Initializing the Query...");
        Query.initialize(jArray);

        LOGGER.log(Level.INFO,"Initializing the Exceutor...");
        Executor.initialize(jArray);

        LOGGER.log(Level.INFO,"Initializing the MLTools...");
        MLToolTypes.initialize();

        LOGGER.log(Level.INFO, "ConfManager Intialized SuccessFully...");
    }

    /**
     * Probes by class name only, so the class need not be referenced at compile time.
     */
    private static boolean isKryoAvailable() {
        try {
            Class.forName("com.esotericsoftware.kryo.Kryo");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getAppHomePath() { return appHomePath; }

    public static String getConfDirPath() {
        return confDirPath;
    }

    public static String getModelStoragePath() { return modelStoragePath; }

    public static String getResourceDirPath() {
        return resourceDirPath;
    }
}
