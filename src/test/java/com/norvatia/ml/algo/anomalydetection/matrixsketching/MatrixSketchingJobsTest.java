/*
 * Runs the matrixsketching algorithm end to end against Redis. A one-time boot fetches the
 * algorithm, its trainer and its query from the registry, and static helpers build data,
 * parameters and calls that MatrixSketchingOtherJobsTest also imports. Each test makes synthetic
 * four-metric points with lines and trains under its own model key. It then drives queries and
 * updates and reads the Kryo-serialised SketchMatrix back from Redis to check sizes, lookups and
 * trackers. The boot must run before any helper, because every helper uses the static fields it
 * fills, and most tests delete their model at the end.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "matrixsketching" jobs on Redis, through the registry, on four related metrics.
 */
class MatrixSketchingJobsTest {

    /**
     * Epoch-millisecond base for seasonal and granular timestamps; seasonal point t gets START + t
     * * 900_000, so points are 15 minutes apart and 96 of them span one day.
     */
    static final long START = 1704067200000L;
    /**
     * Passing this as anomalyAt spikes every point; -1 spikes none, since the loop index i never
     * equals it.
     */
    static final int ALL = -2;
    /**
     * Filled once by boot and shared through static imports with MatrixSketchingOtherJobsTest, so
     * both classes work on the same algorithm, trainer and query.
     */
    static Algorithm ms;
    static Trainer trainer;
    static Query query;

    @BeforeAll
    static void boot() throws MLException {
        TestBoot.boot();
        ms = Algorithm.getAlgorithm("matrixsketching");
        trainer = Trainer.getTrainer(ms);
        query = Query.getQuery(ms);
    }

    /** n points "m0,m1,m2,m3" on one shared level (daily season, timestamped, when seasonal); m1 of point anomalyAt (or ALL) + spike. */
    static List<String> lines(int n, long seed, int anomalyAt, boolean seasonal, int offset) {
        // The default spike of 60 lifts m1 of an anomalous point well above its usual value of
        // about 2b.
        return lines(n, seed, anomalyAt, seasonal, offset, 60);
    }

