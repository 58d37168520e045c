package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.PostProcess;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Univariate outlier detection with robust PCA on one column of the series.
 * <p>
 * The series is the history (trainListSize points) followed by the points to score
 * (queryListSize). Only the scored points are reported, indexed from the first of them.
 */
public class OutlierDetector {

    private static final double LPENALTY = 1.0;
    private static final double SPENALTY = 1.4;

    /**
     * How a retained query enters the stored series: every point (DIRECT) or their mean (AVERAGE).
     */
    public static enum RetainMode {
        DIRECT, AVERAGE
    }

    public OutlierDetector() {
    }

    /**
     * Scores every point of data, so the indices are positions in data.
     */
    public QueryResult detectOutlier(List<Double> data, RPCAParameters parameters) throws MLException {
        return detectOutlier(data, parameters, 0, data.size());
    }

    /**
     * data.getList() holds the history followed by the query points.
     */
    public QueryResult detectOutlier(TimeSeriesData data, RPCAParameters parameters, int trainListSize, int queryListSize) throws MLException {
        return detectOutlier(Utils.asDoubleList(data.getList()), parameters, trainListSize, queryListSize);
    }

    private QueryResult detectOutlier(List<Double> data, RPCAParameters p, int trainListSize, int queryListSize) throws MLException {
        return detectOutlier(data, p.doADFT(), p.isForceDiff(), p.isCount(), p.isPercentage(), p.reportAsInteger(), p.isSuppressNegatives(),
                trainListSize, queryListSize, p.getRecentPoints(), p.getLeastSeason(), p.getThreshold(),
                p.getFilterAnomaliesBelow(), p.getFilterLowerAnomaliesBelow(), p.getFilterUpperAnomaliesBelow());
    }

    /**
     * Scores data[trainListSize .. trainListSize + queryListSize - 1].
     * <ul>
     * <li>The series is differenced when forceDiff is set, or when doADFT is set and the
     * Dickey-Fuller test finds a unit root; then z-normalised and split by robust PCA.</li>
     * <li>A point is a candidate when its sparse part exceeds threshold. Its expected value is low
     * rank plus error, with the previous actual value added back on a differenced series.</li>
     * <li>A candidate is kept when its deviation from the expected value, in percent, exceeds
     * filterAnomaliesBelow*100 and, for an upper (lower) anomaly, filterUpperAnomaliesBelow*100
     * (filterLowerAnomaliesBelow*100).</li>
     * <li>Of consecutive candidates the last one is dropped: on a differenced series it is the
     * step back from the anomaly.</li>
     * <li>Expected values go through PostProcess with the four flags; the deviation uses the raw
     * one. ContextualSignificance places the actual value among the recentPoints values next to
     * it, preceding ones first.</li>
     * </ul>
     *
     * @throws MLException BAD_REQUEST when the series has fewer than leastSeason points (or none),
     * or when both isCount and isPercentage are set.
     */
    public QueryResult detectOutlier(List<Double> data, boolean doADFT, boolean forceDiff, boolean isCount, boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives,
            int trainListSize, int queryListSize, int recentPoints, int leastSeason, double threshold,
            double filterAnomaliesBelow, double filterLowerAnomaliesBelow, double filterUpperAnomaliesBelow) throws MLException {

        PostProcess.checkPostProcessConfigurations(isCount, isPercentage);

        int size = data.size();
        if (size < Math.max(leastSeason, 1)) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast " + Math.max(leastSeason, 1) + " data points required !", null);
        }

        double[] actual = data.stream().mapToDouble(Double::doubleValue).toArray();
        double[] transformed = actual.clone();

        // test for stationarity
        AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(actual);
        boolean differenced = forceDiff;
        if (forceDiff) {
            dickeyFullerTest.computeDiff();
            transformed = dickeyFullerTest.getZeroPaddedDiff();
        } else if (doADFT) {
            dickeyFullerTest.AugmentedDickeyFullerTest();
            if (dickeyFullerTest.isNeedsDiff()) {
                transformed = dickeyFullerTest.getZeroPaddedDiff();
                differenced = true;
            }
        }

        double mean = StatUtils.mean(transformed);
        double stdev = Math.sqrt(StatUtils.variance(transformed, mean));
        // A constant series is left centred at zero instead of dividing by zero.
        if (stdev == 0 || Double.isNaN(stdev)) {
            stdev = 1;
        }
        double[][] column = new double[size][1];
        for (int i = 0; i < size; i++) {
            column[i][0] = (transformed[i] - mean) / stdev;
        }

