package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

/**
 * Result of one ARIMA fit. The forecasts hold the n fitted points followed by the forecast
 * points. The controls carry every order of the chosen model, so they can be stored and refitted
 * as given orders; the seasonal controls are empty for a model without a seasonal part.
 */
public class ARIMAFitDetails {

    private final double[] forecasts;
    private final PerformanceIndicators performanceIndicators;
    private final ARIMAControls simpleARIMAControls;
    private final ARIMAControls[] seasonalARIMAControls;
    private final String arimaModelString;

    ARIMAFitDetails(final double[] forecasts, final PerformanceIndicators performanceIndicators, final ARIMAControls simpleARIMAControls,
            final ARIMAControls[] seasonalARIMAControls, final String arimaModelString) {
        this.forecasts = forecasts;
        this.performanceIndicators = performanceIndicators;
        this.simpleARIMAControls = simpleARIMAControls;
        this.seasonalARIMAControls = seasonalARIMAControls;
        this.arimaModelString = arimaModelString;
    }

    public double[] getForecasts() {
        return forecasts;
    }

    public PerformanceIndicators getPerformanceIndicators() {
        return performanceIndicators;
    }

    public ARIMAControls getSimpleARIMAControls() {
        return simpleARIMAControls;
    }

    public ARIMAControls[] getSeasonalARIMAControls() {
        return seasonalARIMAControls;
    }

    /** e.g. "ARIMA(1,0,0) with non-zero mean; ar1=0.7012, mean=9.98; sigma^2=1.01; AICc=290.4". */
    public String getArimaModelString() {
        return arimaModelString;
    }
}
