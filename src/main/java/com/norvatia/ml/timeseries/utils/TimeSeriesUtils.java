package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Checks and small computations shared by the time-series code.
 */
public class TimeSeriesUtils {

    private TimeSeriesUtils() {
    }

    /**
     * Refuses missing lists, lists of different sizes and series shorter than minLength. Values may
     * be null: blanks are filled later.
     */
    public static void preCheckTimeSeries(List<Long> timestamps, List<Double> timeSeries, int minLength) throws MLException {
        if (timestamps == null || timeSeries == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "Time series is required !", null);
        }
        if (timestamps.size() != timeSeries.size()) {
            throw new MLException(StatusCode.BAD_REQUEST, "Timestamps and values differ in count !", null);
        }
        if (timeSeries.size() < minLength) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast " + minLength + " points required !", null);
        }
    }

    /**
     * Refuses a missing or empty series and one holding a value that is not finite.
     */
    public static void preCheckTimeSeries(double[] timeSeries) throws MLException {
        if (timeSeries == null || timeSeries.length == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Time series is required !", null);
        }
        preCheckFiniteness(timeSeries, 0.0);
    }

    /**
     * Refuses a value that is not finite.
     */
    public static void preCheckFiniteness(double[] values, double tolerance) throws MLException {
        for (int i = 0; i < values.length; i++) {
            if (!Double.isFinite(values[i])) {
                throw new MLException(StatusCode.BAD_REQUEST, "Non finite value " + values[i] + " at " + i + " !", null);
            }
        }
    }

    /**
     * Refuses an estimate with fewer points than the series it is compared with.
     */
    public static void checkTotalInstants(double[] timeSeries, double[] estimate) throws MLException {
        if (estimate.length < timeSeries.length) {
            throw new MLException("Estimate has " + estimate.length + " points, series " + timeSeries.length, null);
        }
    }

    /**
     * Least-squares line of the series against its index: {intercept, slope}.
     */
    public static double[] simpleRegression(double[] timeSeries) {
        SimpleRegression regression = new SimpleRegression();
        for (int i = 0; i < timeSeries.length; i++) {
            regression.addData(i, timeSeries[i]);
        }
        return new double[] {regression.getIntercept(), regression.getSlope()};
    }
}
