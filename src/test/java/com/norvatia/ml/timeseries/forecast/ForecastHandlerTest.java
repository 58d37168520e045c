/*
 * Calls the forecast code directly instead of through the Executor. It covers
 * ForecastHandler.forecast on one series with level-shift detection, ChangePointsDetection on its
 * own, and the incremental pair ForecastTrainer.train and ForecastQuery.query. The incremental
 * pair shares a cache stored under a ModelKey. The class boots through ForecastExecutorTest.boot
 * and reuses that class's day grid and day-seeded level(t), so its expected values follow the same
 * curves. Training must come before querying, because query reads the cache that train stored; a
 * key that was never trained makes query throw MLException.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.changepointsdetection.ChangePointsDetection;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Java entry points: one series on the level-shift path, and the incremental model of
 * ForecastTrainer.train / ForecastQuery.query with its stored cache (a Kryo round trip).
 */
class ForecastHandlerTest {

    /**
     * Taken from ForecastExecutorTest so that timestamps here line up with its level(t).
     */
    private static final long START = ForecastExecutorTest.START, DAY = ForecastExecutorTest.DAY;

    @BeforeAll
    static void boot() throws MLException {
        // The boot must run before Algorithm.getAlgorithm is called in the tests.
        ForecastExecutorTest.boot();
    }

    private static ArrayList<Long> days(int from, int to) {
        ArrayList<Long> time = new ArrayList<>();
        for (int t = from; t < to; t++) time.add(START + t * DAY);
        return time;
    }

    private static ArrayList<Double> weekly(int from, int to) {
        ArrayList<Double> values = new ArrayList<>();
        // level(t) is seeded by absolute day, so weekly(110, 120) continues weekly(0, 110)
        // exactly.
        for (int t = from; t < to; t++) values.add(ForecastExecutorTest.level(t));
        return values;
    }

    /** 60 days near 20, then 40 days near 40. */
    private static ArrayList<Double> shifted() {
        Random random = new Random(5);
        ArrayList<Double> values = new ArrayList<>();
        // A step from 20 to 40 at day 60, with unit noise from seed 5.
        for (int t = 0; t < 100; t++) values.add((t < 60 ? 20.0 : 40.0) + random.nextGaussian());
        return values;
    }

    /** The level-shift path forecasts on the current level: the earlier level is raised to it. */
    @Test
    void levelShiftForecastsTheCurrentLevel() throws MLException {
        ArrayList<Double> values = shifted();
        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", 5)).setDetectLevelShift(true);
        // The handler changes the list passed in: the last check finds day 0, near 20 before the
        // call, raised to near 40 after it.
        Forecast forecast = new ForecastHandler().forecast(days(0, 100), values, parameters);
        assertEquals(ForecastParameters.ForecastModel.ARIMA_MODELS, forecast.getForecastModel());
        for (String key : forecast.getForecast().keySet()) {
            assertEquals(40, forecast.getForecast().getDouble(key), 1.5);
        }
        assertEquals(40, values.get(0), 4);
    }

    /** A trend is no level shift; missing values stay missing. */
    @Test
    void changePointsLeaveTrendAndMissingValues() {
        ArrayList<Double> trend = weekly(0, 80), step = shifted();
        // A null marks a missing value in both lists.
        trend.set(30, null);
        step.set(10, null);
        // copy is taken after the null is set, so the check below shows that the trend series,
        // null included, is left unchanged.
        ArrayList<Double> copy = new ArrayList<>(trend);
        new ChangePointsDetection().levelShiftSmoothenedSeries(days(0, 80), trend);
        new ChangePointsDetection().levelShiftSmoothenedSeries(days(0, 100), step);
        assertEquals(copy, trend);
        assertEquals(null, step.get(10));
        // Day 20 lies in the earlier level near 20 and is raised to about 40.
        assertEquals(40, step.get(20), 4);
    }

    /**
     * ForecastTrainer.train stores the cache, ForecastQuery.query appends to it and forecasts on:
     * the default BLEND_2 refits its stored ARIMA/STL fit, ETS and regression keep no fit details
     * and are fitted again.
     */
    @Test
    void incrementalTrainAndQuery() throws MLException {
        // null leaves forecastModels unset so that the default is used. Each model gets its own
        // model id, so the three caches are kept apart.
        for (String model : new String[]{null, "ETS_MODELS", "REGRESSION_MODELS"}) {
            ModelKey key = new ModelKey(Algorithm.getAlgorithm("forecast"), "forecast-user", "forecast-incremental-" + model);
            ForecastParameters parameters = new ForecastParameters(model == null ? new JSONObject().put("forecast", 7)
                    : new JSONObject().put("forecast", 7).put("forecastModels", "[\"" + model + "\"]"));
            Forecast trained = new ForecastTrainer().train(days(0, 110), weekly(0, 110), parameters, key);
            // days 110..116 average 100 + 0.2 * 113
            assertEquals(122.6, Arrays.stream(ForecastExecutorTest.values(trained.getForecast())).average().getAsDouble(), 3);

            ForecastCache cache = new ForecastQuery().fetchCache(key);
            assertEquals(trained.getForecastModel(), cache.getForecastModel());
            // The cache holds all 110 refined days, a last update at day 109 (the last trained
            // day) and the 7 forecasts.
            assertEquals(110, cache.getRefinedSeries().length);
            assertEquals(START + 109 * DAY, cache.getLastModelUpdatedTimestamp());
            assertEquals(7, cache.getForecastArray().length);

            // The 10 queried days, 110 to 119, are appended to the stored series, and the forecast
            // continues from day 120.
            Forecast queried = new ForecastQuery().query(days(110, 120), weekly(110, 120), parameters, false, key);
            assertEquals(trained.getForecastModel(), queried.getForecastModel());
            // Only the default model is held to each day's level(t) within 4; for the other two
            // the loop condition is false at once.
            for (int t = 120; t < 127 && model == null; t++) {
                assertEquals(ForecastExecutorTest.level(t), queried.getForecast().getDouble(String.valueOf(START + t * DAY)), 4);
            }
            // Days 120 to 126 average 100 + 0.2 × 123 = 124.6.
            assertEquals(124.6, Arrays.stream(ForecastExecutorTest.values(queried.getForecast())).average().getAsDouble(), 3);
            // The cache's last timestamp moves to day 119, the last queried day.
            assertEquals(START + 119 * DAY, new ForecastQuery().fetchCache(key).getLastTimestamp());
        }

        // a model never trained: no cache to read
        assertThrows(MLException.class, () -> new ForecastQuery().query(days(120, 121), weekly(120, 121), new ForecastParameters(), false,
                new ModelKey(Algorithm.getAlgorithm("forecast"), "forecast-user", "forecast-none")));
        // Training with retain false is refused; the model key passed is null.
        MLException retain = assertThrows(MLException.class, () -> new ForecastTrainer().train(days(0, 110), weekly(0, 110),
                new ForecastParameters(new JSONObject().put("forecast", 7).put("retain", false)), null));
        assertTrue(retain.getMessage().startsWith("4145"));
    }
}
