package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PerformanceIndicatorsTest {

    @Test
    void accuracyFiguresAndMarginsOfAFit() throws MLException {
        // Four actuals, four fitted values each 1 above, then three forecasts.
        double[] actual = {10, 12, 14, 16};
        double[] estimate = {11, 13, 15, 17, 17, 18, 19};
        PerformanceIndicators indicators = new PerformanceIndicators(actual, estimate, false, 2);

        assertEquals(1.0, indicators.getRMSE());
        assertEquals(4.0, indicators.getSSE());
        // (1/10 + 1/12 + 1/14 + 1/16) / 4 * 100
        assertEquals(7.9315, indicators.getMAPD());
        assertEquals(92.0685, indicators.getMAPDBasedAccuracy(), 1e-9);
        assertEquals(PerformanceIndicators.ForecastQuality.GOOD, indicators.getForecastQuality());

        // Prediction widths grow with the horizon, flat ones do not; one value per forecast.
        JSONArray prediction = indicators.getPredictionMargins().getJSONArray("95.0");
        JSONArray flat = indicators.getFlatPredictionMargins().getJSONArray("95.0");
        assertEquals(3, prediction.length());
        assertTrue(prediction.getDouble(0) < prediction.getDouble(1) && prediction.getDouble(1) < prediction.getDouble(2));
        // One step ahead at 17: sqrt(mse * (1 + (17 - 13)^2 / 20)) * 1.96 = sqrt(1.8) * 1.96
        assertEquals(2.63, prediction.getDouble(0));
        assertEquals(prediction.getDouble(0), flat.getDouble(0));
        // Standard error of the estimates' mean: stdev sqrt(20 / 3) / sqrt(4) * 1.96
        assertEquals(2.53, indicators.getConfidenceMargins().getDouble("95.0"));
    }

    /** AICc = BIC - k ln n + 2k + 2k(k + 1) / (n - k - 1), the last term not cut to an integer. */
    @Test
    void informationCriteria() throws MLException {
        double[] actual = {1, 3, 2, 5, 4, 6, 5, 8, 7, 9}, estimate = new double[10];
        for (int i = 0; i < 10; i++) estimate[i] = actual[i] + (i % 2 == 0 ? 0.5 : -0.5);
        PerformanceIndicators ten = new PerformanceIndicators(actual, estimate, false, 2);
        assertEquals(ten.getBIC() - 2 * Math.log(10) + 4 + 12.0 / 7, ten.getAICc(), 1e-3);

        // A thousand points, each inside its band with a probability near one half: the
        // likelihood is far below the smallest double, its log is not.
        double[] longActual = new double[1000], longEstimate = new double[1000];
        for (int i = 0; i < 1000; i++) {
            longEstimate[i] = 100 + 10 * Math.sin(i / 3.0);
            longActual[i] = longEstimate[i] + new Random(i).nextGaussian();
        }
        PerformanceIndicators thousand = new PerformanceIndicators(longActual, longEstimate, false, 3);
        assertTrue(thousand.getBIC() < 2000, String.valueOf(thousand.getBIC()));
        assertEquals(thousand.getBIC() - 3 * Math.log(1000) + 6 + 24.0 / 996, thousand.getAICc(), 1e-3);
    }

    @Test
    void shortOrNonFiniteEstimateIsRefused() {
        double[] actual = {10, 12, 14, 16};
        assertThrows(MLException.class, () -> new PerformanceIndicators(actual, new double[] {10, 12, 14}, false, 2));
        assertThrows(MLException.class, () -> new PerformanceIndicators(actual, new double[] {10, 12, Double.NaN, 16}, false, 2));
        assertThrows(MLException.class, () -> PerformanceIndicators.computeMSE(actual, Arrays.copyOf(actual, 2)));
    }
}
