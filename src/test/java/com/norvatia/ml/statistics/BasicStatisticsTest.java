package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.junit.jupiter.api.Test;

class BasicStatisticsTest {

    @Test
    void meanAndVarianceOfSeries() throws MLException {
        // The running mean is rounded to the most decimals seen; these running means need no more.
        BasicStatistics stats = new BasicStatistics(new double[] {1.5, 2.5, 3.5, 4.5});
        assertEquals(3.0, stats.getMean(), 1e-12);
        assertEquals(5.0 / 3, stats.getVariance(), 1e-12);
    }

    /** One input with 17 decimals and a mean near 500 must not push the rounding past the long range. */
    @Test
    void manyDecimalsDoNotOverflowRounding() throws MLException {
        BasicStatistics stats = new BasicStatistics(new double[] {0.1 + 0.2, 1000});
        assertEquals(500.15, stats.getMean(), 1e-9);
        assertEquals(Math.sqrt(2 * 499.85 * 499.85), stats.getStandardDeviation(), 1e-6);
    }

    @Test
    void nullOrEmptyInputIsRefused() {
        assertEquals(StatusCode.INTERNAL_SERVER_ERROR, assertThrows(MLException.class, () -> new BasicStatistics(null)).getStatusCode());
        assertThrows(MLException.class, () -> new BasicStatistics(new double[0]));
    }
}
