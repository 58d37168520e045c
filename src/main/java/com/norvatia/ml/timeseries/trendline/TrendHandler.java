package com.norvatia.ml.timeseries.trendline;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Detects a linear trend in a series and removes or restores it. The line is fitted by least
 * squares against the index 0..n-1; a trend is detected when its slope is significant at
 * SIGNIFICANCE_LEVEL.
 */
public class TrendHandler {

    private static final double SIGNIFICANCE_LEVEL = 0.05;

    private final boolean scale;
    private final double intercept;
    private final double slope;
    private final double scaleFactor;
    private final boolean trendDetected;
    private final double trendStrength;

    /**
     * Fits the trend; detrend(double[]) then also scales its result.
     */
    public TrendHandler(double[] series) {
        this(series, true);
    }

    /**
     * Fits the trend; with scale false detrend(double[]) leaves the series in its own units.
     */
    public TrendHandler(double[] series, boolean scale) {
        this.scale = scale;
        SimpleRegression regression = new SimpleRegression();
        for (int i = 0; i < series.length; i++) {
            regression.addData(i, series[i]);
        }
        intercept = series.length > 1 ? regression.getIntercept() : 0;
        slope = series.length > 1 ? regression.getSlope() : 0;
        double deviation = new StandardDeviation().evaluate(series);
        scaleFactor = deviation > 0 ? deviation : 1;
        // A constant series or one of two points gives a NaN significance, which is no trend.
        trendDetected = regression.getSignificance() < SIGNIFICANCE_LEVEL;
        trendStrength = trendDetected ? regression.getRSquare() : 0;
    }

    public boolean isTrendDetected() {
        return trendDetected;
    }

    /**
     * Slope of the fitted line per instant when a trend is detected, else 0.
     */
    public double getTrendDirection() {
        return trendDetected ? slope : 0;
    }

    /**
     * Share of the variance the line explains (R squared, 0 to 1) when a trend is detected, else 0.
     */
    public double getTrendStrength() {
        return trendStrength;
    }

    /**
     * Removes the fitted line and, when built with scaling, divides by the standard deviation of
     * the series the handler was built on.
     */
    public double[] detrend(double[] series) {
        double[] detrended = detrendWithoutScaling(series);
        if (scale) {
            for (int i = 0; i < detrended.length; i++) {
                detrended[i] /= scaleFactor;
            }
        }
        return detrended;
    }

    /**
     * Removes the fitted line, intercept included.
     */
    public double[] detrendWithoutScaling(double[] series) {
        double[] detrended = new double[series.length];
        for (int i = 0; i < series.length; i++) {
            detrended[i] = series[i] - intercept - slope * i;
        }
        return detrended;
    }

    /**
     * Adds the fitted line back; values past the fitted series continue the line.
     */
    public double[] retrendWithoutScaling(double[] series) {
        double[] retrended = new double[series.length];
        for (int i = 0; i < series.length; i++) {
            retrended[i] = series[i] + intercept + slope * i;
        }
        return retrended;
    }

    /**
     * Removes only the slope, so the series keeps its starting level.
     */
    public double[] detrendWithoutScalingAndIntercept(double[] series) {
        return detrend(series, slope);
    }

    /**
     * Removes a line of the given slope: value i loses trend * i, so value 0 is kept.
     */
    public static double[] detrend(double[] series, double trend) {
        double[] detrended = new double[series.length];
        for (int i = 0; i < series.length; i++) {
            detrended[i] = series[i] - trend * i;
        }
        return detrended;
    }
}
