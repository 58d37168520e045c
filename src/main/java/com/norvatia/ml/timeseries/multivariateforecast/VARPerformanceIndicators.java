package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;
import org.apache.commons.math3.linear.NonSquareMatrixException;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Fit measures of a VAR model from the residuals of its equations: the residual covariance, the
 * AIC ln det(covariance) + 2 * modelParameters / T, and the forecast error variance decomposition.
 * The number of equations is the number of residual rows (zero-variance variables are not
 * modelled), each row of T residuals.
 */
public class VARPerformanceIndicators {

    private final RealMatrix covariance;
    private final double[][] coefficientMatrix;
    private final int forecastPoints;
    private final double aic;

    public VARPerformanceIndicators(int attributes, int observations, double[][] residuals, int modelParameters, int maxLag,
            double[][] coefficientMatrix, int forecastPoints) {
        int equations = residuals.length, length = residuals[0].length;
        double[][] sigma = new double[equations][equations];
        for (int i = 0; i < equations; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = 0;
                for (int t = 0; t < length; t++) {
                    sum += residuals[i][t] * residuals[j][t];
                }
                sigma[i][j] = sigma[j][i] = sum / length;
            }
        }
        this.covariance = MatrixUtils.createRealMatrix(sigma);
        this.coefficientMatrix = coefficientMatrix;
        this.forecastPoints = forecastPoints;
        this.aic = Math.log(new LUDecomposition(covariance).getDeterminant()) + 2.0 * modelParameters / length;
    }

    public double getAIC() {
        return aic;
    }

    /**
     * Orthogonalised (Cholesky) decomposition over forecastPoints steps: fevd[h][i][j] is the share
     * of variable i's (h+1)-step forecast error variance due to shocks to variable j. Each
     * coefficient row is [intercept, p lags of variable 0, p lags of variable 1, ...], so every
     * variable must have the same lag p.
     */
    public double[][][] calculateFEVD() throws MLException {
        int k = covariance.getRowDimension();
        int columns = coefficientMatrix[0].length - 1;
        if (columns % k != 0 || columns == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "FEVD needs the same lag for every variable !", null);
        }
        int p = columns / k;
        // A_l[i][j]: coefficient of variable j at lag l in the equation of variable i
        double[][][] a = new double[p][k][k];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < k; j++) {
                for (int l = 0; l < p; l++) {
                    a[l][i][j] = coefficientMatrix[i][1 + j * p + l];
                }
            }
        }
        RealMatrix lower;
        try {
            lower = new CholeskyDecomposition(covariance).getL();
        } catch (NonPositiveDefiniteMatrixException | NonSquareMatrixException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Residual covariance is not positive definite !", e);
        }
        // Moving-average coefficients: Phi_0 = I, Phi_s = sum over l of Phi_(s-l) A_l
        RealMatrix[] phi = new RealMatrix[forecastPoints];
        double[][][] fevd = new double[forecastPoints][k][k];
        double[][] cumulative = new double[k][k];
        for (int s = 0; s < forecastPoints; s++) {
            if (s == 0) {
                phi[s] = MatrixUtils.createRealIdentityMatrix(k);
            } else {
                phi[s] = MatrixUtils.createRealMatrix(k, k);
                for (int l = 1; l <= Math.min(s, p); l++) {
                    phi[s] = phi[s].add(phi[s - l].multiply(MatrixUtils.createRealMatrix(a[l - 1])));
                }
            }
            RealMatrix theta = phi[s].multiply(lower);
            for (int i = 0; i < k; i++) {
                double total = 0;
                for (int j = 0; j < k; j++) {
                    cumulative[i][j] += theta.getEntry(i, j) * theta.getEntry(i, j);
                    total += cumulative[i][j];
                }
                for (int j = 0; j < k; j++) {
                    fevd[s][i][j] = total > 0 ? cumulative[i][j] / total : 0;
                }
            }
        }
        return fevd;
    }
}
