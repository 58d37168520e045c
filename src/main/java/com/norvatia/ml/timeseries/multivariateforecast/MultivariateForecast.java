/*
 * Collects the output of a joint forecast and turns it into the JSON reply. The constructors take
 * the result arrays, and chained setters add the summary values before toJSON runs. toJSON writes
 * its array in a fixed order: one object per variable, then the combined forecast rows, then the
 * summary, then the FEVD object when it was set. With v variables, the summary is therefore always
 * at index v + 1.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a joint (VAR) forecast, or of its univariate fallback: the forecast rows by timestamp,
 * the estimate matrix (time x variables: fitted values then forecasts), the refined series and one
 * Forecast per variable holding its indicators.
 */
public class MultivariateForecast {

    /**
     * Each row is an object with one key, a timestamp, that maps to an array holding one value per
     * variable; toJSON reads that value by variable index.
     */
    private final JSONArray forecastVsTime;
    /**
     * estimates and postprocessedEstimates are indexed [row][variable], while refinedSeries is
     * indexed [variable][row].
     */
    private final double[][] estimates, postprocessedEstimates, refinedSeries;
    /**
     * The length of this array sets how many variable entries toJSON writes.
     */
    private final Forecast[] forecasts;
    /**
     * Null when built with the five-argument constructor, in which case no "lag" keys are written.
     */
    private final int[] lags;
    private double consolidatedAIC;
    /**
     * trainSplit and optimalLag use -1 to mean unset and are then left out of the summary.
     * forecastPoints and maxLag default to 0 and are always written.
     */
    private int forecastPoints, trainSplit = -1, optimalLag = -1, maxLag;
    private long lastTimeStamp;
    /**
     * A boxed Long that may stay null; org.json drops a key whose value is null, so the summary
     * then has no "interval".
     */
    private Long interval;
    private boolean multivariate;
    private double[][][] fevd;

    public MultivariateForecast(JSONArray forecastVsTime, double[][] estimates, double[][] postprocessedEstimates, double[][] refinedSeries,
            Forecast[] forecasts) {
        this(forecastVsTime, estimates, postprocessedEstimates, refinedSeries, forecasts, null);
    }

    public MultivariateForecast(JSONArray forecastVsTime, double[][] estimates, double[][] postprocessedEstimates, double[][] refinedSeries,
            Forecast[] forecasts, int[] lags) {
        this.forecastVsTime = forecastVsTime;
        this.estimates = estimates;
        this.postprocessedEstimates = postprocessedEstimates;
        this.refinedSeries = refinedSeries;
        this.forecasts = forecasts;
        this.lags = lags;
    }

    public MultivariateForecast setConsolidatedAIC(double consolidatedAIC) {
        this.consolidatedAIC = consolidatedAIC;
        return this;
    }

    public MultivariateForecast setForecastPoints(int forecastPoints) {
        this.forecastPoints = forecastPoints;
        return this;
    }

    public MultivariateForecast setTrainSplit(int trainSplit) {
        this.trainSplit = trainSplit;
        return this;
    }

