/*
 * Fits a BLEND_1 forecast over the series, using synthetic time stamps 1..n, and flags points that
 * fall outside expected ± normalizedStdev × confidence multiplier. The constructor must run first
 * because it sets the actual, expected, normalized-stdev and refined values that profile(double)
 * reads. Each profile call rebuilds all three outlier maps from scratch. The public profile keeps
 * only points that deviate more than 20% from expected and records the band edges. The protected
 * overload uses arrays and a stdev supplied by the caller, keeps every point outside the band, and
 * post-processes the Expected and Difference values.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.statistics.StatisticsUtils;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.utils.PostProcess;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OutlierProfile {
    // Declare vars
    private double normalizedStdev = 0.0;
    /**
     * actualValues refers to the caller's array, while expectedValues is a separate copy sized to
     * the series.
     */
    private double [] actualValues = null, expectedValues = null, refined = null;
    /**
     * Index to explanation; the same explanation map object is placed in outliers and in whichever
     * of the upper or lower maps applies. All three are null until a profile method runs.
     */
    private Map<Integer, Map<String, Double>> outliers = null, lowerOutliers = null, upperOutliers = null;

    /**
     * Forecasts the series to derive expected values and the normalized stdev
     */
    public OutlierProfile(double [] data) throws MLException {
        // Validates the series before anything is built from it.
        TimeSeriesUtils.preCheckTimeSeries(data);
        int dimension = data.length;
        ArrayList<Double> series = new ArrayList<>();
        ArrayList<Long> dummyTime = new ArrayList<>();
        // Time stamps are simply 1..n, so the forecast treats the series as evenly spaced.
        for (int eachRecord=0; eachRecord < dimension; eachRecord++) {
            series.add(data[eachRecord]);
            dummyTime.add(eachRecord+1L);
        }
        actualValues = data;
        Forecast forecast = new ForecastHandler().forecast(dummyTime, series, new ForecastParameters().setForecastModels(new ForecastParameters.ForecastModel[]{ForecastParameters.ForecastModel.BLEND_1}));
        // Arrays.copyOf trims the estimates to the series length, or pads them with zeros if fewer
        // are returned.
        expectedValues = Arrays.copyOf(forecast.getEstimates(), dimension);
        normalizedStdev = forecast.getPerformanceIndicators().getNormalizedStdev();
        refined = forecast.getRefinedSeries();
    }

    public double getNSD(){
        return normalizedStdev;
    }

    public double [] getExpected(){
        return expectedValues;
    }

    public double [] getRefined(){
        return refined;
    }

    /**
     * Replaces only the refined series; it does not affect profiling.
     */
    public void setRefined(double [] refined){
        this.refined = refined;
    }

    /**
     * Example: normalizedStdev 2 and a multiplier of 1.96 give bandMargin 3.92; actual 20 against
     * expected 15 exceeds 18.92 and deviates 33.3%, so index i is stored in outliers and
     * upperOutliers. Returns whether any point was kept.
     */
    public boolean profile(double confidenceLevel) throws MLException {
        int dimension = actualValues.length;
        double bandMargin = normalizedStdev * StatisticsUtils.confidenceMultiplier(confidenceLevel);
        outliers = new HashMap<>();
        lowerOutliers = new HashMap<>();
        upperOutliers = new HashMap<>();
        Map<String, Double> explanation = null;
        boolean lower = false, upper = false, explain = false;
        double actual = 0.0, expected = 0.0, deviation = 0.0, deviationPercentage = 0.0;
        for (int eachIndex=0;eachIndex<dimension;eachIndex++) {
            // Actual and expected values
            actual = actualValues[eachIndex];expected = expectedValues[eachIndex];
            // Check for condition
            if (actual > (expected + bandMargin)) {explain=true;upper=true;}
            if (actual < (expected - bandMargin)) {explain=true;lower=true;}
            if (explain) {
                // Calculate deviation
                deviation = Math.abs(expected - actual);
                // A zero expected value gives NaN, and NaN > 20 is false, so such points are never
                // reported here.
                deviationPercentage = expected != 0 ? (deviation / Math.abs(expected)) * 100 : Double.NaN;
                // Qualifying for deviation threshold ?
                if (deviationPercentage > 20) {
                    // Prepare data
                    explanation = new HashMap<>();
                    explanation.put("Actual", actual);
                    explanation.put("Expected", expected);
                    explanation.put("Difference", deviation);
                    explanation.put("DeviationPercentage", deviationPercentage);
                    explanation.put("ExpectedLower", expected - bandMargin);
                    explanation.put("ExpectedUpper", expected + bandMargin);
                    outliers.put(eachIndex, explanation);
                    if (upper) upperOutliers.put(eachIndex, explanation);
                    if (lower) lowerOutliers.put(eachIndex, explanation);
                }
            }
            // The flags are reset per index so one point's side does not carry into the next.
            explain=false;upper=false;lower=false;
        }
        return !outliers.isEmpty();
    }

    /**
     * Ignores the stored expected values and stdev; predictedValues must be at least as long as
     * actualValues. Nothing is returned, and the results are read through the getters.
     */
    protected void profile(double [] actualValues, double [] predictedValues, double normalizedStdev, double confidenceLevel, boolean isCount, boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives) throws MLException {
        int dimension = actualValues.length;
        // Pre-checks
        PostProcess.checkPostProcessConfigurations(isCount, isPercentage);
        double bandMargin = normalizedStdev * StatisticsUtils.confidenceMultiplier(confidenceLevel);
        outliers = new HashMap<>();
        lowerOutliers = new HashMap<>();
        upperOutliers = new HashMap<>();
        Map<String, Double> explanation = null;
        boolean lower = false, upper = false, explain = false;
        double actual = 0.0, expected = 0.0, deviation = 0.0, deviationPercentage = 0.0;
        for (int eachIndex=0;eachIndex<dimension;eachIndex++) {
            // Actual and expected values
            actual = actualValues[eachIndex];expected = predictedValues[eachIndex];
            // Check for condition
            if (actual > (expected + bandMargin)) {upper = true;explain = true;}
            if (actual < (expected - bandMargin)) {lower = true;explain = true;}
            if (explain) {
                // Calculate deviation
                deviation = Math.abs(expected - actual);
                // With no 20% filter here, NaN percentages for zero expected values stay in the
                // map.
                deviationPercentage = expected != 0 ? (deviation / Math.abs(expected)) * 100 : Double.NaN;
                // Prepare data
                explanation = new HashMap<>();
                explanation.put("Actual", actual);
                // Actual stays raw while Expected and Difference pass through post-processing; no
                // band-edge keys are written in this overload.
                explanation.put("Expected", PostProcess.postProcessCore(expected, isCount, isPercentage, reportAsInteger, suppressNegatives));
                explanation.put("Difference", PostProcess.postProcessCore(deviation, isCount, isPercentage, reportAsInteger, suppressNegatives));
                explanation.put("DeviationPercentage", deviationPercentage);
                outliers.put(eachIndex, explanation);
                if (upper) upperOutliers.put(eachIndex, explanation);
                if (lower) lowerOutliers.put(eachIndex, explanation);
            }
            explain = false;upper = false;lower = false;
        }
    }

    /**
     * Returns null until a profile method has run.
     */
    public Map<Integer, Map<String, Double>> getOutliers(){
        return outliers;
    }

    public Map<Integer, Map<String, Double>> getLowerOutliers(){
        return lowerOutliers;
    }

    public Map<Integer, Map<String, Double>> getUpperOutliers(){
        return upperOutliers;
    }
}
