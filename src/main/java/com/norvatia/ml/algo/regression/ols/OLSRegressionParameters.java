package com.norvatia.ml.algo.regression.ols;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Settings of an OLS regression fit. No models (null or empty) lets the fitter try every model.
 * The degree is read by POLYNOMIAL alone; without it the fitter picks one.
 */
public class OLSRegressionParameters {

    /**
     * LINEAR y = b0 + b.x, POLYNOMIAL y = b0 + sum of b_j.x^j up to the degree,
     * EXPONENTIAL ln y = b0 + b.x, POWER ln y = b0 + b.ln x.
     * The names are client-visible (configuration REGRESSION_MODELS).
     */
    public enum RegressionModel {
        LINEAR, POLYNOMIAL, EXPONENTIAL, POWER
    }

    public static final LinkedHashSet<RegressionModel> LINEAR_MODEL = new LinkedHashSet<>(
            Arrays.asList(RegressionModel.LINEAR));

    public static final LinkedHashSet<RegressionModel> NON_POLYNOMIAL_MODELS = new LinkedHashSet<>(
            Arrays.asList(RegressionModel.LINEAR, RegressionModel.EXPONENTIAL, RegressionModel.POWER));

    private LinkedHashSet<RegressionModel> regressionModels = null;

    private Integer degree = null;

    private boolean noIntercept = false;

    public LinkedHashSet<RegressionModel> getRegressionModels() {
        return regressionModels;
    }

    public OLSRegressionParameters setRegressionModels(final LinkedHashSet<RegressionModel> regressionModels) {
        this.regressionModels = regressionModels;
        return this;
    }

    // Replaces the configured models by this one model.
    public OLSRegressionParameters setRegressionModel(final RegressionModel regressionModel) {
        this.regressionModels = new LinkedHashSet<>(Arrays.asList(regressionModel));
        return this;
    }

    public Integer getDegree() {
        return degree;
    }

    public OLSRegressionParameters setDegree(final int degree) {
        this.degree = degree;
        return this;
    }

    public boolean isNoIntercept() {
        return noIntercept;
    }

    public OLSRegressionParameters setNoIntercept(final boolean noIntercept) {
        this.noIntercept = noIntercept;
        return this;
    }
}
