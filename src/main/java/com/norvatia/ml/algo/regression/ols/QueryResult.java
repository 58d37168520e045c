package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;

/**
 * A fitted regression model. Coefficients are those of the linearised model, intercept first
 * when fitted: for EXPONENTIAL and POWER they estimate ln y. Predictions and residuals are on the
 * scale of y and cover the kept instants only, in their order; removals are the ascending indices
 * of the instants the model could not take.
 */
public class QueryResult {

    private final RegressionModel regressionModel;

    private final Integer degree;

    final boolean intercept;

    private final double[] coefficients;

    private final double[] predictions;

    private double[] residuals;

    private final int[] removals;

    // criterion the fitter compares models with, lower is better
    final double score;

    QueryResult(final RegressionModel regressionModel, final Integer degree, final boolean intercept,
            final double[] coefficients, final double[] predictions, final double[] residuals, final int[] removals,
            final double score) {
        this.regressionModel = regressionModel;
        this.degree = degree;
        this.intercept = intercept;
        this.coefficients = coefficients;
        this.predictions = predictions;
        this.residuals = residuals;
        this.removals = removals;
        this.score = score;
    }

    public RegressionModel getRegressionModel() {
        return regressionModel;
    }

    // null unless the model is POLYNOMIAL
    public Integer getDegree() {
        return degree;
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    public double[] getPredictions() {
        return predictions;
    }

    public double[] getResiduals() {
        return residuals;
    }

    public QueryResult setResiduals(final double[] residuals) {
        this.residuals = residuals;
        return this;
    }

    public int[] getRemovals() {
        return removals;
    }
}
