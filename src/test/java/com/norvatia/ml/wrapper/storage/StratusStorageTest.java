/*
 * Drives EMA and template generation models through the Trainer and Query registries with
 * Storage.STRATUS. The local model folder is deleted between steps, so each update, query or fetch
 * must read the model back from the object store. Other tests check that a missing model and a
 * model of another algorithm are refused with BAD_REQUEST. A final test checks that a 502 from an
 * HTTPS server put in the store's place is reported with its status.
 */
package com.norvatia.ml.wrapper.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.ema.EMAModel;
import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters;
import com.norvatia.ml.loganalytics.templategeneration.TemplateGenerationParameters;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusClient;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.conf.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HttpsStandIn;

/**
 * Models kept in the object store (Storage.STRATUS), served by the stand-ins, as a caller drives
 * them through the registries.
 */
class StratusStorageTest {

    private static final String ZUID = "user1";

    @BeforeAll
    static void boot() throws Exception {
        // StandIns.start runs before TestBoot so that the servers are up before anything loads
        // StratusClient.
        StandIns.start();
        TestBoot.boot();
    }

    private static Data data(Algorithm algorithm, String method, String key, List<String> lines) {
        // The lines go under the given key as a JSON array rendered to a string, and the
        // algorithm's registry picks the Data class.
        return Data.getData(algorithm, new JSONObject().put("method", method).put(key, new JSONArray(lines).toString()));
    }

    /** Hourly "timestamp,value" lines, epoch milliseconds. */
    private static List<String> points(long start, int hours) {
        List<String> lines = new ArrayList<>();
        for (int h = 0; h < hours; h++) {
            // Values 10 + h % 24 repeat every 24 hours.
            lines.add((start + h * 3600_000L) + "," + (10 + h % 24));
        }
        return lines;
    }

