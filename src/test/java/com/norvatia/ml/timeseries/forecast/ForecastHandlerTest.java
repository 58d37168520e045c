package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.changepointsdetection.ChangePointsDetection;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Java entry points: one series, the level-shift path, and the incremental model of
 * ForecastTrainer.train / ForecastQuery.query with its stored cache.
 */
class ForecastHandlerTest {

    private static final long START = ForecastExecutorTest.START, DAY = ForecastExecutorTest.DAY;

    @BeforeAll
    static void boot() throws MLException {
        ForecastExecutorTest.boot();
    }

    private static ArrayList<Long> days(int from, int to) {
        ArrayList<Long> time = new ArrayList<>();
        for (int t = from; t < to; t++) time.add(START + t * DAY);
        return time;
    }

    private static ArrayList<Double> weekly(int from, int to) {
        ArrayList<Double> values = new ArrayList<>();
        for (int t = from; t < to; t++) values.add(ForecastExecutorTest.level(t));
        return values;
    }

    /** 60 days near 20, then 40 days near 40. */
    private static ArrayList<Double> shifted() {
        Random random = new Random(5);
        ArrayList<Double> values = new ArrayList<>();
        for (int t = 0; t < 100; t++) values.add((t < 60 ? 20.0 : 40.0) + random.nextGaussian());
        return values;
    }

    @Test
    void oneSeriesDefaultBlend() throws MLException {
        Forecast forecast = new ForecastHandler().forecast(days(0, 120), weekly(0, 120), new ForecastParameters(new JSONObject().put("forecast", 7)));
        assertEquals(7, forecast.getForecast().length());
        assertEquals(7, forecast.getFrequency());
        assertTrue(forecast.getForecastModel() == ForecastParameters.ForecastModel.STL_MODELS
                || forecast.getForecastModel() == ForecastParameters.ForecastModel.REGRESSION_MODELS);
        for (int t = 120; t < 127; t++) {
            assertEquals(ForecastExecutorTest.level(t), forecast.getForecast().getDouble(String.valueOf(START + t * DAY)), 4);
        }
    }

    /** The level-shift path forecasts on the current level: the earlier level is raised to it. */
    @Test
    void levelShiftForecastsTheCurrentLevel() throws MLException {
        ArrayList<Double> values = shifted();
        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", 5)).setDetectLevelShift(true);
        Forecast forecast = new ForecastHandler().forecast(days(0, 100), values, parameters);
        assertEquals(ForecastParameters.ForecastModel.ARIMA_MODELS, forecast.getForecastModel());
        for (String key : forecast.getForecast().keySet()) {
            assertEquals(40, forecast.getForecast().getDouble(key), 1.5);
        }
        assertEquals(40, values.get(0), 4);
    }

    @Test
    void changePointsLeaveTrendAndMissingValues() {
        ArrayList<Double> trend = new ArrayList<>();
        Random random = new Random(9);
        for (int t = 0; t < 80; t++) trend.add(t == 30 ? null : 10 + 0.5 * t + random.nextGaussian() * 0.5);
        ArrayList<Double> copy = new ArrayList<>(trend);
        new ChangePointsDetection().levelShiftSmoothenedSeries(days(0, 80), trend);
        assertEquals(copy, trend);

        ArrayList<Double> step = shifted();
        step.set(10, null);
        new ChangePointsDetection().levelShiftSmoothenedSeries(days(0, 100), step);
        assertEquals(null, step.get(10));
        double before = step.subList(0, 10).stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        double after = step.subList(60, 100).stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        assertEquals(after, before, 1);
    }

    /** ForecastTrainer.train stores the cache, ForecastQuery.query appends to it and forecasts on. */
    @Test
    void incrementalTrainAndQuery() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("forecast"), "forecast-user", "forecast-incremental");
        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", 7).put("retain", true));
        Forecast trained = new ForecastTrainer().train(days(0, 110), weekly(0, 110), parameters, key);
        for (int t = 110; t < 117; t++) {
            assertEquals(ForecastExecutorTest.level(t), trained.getForecast().getDouble(String.valueOf(START + t * DAY)), 4);
        }

        ForecastCache cache = new ForecastQuery().fetchCache(key);
        assertEquals(trained.getForecastModel(), cache.getForecastModel());
        assertEquals(110, cache.getRefinedSeries().length);
        assertEquals(START + 109 * DAY, cache.getLastModelUpdatedTimestamp());
        assertEquals(7, cache.getForecastArray().length);

        Forecast queried = new ForecastQuery().query(days(110, 120), weekly(110, 120), parameters, false, key);
        for (int t = 120; t < 127; t++) {
            assertEquals(ForecastExecutorTest.level(t), queried.getForecast().getDouble(String.valueOf(START + t * DAY)), 4);
        }
        assertEquals(START + 119 * DAY, new ForecastQuery().fetchCache(key).getLastTimestamp());

        // a model never trained: no cache to read
        assertThrows(MLException.class, () -> new ForecastQuery().query(days(120, 121), weekly(120, 121), parameters, false,
                new ModelKey(Algorithm.getAlgorithm("forecast"), "forecast-user", "forecast-none")));

        MLException retain = assertThrows(MLException.class, () -> new ForecastTrainer().train(days(0, 110), weekly(0, 110),
                new ForecastParameters(new JSONObject().put("forecast", 7).put("retain", false)), key));
        assertTrue(retain.getMessage().startsWith("4145"));
    }

    /** A stored model without fit details (ETS, regression) is fitted again by its own model on query. */
    @Test
    void incrementalQueryRefitsTheStoredModel() throws MLException {
        for (String model : new String[]{"ETS_MODELS", "REGRESSION_MODELS"}) {
            ModelKey key = new ModelKey(Algorithm.getAlgorithm("forecast"), "forecast-user", "forecast-incremental-" + model);
            ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", 7).put("forecastModels", "[\"" + model + "\"]"));
            new ForecastTrainer().train(days(0, 110), weekly(0, 110), parameters, key);
            Forecast queried = new ForecastQuery().query(days(110, 120), weekly(110, 120), parameters, false, key);
            assertEquals(model, queried.getForecastModel().name());
            assertEquals(125.3 - 0.7, Arrays.stream(ForecastExecutorTest.values(queried.getForecast())).average().getAsDouble(), 3);
        }
    }

    /** The stored rows come back as a list that the update and the query append to. */
    @Test
    void storedRowsRoundTrip() throws MLException {
        String path = MLFiles.getForecastMultivariateCacheModelPath("forecast-rows");
        KryoWrapper.objectToFile(path, new TimeSeriesData(new ArrayList<>(Arrays.asList(START + ",1.5", (START + DAY) + ",2"))));
        TimeSeriesData read = (TimeSeriesData) KryoWrapper.fileToObject(path, TimeSeriesData.class);
        List<String> rows = read.getList();
        rows.add((START + 2 * DAY) + ",3");
        assertEquals(Arrays.asList(START + ",1.5", (START + DAY) + ",2", (START + 2 * DAY) + ",3"), rows);
    }
}
