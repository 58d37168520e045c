/*
 * Tests ordinary least squares fitting, both automatic model choice and the multivariate form, on
 * exact and noisy series against a dummy time axis. With default parameters every model competes.
 * assertPicks checks the chosen model, its degree and coefficients, the in-sample predictions and
 * a three-step forecast made by ComputePredictions from the fitted result. Other tests force one
 * model to check removal of non-positive values for log models, and the error codes for too few
 * points, singular regressors and a bad degree.
 */
package com.norvatia.ml.algo.regression.ols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

class FitRegressionModelTest {

    /**
     * Thirty instants are enough for every model, unlike the three used in the failure test.
     */
    private static final int N = 30;

    /** x = 1..n as one column, the way the forecast handler passes its dummy time. */
    private static double[][] time(int n) {
        double[][] x = new double[n][1];
        for (int i = 0; i < n; i++) {
            x[i][0] = i + 1;
        }
        return x;
    }

    /**
     * The series is sampled at t = 1..N, so index i holds f(i + 1).
     */
    private static double[] series(DoubleUnaryOperator f) {
        double[] y = new double[N];
        for (int i = 0; i < N; i++) {
            y[i] = f.applyAsDouble(i + 1);
        }
        return y;
    }

    /** With no model configured every model competes; the exact one wins and extends the series. */
    private static void assertPicks(DoubleUnaryOperator f, RegressionModel model, Integer degree, double[] coefficients) throws MLException {
        QueryResult fit = new FitRegressionModel().fit(series(f), time(N), new OLSRegressionParameters());
        assertEquals(model, fit.getRegressionModel());
        assertEquals(degree, fit.getDegree());
        assertArrayEquals(coefficients, fit.getCoefficients(), 1e-8);
        // Exact data with all positive values gives no instants to remove.
        assertEquals(0, fit.getRemovals().length);
        assertArrayEquals(series(f), fit.getPredictions(), 1e-8);
        // The forecast continues the time axis at 31, 32 and 33, one past the last fitted instant.
        double[] forecast = new ComputePredictions().predict(new double[] { N + 1, N + 2, N + 3 }, fit);
        assertArrayEquals(new double[] { f.applyAsDouble(N + 1), f.applyAsDouble(N + 2), f.applyAsDouble(N + 3) }, forecast, 1e-6);
    }

    @Test
    void picksTheGeneratingModelAndForecastsIt() throws MLException {
        // A linear pick reports no degree, and its coefficients are intercept then slope.
        assertPicks(t -> 3 + 2 * t, RegressionModel.LINEAR, null, new double[] { 3, 2 });
        // Polynomial coefficients run from the constant term upward, so 10 - 2t + 0.5t² gives {10,
        // -2, 0.5}.
        assertPicks(t -> 10 - 2 * t + 0.5 * t * t, RegressionModel.POLYNOMIAL, 2, new double[] { 10, -2, 0.5 });
        // y = 2 e^(0.1 t) is fitted as ln y = ln 2 + 0.1 t
        assertPicks(t -> 2 * Math.exp(0.1 * t), RegressionModel.EXPONENTIAL, null, new double[] { Math.log(2), 0.1 });

        // noise does not buy a polynomial for a linear trend
        Random random = new Random(7);
        // Seed 7 fixes the Gaussian noise, so the linear choice is repeatable.
        double[] noisy = series(t -> 5 + 1.5 * t + random.nextGaussian());
        assertEquals(RegressionModel.LINEAR, new FitRegressionModel().fit(noisy, time(N), new OLSRegressionParameters()).getRegressionModel());
    }

    @Test
    void logModelsDropNonPositiveInstants() throws MLException {
        double[] y = series(t -> 2 * Math.exp(0.1 * t));
        // Zero-based indices 4 and 9 (t = 5 and t = 10) are made non-positive, so the log of y is
        // undefined there.
        y[4] = -1;
        y[9] = 0;
        QueryResult fit = new FitRegressionModel().fit(y, time(N),
                new OLSRegressionParameters().setRegressionModel(RegressionModel.EXPONENTIAL));
        // Removals are reported by zero-based position in the input, and those instants are left
        // out of the predictions, 30 - 2 = 28 of them.
        assertArrayEquals(new int[] { 4, 9 }, fit.getRemovals());
        assertEquals(N - 2, fit.getPredictions().length);
        // The other 28 points still lie exactly on 2e^(0.1t), so the coefficients stay exact.
        assertArrayEquals(new double[] { Math.log(2), 0.1 }, fit.getCoefficients(), 1e-8);
    }

    /** The multivariate form: several regressors, intercept first, one model, no selection. */
    @Test
    void estimateLinearFollowsTheCoefficientsOfFit() throws MLException {
        double[][] x = new double[12][];
        double[] y = new double[12];
        for (int i = 0; i < 12; i++) {
            // The second regressor, (i²) mod 7, runs 0, 1, 4, 2, 2, 4, 1, 0, ... and is not a
            // linear function of i, so the two columns and the intercept are independent.
            x[i] = new double[] { i, (i * i) % 7 };
            y[i] = 1 + 0.5 * x[i][0] - 2 * x[i][1];
        }
        QueryResult fit = new FitRegressionModel().fit(y, x, OLSRegressionParameters.LINEAR_MODEL, null, true, false);
        assertArrayEquals(new double[] { 1, 0.5, -2 }, fit.getCoefficients(), 1e-9);
        // For row 5 the regressors are 5 and 25 mod 7 = 4, so y = 1 + 2.5 - 8 = -4.5.
        assertEquals(y[5], new ComputePredictions().estimateLinear(fit.getCoefficients(), x[5], true), 1e-9);
        assertNull(fit.getDegree());
    }

    @Test
    void failuresAreMLExceptions() {
        FitRegressionModel fitter = new FitRegressionModel();
        // 3 instants are too few for any model
        MLException tooFew = assertThrows(MLException.class,
                () -> fitter.fit(new double[] { 1, 2, 3 }, time(3), new OLSRegressionParameters()));
        // Only the numeric prefix of the message is checked, not its wording.
        assertTrue(tooFew.getMessage().startsWith("4063"));
        // a constant regressor beside the intercept is singular (the multivariate handler relies on it)
        double[][] constant = { { 1, 5 }, { 2, 5 }, { 3, 5 }, { 4, 5 }, { 5, 5 }, { 6, 5 } };
        // The second column is 5 in every row, which duplicates the intercept up to a factor, so
        // the fit fails whatever y is.
        MLException singular = assertThrows(MLException.class, () -> fitter.fit(new double[] { 1, 3, 2, 5, 4, 6 }, constant,
                OLSRegressionParameters.LINEAR_MODEL, null, true, false));
        assertTrue(singular.getMessage().startsWith("5302"));
        // a log model left without positive values
        assertThrows(MLException.class, () -> fitter.fit(series(t -> -t), time(N),
                new OLSRegressionParameters().setRegressionModel(RegressionModel.POWER)));
        MLException degree = assertThrows(MLException.class, () -> fitter.fit(series(t -> t), time(N),
                new OLSRegressionParameters().setRegressionModel(RegressionModel.POLYNOMIAL).setDegree(0)));
        // A polynomial of degree 0 is refused with its own code.
        assertTrue(degree.getMessage().startsWith("4062"));
    }
}
