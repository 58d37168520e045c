/*
 * Holds the result of fitting a forecast model to a time series: the chosen model family and its
 * fit details, the quality indicators, fitted estimates, the cleaned history, and forecast values
 * keyed by timestamp. Builders fill it through fluent setters that return this, so calls can be
 * chained. setForecast needs lastTimestamp and interval to be set first, because it derives each
 * forecast key from them. toJSON reports trend and seasonality through the model-aware checks
 * rather than the raw flags, and it replaces non-finite metrics with fixed values.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.anomalydetection.ensemble.OutlierProfile;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forecast {
	/**
	 * The raw hasTrend and isSeasonal flags are kept apart from the model-aware checks;
	 * zeroVariance forces both of those checks to false, and adaptive thresholds default to on.
	 */
	private boolean hasTrend = false, isSeasonal = false, considerAdaptiveThresholds = true, zeroVariance = false;
	private double trendDirection = 0D, trendStrength = 0D, seasonalityStrength = 0D;
	/**
	 * Both stay at -1 until a caller sets them.
	 */
	private int frequency = -1, frequencyConfigured = -1;
	private long lastTimestamp = 0, interval = 0;
	private double[] refinedSeries = null, estimates = null;
	private ForecastModel bestFitForecastModel = null;
	private PerformanceIndicators performanceIndicators = null;
	private JSONObject forecast = null, adaptiveThresholds = null;
	private STLForecastFitDetails stlForecastFitDetails = null;
	private ETSFitDetails etsFitDetails = null;
	private ARIMAFitDetails arimaFitDetails = null;
	private QueryResult regressionFitDetails = null;
	private OutlierProfile outlierProfile = null;

	protected Forecast() {
	}
	
	public Forecast(int frequency, ForecastModel bestFitForecastModel, PerformanceIndicators performanceIndicators, double[] estimates) {
		this.frequency = frequency;
		this.bestFitForecastModel = bestFitForecastModel;
		this.performanceIndicators = performanceIndicators;
		this.estimates = estimates;
	}
	
	/**
	 * Leaves bestFitForecastModel null, so both model-aware checks return false and toJSON cannot
	 * run until setForecastModel is called.
	 */
	public Forecast(final PerformanceIndicators performanceIndicators, final QueryResult regressionFitDetails) {
		this.performanceIndicators = performanceIndicators;
		this.regressionFitDetails = regressionFitDetails;
	}
	
	/**
	 * Without a zone id, the keys are evenly spaced after the last observation: with lastTimestamp
	 * 1000 and interval 60, three points get the keys "1060", "1120" and "1180". With a zone id,
	 * the business-hour and holiday rules are handed to TimeSeriesUtils.
	 */
	protected Forecast setForecast(ForecastParameters parameters, double[] forecast) {
		int forecastPoints = forecast.length;
		JSONObject forecasts = null;
		if (parameters.getZoneId() != null) forecasts = TimeSeriesUtils.businessHourHolidayOperations(parameters.getHolidays(), parameters.getZoneId(), parameters.getBusinessHours(), forecastPoints, lastTimestamp, interval, forecast);
		else {
			forecasts = new JSONObject();
			for (int eachForecast = 0; eachForecast < forecastPoints; eachForecast++) forecasts.put(String.valueOf(lastTimestamp + (eachForecast + 1) * interval), forecast[eachForecast]);
		}
		this.forecast = forecasts;
		return this;
	}

	public Forecast setHasTrend(boolean hasTrend) {
		this.hasTrend = hasTrend;
		return this;
	}
	
	public boolean hasTrend() {
		return hasTrend;
	}
	
	/**
	 * Reports trend from the fitted model: no model means false, ETS variants without a trend term
	 * mean false, and every other family counts as trending.
	 */
	public boolean hasTrendGivenModel() {
		if (zeroVariance) return false;
		if (bestFitForecastModel != null) switch (bestFitForecastModel) {
		case ETS_MODELS:
			// For the ETS family, etsFitDetails must be set, or this dereference fails.
			switch (etsFitDetails.getETSModel()) {
			case SIMPLE_ES:
			case SIMPLE_ADDITIVE_SEASON_ES:
			case SIMPLE_MULTIPLICATIVE_SEASON_ES:
				return false;
			default:
				return true;
			}
		default:
			return true;
		}
		else return false;
	}
	
	public Forecast setIsSeasonal(boolean isSeasonal) {
		this.isSeasonal = isSeasonal;
		return this;
	}

	public boolean isSeasonal() {
		return isSeasonal;
	}
	
	/**
	 * Seasonality is false for non-seasonal ETS variants and for regression; for ARIMA it depends
	 * on whether any seasonal controls exist. Other families such as STL count as seasonal.
	 */
	public boolean isSeasonalGivenModel() {
		if (zeroVariance) return false;
		if (bestFitForecastModel != null) switch (bestFitForecastModel) {
		case ETS_MODELS:
			switch (etsFitDetails.getETSModel()) {
			case SIMPLE_ES:
			case BROWNS_LINEAR_ES:
			case HOLTS_ADDITIVE_DOUBLE_ES:
			case HOLTS_ADDITIVE_DAMPED_TREND_ES:
			case HOLTS_MULTIPLICATIVE_DOUBLE_ES:
			case HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES:
				return false;
			default:
				return true;
			}
		case ARIMA_MODELS:
			// Requires arimaFitDetails to be set whenever the model is ARIMA.
			return arimaFitDetails.getSeasonalARIMAControls().length != 0;
		case REGRESSION_MODELS:
			return false;
		default:
			return true;
		}
		else return false;
	}

	protected Forecast setConsiderAdaptiveThresholds(boolean considerAdaptiveThresholds) {
		this.considerAdaptiveThresholds = considerAdaptiveThresholds;
		return this;
	}

	public boolean considerAdaptiveThresholds() {
		return considerAdaptiveThresholds;
	}

	public Forecast setZeroVariance(boolean zeroVariance) {
		this.zeroVariance = zeroVariance;
		return this;
	}

	public boolean considerZeroVariance() {
		return zeroVariance;
	}

	public int getFrequency() {
		return frequency;
	}
	
	public Forecast setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}

	public double getTrendDirection() {
		return trendDirection;
	}

	public Forecast setTrendDirection(double trendDirection) {
		this.trendDirection = trendDirection;
		return this;
	}

	public double getTrendStrength() {
		return trendStrength;
	}

	public Forecast setTrendStrength(double trendStrength) {
		this.trendStrength = trendStrength;
		return this;
	}

	public int getFrequencyConfigured() {
		return frequencyConfigured;
	}

	protected Forecast setFrequencyConfigured(int frequencyConfigured) {
		this.frequencyConfigured = frequencyConfigured;
		return this;
	}
	
	public long getLastTimestamp() {
		return lastTimestamp;
	}

	protected Forecast setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
		return this;
	}
	
	protected long getInterval() {
		return interval;
	}

	protected Forecast setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	/**
	 * Stores the cleaned series that getRefinedSeries, getCurrentDimension, getModel and toJSON
	 * read.
	 */
	protected Forecast setHistoricalData(double[] refinedSeries) {
		this.refinedSeries = refinedSeries;
		return this;
	}
	
	public double[] getRefinedSeries() {
		return refinedSeries;
	}

	/**
	 * Fails if no historical data has been set.
	 */
	protected int getCurrentDimension() {
		return refinedSeries.length;
	}

	public ForecastModel getForecastModel() {
		return bestFitForecastModel;
	}

	protected Forecast setForecastModel(ForecastModel bestFitForecastModel) {
		this.bestFitForecastModel = bestFitForecastModel;
		return this;
	}
	
	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	protected Forecast setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
		this.performanceIndicators = performanceIndicators;
		return this;
	}
	
	public JSONObject getForecast() {
		return forecast;
	}

	protected Forecast setForecast(JSONObject forecast) {
		this.forecast = forecast;
		return this;
	}

	public double[] getEstimates() {
		return estimates;
	}

	protected Forecast setEstimates(double[] estimates) {
		this.estimates = estimates;
		return this;
	}

	public JSONObject getAdaptiveThresholds() {
		return adaptiveThresholds;
	}

	protected Forecast setAdaptiveThresholds(JSONObject adaptiveThresholds) {
		this.adaptiveThresholds = adaptiveThresholds;
		return this;
	}

	public STLForecastFitDetails getSTLForecastFitDetails() {
		return stlForecastFitDetails;
	}

	public Forecast setSTLForecastFitDetails(STLForecastFitDetails stlForecastFitDetails) {
		this.stlForecastFitDetails = stlForecastFitDetails;
		return this;
	}

	public ETSFitDetails getETSFitDetails() {
		return etsFitDetails;
	}

	protected Forecast setETSFitDetails(ETSFitDetails etsFitDetails) {
		this.etsFitDetails = etsFitDetails;
		return this;
	}
	
	public ARIMAFitDetails getArimaFitDetails() {
		return arimaFitDetails;
	}

	protected Forecast setArimaFitDetails(ARIMAFitDetails arimaFitDetails) {
		this.arimaFitDetails = arimaFitDetails;
		return this;
	}
	
	public QueryResult getRegressionFitDetails() {
		return regressionFitDetails;
	}

	protected Forecast setRegressionFitDetails(QueryResult regressionFitDetails) {
		this.regressionFitDetails = regressionFitDetails;
		return this;
	}
	
	public OutlierProfile getOutlierProfile() {
		return outlierProfile;
	}

	protected Forecast setOutlierProfile(final OutlierProfile outlierProfile) {
		this.outlierProfile = outlierProfile;
		return this;
	}

	/**
	 * Exposes only the cleaned series, under the key "series".
	 */
	public JSONObject getModel() {
		return new JSONObject().put("series", refinedSeries);
	}
	
	public double getSeasonalityStrength() {
		return seasonalityStrength;
	}

	public Forecast setSeasonalityStrength(double seasonalityStrength) {
		this.seasonalityStrength = seasonalityStrength;
		return this;
	}

	/**
	 * bestFitForecastModel and performanceIndicators must be set, and the fit details for the
	 * chosen family must be present, because each is dereferenced without a null check.
	 */
	protected JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("hasTrend", hasTrendGivenModel())
			.put("isSeasonal", isSeasonalGivenModel())
			.put("frequency", frequency)
			.put("bestFitForecastModel", bestFitForecastModel.name())
			.put("trendDirection", new BigDecimal(String.format(Locale.US, "%.4f", getTrendDirection())))
			.put("trendStrength", new BigDecimal(String.format(Locale.US, "%.4f", getTrendStrength())));
		double rmse = performanceIndicators.getRMSE(), leps = performanceIndicators.getLEPS(), lepsBasedAccuracy = performanceIndicators.getLEPSBasedAccuracy(), mapdBasedAccuracy = performanceIndicators.getMAPDBasedAccuracy(), aicc = performanceIndicators.getAICc(), bic = performanceIndicators.getBIC();
		// Non-finite metrics are swapped for fixed values so the JSON stays valid: RMSE becomes
		// 9999, LEPS 1, and the two accuracies, AICc and BIC become 0.
		json.put("rmse", Double.isFinite(rmse) ? rmse : 9999)
			.put("leps", Double.isFinite(leps) ? leps : 1)
			.put("lepsBasedAccuracy", Double.isFinite(lepsBasedAccuracy) ? lepsBasedAccuracy : 0)
			.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0)
			.put("aicc", Double.isFinite(aicc) ? aicc : 0)
			.put("bic", Double.isFinite(bic) ? bic : 0)
			.put("quality", performanceIndicators.getForecastQuality().name())
			.put("confidenceMargins", performanceIndicators.getConfidenceMargins())
			.put("flatPredictionMargins", performanceIndicators.getFlatPredictionMargins())
			.put("predictionMargins", performanceIndicators.getPredictionMargins())
			.put("forecast", forecast)
			.put("estimates", new JSONArray(estimates))
			.put("refinedSeries", new JSONArray(refinedSeries));
		switch (bestFitForecastModel) {
		case ETS_MODELS:
			json.put("etsModel", etsFitDetails.getETSModel().name());
			break;
		case ARIMA_MODELS:
			json.put("arimaModel", arimaFitDetails.getArimaModelString());
			break;
		case REGRESSION_MODELS:
			// Missing regression details are reported as LINEAR; the degree is added only for
			// POLYNOMIAL, which needs the details to be present.
			RegressionModel regressionModel = (regressionFitDetails == null) ? RegressionModel.LINEAR : regressionFitDetails.getRegressionModel();
			json.put("regressionModel", regressionModel.name());
			if (regressionModel.equals(RegressionModel.POLYNOMIAL)) json.put("degree", regressionFitDetails.getDegree());
			break;
		case STL_MODELS:
			// This seasonality strength comes from the STL fit details, not from the
			// seasonalityStrength field of this object.
			json.put("stlModel", stlForecastFitDetails.getSTLModel().name())
				.put("seasonalityStrength", stlForecastFitDetails.getSeasonalityStrength());
			break;
		default:
			break;
		}
		return json;
	}
}
