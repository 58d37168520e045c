package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Robust principal component analysis: splits X into a low-rank part L, a sparse part S and an
 * error part E, with X = L + S + E.
 * <p>
 * It minimises 1/2 ||X - L - S||^2 + lpenalty ||L||_* + spenalty ||S||_1 by alternating the two
 * exact steps: L is the singular value shrinkage of X - S by lpenalty, S the entry-wise shrinkage
 * of X - L by spenalty. E is what is left. A single row or column, whose one singular value is its
 * norm, is solved exactly.
 */
public class RPCA {

    private static final int MAX_ITERATIONS = 5000;
    private static final double TOLERANCE = 1e-7;

    private final RealMatrix lowRankMatrix;
    private final RealMatrix sparseMatrix;
    private final RealMatrix errorMatrix;

    public RPCA(double[][] matrix, double lpenalty, double spenalty) {

        int rows = matrix.length;
        int cols = matrix[0].length;
        double[][] l = new double[rows][cols];
        double[][] s = new double[rows][cols];

        if (rows == 1 || cols == 1) {
            solveVector(matrix, lpenalty, spenalty, l, s);
        } else {
            alternate(matrix, lpenalty, spenalty, l, s);
        }

        double[][] e = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                e[i][j] = matrix[i][j] - l[i][j] - s[i][j];
            }
        }
        lowRankMatrix = MatrixUtils.createRealMatrix(l);
        sparseMatrix = MatrixUtils.createRealMatrix(s);
        errorMatrix = MatrixUtils.createRealMatrix(e);
    }

    /**
     * Alternates the L and S steps until neither moves.
     */
    private static void alternate(double[][] matrix, double lpenalty, double spenalty, double[][] l, double[][] s) {
        int rows = matrix.length;
        int cols = matrix[0].length;
        double[][] residual = new double[rows][cols];
        double scale = Math.max(1.0, norm(matrix));

        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    residual[i][j] = matrix[i][j] - s[i][j];
                }
            }
            double[][] nextL = shrinkSingularValues(residual, lpenalty);

            double change = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    double r = matrix[i][j] - nextL[i][j];
                    double nextS = Math.signum(r) * Math.max(Math.abs(r) - spenalty, 0);
                    change += (nextL[i][j] - l[i][j]) * (nextL[i][j] - l[i][j]) + (nextS - s[i][j]) * (nextS - s[i][j]);
                    s[i][j] = nextS;
                    l[i][j] = nextL[i][j];
                }
            }
            if (Math.sqrt(change) <= TOLERANCE * scale) {
                break;
            }
        }
    }

    /**
     * Exact minimum for a single row or column x. With r = x - S: if ||clip(x, spenalty)|| is at
     * most lpenalty, L is 0 and r = clip(x, spenalty). Otherwise r = clip(x, c) with
     * c = (spenalty / lpenalty) ||r||, found by bisection, and L = (1 - lpenalty / ||r||) r.
     * Here clip(x, c) bounds every entry to [-c, c].
     */
    private static void solveVector(double[][] matrix, double lpenalty, double spenalty, double[][] l, double[][] s) {
        double c = spenalty;
        if (clippedNorm(matrix, c) > lpenalty) {
            double ratio = spenalty / lpenalty;
            double low = 0;
            double high = 0;
            for (double[] row : matrix) {
                for (double v : row) {
                    high = Math.max(high, Math.abs(v));
                }
            }
            // ratio * ||clip(x, c)|| - c is positive below the root and negative above it.
            for (int iteration = 0; iteration < 200 && high - low > TOLERANCE * TOLERANCE * Math.max(1.0, high); iteration++) {
                double middle = (low + high) / 2;
                if (ratio * clippedNorm(matrix, middle) > middle) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            c = high;
        }
        double rNorm = clippedNorm(matrix, c);
        double factor = rNorm > lpenalty ? 1 - lpenalty / rNorm : 0;
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++) {
                double r = Math.max(-c, Math.min(c, matrix[i][j]));
                s[i][j] = matrix[i][j] - r;
                l[i][j] = factor * r;
            }
        }
    }

    private static double clippedNorm(double[][] m, double c) {
        double sum = 0;
        for (double[] row : m) {
            for (double v : row) {
                double clipped = Math.min(Math.abs(v), c);
                sum += clipped * clipped;
            }
        }
        return Math.sqrt(sum);
    }

    private static double norm(double[][] m) {
        double sum = 0;
        for (double[] row : m) {
            for (double v : row) {
                sum += v * v;
            }
        }
        return Math.sqrt(sum);
    }

    /**
     * U diag(max(sigma - tau, 0)) V^T.
     */
    private static double[][] shrinkSingularValues(double[][] m, double tau) {
        SingularValueDecomposition svd = new SingularValueDecomposition(MatrixUtils.createRealMatrix(m));
        double[] sigma = svd.getSingularValues();
        for (int i = 0; i < sigma.length; i++) {
            sigma[i] = Math.max(sigma[i] - tau, 0);
        }
        return svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(sigma)).multiply(svd.getVT()).getData();
    }

    public RealMatrix getLowRankMatrix() {
        return lowRankMatrix;
    }

    public RealMatrix getSparseMatrix() {
        return sparseMatrix;
    }

    public RealMatrix getErrorMatrix() {
        return errorMatrix;
    }
}
