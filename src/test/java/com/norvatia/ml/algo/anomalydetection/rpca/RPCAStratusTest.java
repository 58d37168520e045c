/*
 * Runs the same train, query, update and delete path as the Redis tests, but on Storage.STRATUS.
 * Before each step, the test deletes the local model folder. That way each read comes through
 * FileStorageHandler.fetchData and an unzip, not from files left on disk. Inputs come from
 * RPCAJobsTest.series and RPCAJobsTest.data, so the stored contents can be compared with the Redis
 * case. The boot method starts StandIns before TestBoot.boot, and every job is owned by ZUID.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.storage.StandIns;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "ad" jobs on Storage.STRATUS, served by the object-store stand-ins.
 */
class RPCAStratusTest {

    /** An owner the stand-ins resolve. */
    private static final String ZUID = "user1";

    private static Algorithm ad;

    @BeforeAll
    static void boot() throws Exception {
        // StandIns.start runs before TestBoot.boot.
        StandIns.start();
        TestBoot.boot();
        ad = Algorithm.getAlgorithm("ad");
    }

    /** Drops the local copy and reads the stored series back from the store. */
    private static List<String> fetched(String modelId) throws MLException {
        // Removing the local folder first means the list read below comes from fetchData and not
        // from an earlier copy.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        FileStorageHandler.getImplementation().fetchData(modelId, ZUID);
        // The fetched data arrives as a zip next to the data folder and is unpacked into it before
        // the file is read.
        FileUtils.unzipFolder(MLFiles.getModelDataFolderPath(modelId) + ".zip", MLFiles.getModelDataFolderPath(modelId));
        return FileUtils.convertFileToList(MLFiles.getModelDataFilePath(modelId));
    }

    @Test
    void trainQueryUpdateDeleteOnStratus() throws MLException {
        String modelId = "rpca-stratus";
        ModelKey key = new ModelKey(ad, ZUID, modelId);
        List<String> history = RPCAJobsTest.series(0, 72, 21);
        history.set(40, "150");
        JSONObject trained = Trainer.getTrainer(ad).train(new TrainerParameters(key, RPCAJobsTest.data("TRAIN", "trainList", history)), new RPCAParameters(), Storage.STRATUS);
        System.out.println("STRATUS train: " + trained);
        assertEquals(modelId, trained.getString("modelId"));
        // Only the presence of trainingTime is checked, since its value changes from run to run.
        assertTrue(trained.has("trainingTime"));
        List<String> model = fetched(modelId);
        assertEquals(72, model.size());
        // The spike of 150 at 40 is stored replaced, below 130.
        assertTrue(Double.parseDouble(model.get(40)) < 130);

        // The local copy is cleared so the query has to load the model from the store.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        List<String> query = RPCAJobsTest.series(72, 3, 22);
        query.set(0, "40");
        RPCAParameters parameters = new RPCAParameters(new JSONObject().put("filterAnomaliesBelow", "0.2"));
        JSONObject result = Query.getQuery(ad).query(new QueryParameters(key, RPCAJobsTest.data("QUERY", "queryList", query)), parameters, Storage.STRATUS).toJSON().getJSONObject(0);
        System.out.println("STRATUS query: " + result);
        assertEquals("[0]", result.getJSONArray("lowerAnomalies").toString());
        model = fetched(modelId);
        assertEquals(75, model.size());
        // Position 72 is the first query point, the dip, which is stored as its expected value; 72
        // + 3 points gives 75.
        assertEquals(result.getJSONObject("explanation").getJSONObject("0").getDouble("Expected"), Double.parseDouble(model.get(72)), 1e-9);

        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        JSONObject updated = Trainer.getTrainer(ad).update(new TrainerParameters(key, RPCAJobsTest.data("UPDATE", "updateList", RPCAJobsTest.series(75, 2, 23))), new RPCAParameters(), UpdateType.APPEND, Storage.STRATUS);
        assertEquals("Model updated", updated.getString("message"));
        // The APPEND update adds 2 points: 75 + 2 = 77.
        assertEquals(77, fetched(modelId).size());

        assertEquals("Model deleted", Trainer.getTrainer(ad).delete(key, new RPCAParameters(), Storage.STRATUS).getString("message"));
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        // Querying the deleted model must throw; its status and message are printed, not asserted.
        MLException gone = assertThrows(MLException.class, () -> Query.getQuery(ad).query(new QueryParameters(key, RPCAJobsTest.data("QUERY", "queryList", query)), parameters, Storage.STRATUS));
        System.out.println("STRATUS query after delete: " + gone.getStatusCode() + " " + gone.getMessage());
    }
}
