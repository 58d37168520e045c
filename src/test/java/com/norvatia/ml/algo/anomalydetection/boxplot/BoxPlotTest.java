/*
 * Runs BoxPlot on twelve values with -40 and 95 planted and checks its quartiles, whisker ends,
 * outliers and the IQR in its JSON. It also checks that four values or null fail with BAD_REQUEST.
 */
package com.norvatia.ml.algo.anomalydetection.boxplot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BoxPlotTest {

    @Test
    void plantedOutliersAreFound() throws MLException {
        double[] data = {10, 12, 11, 13, 12, 11, 10, 14, 12, 13, -40, 95};
        QueryResult result = new BoxPlot().boxPlot(data, false);
        // Sorted: -40 10 10 11 11 12 | 12 12 13 13 14 95; q1 = 10.5, q3 = 13, fences 6.75 and 16.75.
        assertEquals(10.5, result.getQ1());
        // The median of the middle pair, 12 and 12.
        assertEquals(12, result.getQ2());
        assertEquals(13, result.getQ3());
        // Q0 and Q4 are 10 and 14, the extremes left inside the fences, not the raw -40 and 95.
        assertEquals(10, result.getQ0());
        assertEquals(14, result.getQ4());
        assertArrayEquals(new double[] {-40, 95}, result.getOutliers());
        JSONObject json = result.toJSON().getJSONObject(0);
        // 13 - 10.5 = 2.5, read from the first object of toJSON's array.
        assertEquals(2.5, json.getDouble("interQuartileRange"), 1e-12);
    }

    @Test
    void tooFewOrNoValuesAreRefused() {
        assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> new BoxPlot().boxPlot(new double[] {1, 2, 3, 4}, true)).getStatusCode());
        assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, () -> new BoxPlot().boxPlot(null, true)).getStatusCode());
    }
}
