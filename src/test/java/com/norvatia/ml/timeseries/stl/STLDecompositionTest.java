/*
 * Exercises STL decomposition on a linear trend plus a weekly sine with unit noise from seed 1. It
 * covers fits the library refuses, the seasonality-strength share, and the STL_MODELS forecast run
 * through the forecast executor. That forecast is scored by its mean absolute error against the
 * noise-free truth.
 */
package com.norvatia.ml.timeseries.stl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.brandtg.stl.StlDecomposition;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class STLDecompositionTest {

    private static double[] time(int n) {
        double[] time = new double[n];
        // Times run from 1 to n, one step per point.
        for (int i = 0; i < n; i++) time[i] = i + 1;
        return time;
    }

    /** 50 + 0.3 t + amplitude * weekly sine + unit noise */
    private static double[] series(int n, double amplitude) {
        Random random = new Random(1);
        double[] series = new double[n];
        for (int i = 0; i < n; i++) series[i] = 50 + 0.3 * i + amplitude * Math.sin(2 * Math.PI * i / 7) + random.nextGaussian();
        return series;
    }

    /** Periods the library refuses are MLExceptions; a non-positive value rules out the multiplicative model. */
    @Test
    void refusedFitsAreMLExceptions() throws MLException {
        // A period of -1, and a 14-point series with period 7, must both end in an MLException
        // rather than a library error.
        assertThrows(MLException.class, () -> new STLDecomposition(40, -1).additiveModel(time(40), series(40, 8), -1, 5, 0, 1));
        assertThrows(MLException.class, () -> new STLDecomposition(14, 7).additiveModel(time(14), series(14, 8), 7, 5, 0, 1));
        double[] series = series(84, 8);
        // One negative value makes the multiplicative fit throw. bestSTLModel must then settle on
        // ADDITIVE instead of failing.
        series[3] = -1;
        assertThrows(MLException.class, () -> new STLDecomposition(84, 7).multiplicativeModel(time(84), series, 7, 14, 0, 1));
        assertEquals(ForecastParameters.STLModel.ADDITIVE,
                new STLDecomposition(84, 7).bestSTLModel(time(84), series, 7, 14, 0, 1).getSTLForecastFitDetails().getSTLModel());
    }

    @Test
    void seasonalityStrengthIsAShareOfTheDetrendedVariance() {
        // Amplitude 8 must put the strength above 0.9. Amplitude 0 leaves only trend and noise,
        // and must stay under 0.525.
        double seasonal = STLDecomposition.ComputeSeasonalityStrength(new StlDecomposition(7).decompose(time(84), series(84, 8)));
        double noise = STLDecomposition.ComputeSeasonalityStrength(new StlDecomposition(7).decompose(time(84), series(84, 0)));
        assertTrue(seasonal > 0.9 && seasonal <= 1, String.valueOf(seasonal));
        assertTrue(noise >= 0 && noise < 0.525, String.valueOf(noise));
    }

    /** Mean absolute error of the STL_MODELS forecast of truth + noise through the executor, against the truth. */
    private static double stlForecastError(int points, long interval, String frequency, double noise, IntToDoubleFunction truth) throws MLException {
        // Boots on every call, then runs the forecast as a QUERY on rows of "timestamp,value" and
        // asks STL_MODELS alone for 24 steps.
        TestBoot.boot();
        Algorithm forecast = Algorithm.getAlgorithm("forecast");
        Random random = new Random(1);
        List<String> rows = new ArrayList<>();
        for (int t = 0; t < points; t++) rows.add((1704067200000L + t * interval) + "," + (truth.applyAsDouble(t) + noise * random.nextGaussian()));
        JSONObject parameters = new JSONObject().put("forecastModels", "[\"STL_MODELS\"]").put("forecast", 24);
        // A given frequency is fixed and its validation turned off; null leaves the period search
        // to the executor.
        if (frequency != null) parameters.put("frequencies", "[\"" + frequency + "\"]").put("validateFrequencies", "[\"false\"]");
        Data data = Data.getData(forecast, new JSONObject().put("method", "QUERY").put("queryList", new JSONArray(rows).toString()));
        // Column "1" is the single value series, and STL_MODELS must have been chosen as the best
        // fit.
        JSONObject column = Executor.getExecutor(forecast).execute(data, new ForecastParameters(parameters), "job").toJSON().getJSONObject(0).getJSONObject("1");
        assertEquals("STL_MODELS", column.getString("bestFitForecastModel"));
        JSONObject values = column.getJSONObject("forecast");
        // Sorting the timestamp keys puts the forecast in time order. The i-th value is compared
        // with the truth at points + i, so 168 hourly points put the first forecast at t = 168.
        double[] ordered = values.keySet().stream().sorted().mapToDouble(values::getDouble).toArray();
        double error = 0;
        for (int i = 0; i < ordered.length; i++) error += Math.abs(ordered[i] - truth.applyAsDouble(points + i));
        return error / ordered.length;
    }

    /** Under eight periods of history (7 days hourly, a daily season) the forecast still follows the season; a line is continued. */
    @Test
    void shortHistoryForecastFollowsTheSeason() throws MLException {
        // 168 hourly points with period 24 give seven seasons; the error must stay under 3. A
        // noise-free daily line of 60 points with no frequency must be continued within 1.
        double daily = stlForecastError(168, 3_600_000L, "24", 1, t -> 100 + 0.1 * t + 10 * Math.sin(2 * Math.PI * t / 24));
        assertTrue(daily < 3, String.valueOf(daily));
        double line = stlForecastError(60, 86_400_000L, null, 0, t -> 50 + 0.5 * t);
        assertTrue(line < 1, String.valueOf(line));
    }
}
