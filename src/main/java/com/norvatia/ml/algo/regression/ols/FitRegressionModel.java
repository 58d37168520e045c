package com.norvatia.ml.algo.regression.ols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

/**
 * Fits regression models by ordinary least squares and keeps the best. EXPONENTIAL and POWER are
 * fitted on ln y, so they drop the instants whose y (and, for POWER, any x) is not positive.
 */
public class FitRegressionModel {

    // Highest degree tried when POLYNOMIAL comes without one; the search starts at 2, since
    // degree 1 is LINEAR.
    private static final int MAXIMUM_DEGREE = 5;

    // Exact fits differ only by rounding, so the residual share of the variation of y is taken as
    // at least this much; exact fits then tie and the penalty on coefficients decides.
    private static final double RESIDUAL_SHARE_FLOOR = 1e-12;

    // Design columns are scaled to unit norm, so the QR singularity threshold is relative.
    private static final double SINGULARITY_THRESHOLD = 1e-10;

    public QueryResult fit(final double[] dependent, final double[][] independent,
            final OLSRegressionParameters regressionParameters) throws MLException {
        return fit(dependent, independent, regressionParameters.getRegressionModels(), regressionParameters.getDegree(),
                !regressionParameters.isNoIntercept(), true);
    }

    /**
     * Fits each model (every model when none is given) of dependent on the rows of independent and
     * returns the one with the lowest score, the earlier model winning a tie. Without isSelectBest
     * only the first model is fitted. The degree is used by POLYNOMIAL; without it degrees 2 to
     * MAXIMUM_DEGREE compete. Models that cannot be fitted are passed over; when none can, the
     * first failure is thrown.
     * Score: AICc per instant, ln(SSE / SST) + 2k / (n - k - 1), with SSE and SST on the scale of y
     * over the n kept instants and k coefficients.
     */
    public QueryResult fit(final double[] dependent, final double[][] independent,
            final LinkedHashSet<RegressionModel> regressionModels, final Integer degree, final boolean isIntercept,
            final boolean isSelectBest) throws MLException {
        if (degree != null && degree < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4062, Degree must be atleast 1 !", null);
        }
        final Collection<RegressionModel> models = (regressionModels == null || regressionModels.isEmpty())
                ? Arrays.asList(RegressionModel.values()) : regressionModels;
        QueryResult bestFit = null, eachFit;
        MLException firstFailure = null;
        for (RegressionModel model : models) {
            int lowestDegree = 0, highestDegree = 0;
            if (model == RegressionModel.POLYNOMIAL) {
                lowestDegree = degree != null ? degree : 2;
                highestDegree = degree != null ? degree : MAXIMUM_DEGREE;
            }
            for (int eachDegree = lowestDegree; eachDegree <= highestDegree; eachDegree++) {
                try {
                    eachFit = fitModel(dependent, independent, model,
                            model == RegressionModel.POLYNOMIAL ? eachDegree : null, isIntercept);
                    if (bestFit == null || eachFit.score < bestFit.score) {
                        bestFit = eachFit;
                    }
                } catch (MLException e) {
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                }
            }
            if (!isSelectBest) {
                break;
            }
        }
        if (bestFit == null) {
            throw firstFailure;
        }
        return bestFit;
    }

    private QueryResult fitModel(final double[] dependent, final double[][] independent, final RegressionModel model,
            final Integer degree, final boolean isIntercept) throws MLException {
        final boolean logDependent = model == RegressionModel.EXPONENTIAL || model == RegressionModel.POWER;
        final boolean logIndependent = model == RegressionModel.POWER;
        final ArrayList<Integer> keptInstants = new ArrayList<>();
        final ArrayList<Integer> removedInstants = new ArrayList<>();
        for (int eachInstant = 0; eachInstant < dependent.length; eachInstant++) {
            boolean keep = !logDependent || dependent[eachInstant] > 0;
            if (logIndependent) {
                for (double value : independent[eachInstant]) {
                    keep = keep && value > 0;
                }
            }
            (keep ? keptInstants : removedInstants).add(eachInstant);
        }
        final int instants = keptInstants.size();
        final double[] y = new double[instants], transformedY = new double[instants];
        final double[][] design = new double[instants][];
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            final int index = keptInstants.get(eachInstant);
            y[eachInstant] = dependent[index];
            transformedY[eachInstant] = logDependent ? Math.log(y[eachInstant]) : y[eachInstant];
            design[eachInstant] = ComputePredictions.designRow(model, degree, independent[index]);
        }
        final int columns = instants == 0 ? 0 : design[0].length;
        final int offset = isIntercept ? 1 : 0;
        final int coefficientCount = columns + offset;
        if (instants <= coefficientCount + 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4063, Too few instants to fit the " + model.name() + " model !", null);
        }
        // Each column is divided by its norm before the fit and its coefficient by the same norm after.
        final double[] norms = new double[columns];
        for (int eachColumn = 0; eachColumn < columns; eachColumn++) {
            for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
                norms[eachColumn] += design[eachInstant][eachColumn] * design[eachInstant][eachColumn];
            }
            norms[eachColumn] = norms[eachColumn] > 0 ? Math.sqrt(norms[eachColumn]) : 1.0;
        }
        final double[][] scaledDesign = new double[instants][columns];
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            for (int eachColumn = 0; eachColumn < columns; eachColumn++) {
                scaledDesign[eachInstant][eachColumn] = design[eachInstant][eachColumn] / norms[eachColumn];
            }
        }
        final double[] coefficients;
        try {
            final OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression(SINGULARITY_THRESHOLD);
            regression.setNoIntercept(!isIntercept);
            regression.newSampleData(transformedY, scaledDesign);
            coefficients = regression.estimateRegressionParameters();
        } catch (MathIllegalArgumentException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
                    "5302, Could not fit the " + model.name() + " model - " + e.getLocalizedMessage(), e);
        }
        for (int eachColumn = 0; eachColumn < columns; eachColumn++) {
            coefficients[eachColumn + offset] /= norms[eachColumn];
        }
        final ComputePredictions computePredictions = new ComputePredictions();
        final double[] predictions = new double[instants], residuals = new double[instants];
        double mean = 0.0, residualSumOfSquares = 0.0, totalSumOfSquares = 0.0;
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            final double linear = computePredictions.estimateLinear(coefficients, design[eachInstant], isIntercept);
            predictions[eachInstant] = logDependent ? Math.exp(linear) : linear;
            residuals[eachInstant] = y[eachInstant] - predictions[eachInstant];
            residualSumOfSquares += residuals[eachInstant] * residuals[eachInstant];
            mean += y[eachInstant] / instants;
        }
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            totalSumOfSquares += (y[eachInstant] - mean) * (y[eachInstant] - mean);
        }
        // A constant y is measured against its sum of squares (n * mean^2) instead.
        if (totalSumOfSquares == 0) {
            totalSumOfSquares = instants * mean * mean;
        }
        final double residualShare = totalSumOfSquares > 0 ? residualSumOfSquares / totalSumOfSquares : 0.0;
        final double score = Math.log(Math.max(residualShare, RESIDUAL_SHARE_FLOOR))
                + 2.0 * coefficientCount / (instants - coefficientCount - 1);
        if (!Double.isFinite(score)) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
                    "5302, Could not fit the " + model.name() + " model - predictions are not finite", null);
        }
        return new QueryResult(model, degree, isIntercept, coefficients, predictions, residuals,
                removedInstants.stream().mapToInt(Integer::intValue).toArray(), score);
    }
}
