package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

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

    @Test
    void shortOrNonFiniteEstimateIsRefused() {
        double[] actual = {10, 12, 14, 16};
        assertThrows(MLException.class, () -> new PerformanceIndicators(actual, new double[] {10, 12, 14}, false, 2));
        assertThrows(MLException.class, () -> new PerformanceIndicators(actual, new double[] {10, 12, Double.NaN, 16}, false, 2));
        assertThrows(MLException.class, () -> PerformanceIndicators.computeMSE(actual, Arrays.copyOf(actual, 2)));
    }
}
