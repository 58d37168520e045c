/*
 * Boots the test environment once, looks up the "ema" algorithm and drives its Trainer through
 * train, update and delete on Redis storage. Stored models are read back with KryoWrapper to check
 * their last timestamp, per-user aggregates, interval averages and variances. Training data goes
 * in as JSON array text of "timestamp,value" lines, optionally with a parallel users array.
 * Separate tests cover ExponentialMovingAverage's batch folding and the Executor's QUERY path, and
 * each Redis test deletes its model key at the end.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EMATrainerTest {

    /**
     * Set once in boot, so every test relies on TestBoot.boot() having run first.
     */
    private static Algorithm ema;

    @BeforeAll
    static void boot() throws MLException {
        TestBoot.boot();
        ema = Algorithm.getAlgorithm("ema");
    }

    /** Hourly counts over three days, epoch milliseconds, one line "timestamp,value" each. */
    private static List<String> points(long start, int hours) {
        List<String> lines = new ArrayList<>();
        for (int h = 0; h < hours; h++) {
            // The value is 10 plus the hour index mod 24, so hour 25 gives 11 and each day repeats
            // 10 to 33.
            lines.add((start + h * 3600_000L) + "," + (10 + h % 24));
        }
        return lines;
    }

    private static Data data(String method, String key, List<String> lines) {
        // The line list goes in as JSON array text under trainList or updateList, with method
        // naming the operation.
        return Data.getData(ema, new JSONObject().put("method", method).put(key, new JSONArray(lines).toString()));
    }

    @Test
    void trainUpdateDeleteOnRedis() throws MLException {
        ModelKey key = new ModelKey(ema, "user1", "ema-redis");
        Trainer trainer = Trainer.getTrainer(ema);
        // Start of training; the update below begins 72 hours later, right after the last trained
        // hour.
        long start = 1704067200000L;
        JSONObject trained = trainer.train(new TrainerParameters(key, data("TRAIN", "trainList", points(start, 72))), new EMAParameters(), Storage.REDIS);
        assertEquals("ema-redis", trained.getString("modelId"));
        // Training stores the model under the key's Redis key.
        assertTrue(Redis.getCluster().exists(key.generateRedisKey().getBytes()));

        JSONObject updated = trainer.update(new TrainerParameters(key, data("UPDATE", "updateList", points(start + 72 * 3600_000L, 24))), new EMAParameters(), UpdateType.APPEND, Storage.REDIS);
        assertTrue(updated.has("updateTime"));

        trainer.delete(key, new EMAParameters(), Storage.REDIS);
        assertTrue(!Redis.getCluster().exists(key.generateRedisKey().getBytes()));
        // With the key deleted, the update finds no model and is refused with BAD_REQUEST.
        MLException missing = assertThrows(MLException.class, () -> trainer.update(new TrainerParameters(key, data("UPDATE", "updateList", points(start, 2))), new EMAParameters(), UpdateType.APPEND, Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, missing.getStatusCode());
    }

    @Test
    void intervalisedModelTrainsAndUpdatesOnRedis() throws MLException {
        ModelKey key = new ModelKey(ema, "user1", "ema-interval");
        Trainer trainer = Trainer.getTrainer(ema);
        long start = 1704067200000L;
        EMAParameters params = new EMAParameters(new JSONObject().put("intervalised", "true"));
        trainer.train(new TrainerParameters(key, data("TRAIN", "trainList", points(start, 72))), params, Storage.REDIS);
        // Read before the update, since the update overwrites the same key.
        long trainedUntil = KryoWrapper.bytesToObject(Redis.getCluster().get(key.generateRedisKey().getBytes()), EMAIntervalModel.class).getLastTimestamp();

        trainer.update(new TrainerParameters(key, data("UPDATE", "updateList", points(start + 72 * 3600_000L, 24))), params, UpdateType.APPEND, Storage.REDIS);
        EMAIntervalModel updated = KryoWrapper.bytesToObject(Redis.getCluster().get(key.generateRedisKey().getBytes()), EMAIntervalModel.class);
        // The 72 hourly points end at start + 71 h, and the 24 appended points end at start + 95
        // h.
        assertEquals(start + 71 * 3600_000L, trainedUntil);
        assertEquals(start + 95 * 3600_000L, updated.getLastTimestamp());
        trainer.delete(key, params, Storage.REDIS);
    }

    /** Counts of two users every 30 minutes with a timestamp pattern: the users path reads its own epoch values back. */
    @Test
    void usersWithTimestampPatternTrainAndUpdateOnRedis() throws MLException {
        ModelKey key = new ModelKey(ema, "user1", "ema-users");
        Trainer trainer = Trainer.getTrainer(ema);
        // Timestamps arrive as text in this pattern and are read in UTC.
        EMAParameters params = new EMAParameters(new JSONObject().put("timestampPattern", "yyyy-MM-dd HH:mm").put("zoneId", "UTC"));
        LocalDateTime start = LocalDateTime.of(2024, 1, 1, 0, 0);
        List<String> lines = new ArrayList<>();
        List<String> users = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // One line every 30 minutes; values cycle 1 to 5, and users alternate between u0 and
            // u1.
            lines.add(start.plusMinutes(30L * i).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "," + (i % 5 + 1));
            users.add("u" + i % 2);
        }
        // users runs parallel to trainList, so line i belongs to users[i]; the first 150 lines
        // train and the last 50 update.
        Data train = Data.getData(ema, new JSONObject().put("method", "TRAIN").put("trainList", new JSONArray(lines.subList(0, 150)).toString())
                .put("users", new JSONArray(users.subList(0, 150)).toString()));
        assertEquals("ema-users", trainer.train(new TrainerParameters(key, train), params, Storage.REDIS).getString("modelId"));
        EMAModel model = KryoWrapper.bytesToObject(Redis.getCluster().get(key.generateRedisKey().getBytes()), EMAModel.class);
        assertEquals(start.plusMinutes(30L * 149).toEpochSecond(ZoneOffset.UTC) * 1000, model.getLastTimestamp());
        // u0 and u1 give two per-user aggregates.
        assertEquals(2, model.getUserAggregate().size());

        Data update = Data.getData(ema, new JSONObject().put("method", "UPDATE").put("updateList", new JSONArray(lines.subList(150, 200)).toString())
                .put("users", new JSONArray(users.subList(150, 200)).toString()));
        assertTrue(trainer.update(new TrainerParameters(key, update), params, UpdateType.APPEND, Storage.REDIS).has("updateTime"));
        model = KryoWrapper.bytesToObject(Redis.getCluster().get(key.generateRedisKey().getBytes()), EMAModel.class);
        assertEquals(start.plusMinutes(30L * 199).toEpochSecond(ZoneOffset.UTC) * 1000, model.getLastTimestamp());
        trainer.delete(key, params, Storage.REDIS);
    }

    /** Per-user training with a delimiter that needs escaping, as processTimestamps asks. */
    @Test
    void usersWithEscapedDelimiterTrainOnRedis() throws MLException {
        ModelKey key = new ModelKey(ema, "user1", "ema-users-pipe");
        // The delimiter value is a backslash followed by a pipe, the regular-expression form of a
        // literal pipe character.
        EMAParameters params = new EMAParameters(new JSONObject().put("delimiter", "\\|").put("zoneId", "UTC"));
        List<String> lines = new ArrayList<>();
        List<String> users = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Eight samples 30 minutes apart with values 1 to 8 and users alternating, so hour 0
            // holds 1 from u0 and 2 from u1.
            lines.add((1704067200000L + i * 1800_000L) + "|" + (i + 1));
            users.add("u" + i % 2);
        }
        Data train = Data.getData(ema, new JSONObject().put("method", "TRAIN").put("trainList", new JSONArray(lines).toString())
                .put("users", new JSONArray(users).toString()));
        assertEquals("ema-users-pipe", Trainer.getTrainer(ema).train(new TrainerParameters(key, train), params, Storage.REDIS).getString("modelId"));
        // Hour 0 closes with users' totals 1 and 2, so its slot is seeded with their average 1.
        assertEquals(1.0, KryoWrapper.bytesToObject(Redis.getCluster().get(key.generateRedisKey().getBytes()), EMAModel.class).getIntervalEMA()[0]);
        Trainer.getTrainer(ema).delete(key, params, Storage.REDIS);
    }

    /** Slot 0 gets 10, 20, 30 on three days; folding 20 into the average 10 gives variance (1-w)*w*10^2. */
    @Test
    void varianceUsesTheDeviationFromThePreviousAverage() throws MLException {
        // Three samples exactly 86400000 ms apart, so each falls into the same daily slot 0 in
        // UTC.
        List<String> lines = List.of("1704067200000,10", "1704153600000,20", "1704240000000,30");
        // w = 2/19, about 0.10526, so the expected variance is (17/19)(2/19)100, about 9.418.
        double w = 2.0 / 19;
        // The same variance is expected from both model kinds.
        for (String intervalised : new String[] {"false", "true"}) {
            ModelKey key = new ModelKey(ema, "user1", "ema-variance-" + intervalised);
            EMAParameters params = new EMAParameters(new JSONObject().put("zoneId", "UTC").put("intervalised", intervalised));
            Trainer.getTrainer(ema).train(new TrainerParameters(key, data("TRAIN", "trainList", lines)), params, Storage.REDIS);
            byte[] bytes = Redis.getCluster().get(key.generateRedisKey().getBytes());
            // Intervalised models are stored as EMAIntervalModel and others as EMAModel, so each
            // must be read back with its own class.
            double variance = intervalised.equals("true") ? KryoWrapper.bytesToObject(bytes, EMAIntervalModel.class).getIntervalVariance()[0]
                    : KryoWrapper.bytesToObject(bytes, EMAModel.class).getIntervalVariance()[0];
            assertEquals((1 - w) * w * 100, variance, 1e-9, intervalised);
            Trainer.getTrainer(ema).delete(key, params, Storage.REDIS);
        }
    }

    @Test
    void batchesAggregateEveryValueAndKeepThePendingPeriod() throws MLException {
        ExponentialMovingAverage average = new ExponentialMovingAverage(3, 1, EMAParameters.Period.DAILY);
        // Consecutive values of one period are summed: 1 + 2 = 3 for period 1 and 3 + 4 = 7 for
        // period 2.
        assertEquals(List.of(3.0, 7.0), average.aggregateData(new double[] {1, 2, 3, 4}, new int[] {1, 1, 2, 2}));

        // A first batch in period 5 only accumulates, giving an aggregate of 3 with no average
        // folded yet.
        average.updateEMA(new double[] {1, 2}, new int[] {5, 5});
        assertEquals(3.0, average.getAggregate());
        // Period 5 goes on with 3 (pending 6), then 6 is pending for period 6; weight 0.5 from 0.
        average.updateEMA(new double[] {3, 6}, new int[] {5, 6});
        assertEquals(3.0, average.getExpMovingAverage());
        assertEquals(6.0, average.getAggregate());
        // A batch in a new period folds the pending 6 first.
        average.updateEMA(new double[] {1}, new int[] {7});
        // Folding 6 into the average 3 with weight 0.5 gives 3 + 0.5 × (6 - 3) = 4.5, and the
        // aggregate restarts at 1.
        assertEquals(4.5, average.getExpMovingAverage());
        assertEquals(1.0, average.getAggregate());
    }

    @Test
    void executorGivesMovingAverages() throws MLException {
        Data values = Data.getData(ema, new JSONObject().put("method", "QUERY").put("queryList", "[1,2,3,4,5,6]"));
        // QUERY over six values with noOfPoints 3 yields one JSON element; println only echoes it.
        JSONArray result = Executor.getExecutor(ema).execute(values, new EMAParameters().setNoOfPoints(3), "job").toJSON();
        System.out.println(result);
        assertEquals(1, result.length());
    }
}
