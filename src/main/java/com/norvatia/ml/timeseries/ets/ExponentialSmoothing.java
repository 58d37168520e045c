package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.ETSParameters.MODEL_PARAMETER;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;

/**
 * Exponential smoothing with none, additive or multiplicative trend (optionally damped) and none,
 * additive or multiplicative season. Estimates are one-step-ahead: estimate[t] uses the points
 * before t only.
 */
public class ExponentialSmoothing {

	public ExponentialSmoothing() {
	}

	/**
	 * Fits every model of etsParameters, optimising the coefficients left unset on a copy per model,
	 * and returns the one with the lowest AIC. A model that cannot be fitted is skipped; when none
	 * can, the last refusal is thrown.
	 */
	public ETSFitDetails bestFitETS(double[] series, ETSParameters etsParameters, int forecastPoints) throws MLException {
		ETSFitDetails bestFit = null;
		double bestAIC = Double.POSITIVE_INFINITY;
		MLException refusal = new MLException(StatusCode.BAD_REQUEST, "No ETS model to fit !", null);
		for (ETSModel eachModel : etsParameters.getModels()) {
			try {
				checkApplicable(series, eachModel, etsParameters.getFrequency());
				ETSParameters modelParameters = etsParameters.copy().setModels(new ETSModel[]{eachModel});
				new ParameterOptimizer(unsetCoefficients(modelParameters, eachModel), modelParameters).optimize(series);
				double[] estimate = forecastByETS(series, modelParameters, forecastPoints);
				int coefficients = coefficientCount(eachModel);
				int states = 1 + (eachModel.trend == 'N' ? 0 : 1) + (eachModel.season == 'N' ? 0 : modelParameters.getFrequency());
				double aic = series.length * Math.log(PerformanceIndicators.computeMSE(series, estimate)) + 2 * (coefficients + states);
				if (bestFit == null || aic < bestAIC) {
					bestAIC = aic;
					bestFit = new ETSFitDetails(eachModel, estimate,
							new PerformanceIndicators(series, estimate, eachModel.season != 'N', coefficients), modelParameters);
				}
			} catch (MLException mLException) {
				refusal = mLException;
			}
		}
		if (bestFit == null) throw refusal;
		return bestFit;
	}

	/**
	 * Runs getModels()[0] with the coefficients set in etsParameters. Returns series.length
	 * in-sample estimates followed by horizon forecasts.
	 */
	public double[] forecastByETS(double[] series, ETSParameters etsParameters, int horizon) throws MLException {
		ETSModel model = etsParameters.getModels()[0];
		checkApplicable(series, model, etsParameters.getFrequency());
		int n = series.length;
		int m = (model.season == 'N') ? 0 : etsParameters.getFrequency();
		boolean multiplicativeTrend = model.trend == 'M', multiplicativeSeason = model.season == 'M';
		double alpha = coefficient(etsParameters.getLevelSmoothingCoefficient(), MODEL_PARAMETER.LEVEL_SMOOTHING_COEFFICIENT);
		double beta = 0.0, gamma = 0.0, phi = 1.0;
		if (model.trend == 'B') {
			// Brown's linear smoothing is Holt's additive smoothing with both coefficients drawn
			// from the one level coefficient.
			beta = alpha / (2.0 - alpha);
			alpha = alpha * (2.0 - alpha);
		} else if (model.trend != 'N') {
			beta = coefficient(etsParameters.getTrendSmoothingCoefficient(), MODEL_PARAMETER.TREND_SMOOTHING_COEFFICIENT);
		}
		if (m > 0) gamma = coefficient(etsParameters.getSeasonalSmoothingCoefficient(), MODEL_PARAMETER.SEASONAL_SMOOTHING_COEFFICIENT);
		if (model.damped) phi = coefficient(etsParameters.getDampeningCoefficient(), MODEL_PARAMETER.DAMPENING_COEFFICIENT);

		// Initial states as of just before the first point. A model without trend keeps an
		// additive trend of 0.
		double level, trend;
		double[] season = new double[Math.max(m, 1)];
		if (m > 0) {
			double firstMean = mean(series, 0, m), secondMean = mean(series, m, 2 * m);
			trend = (model.trend == 'N') ? 0.0 : multiplicativeTrend ? Math.pow(secondMean / firstMean, 1.0 / m) : (secondMean - firstMean) / m;
			// The first season's mean sits at its centre; the line through it at the trend
			// gives each point's deseasonalised value.
			double centre = (m - 1) / 2.0;
			for (int i = 0; i < m; i++) {
				double deseasonalised = multiplicativeTrend ? firstMean * Math.pow(trend, i - centre) : firstMean + (i - centre) * trend;
				season[i] = multiplicativeSeason ? series[i] / deseasonalised : series[i] - deseasonalised;
			}
			level = multiplicativeTrend ? firstMean * Math.pow(trend, -centre - 1) : firstMean - (centre + 1) * trend;
		} else {
			if (model.trend == 'N') trend = 0.0;
			else trend = multiplicativeTrend ? series[1] / series[0] : series[1] - series[0];
			level = multiplicativeTrend ? series[0] / trend : series[0] - trend;
			season[0] = multiplicativeSeason ? 1.0 : 0.0;
		}

		double[] estimate = new double[n + horizon];
		for (int t = 0; t < n; t++) {
			double trended = multiplicativeTrend ? level * Math.pow(trend, phi) : level + phi * trend;
			double seasonal = season[(m > 0) ? t % m : 0];
			estimate[t] = multiplicativeSeason ? trended * seasonal : trended + seasonal;
			double newLevel = alpha * (multiplicativeSeason ? series[t] / seasonal : series[t] - seasonal) + (1 - alpha) * trended;
			trend = multiplicativeTrend ? beta * (newLevel / level) + (1 - beta) * Math.pow(trend, phi) : beta * (newLevel - level) + (1 - beta) * phi * trend;
			if (m > 0) season[t % m] = gamma * (multiplicativeSeason ? series[t] / newLevel : series[t] - newLevel) + (1 - gamma) * seasonal;
			level = newLevel;
		}
		double dampedSteps = 0.0;
		for (int h = 1; h <= horizon; h++) {
			dampedSteps += Math.pow(phi, h);
			double trended = multiplicativeTrend ? level * Math.pow(trend, dampedSteps) : level + dampedSteps * trend;
			double seasonal = season[(m > 0) ? (n + h - 1) % m : 0];
			estimate[n + h - 1] = multiplicativeSeason ? trended * seasonal : trended + seasonal;
		}
		TimeSeriesUtils.preCheckFiniteness(estimate, 0.0);
		return estimate;
	}

