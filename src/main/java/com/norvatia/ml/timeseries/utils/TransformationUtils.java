package com.norvatia.ml.timeseries.utils;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.apache.commons.math3.complex.Complex;

/**
 * Conversions between the time domain and the frequency domain.
 */
public class TransformationUtils {

    private TransformationUtils() {
    }

    /**
     * Interleaved real/imaginary pairs with zero imaginary parts, the 2N layout that an in-place
     * complex FFT of N samples works on.
     */
    public static double[] rectangularForm(double[] series) {
        double[] rectangular = new double[series.length * 2];
        for (int i = 0; i < series.length; i++) {
            rectangular[i * 2] = series[i];
        }
        return rectangular;
    }

    /**
     * Indices of the values from the largest to the smallest; equal values keep index order.
     */
    public static int[] getIndicesOfSortedArray(double[] values) {
        return IntStream.range(0, values.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> values[i]).reversed())
                .mapToInt(Integer::intValue).toArray();
    }

    /**
     * Modulus of the harmonic.
     */
    public static double amplitude(Complex harmonic) {
        return harmonic.abs();
    }

    /**
     * Argument of the harmonic in radians.
     */
    public static double phase(Complex harmonic) {
        return harmonic.getArgument();
    }
}
