package com.norvatia.ml.timeseries.stl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.brandtg.stl.StlDecomposition;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;

import org.junit.jupiter.api.Test;

class STLDecompositionTest {

    private static double[] time(int n) {
        double[] time = new double[n];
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
        assertThrows(MLException.class, () -> new STLDecomposition(40, -1).additiveModel(time(40), series(40, 8), -1, 5, 0, 1));
        assertThrows(MLException.class, () -> new STLDecomposition(14, 7).additiveModel(time(14), series(14, 8), 7, 5, 0, 1));
        double[] series = series(84, 8);
        series[3] = -1;
        assertThrows(MLException.class, () -> new STLDecomposition(84, 7).multiplicativeModel(time(84), series, 7, 14, 0, 1));
        assertEquals(ForecastParameters.STLModel.ADDITIVE,
                new STLDecomposition(84, 7).bestSTLModel(time(84), series, 7, 14, 0, 1).getSTLForecastFitDetails().getSTLModel());
    }

    @Test
    void seasonalityStrengthIsAShareOfTheDetrendedVariance() {
        double seasonal = STLDecomposition.ComputeSeasonalityStrength(new StlDecomposition(7).decompose(time(84), series(84, 8)));
        double noise = STLDecomposition.ComputeSeasonalityStrength(new StlDecomposition(7).decompose(time(84), series(84, 0)));
        assertTrue(seasonal > 0.9 && seasonal <= 1, String.valueOf(seasonal));
        assertTrue(noise >= 0 && noise < 0.525, String.valueOf(noise));
    }
}
