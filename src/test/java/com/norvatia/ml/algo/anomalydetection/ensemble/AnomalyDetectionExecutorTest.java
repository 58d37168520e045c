/*
 * Runs AnomalyDetectionExecutor on small tables with planted spikes and dips and checks the
 * QueryResult: which rows getDeepExplanation names, under which attribute and Rise or Fall, the
 * expected values, and limit bands built from each column's standard deviation. Other tests cover
 * the filter threshold and attribute names, refusal of bad data and settings with BAD_REQUEST, and
 * OutlierProfile on a negative series.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AnomalyDetectionExecutorTest {

    /** 30 rows of one column around 100, with a dip planted at row 10 and a spike at row 20. */
    private static double[][] oneColumn() {
        double[][] data = new double[30][1];
        // Base 100 plus a sine of amplitude 5 that repeats every 8 rows; rows 10 and 20 are then
        // overwritten.
        for (int i = 0; i < data.length; i++) data[i][0] = 100 + 5 * Math.sin(i * Math.PI / 4);
        data[10][0] = 40;
        data[20][0] = 180;
        return data;
    }

    private static QueryResult run(double[][] data, AnomalyDetectionParameters parameters) throws MLException {
        // The result of executeAlgorithm is cast to this package's QueryResult.
        return (QueryResult) new AnomalyDetectionExecutor().executeAlgorithm(data, parameters);
    }

    @Test
    void oneColumnExplainsTheSpikeAndDip() throws MLException {
        double[][] data = oneColumn();
        QueryResult result = run(data, new AnomalyDetectionParameters().setFilterThreshold(0.2));

        // Nested as row index, attribute name, Rise or Fall, then fields such as Actual and
        // Expected; without an attribute order, the single column is named "0".
        Map<Integer, Map<String, Map<String, Map<String, Double>>>> explained = result.getDeepExplanation();
        assertEquals(Set.of(10, 20), explained.keySet(), explained.toString());
        assertEquals(40.0, explained.get(10).get("0").get("Fall").get("Actual"));
        Map<String, Double> rise = explained.get(20).get("0").get("Rise");
        assertEquals(180.0, rise.get("Actual"));
        // Expected stays under 120, so the spike does not pull it toward 180.
        assertTrue(rise.get("Expected") < 120, rise.toString());

        double[][] expected = result.getExpectedValues();
        assertEquals(30, expected.length);
        assertEquals(100.0, expected[0][0], 5.0);
        // getExpectedValues agrees with the Expected in the explanation for the same row.
        assertEquals(rise.get("Expected"), expected[20][0], 1e-9);

        // Limit bands are expected +- the column's standard deviation times the sensitivity.
        double stdev = new StandardDeviation().evaluate(column(data, 0));
        // commons-math's StandardDeviation divides by n - 1 by default, so the bands use the
        // sample standard deviation.
        assertEquals(expected[20][0] + 2 * stdev, result.generateUpperLimits(2)[20][0], 1e-6);
        assertEquals(expected[20][0] - 2 * stdev, result.generateLowerLimits(2)[20][0], 1e-6);
    }

    @Test
    void threeRelatedColumnsExplainTheOneThatJumped() throws MLException {
        // load = 2 cpu + 10 and mem = cpu / 2 + 20 (+ 0 or 1); load jumps to 400 at row 20.
        double[][] data = new double[30][3];
        for (int i = 0; i < data.length; i++) {
            double cpu = 100 + 5 * Math.sin(i * Math.PI / 4) + i % 3;
            // At row 20, cpu is 102 (the sine is 0 and 20 mod 3 is 2), so the related load would
            // be 214 before it is set to 400.
            data[i] = new double[] {cpu, 2 * cpu + 10, cpu / 2 + 20 + i % 2};
        }
        data[20][1] = 400;
        // attributeOrder names columns 0, 1 and 2 as cpu, load and mem.
        QueryResult result = run(data, new AnomalyDetectionParameters().setFilterThreshold(0.2).setAttributeOrder(new JSONArray().put("cpu").put("load").put("mem")));

        Map<Integer, Map<String, Map<String, Map<String, Double>>>> explained = result.getDeepExplanation();
        assertEquals(Set.of(20), explained.keySet(), explained.toString());
        assertEquals(400.0, explained.get(20).get("load").get("Rise").get("Actual"));
        for (String other : new String[] {"cpu", "mem"}) {
            // getOrDefault is used because a column with no finding may be absent from the row's
            // map.
            Map<String, Map<String, Double>> each = explained.get(20).getOrDefault(other, Map.of());
            assertTrue(!each.containsKey("Rise") && !each.containsKey("Fall"), explained.toString());
        }

        double[][] expected = result.getExpectedValues();
        assertEquals(30, expected.length);
        assertEquals(3, expected[20].length);
        // The expected load stays under 300, well short of the actual 400.
        assertTrue(expected[20][1] < 300, String.valueOf(expected[20][1]));
        double[][] upper = result.generateUpperLimits(1);
        for (int j = 0; j < 3; j++) {
            // Sensitivity 1 adds exactly one standard deviation per column.
            assertEquals(expected[20][j] + new StandardDeviation().evaluate(column(data, j)), upper[20][j], 1e-6);
        }
    }

    @Test
    void filterThresholdAndAttributeName() throws MLException {
        // Undifferenced, the dip deviates by about 58 %, the spike by about 70 %: only the spike
        // passes 0.6.
        QueryResult result = run(oneColumn(), new AnomalyDetectionParameters().setDoADFT(false).setFilterThreshold(0.6).setAttributeOrder(new JSONArray().put("latency")));
        assertEquals(Set.of(20), result.getDeepExplanation().keySet());
        assertTrue(result.getDeepExplanation().get(20).get("latency").containsKey("Rise"));
    }

    @Test
    void rejectsBadInputAndSettings() throws MLException {
        // A valid result, used only to test that its limit methods refuse bad sensitivities.
        QueryResult result = run(oneColumn(), new AnomalyDetectionParameters());
        AnomalyDetectionParameters parameters = new AnomalyDetectionParameters();
        // Each of these is refused: six rows, null data, filter -0.1, criterion 0, and
        // sensitivities 0 and -1.
        Executable[] bad = {
            () -> run(new double[6][1], parameters),
            () -> run(null, parameters),
            () -> parameters.setFilterThreshold(-0.1),
            () -> parameters.setCriterionValue(0),
            () -> result.generateUpperLimits(0),
            () -> result.generateLowerLimits(-1),
        };
        for (Executable each : bad) {
            assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, each).getStatusCode());
        }
    }

    /** A series around -100 with a drop to -300 is profiled like its mirror around 100. */
    @Test
    void outlierProfileOfNegativeSeries() throws MLException {
        double[] data = new double[40];
        for (int i = 0; i < data.length; i++) data[i] = -100 - 5 * Math.sin(i * Math.PI / 4);
        data[30] = -300;
        OutlierProfile profile = new OutlierProfile(data);
        assertTrue(profile.profile(0.95));
        // Row 30 is the only lower outlier found.
        assertEquals(Set.of(30), profile.getLowerOutliers().keySet());
        assertTrue(profile.getOutliers().get(30).get("DeviationPercentage") > 100);

        // Actual -300 against expected -100 deviates by 200 over the expected magnitude of 100,
        // giving 200 %.
        profile.profile(new double[] {-300}, new double[] {-100}, 1, 0.95, false, false, false, false);
        assertEquals(200.0, profile.getOutliers().get(0).get("DeviationPercentage"), 1e-9);
    }

    private static double[] column(double[][] data, int j) {
        // Copies column j of every row, for StandardDeviation.
        double[] column = new double[data.length];
        for (int i = 0; i < data.length; i++) column[i] = data[i][j];
        return column;
    }
}
