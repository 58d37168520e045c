package com.norvatia.ml.timeseries.utils;

/**
 * Plain array matrix helpers.
 */
public class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * Rows become columns; a rows x columns array gives a columns x rows array.
     */
    public static double[][] transpose(double[][] matrix) {
        if (matrix.length == 0) {
            return new double[0][0];
        }
        double[][] transposed = new double[matrix[0].length][matrix.length];
        for (int row = 0; row < matrix.length; row++) {
            for (int column = 0; column < matrix[row].length; column++) {
                transposed[column][row] = matrix[row][column];
            }
        }
        return transposed;
    }
}
