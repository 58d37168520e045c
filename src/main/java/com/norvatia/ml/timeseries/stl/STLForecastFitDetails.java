package com.norvatia.ml.timeseries.stl;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;

/**
 * Which STL model a forecast used and how strong its season was (0 to 1).
 */
public class STLForecastFitDetails {

    private final ForecastParameters.STLModel stlModel;
    private final double seasonalityStrength;

    /**
     * Flat fit of a constant series: every value is the mean, so there is no season.
     */
    public STLForecastFitDetails(double mean, int historicalPoints, ForecastParameters.STLModel stlModel) {
        this(stlModel, 0);
    }

    STLForecastFitDetails(ForecastParameters.STLModel stlModel, double seasonalityStrength) {
        this.stlModel = stlModel;
        this.seasonalityStrength = seasonalityStrength;
    }

    public ForecastParameters.STLModel getSTLModel() {
        return stlModel;
    }

    public double getSeasonalityStrength() {
        return seasonalityStrength;
    }
}
