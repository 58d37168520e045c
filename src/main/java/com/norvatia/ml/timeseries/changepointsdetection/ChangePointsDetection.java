package com.norvatia.ml.timeseries.changepointsdetection;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.rank.Median;

/**
 * Finds level shifts (abrupt, lasting changes of the mean) and removes them, so that a forecast
 * sees one level: the current one.
 */
public class ChangePointsDetection {

    /**
     * A shift must exceed this many noise deviations.
     */
    private static final double SHIFT_THRESHOLD = 4.0;

    /**
     * Detects level shifts in series and raises or lowers every value before each shift by its
     * size, so the whole series sits on the level of its last segment. The series list is changed
     * in place; null (missing) values are skipped and stay null, and the timestamps are left as
     * they are.
     *
     * A point i is a shift when the median of the w values from i on differs from the median of
     * the w values before i by more than SHIFT_THRESHOLD noise deviations, after taking out the
     * drift that a trend gives every window. The noise deviation is the robust spread (MAD) of the
     * first differences divided by sqrt(2), which a single shift or a trend barely moves. The
     * largest difference of each run above the threshold is taken as the shift.
     */
    public void levelShiftSmoothenedSeries(ArrayList<Long> timestamps, ArrayList<Double> series) {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int eachIndex = 0; eachIndex < series.size(); eachIndex++) {
            if (series.get(eachIndex) != null) positions.add(eachIndex);
        }
        int n = positions.size();
        int window = Math.max(3, Math.min(10, n / 10));
        if (n < 2 * window + 1) return;
        double[] values = new double[n];
        for (int eachIndex = 0; eachIndex < n; eachIndex++) values[eachIndex] = series.get(positions.get(eachIndex));

        Median median = new Median();
        double[] differences = new double[n - 1];
        for (int i = 1; i < n; i++) differences[i - 1] = values[i] - values[i - 1];
        double center = median.evaluate(differences);
        double[] deviations = Arrays.stream(differences).map(d -> Math.abs(d - center)).toArray();
        double noise = 1.4826 * median.evaluate(deviations) / Math.sqrt(2);

        double[] windowShift = new double[n];
        for (int i = window; i <= n - window; i++) {
            windowShift[i] = median.evaluate(values, i, window) - median.evaluate(values, i - window, window);
        }
        double drift = median.evaluate(Arrays.copyOfRange(windowShift, window, n - window + 1));
        double threshold = SHIFT_THRESHOLD * Math.max(noise, 1e-12);

        // each shift: first index of the new level and its size
        ArrayList<Integer> shiftAt = new ArrayList<>();
        ArrayList<Double> shiftSize = new ArrayList<>();
        int i = window;
        while (i <= n - window) {
            if (Math.abs(windowShift[i] - drift) > threshold) {
                int best = i;
                while (i <= n - window && Math.abs(windowShift[i] - drift) > threshold) {
                    if (Math.abs(windowShift[i] - drift) > Math.abs(windowShift[best] - drift)) best = i;
                    i++;
                }
                shiftAt.add(best);
                shiftSize.add(windowShift[best] - drift);
                i = Math.max(i, best + window);
            } else {
                i++;
            }
        }
        // Every value before a shift is moved by that shift's size, so the shifts add up towards
        // the start.
        double offset = 0;
        int next = shiftAt.size() - 1;
        for (int eachIndex = n - 1; eachIndex >= 0; eachIndex--) {
            while (next >= 0 && shiftAt.get(next) > eachIndex) {
                offset += shiftSize.get(next);
                next--;
            }
            if (offset != 0) series.set(positions.get(eachIndex), values[eachIndex] + offset);
        }
    }
}
