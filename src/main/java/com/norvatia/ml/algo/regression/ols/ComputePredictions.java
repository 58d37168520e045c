package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;

/**
 * Predictions of a fitted regression model.
 */
public class ComputePredictions {

    /**
     * Predicts y at each x of a model fitted on one independent variable.
     */
    public double[] predict(final double[] x, final QueryResult fit) {
        final double[] predictions = new double[x.length];
        for (int eachInstant = 0; eachInstant < x.length; eachInstant++) {
            predictions[eachInstant] = predictSample(new double[] { x[eachInstant] }, fit);
        }
        return predictions;
    }

    /**
     * Dot product of the coefficients with the sample, coefficients[0] being the intercept when
     * intercept is true. Example: {1, 2, 3} on {4, 5} with intercept gives 1 + 8 + 15 = 24.
     */
    public double estimateLinear(final double[] coefficients, final double[] sample, final boolean intercept) {
        final int offset = intercept ? 1 : 0;
        double estimate = intercept ? coefficients[0] : 0.0;
        for (int eachVariable = 0; eachVariable < sample.length; eachVariable++) {
            estimate += coefficients[eachVariable + offset] * sample[eachVariable];
        }
        return estimate;
    }

    // y of one sample of the independent variables, on the scale of y
    double predictSample(final double[] sample, final QueryResult fit) {
        final RegressionModel model = fit.getRegressionModel();
        final double linear = estimateLinear(fit.getCoefficients(), designRow(model, fit.getDegree(), sample), fit.intercept);
        return (model == RegressionModel.EXPONENTIAL || model == RegressionModel.POWER) ? Math.exp(linear) : linear;
    }

    /**
     * The regressors a model takes from one sample: x for LINEAR and EXPONENTIAL, ln x for POWER,
     * and x, x^2 .. x^degree of every variable in turn for POLYNOMIAL.
     */
    static double[] designRow(final RegressionModel model, final Integer degree, final double[] sample) {
        final int variables = sample.length;
        switch (model) {
        case POLYNOMIAL:
            final double[] row = new double[variables * degree];
            for (int eachVariable = 0; eachVariable < variables; eachVariable++) {
                double power = 1.0;
                for (int eachDegree = 0; eachDegree < degree; eachDegree++) {
                    power *= sample[eachVariable];
                    row[eachVariable * degree + eachDegree] = power;
                }
            }
            return row;
        case POWER:
            final double[] logRow = new double[variables];
            for (int eachVariable = 0; eachVariable < variables; eachVariable++) {
                logRow[eachVariable] = Math.log(sample[eachVariable]);
            }
            return logRow;
        case LINEAR:
        case EXPONENTIAL:
        default:
            return sample;
        }
    }
}
