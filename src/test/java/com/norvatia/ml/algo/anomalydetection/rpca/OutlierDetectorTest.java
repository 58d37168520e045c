/*
 * Tests for OutlierDetector's scoring rules, run on series built by RPCAJobsTest.series and turned
 * into doubles. Most cases plant a spike or dip in a smooth daily cycle and check which indices
 * come back. They also check the expected values and explanation maps, the post-processing flags,
 * and the rejected inputs. The last case covers the Dickey-Fuller test and the RPCA split on their
 * own. No state is shared between cases, and each fixed seed gives the same series on every run.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The rules of the detector that the trainer, the query, matrix sketching, the ensemble and
 * instant RCA rest on.
 */
class OutlierDetectorTest {

    /**
     * Builds the series with a start of 0 and returns doubles in a mutable list, so tests can
     * plant values with set.
     */
    private static List<Double> series(int count, long seed) {
        return UEBAOutlierDetectorTest.doubles(RPCAJobsTest.series(0, count, seed));
    }

    private static QueryResult detect(List<Double> data, boolean forceDiff, int history, double threshold, double lower, double upper) throws MLException {
        // The scored span is every point after the history, so the history length alone picks
        // which points are queried; the last two arguments are the lower and upper filters.
        return new OutlierDetector().detectOutlier(data, false, forceDiff, false, false, false, false, history, data.size() - history, 5, 7, threshold, 0.2, lower, upper);
    }

    @Test
    void scoredPointsAreIndexedAfterTheHistory() throws MLException {
        List<Double> data = series(60, 31);
        // The history is 57 points, so only indices 57, 58 and 59 are scored: the spike at 57 and
        // the dip at 59.
        data.set(57, 170.0);
        data.set(59, 35.0);
        QueryResult result = detect(data, false, 57, 0, 0, 0);
        // Indices count from the first scored point: 57 - 57 = 0 and 59 - 57 = 2.
        assertEquals(List.of(0, 2), result.getAnomalies());
        assertEquals(List.of(0), new ArrayList<>(result.getUpperAnomalies().keySet()));
        assertEquals(List.of(2), new ArrayList<>(result.getLowerAnomalies().keySet()));
        assertEquals(3, result.getExpectedValues().length);
        // Point 58 is left as generated, so its expected value equals the raw value.
        assertEquals(data.get(58), result.getExpectedValues()[1], 1e-9);

        // The last two filters are (lower, upper).
        assertEquals(List.of(2), detect(data, false, 57, 0, 0, 10).getAnomalies());
        assertEquals(List.of(0), detect(data, false, 57, 0, 10, 0).getAnomalies());
    }

    @Test
    void everyPointIsScoredWithTheFourExplanationKeys() throws MLException {
        List<Double> data = series(48, 32);
        data.set(30, 160.0);
        // With the parameters overload, all 48 points are scored, so the anomaly keeps its series
        // index of 30.
        QueryResult result = new OutlierDetector().detectOutlier(data, new RPCAParameters().setFilterAnomaliesBelow(0.2));
        assertEquals(List.of(30), result.getAnomalies());
        Map<String, Double> explained = result.getExplanation().get(30);
        assertEquals(160.0, explained.get("Actual"));
        assertEquals(result.getExpectedValues()[30], explained.get("Expected"));
        // DeviationPercentage is |Expected - Actual| / Expected * 100, measured against the
        // expected value.
        assertEquals(Math.abs(explained.get("Expected") - 160) / explained.get("Expected") * 100, explained.get("DeviationPercentage"), 1e-9);
        assertEquals(1.0, explained.get("ContextualSignificance"), 1e-6);
        assertEquals(48, result.getExpectedValues().length);
    }

    @Test
    void theLastPointOfARunIsDropped() throws MLException {
        List<Double> data = series(60, 33);
        data.set(36, 170.0);
        data.set(37, 175.0);
        // Sparse parts up to 5 are not candidates, so the run ends at 37.
        assertEquals(List.of(36), detect(data, false, 0, 5, 0, 0).getAnomalies());

        // Differenced, a lone spike is a step up and a step back; the step back is dropped.
        data = series(60, 33);
        data.set(36, 170.0);
        // Passing true as the third argument forces differencing, so the spike becomes a step up
        // at 36 and a step back at 37.
        QueryResult differenced = detect(data, true, 0, 5, 0, 0);
        assertEquals(List.of(36), differenced.getAnomalies());
        // Actual reports the raw value 170, not the differenced step.
        assertEquals(170.0, differenced.getExplanation().get(36).get("Actual"));
    }

    @Test
    void expectedValuesArePostProcessed() throws MLException {
        List<Double> data = series(40, 34);
        data.set(20, 180.0);
        // The fourth flag set to true makes the expected value a whole number, which the rint
        // comparison checks.
        QueryResult counted = new OutlierDetector().detectOutlier(data, false, false, true, false, false, false, 0, 40, 5, 7, 0.0, 0.2, 0, 0);
        double expected = counted.getExplanation().get(20).get("Expected");
        assertEquals(Math.rint(expected), expected);

        // Shifting a cycle around 100 down by 120 puts most points below zero.
        List<Double> negative = new ArrayList<>();
        for (double each : data) {
            negative.add(each - 120);
        }
        // The seventh flag set to true keeps every expected value at zero or above, even for a
        // negative series.
        QueryResult suppressed = new OutlierDetector().detectOutlier(negative, false, false, false, false, false, true, 0, 40, 5, 7, 0.0, 0, 0, 0);
        for (double each : suppressed.getExpectedValues()) {
            assertTrue(each >= 0);
        }
    }

