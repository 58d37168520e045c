package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import smile.timeseries.TimeSeries;

/**
 * Box-Jenkins order identification from the partial autocorrelation plot. The AR order is the
 * lag after which the PACF stays inside the 95 % band 1.96 / sqrt(n): the count of leading lags
 * outside it. Lags run up to min(n - 1, 10 log10 n).
 */
public class AutoCorrelationAnalysis {

    private double[] partialAutoCorrelations = null;
    private double significanceBound = 0.0;
    private int optimalOrderForAutoRegression = 0;

    public AutoCorrelationAnalysis() {
    }

    /** Computes the PACF of the series at lags 1 .. max lag (index 0 is lag 1). */
    public void populateAutoCorrelationAndCovariancePlots(final double[] series) throws MLException {
        TimeSeriesUtils.preCheckTimeSeries(series);
        if (series.length < 3) {
            throw new MLException(StatusCode.BAD_REQUEST, "Autocorrelation needs at least 3 points !", null);
        }
        final int maxLag = Math.min(series.length - 1, (int) (10 * Math.log10(series.length)));
        partialAutoCorrelations = new double[maxLag];
        for (int lag = 1; lag <= maxLag; lag++) {
            partialAutoCorrelations[lag - 1] = TimeSeries.pacf(series, lag);
        }
        significanceBound = 1.96 / Math.sqrt(series.length);
    }

    /** Picks the AR order from the PACF cut-off; the plots are computed first when missing. */
    public void optimizeOrdersForARandMA(final double[] series) throws MLException {
        if (partialAutoCorrelations == null) {
            populateAutoCorrelationAndCovariancePlots(series);
        }
        int order = 0;
        // a constant series gives NaN correlations, which count as insignificant
        while (order < partialAutoCorrelations.length && Math.abs(partialAutoCorrelations[order]) > significanceBound) {
            order++;
        }
        optimalOrderForAutoRegression = order;
    }

    public int getOptimalOrderForAutoRegression() {
        return optimalOrderForAutoRegression;
    }
}
