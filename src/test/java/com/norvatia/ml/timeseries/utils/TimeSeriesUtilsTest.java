/*
 * Checks the preconditions in TimeSeriesUtils. preCheckTimeSeries is tested on stamp and value
 * lists against a minimum length and on plain arrays for finite, non-empty values.
 * preCheckFiniteness is tested on a NaN.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeSeriesUtilsTest {

    @Test
    void shortOrMismatchedSeriesIsRefusedAndBlanksAreKept() {
        List<Long> stamps = Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L);
        List<Double> values = Arrays.asList(1.0, null, 3.0, 4.0, 5.0, 6.0);
        // Six values against a minimum of 7 fail with BAD_REQUEST.
        MLException tooShort = assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(stamps, values, 7));
        assertEquals(StatusCode.BAD_REQUEST, tooShort.getStatusCode());
        // Five values for six stamps fail even with a minimum of 1, so both lists must be the same
        // length.
        assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(stamps, values.subList(0, 5), 1));
        // A length exactly at the minimum passes, and the null at index 1 is not refused by this
        // check.
        assertDoesNotThrow(() -> TimeSeriesUtils.preCheckTimeSeries(stamps, values, 6));
    }

    @Test
    void nonFiniteOrEmptyValuesAreRefused() {
        assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(new double[] {1, Double.POSITIVE_INFINITY, 3}));
        // An empty array is refused as well as a non-finite one.
        assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(new double[0]));
        assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckFiniteness(new double[] {1, Double.NaN}, 0.0));
    }
}
