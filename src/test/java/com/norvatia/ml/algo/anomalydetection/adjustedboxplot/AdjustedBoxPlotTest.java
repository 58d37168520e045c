/*
 * Checks three things about AdjustedBoxPlot. On right-skewed data it measures a positive medcouple
 * and flags only the planted outliers, where plain BoxPlot also flags 14. Medcouple.evaluate
 * agrees with a brute-force median of its kernel. Too few or null samples fail with BAD_REQUEST.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.boxplot.BoxPlot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdjustedBoxPlotTest {

    /** Right-skewed values with one planted outlier on each side. */
    private static double[] skewed() {
        // Sixteen values: a long right tail up to 14, plus the planted 60 and -20.
        return new double[] {1.0, 1.1, 1.3, 1.4, 1.6, 1.9, 2.2, 2.6, 3.1, 3.8, 4.6, 5.7, 7.0, 14.0, 60.0, -20.0};
    }

    @Test
    void skewWidensTheUpperFenceAndKeepsPlantedOutliers() throws MLException {
        QueryResult adjusted = new AdjustedBoxPlot().adjustedBoxPlot(skewed(), false);
        assertTrue(adjusted.getMedcouple() > 0);
        // assertArrayEquals compares element by element in order, so the order of the returned
        // outliers matters.
        assertArrayEquals(new double[] {-20.0, 60.0}, adjusted.getOutliers());
        // Tukey's symmetric fence (5.15 + 1.5 * 3.8 = 10.85) would also flag 14.0.
        assertArrayEquals(new double[] {-20.0, 60.0, 14.0}, new BoxPlot().boxPlot(skewed(), false).getOutliers());
    }

    /** The fast medcouple equals the median of h(a, b) = ((a - m) - (m - b)) / (a - b) over all b < m < a (m not a sample). */
    @Test
    void medcoupleMatchesItsDefinition() {
        // Ten values, so the median m is the mean of the 5th and 6th, 3.05; no sample equals it,
        // so no kernel term divides by zero.
        double[] x = {0.2, 0.5, 0.9, 1.4, 2.0, 4.1, 5.8, 8.3, 12.0, 17.5};
        double m = (2.0 + 4.1) / 2;
        List<Double> h = new ArrayList<>();
        for (double a : x) {
            for (double b : x) {
                // Five values on each side of m give 25 kernel terms.
                if (b < m && a > m) {
                    h.add(((a - m) - (m - b)) / (a - b));
                }
            }
        }
        Collections.sort(h);
        // Index 12 is the 13th of the 25 sorted terms, which is their median.
        assertEquals(h.get(12), new Medcouple().evaluate(x), 1e-12);
    }

    @Test
    void tooFewOrNoSamplesAreRefused() {
        // Three values are refused here, while BoxPlot refuses four.
        assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> new AdjustedBoxPlot().adjustedBoxPlot(new double[] {1, 2, 3}, true)).getStatusCode());
        assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> new AdjustedBoxPlot().adjustedBoxPlot(null, true)).getStatusCode());
    }
}