    /** Log lines of two kinds, logins of several users and disk alerts of several hosts. */
    private static List<String> logs(int logins, int alerts) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < logins; i++) {
            // Login lines differ only in user and address, and alert lines only in host and
            // number, which the training test expects to give two templates.
            lines.add("user u" + (i % 5) + " logged in from 10.0.0." + i);
        }
        for (int i = 0; i < alerts; i++) {
            lines.add("disk usage on host" + (i % 3) + " above " + (80 + i) + " percent");
        }
        return lines;
    }

    /** Removes the local copy, so what follows can only read the model from the store. */
    private static void dropLocal(String modelId) {
        // Deleting the local folder leaves the object store as the only copy of the model.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
    }

    @Test
    void emaTrainUpdateDeleteOnStratus() throws MLException {
        Algorithm ema = Algorithm.getAlgorithm("ema");
        ModelKey key = new ModelKey(ema, ZUID, "storage-ema");
        Trainer trainer = Trainer.getTrainer(ema);
        long start = 1704067200000L;
        // The model is trained on 72 hourly points, hours 0 to 71.
        JSONObject trained = trainer.train(new TrainerParameters(key, data(ema, "TRAIN", "trainList", points(start, 72))), new EMAParameters(), Storage.STRATUS);
        System.out.println("EMA train: " + trained);
        assertEquals("storage-ema", trained.getString("modelId"));

        dropLocal("storage-ema");
        // The update appends 24 more hours, 72 to 95, to a model that must first be fetched from
        // the store.
        JSONObject updated = trainer.update(new TrainerParameters(key, data(ema, "UPDATE", "updateList", points(start + 72 * 3600_000L, 24))), new EMAParameters(), UpdateType.APPEND, Storage.STRATUS);
        System.out.println("EMA update: " + updated);
        assertTrue(updated.has("updateTime"));

        dropLocal("storage-ema");
        FileStorageHandler store = FileStorageHandler.getImplementation();
        // The model is fetched as a zip to the model zip path, then unzipped into the model folder
        // so that Kryo can read the EMAModel file.
        store.fetchModel("storage-ema", ZUID);
        store.unzipFolder(MLFiles.getModelZipPath("storage-ema"), MLFiles.getModelModelFolderPath("storage-ema"));
        EMAModel stored = KryoWrapper.fileToObject(MLFiles.getEMAModelPath("storage-ema"), EMAModel.class);
        // Hour 95 is 72 + 24 - 1, so the stored model includes the appended points.
        assertEquals(start + 95 * 3600_000L, stored.getLastTimestamp());

        assertEquals("Model deleted", trainer.delete(key, new EMAParameters(), Storage.STRATUS).getString("message"));
        // After the delete, fetching the model from the store fails with BAD_REQUEST.
        MLException gone = assertThrows(MLException.class, () -> store.fetchModel("storage-ema", ZUID));
        assertEquals(StatusCode.BAD_REQUEST, gone.getStatusCode());
    }

    @Test
    void templateGenerationTrainUpdateQueryDeleteOnStratus() throws MLException {
        Algorithm tg = Algorithm.getAlgorithm("templategeneration");
        ModelKey key = new ModelKey(tg, ZUID, "storage-tg");
        Trainer trainer = Trainer.getTrainer(tg);
        TemplateGenerationParameters params = new TemplateGenerationParameters(new JSONObject());
        // Training uses 40 login lines and 20 alert lines.
        JSONObject trained = trainer.train(new TrainerParameters(key, data(tg, "TRAIN", "trainList", logs(40, 20))), params, Storage.STRATUS);
        System.out.println("Template train: " + trained);
        assertEquals(2, trained.getJSONArray("Templates").length());

        dropLocal("storage-tg");
        JSONObject updated = trainer.update(new TrainerParameters(key, data(tg, "UPDATE", "updateList", logs(20, 10))), params, UpdateType.APPEND, Storage.STRATUS);
        System.out.println("Template update: " + updated);
        // The stored model was fetched back and grown: 40 + 20 logins, 20 + 10 alerts.
        assertEquals(60, updated.getJSONArray("Templates:").getJSONObject(0).getInt("TotalCount"));
        // The update response lists templates under "Templates:" with a colon, unlike the
        // "Templates" key of the train response.
        assertEquals(30, updated.getJSONArray("Templates:").getJSONObject(1).getInt("TotalCount"));

        dropLocal("storage-tg");
        // The query sends 4 logins and 40 alerts, 44 lines in all. The first object of the answer
        // carries that total.
        JSONArray answer = Query.getQuery(tg).query(new QueryParameters(key, data(tg, "QUERY", "queryList", logs(4, 40))), params, Storage.STRATUS).toJSON();
        System.out.println("Template query: " + answer);
        assertEquals(44, answer.getJSONObject(0).getInt("TotalCount"));
        JSONObject anomalies = new JSONObject();
        // optString gives an empty string for any template without CountBasedAnomaly, so the map
        // gets one entry per template.
        answer.getJSONObject(1).getJSONArray("Templates").forEach(t -> anomalies.put(((JSONObject) t).getString("Template"), ((JSONObject) t).optString("CountBasedAnomaly")));
        // 4 logins against 60 stored are expected to be flagged Lower, and 40 alerts against 30
        // stored Upper.
        assertEquals("Lower", anomalies.getString("user * logged in from *"));
        assertEquals("Upper", anomalies.getString("disk usage on * above * percent"));

        assertEquals("Model deleted", trainer.delete(key, params, Storage.STRATUS).getString("message"));
    }

    @Test
    void missingModelAndModelOfAnotherAlgorithmAreRefused() throws MLException {
        Algorithm tg = Algorithm.getAlgorithm("templategeneration");
        Algorithm ema = Algorithm.getAlgorithm("ema");
        TemplateGenerationParameters params = new TemplateGenerationParameters(new JSONObject());
        // storage-none is never trained, so the store has nothing to return and the message is
        // "Model not found".
        MLException missing = assertThrows(MLException.class, () -> Query.getQuery(tg)
                .query(new QueryParameters(new ModelKey(tg, ZUID, "storage-none"), data(tg, "QUERY", "queryList", logs(1, 1))), params, Storage.STRATUS));
        assertEquals(StatusCode.BAD_REQUEST, missing.getStatusCode());
        assertEquals("Model not found", missing.getMessage());

        ModelKey emaKey = new ModelKey(ema, ZUID, "storage-other");
        // An EMA model is stored under the id that the template trainer is then asked to update.
        Trainer.getTrainer(ema).train(new TrainerParameters(emaKey, data(ema, "TRAIN", "trainList", points(1704067200000L, 48))), new EMAParameters(), Storage.STRATUS);
        dropLocal("storage-other");
        // Updating that id with the template generation trainer must fail with BAD_REQUEST.
        MLException mismatch = assertThrows(MLException.class, () -> Trainer.getTrainer(tg)
                .update(new TrainerParameters(new ModelKey(tg, ZUID, "storage-other"), data(tg, "UPDATE", "updateList", logs(2, 2))), params, UpdateType.APPEND, Storage.STRATUS));
        System.out.println("Mismatch: " + mismatch.getMessage());
        assertEquals(StatusCode.BAD_REQUEST, mismatch.getStatusCode());
        // The EMA model is removed from the store so that later runs start clean.
        Trainer.getTrainer(ema).delete(emaKey, new EMAParameters(), Storage.STRATUS);
    }

    /** A gateway in front of the store answers 502 without the store's x-sts-request-id header. */
    @Test
    void gatewayErrorWithoutRequestIdIsReported() throws Exception {
        // The configured store domain is saved so the finally block can restore it.
        String store = Configuration.getString(StratusClient.STRATUS_DOMAIN);
        Configuration.setString("storage-test.gateway", "store.test");
        // HttpsStandIn.serve starts an HTTPS server from the storage-test.gateway setting that
        // answers every request with 502.
        HttpsServer gateway = HttpsStandIn.serve("storage-test.gateway", exchange -> {
            // A length of -1 tells HttpExchange to send no response body.
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        // The setting is read again after serving starts, so the domain points at whatever address
        // serve leaves in it.
        Configuration.setString(StratusClient.STRATUS_DOMAIN, Configuration.getString("storage-test.gateway"));
        try {
            MLException failed = assertThrows(MLException.class, () -> FileStorageHandler.getImplementation().fetchModel("storage-gateway", ZUID));
            // fetchModel fails when getting the object, and the message carries the 502.
            assertEquals("Cannot get object from bucket; status :502", failed.getMessage());
            failed = assertThrows(MLException.class, () -> FileStorageHandler.getImplementation().persistModel("storage-gateway", ZUID));
            // persistModel fails earlier, at the bucket check, with the same status.
            assertEquals("Cannot check bucket; status :502", failed.getMessage());
        } finally {
            // The store domain is restored in finally so that later tests reach the store even if
            // an assertion failed.
            Configuration.setString(StratusClient.STRATUS_DOMAIN, store);
            gateway.stop(0);
        }
    }
}
