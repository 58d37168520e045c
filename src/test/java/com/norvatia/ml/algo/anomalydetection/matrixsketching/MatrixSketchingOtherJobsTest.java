/*
 * Covers the rest of the matrix sketching paths: the derived-quantity model under msondq,
 * bad-request cases, parameter round trips, STRATUS storage, the running score threshold and a
 * 70-feature model. It reuses the data, parameter and call helpers of MatrixSketchingJobsTest and
 * calls that class's boot, so the shared algorithm, trainer and query are set before any test
 * runs. Models live in Redis except in the STRATUS test, which deletes the local model folder
 * between calls.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.HISTORY;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.PLANTED;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.data;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.lines;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.ms;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.query;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.trainer;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingJobsTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities.MsOnDqModel;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.StandIns;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.linear.BlockRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Derived quantities, the object store, the error paths and the running threshold.
 */
class MatrixSketchingOtherJobsTest {

    @BeforeAll
    static void boot() throws Exception {
        StandIns.start();
        // This boot fills the static algorithm, trainer and query that this class imports; without
        // it they stay null.
        MatrixSketchingJobsTest.boot();
    }

    /** Each key's mean and deviation form one sample; a value far off its key's history is reported. */
    @Test
    void derivedQuantitiesTrainQueryDelete() throws MLException {
        Algorithm dq = Algorithm.getAlgorithm("msondq");
        ModelKey key = new ModelKey(dq, "msuser", "ms-dq");
        Random r = new Random(3);
        List<String> train = new ArrayList<>();
        for (int k = 0; k < 12; k++) {
            StringBuilder line = new StringBuilder("q" + k);
            // Key qk gets 30 values around 40 + 4k with deviation 1 + k/4, rounded to whole
            // numbers; q2, for example, centres on 48 with deviation 1.5.
            for (int i = 0; i < 30; i++) line.append(',').append(Math.round(40 + 4 * k + (1 + k / 4.0) * r.nextGaussian()));
            train.add(line.toString());
        }
        // a key alone, or with one value, gives no statistics and no sample
        train.add("q12");
        train.add("q13,7");
        Trainer.getTrainer(dq).train(new TrainerParameters(key, Data.getData(dq, new JSONObject().put("method", "TRAIN").put("trainList", new JSONArray(train).toString()))), params(), Storage.REDIS);
        // Only q0 to q11 give samples, so the sketch holds 12.
        assertEquals(12, dqModel(key).getSketch().getCurrentSize());
        double q2Mean = dqModel(key).getDerivedQuantities().get("q2").getMean();
        // q1 = 44 sits on its own mean, while q2 = 900 is far above q2's mean of about 48.
        Data point = Data.getData(dq, new JSONObject().put("method", "QUERY").put("queryJSON", new JSONObject().put("q1", 44).put("q2", 900).toString()));
        // Only q2 appears in the explanation, with its raw value.
        assertEquals("[{\"explanation\":{\"q2\":900}}]", Query.getQuery(dq).query(new QueryParameters(key, point), params(), Storage.REDIS).toJSON().toString());
        // the anomalous value stays out of the stored statistics
        assertEquals(q2Mean, dqModel(key).getDerivedQuantities().get("q2").getMean());
        Trainer.getTrainer(dq).delete(key, params(), Storage.REDIS);
        assertFalse(Redis.getCluster().exists(key.generateRedisKey().getBytes()));
    }

    private static MsOnDqModel dqModel(ModelKey key) throws MLException {
        return KryoWrapper.bytesToObject(Redis.getCluster().get(key.generateRedisKey().getBytes()), MsOnDqModel.class);
    }