	/**
	 * Seasonal models need a frequency above 1 and two full seasons; trend models two points;
	 * multiplicative ones a positive series.
	 */
	private static void checkApplicable(double[] series, ETSModel model, int frequency) throws MLException {
		if (series.length == 0) throw new MLException(StatusCode.BAD_REQUEST, "Empty series for " + model + " !", null);
		if (model.season != 'N') {
			if (frequency <= 1) throw new MLException(StatusCode.BAD_REQUEST, model + " needs a frequency above 1 !", null);
			if (series.length < 2 * frequency) throw new MLException(StatusCode.BAD_REQUEST, model + " needs two seasons of " + frequency + " points !", null);
		} else if (model.trend != 'N' && series.length < 2) {
			throw new MLException(StatusCode.BAD_REQUEST, model + " needs two points !", null);
		}
		if (model.trend == 'M' || model.season == 'M') {
			for (double eachValue : series) if (!(eachValue > 0)) throw new MLException(StatusCode.BAD_REQUEST, model + " needs a positive series !", null);
		}
	}

	private static double coefficient(Double value, MODEL_PARAMETER modelParameter) throws MLException {
		if (value == null) throw new MLException(StatusCode.BAD_REQUEST, modelParameter + " not set !", null);
		return value;
	}

	/** The coefficients the model uses that the client left unset. */
	private static ArrayList<MODEL_PARAMETER> unsetCoefficients(ETSParameters etsParameters, ETSModel model) {
		ArrayList<MODEL_PARAMETER> unset = new ArrayList<>();
		if (etsParameters.getLevelSmoothingCoefficient() == null) unset.add(MODEL_PARAMETER.LEVEL_SMOOTHING_COEFFICIENT);
		if ((model.trend == 'A' || model.trend == 'M') && etsParameters.getTrendSmoothingCoefficient() == null) unset.add(MODEL_PARAMETER.TREND_SMOOTHING_COEFFICIENT);
		if (model.season != 'N' && etsParameters.getSeasonalSmoothingCoefficient() == null) unset.add(MODEL_PARAMETER.SEASONAL_SMOOTHING_COEFFICIENT);
		if (model.damped && etsParameters.getDampeningCoefficient() == null) unset.add(MODEL_PARAMETER.DAMPENING_COEFFICIENT);
		return unset;
	}

	private static int coefficientCount(ETSModel model) {
		return 1 + ((model.trend == 'A' || model.trend == 'M') ? 1 : 0) + (model.season != 'N' ? 1 : 0) + (model.damped ? 1 : 0);
	}

	private static double mean(double[] series, int from, int to) {
		double sum = 0.0;
		for (int i = from; i < to; i++) sum += series[i];
		return sum / (to - from);
	}
}
