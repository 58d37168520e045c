/*
 * Rounds numbers to fixed decimal places, computes basic statistics and vector measures, lists an
 * integer's factors and parses comma-separated vectors. The DecimalFormat-based helpers format a
 * value and parse the text back, turning NaN into 0.0 and any infinity into Double.MAX_VALUE.
 * cosineSimilarity relies on parseDouble for its final two-decimal rounding. The remaining static
 * methods are independent of one another.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.DoubleStream;

public class MathUtils {
    /**
     * US symbols keep '.' as the decimal separator, which is what Double.parseDouble expects when
     * the formatted text is read back.
     */
    public static DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    /**
     * The pattern sets no minimum integer digits, so 0.5 formats as ".5", which parseDouble still
     * accepts; DecimalFormat rounds HALF_EVEN by default.
     */
    public static DecimalFormat twoDecimalFormat = new DecimalFormat(".##", symbols);
    public static DecimalFormat threeDecimalFormat = new DecimalFormat(".###", symbols);
    public static DecimalFormat fourDecimalFormat = new DecimalFormat(".####", symbols);

    /**
     * A null argument throws NullPointerException when it is unboxed for the NaN check.
     */
    public static double twoDecimalFormat(Double number) {
        if (Double.isNaN(number)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(twoDecimalFormat.format(number));
        } catch (NumberFormatException nFException) {
            // Both infinities fail to parse once formatted, so negative infinity also comes back
            // as positive Double.MAX_VALUE.
            if (Double.isInfinite(number)) {
                return (Double.MAX_VALUE);
            }
            return (0.0);
        }
    }

    /**
     * Each element is boxed and passed to the scalar overload, so NaN and infinite entries follow
     * the same rules.
     */
    public static double[] twoDecimalFormat(double[] doubleArray) {
        return DoubleStream.of(doubleArray)
                .map((value) -> {
                    return twoDecimalFormat(value);
                }).toArray();
    }

    public static double threeDecimalFormat(Double number) {
        if (Double.isNaN(number)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(threeDecimalFormat.format(number));
        } catch (NumberFormatException nFException) {
            if (Double.isInfinite(number)) {
                return (Double.MAX_VALUE);
            }
            return (0.0);
        }
    }

    public static double fourDecimalFormat(Double number) {
        if (Double.isNaN(number)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(fourDecimalFormat.format(number));
        } catch (NumberFormatException nFException) {
            if (Double.isInfinite(number)) {
                return (Double.MAX_VALUE);
            }
            return (0.0);
        }
    }

    /**
     * Example: 2.456 with 2 places scales by 100, rounds 245.6 to 246 and divides back to 2.46.
     * A value whose scaled form is beyond the long range is returned unrounded.
     */
    public static double formatDouble(double value, int decimalPlaces) {
        // A negative count rounds to tens or hundreds: 1234 with -2 gives scale 0.01, rounds 12.34
        // to 12, then divides back to 1200.
        double scale = Math.pow(10, decimalPlaces);
        if (Math.abs(value * scale) >= Long.MAX_VALUE) return value;
        return Math.round(value * scale) / scale;
    }

    public static double[] fourDecimalFormat(double[] doubleArray) {
        return DoubleStream.of(doubleArray)
                .map((value) -> {
                    return fourDecimalFormat(value);
                }).toArray();
    }

    public static final double cosineSimilarity(double[] vectorA, double[] vectorB) {
        try {
            double dotProduct = 0.0;
            double normA = 0.0;
            double normB = 0.0;

            // Iterates over vectorA's length only: extra entries in vectorB are ignored, and a
            // shorter vectorB throws an index exception, which is caught and returns 0.0.
            for (int i = 0; i < vectorA.length; i++) {
                dotProduct += vectorA[i] * vectorB[i];
                normA += Math.pow(vectorA[i], 2);
                normB += Math.pow(vectorB[i], 2);
            }
            // Example: [1,0] and [1,1] give 1 / (1 * 1.414) = 0.7071, which parseDouble rounds to
            // 0.71; a zero vector gives 0/0 = NaN, which becomes 0.0.
            double sim = dotProduct / (Math.sqrt(normA) * Math.sqrt(normB));
            return parseDouble(sim);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * A function to take the element-wise average of a list of vectors.
     *
     * @param vectors List of vectors
     * @return averaged Vector
     * @throws com.norvatia.ml.wrapper.exception.MLException
     */
    public static double[] vectorAvg(List<double[]> vectors) throws MLException {
        // The first vector sets the dimension; an empty list throws IndexOutOfBoundsException, and
        // a shorter later vector throws an array index exception. Example: [1,2] and [3,4] average
        // to [2,3].
        int vectorDim = vectors.get(0).length;
        double[] avgVector = new double[vectorDim];
        for (int i = 0; i < vectorDim; i++) {
            double total = 0.0;
            for (int j = 0; j < vectors.size(); j++) {
                total = total + vectors.get(j)[i];
            }

            total = total / vectors.size();

            avgVector[i] = total;
        }
        return avgVector;
    }

    /**
     * Rounds to two decimals with US symbols, so the text parses back. NaN formats as "NaN",
     * parses back, and becomes 0.0.
     */
    public static double parseDouble(double value) throws MLException {
        try {
            // %.2f rounds HALF_UP; infinities format as "Infinity", parse back and are returned
            // unchanged.
            String parsedVal = String.format(Locale.US, "%.2f", value);
            value = Double.parseDouble(parsedVal);
            if (Double.isNaN(value)) {
                return 0.0;
            }
            return value;
        } catch (NumberFormatException e) {
            throw new MLException(StatusCode.BAD_REQUEST, "Incorrect value for parsing double", null);
        }
    }

    public static final double sum(double[] inputArray) {
        return DoubleStream.of(inputArray).sum();
    }

    public static final double absoluteSum(double[] inputArray) {
        return DoubleStream.of(inputArray).map(Math::abs).sum();
    }

    public static final double l1norm(double[][] inputArray) {
        // Sums absolute values over every row, e.g. [[1,-2],[3]] gives 6.
        return Arrays.stream(inputArray).mapToDouble(MathUtils::absoluteSum).sum();
    }

    public static final double mean(double[] inputArray) {
        // An empty array has no average, so getAsDouble throws NoSuchElementException.
        return DoubleStream.of(inputArray).parallel().average().getAsDouble();
    }

    public static final double standardDeviation(double[] inputArray, double mean) {
        // Sample deviation divides by n-1: [2,4] with mean 3 gives sqrt(2/1) = 1.414, while a
        // single element gives 0/0 = NaN.
        return Math.sqrt((DoubleStream.of(inputArray).parallel().map((double value) -> (Math.pow((value - mean), 2))).sum()) / (inputArray.length - 1));
    }

    public static double[] normalDistribution(double[] inputArray, double mean, double stdev) {
        return DoubleStream.of(inputArray)
                .map((value) -> {
                    // Produces z-scores; a stdev of 0 yields infinities, or NaN where a value
                    // equals the mean.
                    return ((value - mean) / stdev);
                }).toArray();
    }

    public static final SortedSet<Integer> factors(int number) {
        SortedSet<Integer> factors = new TreeSet<Integer>();
        int eachFactor = 1;
        int highestFactor = number;

        // The upper bound shrinks to the partner of the latest divisor. For 12: 1 adds 1 and 12, 2
        // adds 2 and 6, 3 adds 3 and 4, then 4 is not below 4 and the loop stops. For 16, 4 pairs
        // with itself and the set keeps it once. Zero, negative numbers and 1 never enter the loop
        // and give an empty set.
        while (eachFactor < highestFactor) {
            if (number % eachFactor == 0) {
                highestFactor = number / eachFactor;
                factors.add(eachFactor);
                factors.add(highestFactor);
            }

            eachFactor++;
        }

        return factors;
    }

    public static double[] getVectorArray(String queryString) {
        // "1,2.5" gives [1.0, 2.5]; trailing empty tokens are dropped by split, and any
        // non-numeric token throws NumberFormatException.
        return Arrays.stream(queryString.split(",")).mapToDouble(Double::parseDouble).toArray();
    }
}
