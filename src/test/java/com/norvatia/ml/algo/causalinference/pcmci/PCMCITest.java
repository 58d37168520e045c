/*
 * Tests the PCMCI causal-discovery search on a seeded two-column series in which column 1 is built
 * from column 0 two steps earlier plus noise, or from noise alone. Each test builds its data with
 * series and runs the search, through run or a direct runPCMCI call. It then reads the result map,
 * which is keyed by the effect variable's name and lists that variable's significant links. One
 * test calls ParCorr directly on column lists instead. Fixed seeds make every expected link and
 * error repeatable.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class PCMCITest {

    /** Rows are time points; column 1 follows column 0 two steps later when linked. */
    private static double[][] series(boolean linked, long seed) {
        // A fixed seed gives the same 200 rows on every run, so the exact counts asserted below
        // hold.
        Random r = new Random(seed);
        double[][] data = new double[200][2];
        for (int t = 0; t < data.length; t++) {
            data[t][0] = r.nextGaussian();
            // With a 0.9 weight on the signal and 0.3 noise, the true correlation is about 0.9 /
            // sqrt(0.81 + 0.09) ≈ 0.95, well above the 0.9 the link test demands. The first two
            // rows of column 1 are always pure noise because t - 2 does not exist there.
            data[t][1] = (linked && t >= 2 ? 0.9 * data[t - 2][0] : 0) + 0.3 * r.nextGaussian();
        }
        return data;
    }

    private static HashMap<String, List<SignificantLinks>> run(double[][] data) throws MLException {
        // Every test that goes through run uses the same argument set, so their results differ
        // only in the data. Passing null as the selection searches all columns.
        return new PCMCI(data, PCMCI.CondTest.PAR_CORR, null).runPCMCI(0, 4, -1, -1, -1, 1, null, 0.01, null, 0.3);
    }

    /** The root cause 0 has no parents of its own; its link into 1 is still reported. */
    @Test
    void findsPlantedLaggedLinkFromRootCause() throws MLException {
        HashMap<String, List<SignificantLinks>> links = run(series(true, 7));
        // Only the effect variable gets a key; column 0, which has no parents, does not appear in
        // the map at all.
        assertEquals(1, links.size());
        assertEquals(1, links.get("1").size());
        SignificantLinks link = links.get("1").get(0);
        assertEquals("0", link.getParents());
        assertEquals(2, link.getLag());
        assertTrue(link.getVal() > 0.9 && link.getPval() < 0.01);
    }

    @Test
    void independentSeriesGiveNoLink() throws MLException {
        assertTrue(run(series(false, 7)).isEmpty());
    }

    @Test
    void selectingOnlyTheTargetStillFindsItsLink() throws MLException {
        // Restricting the selection to column 1 alone still lets column 0 appear as its parent.
        HashMap<String, List<SignificantLinks>> links = new PCMCI(series(true, 7), PCMCI.CondTest.PAR_CORR, List.of(1))
                .runPCMCI(0, 4, -1, -1, -1, 1, null, 0.01, null, 0.3);
        assertEquals(2, links.get("1").get(0).getLag());
    }

    @Test
    void seriesShorterThanTheLagsGiveNoLink() throws MLException {
        // Cutting the series to 6 or 8 rows leaves too few usable time points for a lag of 2, so
        // no link survives.
        assertTrue(run(Arrays.copyOf(series(true, 7), 6)).isEmpty());
        assertTrue(run(Arrays.copyOf(series(true, 7), 8)).isEmpty());
    }

    @Test
    void selectedLinksRestrictTheSearch() throws MLException {
        PCMCI pcmci = new PCMCI(series(true, 7), PCMCI.CondTest.PAR_CORR, null);
        // Allowing only a lag-1 link from column 0 excludes the planted lag-2 link, so nothing is
        // found.
        assertTrue(pcmci.runPCMCI(0, 4, -1, -1, -1, 1, null, 0.01, Map.of(1, List.of(new int[] { 0, -1 })), 0.3).isEmpty());
        // Variable 5 does not exist in two-column data, so the selection is refused.
        assertThrows(MLException.class, () -> pcmci.runPCMCI(0, 4, -1, -1, -1, 1, null, 0.01, Map.of(1, List.of(new int[] { 5, -1 })), 0.3));
    }

    /** A link ahead in time fails its test in the PC stage; the run reports it, not a partial answer. */
    @Test
    void failedTestOfOneVariableIsReported() throws MLException {
        PCMCI pcmci = new PCMCI(series(true, 7), PCMCI.CondTest.PAR_CORR, null);
        // A positive lag of 2 points into the future, and the run fails as a whole with this exact
        // message.
        MLException error = assertThrows(MLException.class, () -> pcmci.runPCMCI(0, 4, -1, -1, -1, 1, null, 0.01, Map.of(1, List.of(new int[] { 0, 2 })), 0.3));
        assertEquals("Lags should be less than one!", error.getMessage());
    }

    /** A constant conditioning row is dropped, so the test gives what it gives without it. */
    @Test
    void constantConditionIsDropped() throws MLException {
        // ParCorr takes data as one list per variable, so the row-major series is transposed
        // column by column.
        ArrayList<ArrayList<Double>> dataList = new ArrayList<>();
        for (int var = 0; var < 2; var++) {
            ArrayList<Double> values = new ArrayList<>();
            for (double[] row : series(true, 7)) {
                values.add(row[var]);
            }
            dataList.add(values);
        }
        // The third variable is constant at 5.0, so it can carry no information as a condition.
        dataList.add(new ArrayList<>(Collections.nCopies(200, 5.0)));
        List<int[]> x = List.of(new int[] { 0, -2 });
        List<int[]> y = List.of(new int[] { 1, 0 });
        Map<String, Double> without = new ParCorr().runTest(PCMCI.CondTest.PAR_CORR, x, y, List.of(), 4, DataProcessing.CutOff.TWO_TAU_MAX, PCMCI.Significance.ANALYTIC, 0.1, dataList);
        // The same lag-2 test is run once with no condition and once conditioned on the constant
        // variable at lag 1; the equal result maps show the constant row has no effect.
        Map<String, Double> with = new ParCorr().runTest(PCMCI.CondTest.PAR_CORR, x, y, List.of(new int[] { 2, -1 }), 4, DataProcessing.CutOff.TWO_TAU_MAX, PCMCI.Significance.ANALYTIC, 0.1, dataList);
        assertEquals(without, with);
    }

    @Test
    void rejectsBadLagsAndSelections() {
        // Index 2 is out of range for two columns, so the constructor itself throws.
        assertThrows(MLException.class, () -> new PCMCI(series(true, 1), PCMCI.CondTest.PAR_CORR, List.of(2)));
        // Passing 3 and then 1 as the first two arguments, the reverse of the 0 and 4 used
        // elsewhere, is refused.
        assertThrows(MLException.class, () -> new PCMCI(series(true, 1), PCMCI.CondTest.PAR_CORR, null)
                .runPCMCI(3, 1, -1, -1, -1, 1, null, 0.01, null, 0.3));
    }
}