    public MultivariateForecast setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
        return this;
    }

    public MultivariateForecast setInterval(Long interval) {
        this.interval = interval;
        return this;
    }

    public MultivariateForecast setOptimalLag(int optimalLag) {
        this.optimalLag = optimalLag;
        return this;
    }

    public MultivariateForecast setMaxLag(int maxLag) {
        this.maxLag = maxLag;
        return this;
    }

    public MultivariateForecast setMultivariate(boolean multivariate) {
        this.multivariate = multivariate;
        return this;
    }

    /**
     * fevd[step][variable][source]: share of the variable's forecast error variance at that step
     * that comes from shocks to the source.
     */
    public MultivariateForecast setFevd(double[][][] fevd) {
        this.fevd = fevd;
        return this;
    }

    /**
     * One entry per variable keyed by its 1-based number, as the per-column forecast reports it,
     * then {"forecast": rows of all variables by timestamp}, the model summary and, when computed,
     * {"fevd": {"<variable>": [[share per source] per step]}}.
     */
    public JSONArray toJSON() {
        JSONArray result = new JSONArray();
        // Post-processed estimates, when present, are reported in place of the raw ones.
        double[][] reported = postprocessedEstimates != null ? postprocessedEstimates : estimates;
        for (int eachVariable = 0; eachVariable < forecasts.length; eachVariable++) {
            Forecast forecast = forecasts[eachVariable];
            PerformanceIndicators indicators = forecast.getPerformanceIndicators();
            JSONObject variable = new JSONObject()
                    .put("hasTrend", forecast.hasTrend())
                    .put("isSeasonal", forecast.isSeasonal())
                    .put("frequency", forecast.getFrequency())
                    .put("trendDirection", finite(forecast.getTrendDirection()))
                    .put("trendStrength", finite(forecast.getTrendStrength()))
                    .put("seasonalityStrength", finite(forecast.getSeasonalityStrength()))
                    .put("zeroVariance", forecast.considerZeroVariance())
                    .put("rmse", finite(indicators.getRMSE()))
                    .put("mapdBasedAccuracy", finite(indicators.getMAPDBasedAccuracy()))
                    .put("lepsBasedAccuracy", finite(indicators.getLEPSBasedAccuracy()))
                    .put("aicc", finite(indicators.getAICc()))
                    .put("quality", indicators.getForecastQuality().name())
                    .put("confidenceMargins", indicators.getConfidenceMargins())
                    .put("predictionMargins", indicators.getPredictionMargins());
            // The model name is optional, so the key is written only when the variable's Forecast
            // names a model.
            if (forecast.getForecastModel() != null) {
                variable.put("bestFitForecastModel", forecast.getForecastModel().name());
            }
            // The bound check allows a lags array shorter than the variable count; variables past
            // its end get no "lag".
            if (lags != null && eachVariable < lags.length) {
                variable.put("lag", lags[eachVariable]);
            }
            JSONObject forecastByTime = new JSONObject();
            for (int eachRow = 0; eachRow < forecastVsTime.length(); eachRow++) {
                JSONObject row = forecastVsTime.getJSONObject(eachRow);
                Iterator<String> keys = row.keys();
                // Only the first key of each row is read, which relies on each row carrying just
                // its timestamp key.
                String timestamp = keys.next();
                forecastByTime.put(timestamp, row.getJSONArray(timestamp).getDouble(eachVariable));
            }
            // Takes one column from the row-major matrix; for example, reported {{1,2},{3,4}}
            // gives [2,4] for variable index 1.
            double[] variableEstimates = new double[reported.length];
            for (int eachRow = 0; eachRow < reported.length; eachRow++) {
                variableEstimates[eachRow] = reported[eachRow][eachVariable];
            }
            variable.put("forecast", forecastByTime)
                    .put("estimates", new JSONArray(variableEstimates))
                    .put("refinedSeries", new JSONArray(refinedSeries[eachVariable]));
            // Keys are 1-based, so variable index 0 is reported under "1".
            result.put(new JSONObject().put(String.valueOf(eachVariable + 1), variable));
        }
        result.put(new JSONObject().put("forecast", forecastVsTime));
        JSONObject summary = new JSONObject()
                .put("multivariate", multivariate)
                .put("consolidatedAIC", finite(consolidatedAIC))
                .put("forecastPoints", forecastPoints)
                .put("lastTimestamp", lastTimeStamp)
                .put("interval", interval)
                .put("maxLag", maxLag);
        if (trainSplit != -1) summary.put("trainSplit", trainSplit);
        if (optimalLag != -1) summary.put("optimalLag", optimalLag);
        result.put(summary);
        if (fevd != null) {
            JSONObject decomposition = new JSONObject();
            // fevd must hold at least one step, because fevd[0] gives the variable count. The loop
            // turns step-major data into variable-major data: under each variable's key is the
            // list over steps of its shares by source.
            for (int eachVariable = 0; eachVariable < fevd[0].length; eachVariable++) {
                JSONArray steps = new JSONArray();
                for (double[][] eachStep : fevd) {
                    steps.put(new JSONArray(eachStep[eachVariable]));
                }
                decomposition.put(String.valueOf(eachVariable + 1), steps);
            }
            result.put(new JSONObject().put("fevd", decomposition));
        }
        return result;
    }

    /**
     * org.json rejects NaN and infinite numbers; they are reported as 0, as Forecast does.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0;
    }
}
