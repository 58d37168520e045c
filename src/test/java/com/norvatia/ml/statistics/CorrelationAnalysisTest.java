/*
 * Tests CorrelationAnalysis: the sample coefficient against Pearson, rank correlations of columns
 * that rise or fall monotonically, and the status codes for bad input. The matrix methods take one
 * row per sample and one column per feature.
 */
package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.junit.jupiter.api.Test;

class CorrelationAnalysisTest {

    // Running means of both stay whole or halves, so BasicStatistics' rounding leaves them exact.
    private static final double[] X = {1, 2, 3, 4, 5};
    private static final double[] Y = {3, 1, 8, 4, 9};

    @Test
    void sampleCoefficientAgreesWithPearson() throws MLException {
        // Means are 3 and 5; the cross-deviations sum to 15 with sums of squares 10 and 46, so r =
        // 15 / sqrt(460) ≈ 0.70.
        double r = CorrelationAnalysis.sampleCorrelationCoefficient(X, Y);
        assertEquals(CorrelationAnalysis.pearsonCorrelationCoefficient(X, Y), r, 1e-9);
        // Negating every y value flips the sign of r and leaves its size unchanged.
        assertEquals(-r, CorrelationAnalysis.sampleCorrelationCoefficient(X, new double[] {-3, -1, -8, -4, -9}), 1e-9);
        // A constant series has zero variance, and the coefficient comes out exactly 0 rather than
        // NaN.
        assertEquals(0, CorrelationAnalysis.sampleCorrelationCoefficient(X, new double[] {3, 3, 3, 3, 3}));
    }

    @Test
    void rankCorrelationsOfMonotoneColumns() throws MLException {
        // One row per sample, one column per feature; the third column falls as the first rises.
        double[][] features = new double[5][];
        for (int i = 0; i < 5; i++) {
            features[i] = new double[] {X[i], X[i] * X[i], -X[i]};
        }
        double[][] spearman = CorrelationAnalysis.spearmanCorrelationCoefficient(features).getCorrelationMatrix();
        double[][] kendall = CorrelationAnalysis.kendallCorrelationCoefficient(features);
        // x² rises strictly with x on 1..5, so the rank correlation is exactly 1 even though the
        // relation is not linear.
        assertEquals(1.0, spearman[0][1], 1e-12);
        assertEquals(-1.0, spearman[0][2], 1e-12);
        // x² and -x move in opposite directions for every pair of samples, so Kendall's tau is -1.
        assertEquals(-1.0, kendall[1][2], 1e-12);
        // Three feature columns give one row of p-values per feature.
        assertEquals(3, CorrelationAnalysis.pearsonCorrelationAnalysis(features).getPValues().length);
    }

    @Test
    void badInputIsRefused() {
        // Arrays of lengths 5 and 2 are refused as a bad request.
        assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> CorrelationAnalysis.sampleCorrelationCoefficient(X, new double[] {1, 2})).getStatusCode());
        assertThrows(MLException.class, () -> CorrelationAnalysis.sampleCorrelationCoefficient(null, Y));
        // A matrix with a single feature column is refused, since it has no pair of features to
        // compare.
        assertThrows(MLException.class, () -> CorrelationAnalysis.spearmanCorrelationCoefficient(new double[][] {{1}, {2}}));
    }
}