    @Test
    void badFlagsAndShortSeriesAreBadRequests() {
        // The fourth and fifth flags are set together, which is rejected as BAD_REQUEST.
        MLException both = assertThrows(MLException.class, () -> new OutlierDetector().detectOutlier(series(20, 35), false, false, true, true, false, false, 0, 20, 5, 7, 0.0, 0, 0, 0));
        assertEquals(StatusCode.BAD_REQUEST, both.getStatusCode());
        // A history of 4 and a single scored point, on 5 values, is rejected as too short.
        MLException shortSeries = assertThrows(MLException.class, () -> new OutlierDetector().detectOutlier(series(5, 36), false, false, false, false, false, false, 4, 1, 5, 7, 0.0, 0, 0, 0));
        assertEquals(StatusCode.BAD_REQUEST, shortSeries.getStatusCode());
    }

    @Test
    void replaceAnomaliesAndWindowProcess() throws MLException {
        List<Double> data = series(50, 37);
        data.set(10, 170.0);
        data.set(48, 30.0);
        OutlierDetector detector = new OutlierDetector();
        // The history is 45 points and 5 are scored, so the spike at 10 sits in the history and is
        // not reported; the dip at 48 becomes index 3.
        QueryResult result = detector.detectOutlier(data, false, false, false, false, false, false, 45, 5, 5, 7, 0.0, 0.2, 0, 0);
        // replaceAnomalies returns strings and swaps each scored anomaly for its expected value,
        // so 48 takes expectedValues[3] while 10 and 49 keep their raw values.
        List<String> replaced = detector.replaceAnomalies(data, result, 5);
        assertEquals("170.0", replaced.get(10));
        assertEquals(String.valueOf(result.getExpectedValues()[3]), replaced.get(48));
        assertEquals(String.valueOf(data.get(49)), replaced.get(49));

        // A window of 0, or one larger than the 50 entries, removes nothing and returns 0.
        assertEquals(0, OutlierDetector.windowProcess(replaced, 0));
        assertEquals(0, OutlierDetector.windowProcess(replaced, 60));
        // A window of 3 keeps the newest 3 entries and returns the count removed: 50 - 3 = 47.
        assertEquals(47, OutlierDetector.windowProcess(replaced, 3));
        // After the trim, positions 1 and 2 hold the former points 48 and 49.
        assertEquals(List.of(String.valueOf(result.getExpectedValues()[3]), String.valueOf(data.get(49))), replaced.subList(1, 3));
    }

    @Test
    void dickeyFullerAndRobustPCA() {
        Random random = new Random(38);
        double[] walk = new double[200];
        double[] noise = new double[200];
        for (int i = 1; i < 200; i++) {
            // The walk adds up Gaussian steps, so it wanders; the noise array holds independent
            // draws. Index 0 of both stays 0.
            walk[i] = walk[i - 1] + random.nextGaussian();
            noise[i] = random.nextGaussian();
        }
        AugmentedDickeyFuller walkTest = new AugmentedDickeyFuller(walk);
        walkTest.AugmentedDickeyFullerTest();
        assertTrue(walkTest.isNeedsDiff());
        // The padded diff at i is x[i] - x[i-1], and index 0 is filled with 0.
        assertEquals(walk[5] - walk[4], walkTest.getZeroPaddedDiff()[5]);
        assertEquals(0.0, walkTest.getZeroPaddedDiff()[0]);
        AugmentedDickeyFuller noiseTest = new AugmentedDickeyFuller(noise);
        noiseTest.AugmentedDickeyFullerTest();
        assertFalse(noiseTest.isNeedsDiff());

        // A rank-one matrix with one corrupted entry: the corruption lands in the sparse part.
        double[][] matrix = new double[12][8];
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 8; j++) {
                // Row i times column j, scaled by 1 + i % 4 and 1 + j, gives a rank-one matrix
                // plus a 0.01 jitter.
                matrix[i][j] = (1 + i % 4) * (1 + j) + 0.01 * random.nextGaussian();
            }
        }
        matrix[5][3] += 20;
        // The second argument, 1.4 / sqrt(12), scales with the row count of 12.
        RPCA rpca = new RPCA(matrix, 1.0, 1.4 / Math.sqrt(12));
        double[][] l = rpca.getLowRankMatrix().getData();
        double[][] s = rpca.getSparseMatrix().getData();
        double[][] e = rpca.getErrorMatrix().getData();
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 8; j++) {
                // Low-rank, sparse and error parts must add back to the input within 1e-9.
                assertEquals(matrix[i][j], l[i][j] + s[i][j] + e[i][j], 1e-9);
                if (i != 5 || j != 3) {
                    // Every other sparse entry must stay under a tenth of the corrupted one.
                    assertTrue(Math.abs(s[i][j]) < Math.abs(s[5][3]) / 10, i + "," + j);
                }
            }
        }
        assertTrue(s[5][3] > 10, String.valueOf(s[5][3]));
    }
}
