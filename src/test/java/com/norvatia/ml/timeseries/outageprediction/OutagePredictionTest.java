/*
 * Drives the outageprediction algorithm end to end through the wrapper API. Each test trains a
 * model on an episode JSON, appends timestamped update episodes, queries with a further episode
 * and deletes the model, on Redis or Stratus storage. Episodes are nested JSON of data centre,
 * level and metric values, and some carry C counts and M member lists with ID fields. Assertions
 * cover the currentPredictions tree, proofs keyed by update timestamp, key and cache removal, and
 * BAD_REQUEST for missing models or unparseable episodes.
 */
package com.norvatia.ml.timeseries.outageprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.norvatia.ml.wrapper.storage.StandIns;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OutagePredictionTest {

    /**
     * Set once in boot and shared by every helper and test, so nothing here may run before boot.
     */
    private static Algorithm outage;

    @BeforeAll
    static void boot() throws Exception {
        StandIns.start();
        TestBoot.boot();
        // Fetched only after storage is started and the wrapper is booted; no test boots again
        // itself.
        outage = Algorithm.getAlgorithm("outageprediction");
    }

    /**
     * Wraps an episode as Data for the algorithm: method names the operation (TRAIN, UPDATE or
     * QUERY) and key is the field that operation reads, e.g. trainEpisode for TRAIN. The episode
     * goes in as a plain string and is not parsed here, so a non-JSON episode reaches the
     * algorithm and is refused there (see missingModelAndBadEpisodeAreRefused).
     */
    private static Data episode(String method, String key, String episode) {
        return Data.getData(outage, new JSONObject().put("method", method).put(key, episode));
    }

    /**
     * Two servers, each with one level A holding cpu and a fixed mem of 70 and 40; the doubles are
     * concatenated in Java's form, so servers(90, 20) writes cpu 90.0 and 20.0.
     */
    private static String servers(double cpu1, double cpu2) {
        return "{\"datacenter\":{\"server1\":{\"A\":{\"cpu\":" + cpu1 + ",\"mem\":70}},\"server2\":{\"A\":{\"cpu\":" + cpu2 + ",\"mem\":40}}}}";
    }

    @Test
    void trainUpdateQueryDeleteOnRedis() throws MLException {
        trainUpdateQueryDelete(Storage.REDIS);
    }

    @Test
    void trainUpdateQueryDeleteOnStratus() throws MLException {
        trainUpdateQueryDelete(Storage.STRATUS);
    }

    /**
     * Shared flow for both storages: train, five appends, one query, then delete, after which the
     * Redis key derived from the ModelKey must no longer exist.
     */
    private void trainUpdateQueryDelete(Storage storage) throws MLException {
        ModelKey key = new ModelKey(outage, "user1", "outage-" + storage);
        Trainer trainer = Trainer.getTrainer(outage);
        OutagePredictionParameters params = new OutagePredictionParameters();
        // train answers with the modelId of the key it was given.
        assertEquals(key.getModelId(), trainer.train(new TrainerParameters(key, episode("TRAIN", "trainEpisode", servers(0, 0))), params, storage).getString("modelId"));
        for (int i = 0; i < 5; i++) {
            // A new parameter object per append gives each its own timestamp, one minute apart: i
            // = 0..4 adds 0 to 240000 ms, with server1 cpu 90 to 94 and server2 20 to 24. The last
            // object stays in params and is reused for the query and the delete.
            params = new OutagePredictionParameters(new JSONObject().put("timestamp", 1704067200000L + i * 60000L));
            trainer.update(new TrainerParameters(key, episode("UPDATE", "updateEpisode", servers(90 + i, 20 + i))), params, UpdateType.APPEND, storage);
        }
        // server1 carries an ID: a level that is not numerical is still reported under its name.
        String query = servers(92, 21).replace("\"mem\":70}}", "\"mem\":70},\"ID\":\"host-a\"}");
        // The query returns a JSON array; its first element holds currentPredictions and proofs.
        JSONObject result = Query.getQuery(outage).query(new QueryParameters(key, episode("QUERY", "queryEpisode", query)), params, storage).toJSON().getJSONObject(0);
        JSONObject datacenter = result.getJSONObject("currentPredictions").getJSONObject("datacenter");
        assertTrue(datacenter.getJSONObject("server1").has("cpu") && result.has("proofs"));

        assertEquals("Model deleted", trainer.delete(key, params, storage).getString("message"));
        // Checks that the stored key is really gone, not only that delete reported success.
        assertTrue(!Redis.getCluster().exists(key.generateRedisKey().getBytes()));
    }

    @Test
    void numericalLevelGivesPredictionsByIdAndProofs() throws MLException {
        ModelKey key = new ModelKey(outage, "user1", "outage-numerical");
        Trainer trainer = Trainer.getTrainer(outage);
        // Trained on a plain level only; the updates then send servers as a numerical level, a
        // count C of 2 and an M list whose members each carry their own A block and an ID.
        trainer.train(new TrainerParameters(key, episode("TRAIN", "trainEpisode", "{\"dc\":{\"servers\":{\"A\":{\"cpu\":0}}}}")), new OutagePredictionParameters(), Storage.REDIS);
        String hosts = "{\"dc\":{\"servers\":{\"C\":2,\"M\":[{\"A\":{\"cpu\":90},\"ID\":\"h1\"},{\"A\":{\"cpu\":80},\"ID\":\"h2\"}]}}}";
        for (int i = 0; i < 3; i++) {
            trainer.update(new TrainerParameters(key, episode("UPDATE", "updateEpisode", hosts)), new OutagePredictionParameters().setTimestamp(1704067200000L + i * 60000L), UpdateType.APPEND, Storage.REDIS);
        }
        JSONObject result = Query.getQuery(outage).query(new QueryParameters(key, episode("QUERY", "queryEpisode", hosts)), new OutagePredictionParameters(), Storage.REDIS).toJSON().getJSONObject(0);
        // Under a numerical level the predictions are keyed by member ID, here h2.
        assertTrue(result.getJSONObject("currentPredictions").getJSONObject("dc").getJSONObject("servers").has("h2"));
        // Three appends at three timestamps give three proof entries.
        assertEquals(3, result.getJSONObject("proofs").length());
        trainer.delete(key, new OutagePredictionParameters(), Storage.REDIS);
    }

    // Data centre dc: the given db block, then a web pool of four hosts (C) of which two run hot, sent as M entries with ID.
    private static String pool(String db) {
        // The db block is spliced in as a raw prefix, so a non-empty block must end in a comma;
        // pool("") leaves web as the only level.
        return "{\"dc\":{" + db + "\"web\":{\"C\":4,\"M\":[{\"A\":{\"cpu\":90},\"ID\":\"h1\"},{\"A\":{\"cpu\":90},\"ID\":\"h2\"}]}}}";
    }

    /**
     * Trains on plain db and web levels with cpu 0, appends the update episode three times one
     * minute apart, queries, and deletes the model before returning so none outlives its test. The
     * result is the first element of the query answer.
     */
    private static JSONObject trainUpdateQuery(String id, String update, String query) throws MLException {
        ModelKey key = new ModelKey(outage, "user1", id);
        Trainer trainer = Trainer.getTrainer(outage);
        trainer.train(new TrainerParameters(key, episode("TRAIN", "trainEpisode", "{\"dc\":{\"db\":{\"A\":{\"cpu\":0}},\"web\":{\"A\":{\"cpu\":0}}}}")), new OutagePredictionParameters(), Storage.REDIS);
        for (int i = 0; i < 3; i++) {
            trainer.update(new TrainerParameters(key, episode("UPDATE", "updateEpisode", update)), new OutagePredictionParameters().setTimestamp(1704067200000L + i * 60000L), UpdateType.APPEND, Storage.REDIS);
        }
        JSONObject result = Query.getQuery(outage).query(new QueryParameters(key, episode("QUERY", "queryEpisode", query)), new OutagePredictionParameters(), Storage.REDIS).toJSON().getJSONObject(0);
        trainer.delete(key, new OutagePredictionParameters(), Storage.REDIS);
        return result;
    }

    @Test
    void plainAndNumericalLevelsMatchTogether() throws MLException {
        String hot = pool("\"db\":{\"A\":{\"cpu\":90}},");
        JSONObject result = trainUpdateQuery("outage-plain-and-pool", hot, hot);
        JSONObject dc = result.getJSONObject("currentPredictions").getJSONObject("dc");
        assertTrue(dc.getJSONObject("db").has("cpu") && dc.getJSONObject("web").has("h2"));
        assertEquals(0.5, dc.getJSONObject("db").getDouble("cpu"), 1e-3);
        // Proofs are keyed by the update timestamp as a string; the first append must name db and
        // both web member IDs.
        JSONObject proof = result.getJSONObject("proofs").getJSONObject("1704067200000").getJSONObject("dc");
        assertTrue(proof.has("db") && proof.getJSONArray("web").toList().containsAll(List.of("h1", "h2")));
    }

    @Test
    void updateWithIdOnTrainedLevelIsLearned() throws MLException {
        // db was trained as a plain level, but the updates give it ID db-1, and the query leaves
        // db out. The proof at the first timestamp must still list db-1 under db, so the ID was
        // taken from the updates.
        JSONObject result = trainUpdateQuery("outage-trained-id", pool("\"db\":{\"A\":{\"cpu\":90},\"ID\":\"db-1\"},"), pool(""));
        assertEquals(List.of("db-1"), result.getJSONObject("proofs").getJSONObject("1704067200000").getJSONObject("dc").getJSONArray("db").toList());
    }

    private static String hosts(String... pools) {
        StringBuilder dc = new StringBuilder();
        // One numerical pool per name, count 2, with a single member whose ID is the name plus 1;
        // hosts("a", "c") gives pool a with member a1 and pool c with member c1. substring(1)
        // drops the leading comma.
        for (String p : pools) dc.append(",\"").append(p).append("\":{\"C\":2,\"M\":[{\"A\":{\"cpu\":90},\"ID\":\"").append(p).append("1\"}]}");
        return "{\"dc\":{" + dc.substring(1) + "}}";
    }

    @Test
    void proofsNameOnlyTimestampsMatchedByEveryPool() throws MLException {
        ModelKey key = new ModelKey(outage, "user1", "outage-disjoint");
        Trainer trainer = Trainer.getTrainer(outage);
        trainer.train(new TrainerParameters(key, episode("TRAIN", "trainEpisode", "{\"dc\":{\"a\":{\"A\":{\"cpu\":0}}}}")), new OutagePredictionParameters(), Storage.REDIS);
        // The first update holds pools a and c, the second b and c. The query asks for a, b and c,
        // and no single timestamp has all three, so proofs must be empty.
        String[][] episodes = {{"a", "c"}, {"b", "c"}};
        for (int i = 0; i < 2; i++) {
            trainer.update(new TrainerParameters(key, episode("UPDATE", "updateEpisode", hosts(episodes[i]))), new OutagePredictionParameters().setTimestamp(1704067200000L + i * 60000L), UpdateType.APPEND, Storage.REDIS);
        }
        JSONObject result = Query.getQuery(outage).query(new QueryParameters(key, episode("QUERY", "queryEpisode", hosts("a", "b", "c"))), new OutagePredictionParameters(), Storage.REDIS).toJSON().getJSONObject(0);
        assertEquals(0, result.getJSONObject("proofs").length());
        trainer.delete(key, new OutagePredictionParameters(), Storage.REDIS);
    }

    @Test
    void stratusTrainAndDeleteDropTheQueryCache() throws MLException {
        // After train and one update the query predicts under datacenter. Retraining on the cpu 0
        // episode must give empty predictions, so the earlier answer is not served again, and
        // after delete the query must throw.
        ModelKey key = new ModelKey(outage, "user1", "outage-stratus-cache");
        Trainer trainer = Trainer.getTrainer(outage);
        Query query = Query.getQuery(outage);
        OutagePredictionParameters params = new OutagePredictionParameters();
        QueryParameters hot = new QueryParameters(key, episode("QUERY", "queryEpisode", servers(92, 21)));
        trainer.train(new TrainerParameters(key, episode("TRAIN", "trainEpisode", servers(0, 0))), params, Storage.STRATUS);
        trainer.update(new TrainerParameters(key, episode("UPDATE", "updateEpisode", servers(90, 20))), params, UpdateType.APPEND, Storage.STRATUS);
        assertTrue(query.query(hot, params, Storage.STRATUS).toJSON().getJSONObject(0).getJSONObject("currentPredictions").has("datacenter"));
        trainer.train(new TrainerParameters(key, episode("TRAIN", "trainEpisode", servers(0, 0))), params, Storage.STRATUS);
        assertEquals("{}", query.query(hot, params, Storage.STRATUS).toJSON().getJSONObject(0).getJSONObject("currentPredictions").toString());
        trainer.delete(key, params, Storage.STRATUS);
        assertThrows(MLException.class, () -> query.query(hot, params, Storage.STRATUS));
    }

    @Test
    void missingModelAndBadEpisodeAreRefused() throws MLException {
        ModelKey missing = new ModelKey(outage, "user1", "outage-missing");
        // Query and update on a key never trained both fail with BAD_REQUEST, and so does training
        // on an episode that is not JSON.
        MLException query = assertThrows(MLException.class, () -> Query.getQuery(outage).query(new QueryParameters(missing, episode("QUERY", "queryEpisode", servers(1, 2))), new OutagePredictionParameters(), Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, query.getStatusCode());
        MLException update = assertThrows(MLException.class, () -> Trainer.getTrainer(outage).update(new TrainerParameters(missing, episode("UPDATE", "updateEpisode", servers(1, 2))), new OutagePredictionParameters(), UpdateType.APPEND, Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, update.getStatusCode());
        MLException notJson = assertThrows(MLException.class, () -> Trainer.getTrainer(outage).train(
                new TrainerParameters(new ModelKey(outage, "user1", "outage-bad"), episode("TRAIN", "trainEpisode", "not json")), new OutagePredictionParameters(), Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, notJson.getStatusCode());
    }
}