    /** The storage-aware update with no update points is a bad request, as in the file-based update. */
    @Test
    void updateWithoutPointsIsABadRequest() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-no-points");
        MatrixSketchingJobsTest.train(key, HISTORY, params());
        // Arrays.asList is used because List.of rejects null; both an empty list and a null list
        // must give BAD_REQUEST.
        for (List<String> none : Arrays.asList(List.<String>of(), null)) {
            MLException e = assertThrows(MLException.class, () -> trainer.update(new TrainerParameters(key, new TimeSeriesData(none)), params(), UpdateType.APPEND, Storage.REDIS));
            assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
        }
        trainer.delete(key, params(), Storage.REDIS);
    }

    /** Parameters written by toJSON, as in a model's property file, build the same parameters again. */
    @Test
    void parametersRoundTripThroughJSON() throws MLException {
        // Default parameters must come back unchanged after toJSON and the constructor.
        assertEquals(params().toJSON().toString(), new MatrixSketchingParameters(params().toJSON()).toJSON().toString());
        // The string value 0.05 comes back as the double 0.05.
        assertEquals(0.05, new MatrixSketchingParameters(params("criterionValue", "0.05").toJSON()).getCriterionValue());
    }

    @Test
    void trainQueryUpdateDeleteOnStratus() throws MLException {
        ModelKey key = new ModelKey(ms, "user1", "ms-stratus");
        // STRATUS storage; each dropLocal removes the local copy so that the next call has to read
        // the model from the store.
        trainer.train(new TrainerParameters(key, data("TRAIN", HISTORY)), params(), Storage.STRATUS);
        dropLocal();
        JSONObject result = query.query(new QueryParameters(key, data("QUERY", PLANTED)), params(), Storage.STRATUS).toJSON().getJSONObject(0);
        assertEquals("[4]", result.getJSONArray("anomalyIndices").toString());
        dropLocal();
        trainer.update(new TrainerParameters(key, data("UPDATE", lines(50, 3, -1, false, 0))), params(), UpdateType.APPEND, Storage.STRATUS);
        dropLocal();
        // The file read on the next line exists only because this query fetched the model again
        // after dropLocal.
        query.query(new QueryParameters(key, data("QUERY", PLANTED)), params(), Storage.STRATUS);
        // 250 = 200 training + 50 update points.
        assertEquals(250.0, KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath("ms-stratus"), SketchMatrix.class).getCurrentSize());
        assertEquals("Model deleted", trainer.delete(key, params(), Storage.STRATUS).getString("message"));
        dropLocal();
        // After the delete and dropLocal, the query finds no model and throws.
        assertThrows(MLException.class, () -> query.query(new QueryParameters(key, data("QUERY", PLANTED)), params(), Storage.STRATUS));
    }

    /** The next call must read the model from the store. */
    private static void dropLocal() throws MLException {
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath("ms-stratus"));
    }

    @Test
    void rejectsTooFewLinesFeaturesAndBadSettings() {
        // Twenty lines with a single value each: enough lines but only one feature.
        List<String> oneFeature = new ArrayList<>();
        for (int i = 0; i < 20; i++) oneFeature.add(String.valueOf(i));
        // Six four-feature lines are rejected.
        assertBadRequest(lines(6, 1, -1, false, 0));
        assertBadRequest(oneFeature);
        // isSeasonal on lines without timestamps is rejected.
        assertBadRequest(lines(20, 1, -1, false, 0), "isSeasonal", "true");
        // currentGranularity alone, with no granularities, time zone or timestamp, is rejected.
        assertBadRequest(lines(20, 1, -1, false, 0), "currentGranularity", "HOURLY");
        // granularities together with customSplit is rejected.
        assertBadRequest(lines(20, 1, -1, false, 0), "granularities", "[\"HOURLY\",\"DAILY\"]", "customSplit", "true");
    }

    private static void assertBadRequest(List<String> lines, String... parameters) {
        ModelKey key = new ModelKey(ms, "msuser", "ms-errors");
        MLException e = assertThrows(MLException.class, () -> MatrixSketchingJobsTest.train(key, lines, params(parameters)));
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
    }

    /** Size, mean and variance roll forward score by score, as if all scores were seen at once. */
    @Test
    void runningThresholdCarriesItsStatistics() throws MLException {
        MatrixSketching sketching = new MatrixSketching();
        double[][] train = StreamingAnomalyDetector.getDataMatrix(lines(100, 1, -1, false, 0));
        sketching.train(train, StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE, false, false, false, true, 288, 20, 4, 0.75, StreamingAnomalyDetector.Granularity.STATIC, new JSONArray(), null, false);
        SketchMatrix sketch = sketching.getSketch();
        // These statistics of the scores after the first training are the base that the update
        // rolls forward.
        double n = sketch.getCurrentSize(), mean = sketch.getCurrentMean(), variance = sketch.getCurrentVariance();
        // Twenty new points are transposed into features by points before they are added.
        sketching.addToSketch(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(lines(20, 2, -1, false, 0))), false);
        double sum = 0, squares = 0;
        for (double score : sketching.getAnomalyScores()) {
            sum += score;
        }
        // The combined mean of the n old and 20 new scores.
        double newMean = (n * mean + sum) / (n + 20);
        for (double score : sketching.getAnomalyScores()) {
            squares += (score - newMean) * (score - newMean);
        }
        // Combined sample variance: the old sum of squares (n - 1) * variance, plus the shift from
        // the old mean to the new one, plus the new squares, over n + 20 - 1. If all 20 new scores
        // equal the old mean, the mean stays and the variance shrinks by (n - 1) / (n + 19), for
        // example 99/119 when n = 100.
        double newVariance = ((n - 1) * variance + n * (mean - newMean) * (mean - newMean) + squares) / (n + 19);
        assertEquals(n + 20, sketch.getCurrentSize());
        assertEquals(newMean, sketch.getCurrentMean(), 1e-12);
        assertEquals(newVariance, sketch.getCurrentVariance(), 1e-12);
        // The threshold lies one standard deviation above the mean.
        assertEquals(newMean + Math.sqrt(newVariance), sketch.getCurrentCustomThreshold(), 1e-12);
    }

    /** Above 64 features the decompositions give BlockRealMatrix, which the stored model keeps. */
    @Test
    void wideModelRoundTrip() throws MLException {
        ModelKey key = new ModelKey(ms, "msuser", "ms-wide");
        Random r = new Random(4);
        List<String> train = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            double b = 50 + 15 * r.nextGaussian();
            StringBuilder line = new StringBuilder();
            // Feature f is b times 1 to 5 (cycling with f % 5) plus unit noise, giving 70
            // correlated features.
            for (int f = 0; f < 70; f++) line.append(f == 0 ? "" : ",").append(b * (1 + f % 5) + r.nextGaussian());
            train.add(line.toString());
        }
        MatrixSketchingJobsTest.train(key, train, params());
        // The first three training rows are queried, and all three must be scored.
        JSONObject result = MatrixSketchingJobsTest.query(key, data("QUERY", train.subList(0, 3)), params());
        assertEquals(3, result.getJSONArray("normalIndices").length() + result.getJSONArray("anomalyIndices").length());
        // With 70 features U is a BlockRealMatrix, and it keeps that class through Kryo storage in
        // Redis.
        assertEquals(BlockRealMatrix.class, MatrixSketchingJobsTest.stored(key.generateRedisKey()).getUReducedDimension().getClass());
        trainer.delete(key, params(), Storage.REDIS);
    }
}
