/*
 * Checks the seasonal search used in forecasting on ten weeks of daily values: a weekly sine, an
 * optional linear trend and noise from a fixed seed, so every run sees the same series.
 * TrendHandler decides whether to detrend, FrequencyDomainOperations finds the fundamental period
 * and forecasts by inverse transform, and FrequencyValidation confirms a period. A trend is taken
 * out before the transform and added back after it. Odd lengths and NaN or empty input are covered
 * too.
 */
package com.norvatia.ml.timeseries.spectralanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;

import org.junit.jupiter.api.Test;

class SpectralAnalysisTest {

    /** Ten weeks of daily values: level + slope * i + 10 sin(2 pi i / 7) + N(0, noise). */
    private static double[] weekly(double slope, double noise) {
        // The fixed seed makes the noise, and so every assertion, repeatable.
        Random random = new Random(7);
        double[] series = new double[70];
        for (int i = 0; i < series.length; i++) {
            series[i] = truth(i, slope) + noise * random.nextGaussian();
        }
        return series;
    }

    private static double truth(int i, double slope) {
        // Noise-free value at index i; with i = 7 and slope 0.5 it is 100 + 3.5 + 10 sin(2π) =
        // 103.5.
        return 100 + slope * i + 10 * Math.sin(2 * Math.PI * i / 7);
    }

    /** The search run by the forecast: trend check, then the transform of the (detrended) series. */
    @Test
    void weeklySeasonIsDetectedWithAndWithoutTrend() throws MLException {
        double[] flat = weekly(0, 1);
        assertFalse(new TrendHandler(flat).isTrendDetected());
        FrequencyDomainOperations fDomain = new FrequencyDomainOperations(flat, false, -1);
        assertTrue(fDomain.isSeasonal());
        assertEquals(7, fDomain.getFundamentalFrequency());
        // The period 7 found by the search must also pass as the top valid frequency.
        assertEquals(7, fDomain.getTopValidFrequency(7));

        double[] trending = weekly(0.5, 1);
        TrendHandler trendHandler = new TrendHandler(trending);
        assertTrue(trendHandler.isTrendDetected());
        assertEquals(0.5, trendHandler.getTrendDirection(), 0.05);
        assertTrue(trendHandler.getTrendStrength() > 0.5 && trendHandler.getTrendStrength() < 1);
        // With the trend removed, the transform again finds period 7.
        assertEquals(7, new FrequencyDomainOperations(trendHandler.detrend(trending), false, -1).getFundamentalFrequency());
    }

    @Test
    void validationAcceptsOnlyThePlantedPeriod() throws MLException {
        double[] clean = weekly(0, 0);
        // With zero noise only the planted period 7 passes, and 5 is rejected.
        assertTrue(FrequencyValidation.isFrequencyValid(clean, 7));
        assertFalse(FrequencyValidation.isFrequencyValid(clean, 5));
    }

    /** Rebuilds the history exactly and carries the season on, as the frequency-domain model and the VAR path use it. */
    @Test
    void frequencyDomainForecastFollowsTheSeries() throws MLException {
        double[] flat = weekly(0, 1);
        double[] estimates = new FrequencyDomainOperations(flat, false, -1).ifftForecast(7);
        // ifftForecast(7) returns the 70 fitted points followed by 7 forecast points; the fitted
        // part must match the input within 1e-6.
        assertEquals(77, estimates.length);
        double[] history = new double[70];
        System.arraycopy(estimates, 0, history, 0, 70);
        assertArrayEquals(flat, history, 1e-6);
        for (int i = 70; i < 77; i++) {
            assertEquals(truth(i, 0), estimates[i], 4);
        }

        // Trend taken out before and put back over the horizon.
        double[] trending = weekly(0.5, 1);
        // Detrend and retrend without scaling bracket the forecast, so the forecast must come back
        // on the sloped truth within 4.
        TrendHandler trendHandler = new TrendHandler(trending, false);
        double[] retrended = trendHandler.retrendWithoutScaling(
                new FrequencyDomainOperations(trendHandler.detrendWithoutScaling(trending), false).ifftForecast(7));
        for (int i = 70; i < 77; i++) {
            assertEquals(truth(i, 0.5), retrended[i], 4);
        }
    }

    /** Detrend is the default: the inverse transform adds back the trend it removed. */
    @Test
    void ifftGivesBackATrendingSeries() throws MLException {
        double[] trending = weekly(0.5, 1);
        // The one-argument constructor detrends, yet ifft must still give back the original
        // trending series within 1e-6.
        assertArrayEquals(trending, new FrequencyDomainOperations(trending).ifft(), 1e-6);
    }

    @Test
    void oddLengthSeriesKeepsItsHighestBin() throws MLException {
        double[] series = new double[13];
        // Thirteen points swinging ±10 around 50 plus a small period-5 sine. The swing sits at
        // period 2, the highest bin of an odd-length series, and must win.
        for (int t = 0; t < 13; t++) series[t] = 50 + (t % 2 == 0 ? 10 : -10) + 3 * Math.sin(2 * Math.PI * t / 5);
        assertEquals(2, new FourierTransform(series, false).getFundamentalFrequency());
    }

    @Test
    void nonFiniteOrEmptySeriesIsRefused() {
        double[] series = weekly(0, 1);
        // A single NaN makes both the transform and the validation throw.
        series[10] = Double.NaN;
        assertThrows(MLException.class, () -> new FrequencyDomainOperations(series, false, -1));
        assertThrows(MLException.class, () -> FrequencyValidation.isFrequencyValid(series, 7));
        assertThrows(MLException.class, () -> new FourierTransform(new double[0], false));
    }
}
