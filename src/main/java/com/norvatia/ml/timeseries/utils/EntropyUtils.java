package com.norvatia.ml.timeseries.utils;

/**
 * Entropy measures over non-negative weights such as a power spectrum.
 */
public class EntropyUtils {

    private EntropyUtils() {
    }

    /**
     * Shannon entropy in bits of the values normalised to sum 1. A flat spectrum of N bins gives
     * log2(N), a single peak 0; an all-zero input gives 0.
     */
    public static double entropy(double[] values) {
        double total = 0;
        for (double value : values) {
            total += value;
        }
        double entropy = 0;
        if (total <= 0) {
            return entropy;
        }
        for (double value : values) {
            if (value > 0) {
                double probability = value / total;
                entropy -= probability * Math.log(probability) / Math.log(2);
            }
        }
        return entropy;
    }
}