    static List<String> lines(int n, long seed, int anomalyAt, boolean seasonal, int offset, double spike) {
        // A fixed seed makes every call with the same arguments return the same lines, which the
        // tests rely on when they rebuild a list to read one value out of it.
        Random r = new Random(seed);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // t shifts the season and the timestamps by offset, so a list can continue where an
            // earlier one ended, while anomalyAt still counts from this list's own start (i).
            int t = i + offset;
            // The seasonal level follows a sine of period 96 points (one day) around 50 with
            // amplitude 20 and unit noise; otherwise the level is 50 with deviation 15 and no time
            // pattern.
            double b = seasonal ? 50 + 20 * Math.sin(2 * Math.PI * t / 96) + r.nextGaussian() : 50 + 15 * r.nextGaussian();
            // The four metrics are tied to one level b (b, 2b, b/2 and b + 30, each with noise
            // 0.5), so a spike on m1 alone breaks their usual relation; Locale.ROOT keeps a dot as
            // the decimal sign whatever the default locale.
            String l = String.format(Locale.ROOT, "%.3f,%.3f,%.3f,%.3f", b + 0.5 * r.nextGaussian(),
                    2 * b + 0.5 * r.nextGaussian() + (i == anomalyAt || anomalyAt == ALL ? spike : 0), 0.5 * b + 0.5 * r.nextGaussian(), b + 30 + 0.5 * r.nextGaussian());
            // Seasonal lines start with the timestamp; for example t = 2 gives START + 1_800_000,
            // then the four values.
            out.add(seasonal ? (START + t * 900_000L) + "," + l : l);
        }
        return out;
    }

    /** Training history, and ten points of which the fifth is anomalous. */
    static final List<String> HISTORY = lines(200, 1, -1, false, 0), PLANTED = lines(10, 2, 4, false, 0);

    static Data data(String method, List<String> lines) {
        // The data key is the lowercased method plus List, so TRAIN gives trainList, and the lines
        // go in as one JSON array string.
        return Data.getData(ms, new JSONObject().put("method", method).put(method.toLowerCase() + "List", new JSONArray(lines).toString()));
    }

    static JSONObject train(ModelKey key, List<String> lines, MatrixSketchingParameters p) throws MLException {
        // Trains and stores the model in Redis under key; the returned JSON carries the modelId.
        return trainer.train(new TrainerParameters(key, data("TRAIN", lines)), p, Storage.REDIS);
    }

    static JSONObject update(ModelKey key, List<String> lines, MatrixSketchingParameters p) throws MLException {
        // Appends the lines to the stored model; when p sets retrain, the tests expect the model
        // to be rebuilt from these lines alone.
        return trainer.update(new TrainerParameters(key, data("UPDATE", lines)), p, UpdateType.APPEND, Storage.REDIS);
    }

    /**
     * Takes alternating key and value strings, all stored as strings, for example "retrain",
     * "true"; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static MatrixSketchingParameters params(String... keyValues) throws MLException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put(keyValues[i], keyValues[i + 1]);
        }
        return new MatrixSketchingParameters(json);
    }

    static JSONObject query(ModelKey key, Data data, MatrixSketchingParameters p) throws MLException {
        // Only the first result object is returned, since each call in these tests scores one data
        // set.
        return query.query(new QueryParameters(key, data), p, Storage.REDIS).toJSON().getJSONObject(0);
    }

    static SketchMatrix stored(String redisKey) throws MLException {
        // Reads the raw model bytes straight from the Redis cluster and deserialises them with
        // Kryo, so the check goes around the query path and changes nothing.
        return KryoWrapper.bytesToObject(Redis.getCluster().get(redisKey.getBytes()), SketchMatrix.class);
    }

    @Test
    void trainQueryUpdateRetrainDeleteStatic() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-static");
        assertEquals("ms-static", train(key, HISTORY, params()).getString("modelId"));

        JSONObject result = query(key, data("QUERY", PLANTED), params());
        assertEquals("[4]", result.getJSONArray("anomalyIndices").toString());
        // The explanation of point 4 maps column index 1 (m1, where the spike went) to the point's
        // raw value, which is compared at three decimals, the way lines wrote it.
        JSONObject flat = result.getJSONObject("explanation").getJSONObject("4");
        assertEquals(PLANTED.get(4).split(",")[1], String.format(Locale.ROOT, "%.3f", flat.getDouble("1")));

        // The stored size counts the points seen so far; an append of 50 lines must raise it by
        // exactly 50 and return an empty JSON object.
        double sizeBefore = stored(key.generateRedisKey()).getCurrentSize();
        assertEquals(new JSONObject().toString(), update(key, lines(50, 3, -1, false, 0), params()).toString());
        assertEquals(sizeBefore + 50, stored(key.generateRedisKey()).getCurrentSize());
        // the scaling ranges stay ranges (max - min), so normal points stay normal after an update
        assertEquals("[4]", query(key, data("QUERY", PLANTED), params("updateOnQuery", "false")).getJSONArray("anomalyIndices").toString());
        // With retrain set, the sketch is rebuilt from the 60 update lines, so the size drops to
        // 60 instead of growing to 310.
        update(key, lines(60, 4, -1, false, 0), params("retrain", "true"));
        assertEquals(60, stored(key.generateRedisKey()).getCurrentSize());
        assertEquals("[4]", query(key, data("QUERY", PLANTED), params()).getJSONArray("anomalyIndices").toString());

        assertEquals("Model deleted", trainer.delete(key, params(), Storage.REDIS).getString("message"));
        // Once the model is deleted, a query fails with MODEL_NOT_FOUND.
        MLException missing = assertThrows(MLException.class, () -> query(key, data("QUERY", PLANTED), params()));
        assertEquals(StatusCode.MODEL_NOT_FOUND, missing.getStatusCode());
    }

    /** A daily season is removed before sketching; the anomaly keeps a deep explanation per attribute. */
    @Test
    void seasonalDeepExplainQueryUpdateRetrain() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-season");
        String[] seasonal = {"deepExplain", "true", "isSeasonal", "true", "seasonality", "DAILY"};
        // 96 * 4 = 384 points, four days of 15-minute steps.
        train(key, lines(96 * 4, 1, -1, true, 0), params(seasonal));

        // a list query on a model without attribute order: attributes are named by row index
        String[] point = lines(1, 5, 0, true, 96 * 4).get(0).split(",", 2);
        JSONObject result = query(key, data("QUERY", List.of(point[1])), params("isSeasonal", "true", "seasonality", "DAILY", "timestamp", point[0]));
        assertEquals("[0]", result.getJSONArray("anomalyIndices").toString());
        assertTrue(result.getJSONObject("explanation").getJSONObject("0").has("1"));
        // A daily cycle of 96 points shows up as the suggested seasonality.
        assertTrue(result.getJSONObject("seasonalityProfile").getJSONObject("suggestedSeasonality").has("96"));

        // incremental: the raw update lines join the lookup as features x points
        update(key, lines(96 * 3, 3, -1, true, 96 * 4 + 1), params(seasonal));
        // A row count of 4 is the number of metrics.
        assertEquals(4, stored(key.generateRedisKey()).getGranularitySpecificLookUp().getRowDimension());
        // retrain hands its seasonality handler on to the new sketch
        update(key, lines(96 * 3, 3, -1, true, 96 * 7 + 1), params("retrain", "true", "isSeasonal", "true", "seasonality", "DAILY"));
        SketchMatrix retrained = stored(key.generateRedisKey());
        // The lookup holds only the 288 retrain points, and its first entry is the first metric of
        // the first retrain line, at split index 1 because index 0 is the timestamp.
        assertEquals(96 * 3, retrained.getGranularitySpecificLookUp().getColumnDimension());
        assertEquals(Double.parseDouble(lines(96 * 3, 3, -1, true, 96 * 7 + 1).get(0).split(",")[1]), retrained.getGranularitySpecificLookUp().getEntry(0, 0), 1e-9);
        trainer.delete(key, params(), Storage.REDIS);
    }

    /**
     * Settings for a seasonal model with deep explanation, consumed in pairs by params.
     */
    static final String[] SEASONAL = {"deepExplain", "true", "isSeasonal", "true", "seasonality", "DAILY"};

    /** The point at offset, on the season, is normal; with m1 broken it is flagged; both results are seasonal. */
    static void assertSeasonalVerdicts(ModelKey key, int offset) throws MLException {
        // -1 leaves the point as it is and 0 spikes its m1; both use seed 5 at the same offset, so
        // the two points differ only in the spike.
        for (int broken : new int[] {-1, 0}) {
            String[] point = lines(1, 5, broken, true, offset).get(0).split(",", 2);
            // With updateOnQuery false, the first query cannot change the model before the second
            // one runs.
            JSONObject result = query(key, data("QUERY", List.of(point[1])), params("isSeasonal", "true", "seasonality", "DAILY", "timestamp", point[0], "updateOnQuery", "false"));
            assertEquals("[0]", result.getJSONArray(broken == 0 ? "anomalyIndices" : "normalIndices").toString());
            assertTrue(result.has("seasonalityProfile"));
        }
    }

    @Test
    void seasonalIncrementalUpdateThenQuery() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-season-update");
        // Training covers t = 0 to 287 and the update t = 288 to 487, so the queried point at 488
        // comes right after the last stored one.
        train(key, lines(288, 1, -1, true, 0), params(SEASONAL));
        update(key, lines(200, 3, -1, true, 288), params(SEASONAL));
        assertSeasonalVerdicts(key, 488);
        trainer.delete(key, params(), Storage.REDIS);
    }

    @Test
    void seasonalRetrainThenQuery() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-season-retrain");
        train(key, lines(288, 1, -1, true, 0), params(SEASONAL));
        // 288 trained + 300 retrain points put the next point at t = 588.
        update(key, lines(300, 3, -1, true, 288), params(SEASONAL).setRetrain(true));
        assertSeasonalVerdicts(key, 588);
        trainer.delete(key, params(), Storage.REDIS);
    }

    /** A seasonal model keeps its season when an update or a retrain names only the seasonality. */
    @Test
    void seasonalModelUpdatedWithoutTheSeasonalFlag() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-season-noflag");
        train(key, lines(288, 1, -1, true, 0), params(SEASONAL));
        // Neither this update nor the retrain sets isSeasonal; they only name the seasonality.
        update(key, lines(200, 3, -1, true, 288), params("seasonality", "DAILY"));
        update(key, lines(300, 3, -1, true, 488), params("seasonality", "DAILY").setRetrain(true));
        // 288 + 200 + 300 = 788, the point right after the retrain lines.
        assertSeasonalVerdicts(key, 788);
        trainer.delete(key, params(), Storage.REDIS);
    }

    /**
     * One model per granularity. A query past the end of a tracker's period hands the normal
     * points that tracker holds to its granularity's model.
     */
    @Test
    void perGranularityModels() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-granular");
        // Each granularity has its own Redis key: the model key prefix followed by the granularity
        // name.
        String hourly = key.generateRedisKeyPrefix() + "HOURLY", daily = key.generateRedisKeyPrefix() + "DAILY";
        train(key, HISTORY, granular(START));
        // Training at HOURLY also stores the DAILY model right away.
        assertTrue(Redis.getCluster().exists(daily.getBytes()));

        // Ten minutes after START, still in the first hour: the planted point is flagged and the
        // hourly size stays at 200.
        assertEquals("[4]", query(key, data("QUERY", PLANTED), granular(START + 600_000L)).getJSONArray("anomalyIndices").toString());
        assertEquals(200, stored(hourly).getCurrentSize());
        // 65 minutes after START, past the first hour: the hourly model grows by 5 while the daily
        // one is untouched.
        query(key, data("QUERY", lines(5, 6, -1, false, 0)), granular(START + 3_900_000L));
        assertEquals(205, stored(hourly).getCurrentSize());
        assertEquals(200, stored(daily).getCurrentSize());
        // 25 hours after START, past the first day: both models reach 210.
        query(key, data("QUERY", lines(5, 7, -1, false, 0)), granular(START + 90_000_000L));
        assertEquals(210, stored(hourly).getCurrentSize());
        assertEquals(210, stored(daily).getCurrentSize());
        // The update lands only on the current granularity: hourly goes 210 + 20 = 230 and daily
        // stays at 210.
        update(key, lines(20, 8, -1, false, 0), granular(START + 90_000_000L));
        assertEquals(230, stored(hourly).getCurrentSize());
        assertEquals(210, stored(daily).getCurrentSize());

        // Delete is given both granularities so that both keys go away.
        trainer.delete(key, params("granularities", "[\"HOURLY\",\"DAILY\"]"), Storage.REDIS);
        assertFalse(Redis.getCluster().exists(hourly.getBytes()));
        assertFalse(Redis.getCluster().exists(daily.getBytes()));
    }

    /** A retrain at HOURLY keeps the time zone and granularity handler; the next query in that hour scores. */
    @Test
    void perGranularityRetrainThenQuery() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-granular-retrain");
        train(key, HISTORY, granular(START));
        // Retrain at START within the HOURLY granularity, then a query ten minutes later in the
        // same hour.
        update(key, lines(60, 4, -1, false, 0), granular(START).setRetrain(true));
        assertEquals("[4]", query(key, data("QUERY", PLANTED), granular(START + 600_000L)).getJSONArray("anomalyIndices").toString());
        trainer.delete(key, params("granularities", "[\"HOURLY\",\"DAILY\"]"), Storage.REDIS);
    }

    /** The file-based retrain of an HOURLY model keeps its time zone and granularity handler. */
    @Test
    void fileRetrainKeepsTheGranularity() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-file-granular");
        // The cast reaches the file-based train, update and delete, which take no Storage
        // argument.
        MatrixSketchingTrainer files = (MatrixSketchingTrainer) trainer;
        files.train(new TrainerParameters(key, data("TRAIN", HISTORY)), granular(START));
        files.update(new TrainerParameters(key, data("UPDATE", lines(60, 4, -1, false, 0))), granular(START).setRetrain(true));
        // getAnomalyIndices gives a List, so the planted index compares as List.of(4).
        assertEquals(List.of(4), new MatrixSketchingQuery().query(new QueryParameters(key, data("QUERY", PLANTED)), granular(START + 600_000L)).getAnomalyIndices());
        files.delete(key, granular(START));
    }

    static MatrixSketchingParameters granular(long timestamp) throws MLException {
        // Every granular call sets HOURLY as current, both granularities, UTC and the call's own
        // timestamp.
        return params("currentGranularity", "HOURLY", "granularities", "[\"HOURLY\",\"DAILY\"]", "timeZoneId", "UTC", "timestamp", String.valueOf(timestamp));
    }

    /** Deep explanation from the lookup; causalExplain finds causal links on the lookup's last points. */
    @Test
    void deepAndCausalExplanation() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-deep");
        // attributeOrder names the columns a to d, so the explanation uses b for m1 instead of
        // index 1.
        train(key, HISTORY, params("deepExplain", "true", "attributeOrder", "[\"a\",\"b\",\"c\",\"d\"]"));
        // Point 4 gets a spike of 200 instead of 60; contains is used because other points may be
        // flagged as well.
        JSONObject result = query(key, data("QUERY", lines(10, 2, 4, false, 0, 200)), params("causalExplain", "true"));
        assertTrue(result.getJSONArray("anomalyIndices").toList().contains(4));
        JSONObject b = result.getJSONObject("explanation").getJSONObject("4").getJSONObject("b");
        // The Rise entry in b's explanation matches m1 being pushed up.
        assertTrue(b.has("Rise"), b.toString());
        SketchMatrix model = stored(key.generateRedisKey());
        assertNotNull(model.getCausalLinks());
        assertTrue(model.getWeeklyUpdate());
        // 210 columns = 200 training points + the 10 query points.
        assertEquals(210, model.getGranularitySpecificLookUp().getColumnDimension());
        trainer.delete(key, params(), Storage.REDIS);
    }

    /** A custom-split deep explanation reads the day-wise lookup without adding the anomalous value to it. */
    @Test
    void customSplitDeepExplanationLeavesTheLookUp() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-split");
        train(key, HISTORY, params("deepExplain", "true", "customSplit", "true"));
        // Only point 4 of PLANTED is sent, so it shows up as index 0.
        assertEquals("[0]", query(key, data("QUERY", PLANTED.subList(4, 5)), params()).getJSONArray("anomalyIndices").toString());
        // Each of days 1 to 7 still holds 24 values for feature 1 after the anomalous query.
        for (int day = 1; day <= 7; day++) {
            assertEquals(24, stored(key.generateRedisKey()).getLookUp().get(day).get(1).size());
        }
        trainer.delete(key, params(), Storage.REDIS);
    }

    /** Without causal explanation no batch is normalized, so added batches keep the first batch's scale. */
    @Test
    void addedBatchesKeepTheTrainingScale() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-scale");
        train(key, HISTORY, params("preScale", "false"));
        // The mean of the training scores is the reference scale.
        double mean = stored(key.generateRedisKey()).getCurrentMean();
        update(key, lines(200, 3, -1, false, 0), params("preScale", "false"));
        // The ratio must lie within 0.3 of 1, that is between 0.7 and 1.3.
        assertEquals(1, stored(key.generateRedisKey()).getCurrentMean() / mean, 0.3);
        // 2000 points of 4 features train in two batches, of 1024 and 976 points
        train(key, lines(2000, 1, -1, false, 0), params("preScale", "false"));
        // Retraining the same key over two batches must still land near the first mean.
        assertEquals(1, stored(key.generateRedisKey()).getCurrentMean() / mean, 0.3);
        trainer.delete(key, params(), Storage.REDIS);
    }

    /** Drift once the anomalous share of a full window reaches the tolerance; a restart clears it. */
    @Test
    void conceptDriftAndUpdateOnQuery() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-drift");
        // A window of 10 with tolerance 0.5 means drift once at least 5 of a full 10 tracked
        // points are anomalous.
        train(key, HISTORY, params("cdIdentificationWindow", "10", "conceptDriftTolerance", "0.5"));
        byte[] before = Redis.getCluster().get(key.generateRedisKey().getBytes());
        query(key, data("QUERY", lines(6, 2, ALL, false, 0)), params("updateOnQuery", "false"));
        // JSONArray built from a byte array lists its bytes, so equal strings show the stored
        // model is byte-for-byte unchanged after a query with updateOnQuery false.
        assertEquals(new JSONArray(before).toString(), new JSONArray(Redis.getCluster().get(key.generateRedisKey().getBytes())).toString());

        // The same six spiked points, now tracked: all six are flagged, but the window holds only
        // 6 of 10 points, so there is no drift yet.
        JSONObject anomalous = query(key, data("QUERY", lines(6, 2, ALL, false, 0)), params());
        assertEquals(6, anomalous.getJSONArray("anomalyIndices").length());
        assertEquals("false", anomalous.getString("conceptDriftIdentified"));
        // Four normal points fill the window: 6 anomalous of 10 = 0.6, which reaches 0.5, so drift
        // is reported.
        assertEquals("true", query(key, data("QUERY", lines(4, 3, -1, false, 0)), params()).getString("conceptDriftIdentified"));
        // The restart clears the tracking, so only these 4 normal points are counted, which the
        // chronology size of 4 confirms.
        assertEquals("false", query(key, data("QUERY", lines(4, 3, -1, false, 0)), params("restartConceptDriftTracking", "true")).getString("conceptDriftIdentified"));
        assertEquals(4, stored(key.generateRedisKey()).getConceptDriftTracker().getAnomalyChronology().size());
        trainer.delete(key, params(), Storage.REDIS);
    }

    /**
     * A feature missing from a query is pending deletion (and exported so); a new one is collected
     * query by query and joins the sketch after 672 values.
     */
    @Test
    void featureSpaceDriftAndExport() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-features");
        train(key, HISTORY, params("attributeOrder", "[\"a\",\"b\",\"c\",\"d\"]"));
        // Point 0 is used for the reduced query and points 1 to 672 for the growing feature.
        List<String> points = lines(700, 8, -1, false, 0);
        String[] first = points.get(0).split(",");
        // The queryJSON names a, b and c and leaves d out.
        Data withoutD = Data.getData(ms, new JSONObject().put("method", "QUERY").put("queryJSON", new JSONObject().put("a", first[0]).put("b", first[1]).put("c", first[2]).toString()));
        JSONObject scored = query(key, withoutD, params("driftInFeatureSpace", "true"));
        // The one point is still scored, as either normal or anomalous, with d absent.
        assertEquals(1, scored.getJSONArray("anomalyIndices").length() + scored.getJSONArray("normalIndices").length());
        MatrixSketchingParameters export = params("modelExport", "true", "modelIdForExport", "ms-features", "zuidForExport", "msuser");
        // With modelExport set, the result holds the state of the stored model named by
        // modelIdForExport and zuidForExport.
        JSONObject exported = Executor.getExecutor(ms).execute(data("TRAIN", lines(10, 1, -1, false, 0)), export, "job").toJSON().getJSONObject(0);
        assertEquals("[\"d\"]", exported.getJSONArray("pendingDeletions").toString());
        // There is one chronology entry, from the single query above.
        assertEquals(1, exported.getJSONObject("conceptDriftTracker").getJSONArray("anomalyChronology").length());

        // Each of the 672 queries carries a new feature e = 3a next to a to d.
        for (int i = 1; i <= 672; i++) {
            String[] f = points.get(i).split(",");
            double e = Double.parseDouble(f[0]) * 3;
            JSONObject point = new JSONObject().put("a", f[0]).put("b", f[1]).put("c", f[2]).put("d", f[3]).put("e", e);
            query.query(new QueryParameters(key, Data.getData(ms, new JSONObject().put("method", "QUERY").put("queryJSON", point.toString()))), params("driftInFeatureSpace", "true"), Storage.REDIS);
        }
        SketchMatrix grown = stored(key.generateRedisKey());
        // After 672 values e joins as the fifth feature, d is no longer pending deletion because
        // the queries sent it again, and U grows to 5 rows.
        assertEquals(5, grown.getNoOfFeatures());
        assertEquals("[\"a\",\"b\",\"c\",\"d\",\"e\"]", grown.getAttributeOrder().toString());
        assertEquals("[]", grown.getPendingDeletions().toString());
        assertEquals(5, grown.getUReducedDimension().getRowDimension());
        trainer.delete(key, params(), Storage.REDIS);
    }

    /** A feature collected for addition is exported with its values so far. */
    @Test
    void exportHoldsPendingAdditions() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-additions");
        train(key, HISTORY, params("attributeOrder", "[\"a\",\"b\",\"c\",\"d\"]"));
        String[] f = HISTORY.get(0).split(",");
        // e repeats a's value and is unknown to the model.
        JSONObject point = new JSONObject().put("a", f[0]).put("b", f[1]).put("c", f[2]).put("d", f[3]).put("e", f[0]);
        query(key, Data.getData(ms, new JSONObject().put("method", "QUERY").put("queryJSON", point.toString())), params("driftInFeatureSpace", "true"));
        MatrixSketchingParameters export = params("modelExport", "true", "modelIdForExport", "ms-additions", "zuidForExport", "msuser");
        JSONObject exported = Executor.getExecutor(ms).execute(data("TRAIN", HISTORY), export, "job").toJSON().getJSONObject(0);
        // One query has collected one value for e.
        assertEquals(1, exported.getJSONObject("pendingAdditions").getJSONArray("e").length());
        trainer.delete(key, params(), Storage.REDIS);
    }

    /** The executor trains on the list and scores every record of it. */
    @Test
    void executorTrainsAndDetectsOnTheSameList() throws MLException {
        // Point 30 of 60 is spiked and is the only one flagged.
        JSONObject result = Executor.getExecutor(ms).execute(data("TRAIN", lines(60, 7, 30, false, 0)), params(), "job").toJSON().getJSONObject(0);
        assertEquals("[30]", result.getJSONArray("anomalyIndices").toString());
    }
}
