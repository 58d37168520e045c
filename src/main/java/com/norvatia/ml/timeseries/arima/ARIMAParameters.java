package com.norvatia.ml.timeseries.arima;

/**
 * Settings of one ARIMA fit. Simple controls hold the regular orders (d, p, q), seasonal controls
 * one seasonal part each (D, P, Q at its lag). Controls left null, and orders left null inside
 * them, are searched; max controls bound that search.
 * <p>
 * Defaults: strategy GRID_SEARCH (never null), no trend differencing, seasonal ARIMA allowed,
 * constant used, no log. With these, a refit on stored orders (fixed d, p, q and seasonal
 * controls) passes the handler checks.
 */
public class ARIMAParameters {

    /**
     * How orders that are not given are chosen. HK_Algorithm: the stepwise search by AICc
     * (Hyndman-Khandakar), which chooses every order itself. GRID_SEARCH: the given orders are
     * kept and the missing ones are tried in every combination up to the maximum orders, best
     * AICc wins.
     */
    public static enum OptimizationStrategy {
        HK_Algorithm, GRID_SEARCH
    }

    private ARIMAControls simpleARIMAControls = null;
    private ARIMAControls maxSimpleARIMAControls = null;
    private ARIMAControls[] seasonalARIMAControls = null;
    private ARIMAControls[] maxSeasonalARIMAControls = null;
    private boolean trendDifferencing = false;
    private OptimizationStrategy optimizationStrategy = OptimizationStrategy.GRID_SEARCH;
    private boolean doSeasonalARIMA = true;
    private boolean useConstant = true;
    private boolean useLog = false;

    public ARIMAParameters() {
    }

    public ARIMAControls getSimpleARIMAControls() {
        return simpleARIMAControls;
    }

    public ARIMAParameters setSimpleARIMAControls(final ARIMAControls simpleARIMAControls) {
        this.simpleARIMAControls = simpleARIMAControls;
        return this;
    }

    public ARIMAControls getMaxSimpleARIMAControls() {
        return maxSimpleARIMAControls;
    }

    public ARIMAParameters setMaxSimpleARIMAControls(final ARIMAControls maxSimpleARIMAControls) {
        this.maxSimpleARIMAControls = maxSimpleARIMAControls;
        return this;
    }

    public ARIMAControls[] getSeasonalARIMAControls() {
        return seasonalARIMAControls;
    }

    public ARIMAParameters setSeasonalARIMAControls(final ARIMAControls[] seasonalARIMAControls) {
        this.seasonalARIMAControls = seasonalARIMAControls;
        return this;
    }

    public ARIMAControls[] getMaxSeasonalARIMAControls() {
        return maxSeasonalARIMAControls;
    }

    /**
     * Trend differencing takes one regular difference before anything else; the differencing
     * order is then not given nor searched.
     */
    public boolean isTrendDifferencing() {
        return trendDifferencing;
    }

    public ARIMAParameters setTrendDifferencing(final boolean trendDifferencing) {
        this.trendDifferencing = trendDifferencing;
        return this;
    }

    public OptimizationStrategy getOptimizationStrategy() {
        return optimizationStrategy;
    }

    public ARIMAParameters setOptimizationStrategy(final OptimizationStrategy optimizationStrategy) {
        this.optimizationStrategy = optimizationStrategy;
        return this;
    }

    public boolean isDoSeasonalARIMA() {
        return doSeasonalARIMA;
    }

    public ARIMAParameters setDoSeasonalARIMA(final boolean doSeasonalARIMA) {
        this.doSeasonalARIMA = doSeasonalARIMA;
        return this;
    }

    /** A constant (mean, or drift after one difference) is fitted only when d + D is at most 1. */
    public boolean isUseConstant() {
        return useConstant;
    }

    public ARIMAParameters setUseConstant(final boolean useConstant) {
        this.useConstant = useConstant;
        return this;
    }

    /** Fit on the log of a positive series; estimates come back on the original scale. */
    public boolean isUseLog() {
        return useLog;
    }

    public ARIMAParameters setUseLog(final boolean useLog) {
        this.useLog = useLog;
        return this;
    }
}
