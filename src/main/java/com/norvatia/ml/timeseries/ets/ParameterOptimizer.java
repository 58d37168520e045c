/*
 * Tunes the smoothing coefficients of an ETS model by minimising in-sample mean squared error with
 * the Nelder-Mead simplex from Apache Commons Math. optimize(dataPoints) builds a bounded cost
 * function, seeds it with default values for each parameter, runs the simplex and writes the best
 * point back into the shared ETSParameters. Position i of every point array stands for
 * toBeOptimized.get(i). Each cost evaluation writes its candidate into that same ETSParameters
 * object, so the object holds trial values until the final assignment overwrites them.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

public class ParameterOptimizer {
	// Bounds for the optimised coefficients; the dampening coefficient uses its own bounds.
	protected static final double MIN_VALUE_FOR_OPTIMIZED_PARAMETERS = .01, MAX_VALUE_FOR_OPTIMIZED_PARAMETERS = .99;	
	/**
	 * Convergence tolerances: the simplex stops once successive best values agree within either
	 * the relative or the absolute threshold.
	 */
	protected static final double SIMPLEX_RELATIVE_THRESHOLD = 1e-3, SIMPLEX_ABSOLUTE_THRESHOLD = 1e-3;
	/**
	 * Hitting either cap throws TooManyIterationsException or TooManyEvaluationsException, which
	 * optimize(double[]) turns into a reset to default coefficients.
	 */
	protected static final int MAX_ALLOWED_NUMBER_OF_ITERATION = 1000, MAX_ALLOWED_NUMBER_OF_EVALUATION = 1000;
	
	/**
	 * The order of this list fixes the coordinate layout of every point, bound array and initial
	 * guess; minValues and maxValues find only the first occurrence of the dampening coefficient.
	 */
	private ArrayList<MODEL_PARAMETER> toBeOptimized = null;
	private ETSParameters etsParameters = null;
	
	protected ParameterOptimizer(ArrayList<MODEL_PARAMETER> toBeOptimised, ETSParameters etsParameters) {
		this.toBeOptimized = toBeOptimised;
		this.etsParameters = etsParameters;
	}
	
	/**
	 * A null or empty list returns at once and leaves etsParameters untouched; otherwise the best
	 * coefficients found are written into etsParameters.
	 */
	protected void optimize(final double[] dataPoints) throws MLException {
		if (toBeOptimized == null || toBeOptimized.isEmpty()) return;
		try {
			MultivariateFunctionMappingAdapter costFunc = getCostFunction(dataPoints);
			double[] initialGuess = frameInitialGuess();
			double[] optimizedValues = optimize(initialGuess, costFunc);
			// Needed because the last cost evaluation, not the best one, is what etsParameters
			// holds when the simplex returns.
			assignCoefficients(optimizedValues);
		} catch (TooManyEvaluationsException | TooManyIterationsException e) {
			// No partial result is kept: every listed parameter goes back to its fixed default,
			// and an MLException from a setter still propagates.
			for (MODEL_PARAMETER eachModelParameter : toBeOptimized) setModelParameterToDefault(eachModelParameter);
		}
	}
	
	/**
	 * The adapter lets the simplex search an unbounded space while the wrapped cost function only
	 * ever sees values inside the min/max bounds.
	 */
	protected double[] optimize(double[] initialGuess, final MultivariateFunctionMappingAdapter costFunction) throws TooManyEvaluationsException, TooManyIterationsException {
		SimplexOptimizer optimizer = new SimplexOptimizer(SIMPLEX_RELATIVE_THRESHOLD, SIMPLEX_ABSOLUTE_THRESHOLD);
		PointValuePair unBoundedResult = optimizer.optimize(new OptimizationData[]{GoalType.MINIMIZE, new MaxIter(MAX_ALLOWED_NUMBER_OF_ITERATION), new MaxEval(MAX_ALLOWED_NUMBER_OF_EVALUATION),
				new InitialGuess(initialGuess), new ObjectiveFunction(costFunction), new NelderMeadSimplex(initialGuess.length)});
		// The optimizer's point is in unbounded coordinates, so it is mapped back into the bounds
		// before callers store it.
		return costFunction.unboundedToBounded(unBoundedResult.getPoint());
	}
	
	protected MultivariateFunctionMappingAdapter getCostFunction(final double[] dataPoints) throws MLException {
		MultivariateFunction multivariateFunction = new MultivariateFunction() {
			// Scores one candidate by setting each coefficient, running a full ETS fit on the
			// series and taking the MSE between dataPoints and the returned values.
			public double value(double[] point) {
				try {
					for (int eachPoint = 0; eachPoint < point.length; eachPoint++) setModelParameter(toBeOptimized.get(eachPoint), point[eachPoint]);
					return PerformanceIndicators.computeMSE(dataPoints, new ExponentialSmoothing().forecastByETS(dataPoints, etsParameters, 0));
				} catch (MLException mLException) {
					// A failing fit scores +infinity, so the simplex treats that candidate as
					// worst and moves away from it.
					return Double.POSITIVE_INFINITY;
				}
			}
		};
		return new MultivariateFunctionMappingAdapter(multivariateFunction, minValues(), maxValues());
	}
	
	private void assignCoefficients(double[] point) throws MLException {
		for (int eachPoint = 0; eachPoint < point.length; eachPoint++) setModelParameter(toBeOptimized.get(eachPoint), point[eachPoint]);
	}
	
	private double[] frameInitialGuess() {
		int toBeOptimizedCount = toBeOptimized.size();
		double[] initialGuess = new double[toBeOptimizedCount];
		for (int eachModelParameter = 0; eachModelParameter < toBeOptimizedCount; eachModelParameter++) initialGuess[eachModelParameter] = getDefaults(toBeOptimized.get(eachModelParameter));
		return initialGuess;
	}
	
	/**
	 * Starting values; the default branch covers the level coefficient and any other unlisted
	 * parameter.
	 */
	private double getDefaults(MODEL_PARAMETER modelParameter) {
		switch (modelParameter) {
		case TREND_SMOOTHING_COEFFICIENT:
			return 0.8;
		case SEASONAL_SMOOTHING_COEFFICIENT:
			return 0.1;
		case DAMPENING_COEFFICIENT:
			return 0.88;
		default:
			return 0.9;
		}
	}
	
	private void setModelParameter(MODEL_PARAMETER modelParameter, double value) throws MLException {
		switch (modelParameter) {
		case TREND_SMOOTHING_COEFFICIENT:
			etsParameters.setTrendSmoothingCoefficient(value);
			return;
		case SEASONAL_SMOOTHING_COEFFICIENT:
			etsParameters.setSeasonalSmoothingCoefficient(value);
			return;
		case DAMPENING_COEFFICIENT:
			etsParameters.setDampeningCoefficient(value);
			return;
		default:
			etsParameters.setLevelSmoothingCoefficient(value);
			return;
		}
	}
	
	/**
	 * Fallback values match getDefaults except dampening, which resets to 1.0 rather than the 0.88
	 * starting guess.
	 */
	private void setModelParameterToDefault(MODEL_PARAMETER modelParameter) throws MLException {
		switch (modelParameter) {
		case TREND_SMOOTHING_COEFFICIENT:
			etsParameters.setTrendSmoothingCoefficient(0.8);
			return;
		case SEASONAL_SMOOTHING_COEFFICIENT:
			etsParameters.setSeasonalSmoothingCoefficient(0.1);
			return;
		case DAMPENING_COEFFICIENT:
			etsParameters.setDampeningCoefficient(1.0);
			return;
		default:
			etsParameters.setLevelSmoothingCoefficient(0.9);
			return;
		}
	}
	
	private double[] minValues() {
		double[] minValues = new double[toBeOptimized.size()];
		Arrays.fill(minValues, MIN_VALUE_FOR_OPTIMIZED_PARAMETERS);
		// Example: list [level, dampening] gives minimums [0.01, 0.88]; maxValues gives [0.99,
		// 1.0].
		if (toBeOptimized.contains(MODEL_PARAMETER.DAMPENING_COEFFICIENT)) minValues[toBeOptimized.indexOf(MODEL_PARAMETER.DAMPENING_COEFFICIENT)] = 0.88;
		return minValues;
	}
	
	private double[] maxValues() {
		double[] maxValues = new double[toBeOptimized.size()];
		Arrays.fill(maxValues, MAX_VALUE_FOR_OPTIMIZED_PARAMETERS);
		if (toBeOptimized.contains(MODEL_PARAMETER.DAMPENING_COEFFICIENT)) maxValues[toBeOptimized.indexOf(MODEL_PARAMETER.DAMPENING_COEFFICIENT)] = 1.0;
		return maxValues;
	}
}
