/*
 * Tests BasicStatistics on small fixed arrays: the mean and sample variance, the threshold band
 * around a negative mean with zero variance, and refusal of null or empty input.
 */
package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.junit.jupiter.api.Test;

class BasicStatisticsTest {

    /** The running mean is not rounded at any step, so neither mean nor variance drifts. */
    @Test
    void meanAndVarianceOfSeries() throws MLException {
        BasicStatistics stats = new BasicStatistics(new double[] {2, 4, 4, 4, 5, 5, 7, 9});
        // The values sum to 40 over 8 entries.
        assertEquals(5.0, stats.getMean(), 1e-12);
        // The squared deviations 9+1+1+1+0+0+4+16 sum to 32, and dividing by n - 1 = 7 gives the
        // sample variance.
        assertEquals(32.0 / 7, stats.getVariance(), 1e-12);
        assertEquals(1.9, new BasicStatistics(new double[] {1.0, 2, 2, 2, 2, 2, 2, 2, 2, 2}).getMean(), 1e-12);
    }

    @Test
    void zeroVarianceBandsOpenAroundANegativeMean() throws MLException {
        BasicStatistics stats = new BasicStatistics(new double[] {-100, -100, -100});
        // With zero variance, the band with argument 3 still opens 7.5 on each side of -100, and
        // the lower bound stays below the mean even though the mean is negative.
        assertEquals(-107.5, stats.getLowerThreshold(3), 1e-9);
        assertEquals(-92.5, stats.getUpperThreshold(3), 1e-9);
    }

    @Test
    void nullOrEmptyInputIsRefused() {
        // Null input is reported as an internal server error; empty input is only checked to
        // throw.
        assertEquals(StatusCode.INTERNAL_SERVER_ERROR, assertThrows(MLException.class, () -> new BasicStatistics(null)).getStatusCode());
        assertThrows(MLException.class, () -> new BasicStatistics(new double[0]));
    }
}
