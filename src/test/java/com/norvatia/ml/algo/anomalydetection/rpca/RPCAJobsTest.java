/*
 * End-to-end tests of the "ad" algorithm on Redis, going through the Trainer and Query registries.
 * Each case trains under a fresh ModelKey and reads the stored Redis list back with lrange. It
 * then checks how queries, updates, deletes and exports change that list. The static helpers
 * series and data are also used by the other test classes in this package, so they build inputs
 * the same way. The boot method must run first, because it boots TestBoot and resolves the "ad"
 * algorithm.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "ad" jobs as a caller runs them through the registries.
 */
class RPCAJobsTest {

    /**
     * Resolved once in boot and shared by every case in the class.
     */
    private static Algorithm ad;

    @BeforeAll
    static void boot() throws MLException {
        TestBoot.boot();
        ad = Algorithm.getAlgorithm("ad");
    }

    /** A daily cycle of 24 points around 100 with small noise. */
    static List<String> series(int from, int count, long seed) {
        // A fixed seed gives the same points on every run.
        Random random = new Random(seed);
        List<String> points = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            // The phase uses the absolute index i, so series(96, 4, ...) continues where series(0,
            // 96, ...) ends. For example, at i = 6, sin(pi/2) = 1 gives about 110 plus noise,
            // rounded to two decimals.
            points.add(String.valueOf(Math.round((100 + 10 * Math.sin(2 * Math.PI * i / 24) + random.nextGaussian()) * 100) / 100.0));
        }
        return points;
    }

    static Data data(String method, String key, List<String> points) {
        // Builds the request body with the method and the points, written as a JSON array string
        // under the given key.
        return Data.getData(Algorithm.getAlgorithm("ad"), new JSONObject().put("method", method).put(key, new JSONArray(points).toString()));
    }

    static List<String> stored(ModelKey key) {
        // The range 0 to -1 reads the whole Redis list.
        return Redis.getCluster().lrange(key.generateRedisKey(), 0, -1);
    }

    static ModelKey train(String modelId, List<String> points, RPCAParameters parameters) throws MLException {
        ModelKey key = new ModelKey(ad, "rpca-user", modelId);
        // Deletes the key first so each training starts from an empty list, whatever a previous
        // run left.
        Redis.getCluster().del(key.generateRedisKey());
        Trainer.getTrainer(ad).train(new TrainerParameters(key, data("TRAIN", "trainList", points)), parameters, Storage.REDIS);
        return key;
    }

    @Test
    void trainQueryUpdateDeleteOnRedis() throws MLException {
        List<String> history = series(0, 96, 1);
        history.set(30, "160");
        history.set(60, "45");
        ModelKey key = train("rpca-jobs", history, new RPCAParameters());

        // Training stores the cleaned series: the planted spike and dip are replaced.
        List<String> model = stored(key);
        assertEquals(96, model.size());
        // The bounds 130 and 70 only show that 160 and 45 were pulled back toward the cycle.
        assertTrue(Double.parseDouble(model.get(30)) < 130, model.get(30));
        assertTrue(Double.parseDouble(model.get(60)) > 70, model.get(60));

        List<String> query = series(96, 4, 2);
        query.set(2, "175");
        // retain set to false leaves the stored series as it was after training.
        RPCAParameters parameters = new RPCAParameters(new JSONObject().put("filterAnomaliesBelow", "0.2").put("retain", "false"));
        JSONObject result = Query.getQuery(ad).query(new QueryParameters(key, data("QUERY", "queryList", query)), parameters, Storage.REDIS).toJSON().getJSONObject(0);
        System.out.println("query: " + result);
        // Indices count within the query, so the spike at query position 2 is reported as 2.
        assertEquals("[2]", result.getJSONArray("anomalies").toString());
        assertEquals("[2]", result.getJSONArray("upperAnomalies").toString());
        JSONObject explained = result.getJSONObject("explanation").getJSONObject("2");
        assertEquals(175, explained.getDouble("Actual"));
        assertTrue(explained.getDouble("Expected") < 120);
        assertTrue(explained.getDouble("DeviationPercentage") > 40);
        assertEquals(1.0, explained.getDouble("ContextualSignificance"), 1e-6);
        // Still 96 entries, because retain was off.
        assertEquals(96, stored(key).size());

        // An APPEND update adds the 5 points as they are: 96 + 5 = 101.
        JSONObject updated = Trainer.getTrainer(ad).update(new TrainerParameters(key, data("UPDATE", "updateList", series(96, 5, 3))), new RPCAParameters(), UpdateType.APPEND, Storage.REDIS);
        assertEquals("Model updated", updated.getString("message"));
        assertEquals(101, stored(key).size());

        Trainer.getTrainer(ad).delete(key, new RPCAParameters(), Storage.REDIS);
        assertTrue(stored(key).isEmpty());
        // After the delete, a query on the same key fails with MODEL_NOT_FOUND.
        MLException missing = assertThrows(MLException.class, () -> Query.getQuery(ad).query(new QueryParameters(key, data("QUERY", "queryList", query)), new RPCAParameters(), Storage.REDIS));
        assertEquals(StatusCode.MODEL_NOT_FOUND, missing.getStatusCode());
    }

    @Test
    void retainDirectReplacesAnomaliesAndAverageKeepsTheMean() throws MLException {
        ModelKey key = train("rpca-retain", series(0, 72, 4), new RPCAParameters());

        List<String> query = series(72, 3, 5);
        query.set(1, "30");
        // Without a retain key, the query points are stored with anomalies replaced.
        RPCAParameters direct = new RPCAParameters(new JSONObject().put("filterAnomaliesBelow", "0.2"));
        JSONObject result = Query.getQuery(ad).query(new QueryParameters(key, data("QUERY", "queryList", query)), direct, Storage.REDIS).toJSON().getJSONObject(0);
        assertEquals("[1]", result.getJSONArray("lowerAnomalies").toString());
        List<String> model = stored(key);
        assertEquals(75, model.size());
        // Position 73 is 72 + 1, the dip, which is stored as its expected value; position 74 keeps
        // the raw point.
        assertEquals(result.getJSONObject("explanation").getJSONObject("1").getDouble("Expected"), Double.parseDouble(model.get(73)), 1e-9);
        assertEquals(Double.parseDouble(query.get(2)), Double.parseDouble(model.get(74)), 1e-9);

        List<String> burst = List.of("100", "102", "104", "106");
        // retainMode AVERAGE appends one point, the mean of the query: (100 + 102 + 104 + 106) / 4
        // = 103, so the list grows from 75 to 76.
        RPCAParameters average = new RPCAParameters(new JSONObject().put("retainMode", "AVERAGE").put("filterAnomaliesBelow", "0.2"));
        Query.getQuery(ad).query(new QueryParameters(key, data("QUERY", "queryList", burst)), average, Storage.REDIS);
        model = stored(key);
        assertEquals(76, model.size());
        assertEquals(103.0, Double.parseDouble(model.get(75)), 1e-9);
    }

    @Test
    void windowKeepsTheNewestPointsInRedis() throws MLException {
        // A window of 50 caps the list, so 60 training points leave 50 stored.
        RPCAParameters windowed = new RPCAParameters(new JSONObject().put("window", "50").put("smoothen", "false"));
        ModelKey key = train("rpca-window", series(0, 60, 6), windowed);
        List<String> model = stored(key);
        assertEquals(50, model.size());

        // One point over the window pops one entry; three over it rebuild the list.
        List<String> one = series(60, 1, 7);
        Query.getQuery(ad).query(new QueryParameters(key, data("QUERY", "queryList", one)), windowed, Storage.REDIS);
        assertEquals(50, stored(key).size());
        // The old first entry is gone, so the new head is the old second entry.
        assertEquals(model.get(1), stored(key).get(0));
        assertEquals(Double.parseDouble(one.get(0)), Double.parseDouble(stored(key).get(49)), 1e-9);

        List<String> three = series(61, 3, 8);
        Query.getQuery(ad).query(new QueryParameters(key, data("QUERY", "queryList", three)), windowed, Storage.REDIS);
        assertEquals(50, stored(key).size());
        // After the rebuild, the list is still 50 long and ends with the last query point.
        assertEquals(Double.parseDouble(three.get(2)), Double.parseDouble(stored(key).get(49)), 1e-9);
    }

    @Test
    void seasonKeyRetainKeepsOneCopyOfTheSeries() throws MLException {
        RPCAParameters seasonal = new RPCAParameters(new JSONObject().put("seasonKey", "1").put("smoothen", "false"));
        ModelKey key = train("rpca-season", series(0, 40, 9), seasonal);
        Query.getQuery(ad).query(new QueryParameters(key, data("QUERY", "queryList", series(40, 2, 10))), seasonal, Storage.REDIS);
        // With seasonKey set, the query is stored once: 40 + 2 = 42.
        assertEquals(42, stored(key).size());
    }

    @Test
    void exportReturnsTheStoredSeries() throws MLException {
        ModelKey key = train("rpca-export", series(0, 30, 11), new RPCAParameters());
        // The export is looked up by modelId and owner, and it returns the stored list under
        // "data".
        JSONArray exported = RPCATrainer.exportModel("rpca-export", "rpca-user").toJSON();
        assertEquals(new JSONArray(stored(key)).toString(), exported.getJSONObject(0).getJSONArray("data").toString());

        // With the Redis list removed, the export fails with MODEL_NOT_FOUND.
        Redis.getCluster().del(key.generateRedisKey());
        MLException missing = assertThrows(MLException.class, () -> RPCATrainer.exportModel("rpca-export", "rpca-user"));
        assertEquals(StatusCode.MODEL_NOT_FOUND, missing.getStatusCode());
    }

    @Test
    void parametersSurviveAJsonRoundTrip() throws MLException {
        // A default instance must serialize the same after going through its own JSON constructor.
        assertEquals(new RPCAParameters().toJSON().toString(), new RPCAParameters(new RPCAParameters().toJSON()).toJSON().toString());
        // Numeric settings are written as strings, so queryPoints comes back as "3".
        assertEquals("3", new RPCAParameters(new RPCAParameters().setQueryPoints(3).toJSON()).toJSON().getString("queryPoints"));
    }

    @Test
    void badRequests() {
        // A negative window is rejected when the parameters are built, before any job runs.
        MLException negativeWindow = assertThrows(MLException.class, () -> new RPCAParameters(new JSONObject().put("window", "-1")));
        assertEquals(StatusCode.BAD_REQUEST, negativeWindow.getStatusCode());
        MLException empty = assertThrows(MLException.class, () -> train("rpca-empty", new ArrayList<>(), new RPCAParameters()));
        assertEquals(StatusCode.BAD_REQUEST, empty.getStatusCode());
        RPCAParameters both = new RPCAParameters().setAsCount(true).setAsPercentage(true);
        // The training runs inside the lambda with both flags set, and the call chain must end in
        // BAD_REQUEST.
        MLException countAndPercentage = assertThrows(MLException.class, () -> Query.getQuery(ad).query(new QueryParameters(train("rpca-flags", series(0, 30, 12), both), data("QUERY", "queryList", series(30, 2, 13))), both, Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, countAndPercentage.getStatusCode());
    }
}
