/*
 * Runs train, update, query and delete of a forecast model on Storage.STRATUS through the Trainer
 * and Query registries, and checks after each step which rows are stored. The stored model is a
 * list of CSV rows. stored reads it back by deleting the local model folder, fetching the model
 * for ZUID, unzipping it and reading the Kryo file, so each check sees the store's copy rather
 * than a leftover local one. query also deletes the local folder first, so each query loads from
 * the store. All steps sit in one test because each depends on the rows the step before left
 * stored.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.storage.StandIns;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The forecast model jobs through the registries on Storage.STRATUS, served by the object-store
 * stand-ins: the model is the stored rows, forecast at query time.
 */
class ForecastStratusTest {

    /**
     * The user id every model here is stored and fetched under.
     */
    private static final String ZUID = "user1";
    private static Algorithm forecast;

    @BeforeAll
    static void boot() throws Exception {
        // StandIns.start() runs before TestBoot.boot(), and the algorithm is looked up after both.
        StandIns.start();
        TestBoot.boot();
        forecast = Algorithm.getAlgorithm("forecast");
    }

    private static Data data(String method, String key, List<String> rows) {
        return Data.getData(forecast, new JSONObject().put("method", method).put(key, new JSONArray(rows).toString()));
    }

    /** Drops the local copy and reads the stored rows back from the store. */
    private static List<String> stored(String modelId) throws MLException {
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        FileStorageHandler.getImplementation().fetchModel(modelId, ZUID);
        FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
        // The stored rows are read as a TimeSeriesData from the multivariate cache file, and their
        // list is compared directly with the CSV rows.
        return KryoWrapper.fileToObject(MLFiles.getForecastMultivariateCacheModelPath(modelId), TimeSeriesData.class).getList();
    }

    private static JSONArray query(ModelKey key, List<String> rows, JSONObject parameters) throws MLException {
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(key.getModelId()));
        return Query.getQuery(forecast).query(new QueryParameters(key, data("QUERY", "queryList", rows)), new ForecastParameters(parameters), Storage.STRATUS).toJSON();
    }

    @Test
    void trainUpdateQueryDelete() throws MLException {
        ModelKey key = new ModelKey(forecast, ZUID, "forecast-stratus");
        // 170 days of the day-seeded weekly series; slices of it are trained, appended and queried
        // in time order.
        List<String> rows = ForecastExecutorTest.weekly(170);
        Trainer trainer = Trainer.getTrainer(forecast);
        JSONObject trained = trainer.train(new TrainerParameters(key, data("TRAIN", "trainList", rows.subList(0, 90))), new ForecastParameters(), Storage.STRATUS);
        assertEquals("forecast-stratus", trained.getString("modelId"));
        // All 90 trained rows are stored.
        assertEquals(90, stored("forecast-stratus").size());

        trainer.update(new TrainerParameters(key, data("UPDATE", "updateList", rows.subList(90, 100))), new ForecastParameters(), UpdateType.APPEND, Storage.STRATUS);
        // APPEND adds the 10 newer rows after the 90.
        assertEquals(rows.subList(0, 100), stored("forecast-stratus"));
        // A row for day 95, older than the last stored day 99, is refused when appended.
        MLException older = assertThrows(MLException.class, () -> trainer.update(new TrainerParameters(key, data("UPDATE", "updateList", rows.subList(95, 96))),
                new ForecastParameters(), UpdateType.APPEND, Storage.STRATUS));
        assertTrue(older.getMessage().startsWith("4134"));

        // a query forecasts from the stored rows and its own, and keeps the last 92 (window) rows
        JSONObject column = query(key, rows.subList(100, 110), new JSONObject().put("forecast", 7)).getJSONObject(0).getJSONObject("1");
        // The refined series has 110 days: the 100 stored rows plus the 10 queried ones.
        assertEquals(110, column.getJSONArray("refinedSeries").length());
        // The forecast covers days 110 to 116, whose level averages 100 + 0.2 × 113 = 122.6,
        // within 3 of the expected 123.3.
        assertEquals(125.3 - 2.0, Arrays.stream(ForecastExecutorTest.values(column.getJSONObject("forecast"))).average().getAsDouble(), 3);
        // Only the last 92 of the 110 rows stay: 110 - 92 = 18, so days 18 to 109 remain.
        assertEquals(rows.subList(18, 110), stored("forecast-stratus"));

        // with anomalyProfile the query rows are the forecast horizon, profiled against it (a spike of 400 on day 113)
        List<String> spiked = new ArrayList<>(rows.subList(110, 117));
        // Index 3 of days 110 to 116 is day 113, whose value becomes 400.
        spiked.set(3, (ForecastExecutorTest.START + 113 * ForecastExecutorTest.DAY) + ",400");
        JSONArray profiled = query(key, spiked, new JSONObject().put("anomalyProfile", true));
        // The 7 query rows set the horizon, so 7 values are forecast.
        assertEquals(7, profiled.getJSONObject(0).getJSONObject("1").getJSONObject("forecast").length());
        String spike = String.valueOf(ForecastExecutorTest.START + 113 * ForecastExecutorTest.DAY);
        JSONObject anomaly = profiled.getJSONObject(1).getJSONArray("anomalyProfile").getJSONObject(0).getJSONObject(spike)
                .getJSONObject("upperAnomalies").getJSONObject("1");
        assertEquals(400, anomaly.getDouble("Actual"));
        // the stored history holds the expected value in place of the anomaly
        List<String> kept = stored("forecast-stratus");
        assertEquals(92, kept.size());
        // After appending days 110 to 116 and keeping 92 rows, the store holds days 25 to 116.
        // Index 88 is therefore day 113, now holding the Expected value in place of 400.
        assertEquals(spike + "," + anomaly.getDouble("Expected"), kept.get(88));
        // 48 query rows are more than a third of all: refused, and the raw rows are kept
        MLException tooMany = assertThrows(MLException.class, () -> query(key, rows.subList(117, 165), new JSONObject().put("anomalyProfile", true)));
        assertTrue(tooMany.getMessage().startsWith("Data insufficient"), tooMany.getMessage());
        // The kept rows are the last 44 stored, days 73 to 116, followed by the 48 raw query rows,
        // days 117 to 164: 92 rows again.
        List<String> expected = new ArrayList<>(kept.subList(48, 92));
        expected.addAll(rows.subList(117, 165));
        assertEquals(expected, stored("forecast-stratus"));

        // reTrain true replaces the stored rows with days 0 to 39, even though they are older than
        // what was stored, which APPEND alone refused earlier.
        JSONObject retrained = trainer.update(new TrainerParameters(key, data("UPDATE", "updateList", rows.subList(0, 40))),
                new ForecastParameters(new JSONObject().put("reTrain", true)), UpdateType.APPEND, Storage.STRATUS);
        assertEquals("ModelUpdated", retrained.getString("message"));
        assertEquals(rows.subList(0, 40), stored("forecast-stratus"));

        assertEquals("Model deleted", trainer.delete(key, new ForecastParameters(), Storage.STRATUS).getString("message"));
        // After delete, no model is left to query, so the query throws MLException.
        assertThrows(MLException.class, () -> query(key, rows.subList(40, 47), new JSONObject()));
    }
}
