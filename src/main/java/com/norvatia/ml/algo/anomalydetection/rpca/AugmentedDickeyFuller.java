package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Augmented Dickey-Fuller unit-root test (with constant, 5% level) and the first difference of
 * the series.
 * <p>
 * The test regresses dy[t] on a constant, y[t-1] and dy[t-1..t-lag], with lag = cbrt(n - 1). The
 * series needs differencing when the t-statistic of y[t-1] is not below the MacKinnon critical
 * value, that is when the unit root is not rejected. A fit that cannot be solved (a constant or
 * exactly linear series) rejects nothing either.
 */
public class AugmentedDickeyFuller {

    private final double[] series;
    private double[] zeroPaddedDiff;
    private boolean needsDiff = false;

    public AugmentedDickeyFuller(double[] series) {
        this.series = series;
    }

    /**
     * Element 0 is 0; element i is x[i] - x[i-1].
     */
    public void computeDiff() {
        zeroPaddedDiff = new double[series.length];
        for (int i = 1; i < series.length; i++) {
            zeroPaddedDiff[i] = series[i] - series[i - 1];
        }
    }

    public void AugmentedDickeyFullerTest() {
        computeDiff();

        int n = series.length;
        int lag = (int) Math.floor(Math.cbrt(n - 1));
        int rows = n - 1 - lag;
        // Too short to regress: no evidence of a unit root.
        if (rows <= lag + 2) {
            needsDiff = false;
            return;
        }

        double[] y = new double[rows];
        double[][] x = new double[rows][lag + 1];
        for (int r = 0; r < rows; r++) {
            int t = r + lag + 1;
            y[r] = zeroPaddedDiff[t];
            x[r][0] = series[t - 1];
            for (int k = 1; k <= lag; k++) {
                x[r][k] = zeroPaddedDiff[t - k];
            }
        }

        double tStatistic = Double.NaN;
        try {
            OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
            regression.newSampleData(y, x);
            // Index 0 is the constant, index 1 the coefficient of y[t-1].
            tStatistic = regression.estimateRegressionParameters()[1] / regression.estimateRegressionParametersStandardErrors()[1];
        } catch (SingularMatrixException singular) {
            tStatistic = Double.NaN;
        }

        // MacKinnon (2010) response surface, constant only, 5%.
        double critical = -2.86154 - 2.8903 / rows - 4.234 / (rows * (double) rows) - 40.040 / Math.pow(rows, 3);
        needsDiff = !(tStatistic < critical);
    }

    public double[] getZeroPaddedDiff() {
        return zeroPaddedDiff;
    }

    public boolean isNeedsDiff() {
        return needsDiff;
    }
}
