/*
 * Tests how RefineTimeSeries puts a gappy series onto a regular grid. It takes lists of
 * epoch-millisecond stamps and values, plus a step, and fills the missing hours and the null
 * values. The helper builds hourly data with chosen hours left out. The tests check the filled
 * values, the regular stamps, the dummy time axis and that the given lists grow in place. Series
 * that are too sparse or too short are refused with coded messages.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class RefineTimeSeriesTest {

    /**
     * The grid step in milliseconds, passed as the interval to RefineTimeSeries.
     */
    private static final long HOUR = 3600000L;
    private static final long START = 1765000000000L;

    /** Hourly values 10 + i for i < hours, without the hours listed in missing. */
    private static void hourly(int hours, ArrayList<Long> stamps, ArrayList<Double> values, int... missing) {
        // A missing hour is dropped from both lists, so its stamp and its value are both absent
        // rather than set to null.
        for (int i = 0; i < hours; i++) {
            // The loop counter is copied to a final local so that the lambda below can read it.
            final int hour = i;
            if (java.util.stream.IntStream.of(missing).noneMatch(m -> m == hour)) {
                stamps.add(START + i * HOUR);
                values.add(10.0 + i);
            }
        }
    }

    @Test
    void gappySeriesIsPutOnAnHourlyGrid() throws MLException {
        ArrayList<Long> stamps = new ArrayList<>();
        ArrayList<Double> values = new ArrayList<>();
        // Dropping hours 6, 7 and 14 leaves 17 entries. Hours 8 to 11 sit at indexes 6 to 9, so
        // index 10 holds hour 12.
        hourly(20, stamps, values, 6, 7, 14);
        values.set(10, null); // hour 12 left blank, filled with the mean of hours 11 and 13
        RefineTimeSeries refined = new RefineTimeSeries(stamps, values, HOUR, false);

        double[] expected = new double[20];
        for (int i = 0; i < 20; i++) {
            expected[i] = 10.0 + i;
        }
        // Hour 5 is 15 and hour 8 is 18, so the first fill is (15 + 18) / 2 = 16.5. Hour 14,
        // filled from 23 and 25, and hour 12, filled from 21 and 23, both land on 10 + i and need
        // no override.
        expected[6] = 16.5; // first fill: mean of hour 5 and hour 8
        // The second gap takes the mean of the value just filled and hour 8: (16.5 + 18) / 2 =
        // 17.25.
        expected[7] = 17.25; // second fill: mean of the first fill and hour 8
        assertArrayEquals(expected, refined.getSeries(), 1e-9);
        long[] time = refined.getTime();
        for (int i = 0; i < 20; i++) {
            assertEquals(START + i * HOUR, time[i]);
        }
        // For 20 grid points, the last dummy time is 20.0, the same as the point count.
        assertEquals(20.0, refined.getDummyTime()[19]);
        // The stamp list started with 17 entries after the drops and now holds all 20 hours.
        assertEquals(20, stamps.size()); // the given lists are refined in place
    }

    @Test
    void tooSparseOrTooShortSeriesIsRefused() {
        ArrayList<Long> stamps = new ArrayList<>();
        ArrayList<Double> values = new ArrayList<>();
        // Nine consecutive hours, 3 to 11, are missing, which leaves 11 of 20 points.
        hourly(20, stamps, values, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        MLException sparse = assertThrows(MLException.class, () -> new RefineTimeSeries(stamps, values, HOUR, false));
        assertTrue(sparse.getMessage().startsWith("4137"), sparse.getMessage());

        ArrayList<Long> fewStamps = new ArrayList<>();
        ArrayList<Double> fewValues = new ArrayList<>();
        // Six gap-free hourly points are still refused, for length alone.
        hourly(6, fewStamps, fewValues);
        MLException tooShort = assertThrows(MLException.class, () -> new RefineTimeSeries(fewStamps, fewValues, HOUR, false));
        assertTrue(tooShort.getMessage().startsWith("4136"), tooShort.getMessage());
    }
}