        RPCA rpca = new RPCA(column, LPENALTY, SPENALTY / Math.sqrt(size));
        double[][] lowRank = rpca.getLowRankMatrix().getData();
        double[][] sparse = rpca.getSparseMatrix().getData();
        double[][] error = rpca.getErrorMatrix().getData();

        List<Integer> anomalies = new ArrayList<>();
        Map<Integer, Map<String, Double>> explanation = new LinkedHashMap<>();
        Map<Integer, Map<String, Double>> lowerAnomalies = new LinkedHashMap<>();
        Map<Integer, Map<String, Double>> upperAnomalies = new LinkedHashMap<>();
        List<Integer> falsePositives = new ArrayList<>();
        double[] expectedValues = new double[queryListSize];

        for (int index = 0; index < queryListSize; index++) {
            int position = trainListSize + index;

            double expected = (lowRank[position][0] + error[position][0]) * stdev + mean;
            if (differenced) {
                expected += actual[position == 0 ? 0 : position - 1];
            }
            double reported = PostProcess.postProcessCore(expected, isCount, isPercentage, reportAsInteger, suppressNegatives);
            expectedValues[index] = reported;

            if (Math.abs(sparse[position][0] * stdev) > threshold) {
                double value = actual[position];
                double deviationPercentage = Math.abs((expected - value) / expected) * 100;
                boolean upper = value > expected;
                double directionFilter = upper ? filterUpperAnomaliesBelow : filterLowerAnomaliesBelow;

                if (deviationPercentage > filterAnomaliesBelow * 100 && deviationPercentage > directionFilter * 100) {
                    Map<String, Double> predictions = new LinkedHashMap<>();
                    predictions.put("Expected", reported);
                    predictions.put("Actual", value);
                    predictions.put("Difference", Math.abs(expected - value));
                    predictions.put("DeviationPercentage", deviationPercentage);
                    predictions.put("ContextualSignificance", contextualSignificance(actual, position, recentPoints));
                    anomalies.add(index);
                    explanation.put(index, predictions);
                    if (upper) {
                        upperAnomalies.put(index, predictions);
                    } else if (value < expected) {
                        lowerAnomalies.put(index, predictions);
                    }
                }
                // Keeps only the last index of each run of consecutive anomalies.
                if (anomalies.contains(index - 1)) {
                    falsePositives.remove((Integer) (index - 1));
                    falsePositives.add(index);
                }
            }
        }

        for (Integer falsePositive : falsePositives) {
            anomalies.remove(falsePositive);
            explanation.remove(falsePositive);
            upperAnomalies.remove(falsePositive);
            lowerAnomalies.remove(falsePositive);
        }

        return new QueryResult(anomalies, explanation, lowerAnomalies, upperAnomalies, expectedValues);
    }

    /**
     * The value at position tested against up to recentPoints values before it; near the start of
     * the series the values after it fill the window.
     */
    private static double contextualSignificance(double[] series, int position, int recentPoints) {
        int from = Math.max(0, position - recentPoints);
        int to = Math.min(series.length, from + recentPoints + 1);
        double[] window = new double[to - from];
        int next = 0;
        for (int i = from; i < to; i++) {
            if (i != position) {
                window[next++] = series[i];
            }
        }
        window[next] = series[position];
        return BasicStatistics.getContextualSignificance(window);
    }

    /**
     * The whole series as text, with the anomalies among its last queryListSize points replaced by
     * their expected values. The list is modifiable.
     */
    public List<String> replaceAnomalies(List<Double> data, QueryResult result, int queryListSize) {
        List<String> replaced = new ArrayList<>(data.size());
        for (Double each : data) {
            replaced.add(String.valueOf(each));
        }
        int offset = data.size() - queryListSize;
        for (Integer anomaly : result.getAnomalies()) {
            replaced.set(offset + anomaly, String.valueOf(result.getExpectedValues()[anomaly]));
        }
        return replaced;
    }

    /**
     * Trims data in place to its newest window entries and returns how many were dropped. A window
     * of 0 keeps everything.
     */
    public static int windowProcess(List<String> data, int window) {
        int popWindow = data.size() - window;
        if (window == 0 || popWindow <= 0) {
            return 0;
        }
        data.subList(0, popWindow).clear();
        return popWindow;
    }
}
