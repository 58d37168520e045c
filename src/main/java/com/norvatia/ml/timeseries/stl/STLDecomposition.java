package com.norvatia.ml.timeseries.stl;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Forecasts by seasonal-trend decomposition (loess): the series is split into trend, season and
 * remainder; the trend is extended along its fitted line and the last season is repeated. Estimates hold the n fitted values (trend + season) followed by the forecasts.
 */
public class STLDecomposition {

    public STLDecomposition() {
    }

    /**
     * The fit methods take the series and its frequency themselves; the sizes are not kept.
     */
    public STLDecomposition(int instants, int frequency) {
    }

    /**
     * series = trend + season + remainder.
     */
    public Forecast additiveModel(double[] dummyTime, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException {
        StlResult stl = decompose(dummyTime, series, frequency);
        double[] estimates = extend(dummyTime, stl, forecastPoints, frequency);
        return forecast(series, estimates, frequency, ForecastParameters.STLModel.ADDITIVE, ComputeSeasonalityStrength(stl));
    }

    /**
     * series = trend * season * remainder, fitted as the additive model of the log series, so the
     * series must be positive.
     */
    public Forecast multiplicativeModel(double[] dummyTime, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException {
        double[] logSeries = new double[series.length];
        for (int eachInstant = 0; eachInstant < series.length; eachInstant++) {
            if (!(series[eachInstant] > 0)) {
                throw new MLException(StatusCode.BAD_REQUEST, "Multiplicative STL model needs a positive series !", null);
            }
            logSeries[eachInstant] = Math.log(series[eachInstant]);
        }
        StlResult stl = decompose(dummyTime, logSeries, frequency);
        double[] estimates = extend(dummyTime, stl, forecastPoints, frequency);
        for (int eachEstimate = 0; eachEstimate < estimates.length; eachEstimate++) {
            estimates[eachEstimate] = Math.exp(estimates[eachEstimate]);
        }
        return forecast(series, estimates, frequency, ForecastParameters.STLModel.MULTIPLICATIVE, ComputeSeasonalityStrength(stl));
    }

    /**
     * Fits both models and keeps the one with the lower in-sample error; a model that cannot be
     * fitted (multiplicative on a non-positive series) is skipped.
     */
    public Forecast bestSTLModel(double[] dummyTime, double[] series, int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException {
        Forecast additive = additiveModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
        Forecast multiplicative;
        try {
            multiplicative = multiplicativeModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
        } catch (MLException e) {
            return additive;
        }
        return multiplicative.getPerformanceIndicators().getRMSEForComparison() < additive.getPerformanceIndicators().getRMSEForComparison()
                ? multiplicative : additive;
    }

    /**
     * max(0, 1 - var(remainder) / var(season + remainder)): 0 for no season, near 1 when the
     * season explains almost all of the detrended variation.
     */
    public static double ComputeSeasonalityStrength(StlResult stlResult) {
        double[] seasonal = stlResult.getSeasonal(), remainder = stlResult.getRemainder();
        double[] detrended = new double[remainder.length];
        for (int eachInstant = 0; eachInstant < remainder.length; eachInstant++) {
            detrended[eachInstant] = seasonal[eachInstant] + remainder[eachInstant];
        }
        double detrendedVariance = StatUtils.variance(detrended);
        if (!(detrendedVariance > 0)) {
            return 0;
        }
        return Math.max(0, 1 - StatUtils.variance(remainder) / detrendedVariance);
    }

    /**
     * The n seasonal values followed by forecastPoints values that repeat the last full season.
     */
    public double[] forecastSeasonalComponent(double[] seasonal, int forecastPoints, int frequency) {
        int n = seasonal.length;
        double[] extended = Arrays.copyOf(seasonal, n + forecastPoints);
        for (int eachPoint = 0; eachPoint < forecastPoints; eachPoint++) {
            extended[n + eachPoint] = seasonal[n - frequency + (eachPoint % frequency)];
        }
        return extended;
    }

    /**
     * The n trend values followed by forecastPoints values on the line fitted to the trend against
     * dummyTime. The line, not the last trend value, carries the forecast, because the loess trend
     * bends at the ends of the series.
     */
    public double[] forecastTrendComponent(double[] dummyTime, double[] trend, int forecastPoints) {
        int n = trend.length;
        SimpleRegression regression = new SimpleRegression();
        for (int eachInstant = 0; eachInstant < n; eachInstant++) {
            regression.addData(dummyTime[eachInstant], trend[eachInstant]);
        }
        double step = n > 1 ? dummyTime[n - 1] - dummyTime[n - 2] : 1;
        double[] extended = Arrays.copyOf(trend, n + forecastPoints);
        for (int eachPoint = 0; eachPoint < forecastPoints; eachPoint++) {
            extended[n + eachPoint] = n > 1 ? regression.predict(dummyTime[n - 1] + step * (eachPoint + 1)) : trend[n - 1];
        }
        return extended;
    }

    /**
     * Periodic season (the same pattern in every period), so the last period is a whole season to
     * repeat. Each cycle-subseries is smoothed over the whole of it, so a short history (a few
     * periods) still gives a steady season. The library needs a period of at least 2 and more than
     * two periods of data.
     */
    private static StlResult decompose(double[] dummyTime, double[] series, int frequency) throws MLException {
        try {
            StlDecomposition stl = new StlDecomposition(frequency);
            stl.getConfig().setPeriodic(true);
            stl.getConfig().setSeasonalComponentBandwidth(1.0);
            return stl.decompose(dummyTime, series);
        } catch (IllegalArgumentException e) {
            throw new MLException(StatusCode.BAD_REQUEST, "4060, STL model inappropriate when series is non-seasonal ! ", e);
        }
    }

    /**
     * Fitted values (trend + season) followed by the trend and season forecasts.
     */
    private double[] extend(double[] dummyTime, StlResult stl, int forecastPoints, int frequency) {
        double[] trend = forecastTrendComponent(dummyTime, stl.getTrend(), forecastPoints);
        double[] seasonal = forecastSeasonalComponent(stl.getSeasonal(), forecastPoints, frequency);
        double[] estimates = new double[trend.length];
        for (int eachInstant = 0; eachInstant < estimates.length; eachInstant++) {
            estimates[eachInstant] = trend[eachInstant] + seasonal[eachInstant];
        }
        return estimates;
    }

    /**
     * Parameters counted: one seasonal value per period position plus the trend's level and slope.
     */
    private static Forecast forecast(double[] series, double[] estimates, int frequency, ForecastParameters.STLModel stlModel,
            double seasonalityStrength) throws MLException {
        double[] rounded = MathUtils.fourDecimalFormat(estimates);
        return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS,
                new PerformanceIndicators(series, rounded, true, frequency + 2), rounded)
                .setSTLForecastFitDetails(new STLForecastFitDetails(stlModel, MathUtils.threeDecimalFormat(seasonalityStrength)));
    }
}
