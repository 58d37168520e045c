package com.norvatia.ml.algo.causalinference.pcmci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class PCMCITest {

    /** Rows are time points; column 1 follows column 0 two steps later when linked. */
    private static double[][] series(boolean linked, long seed) {
        Random r = new Random(seed);
        double[][] data = new double[200][2];
        for (int t = 0; t < data.length; t++) {
            data[t][0] = r.nextGaussian();
            data[t][1] = (linked && t >= 2 ? 0.9 * data[t - 2][0] : 0) + 0.3 * r.nextGaussian();
        }
        return data;
    }

    private static HashMap<String, List<SignificantLinks>> run(double[][] data) throws MLException {
        return new PCMCI(data, PCMCI.CondTest.PAR_CORR, null).runPCMCI(0, 4, -1, -1, -1, 1, null, 0.01, null, 0.3);
    }

    /** The root cause 0 has no parents of its own; its link into 1 is still reported. */
    @Test
    void findsPlantedLaggedLinkFromRootCause() throws MLException {
        HashMap<String, List<SignificantLinks>> links = run(series(true, 7));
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
    void rejectsBadLagsAndSelections() {
        assertThrows(MLException.class, () -> new PCMCI(series(true, 1), PCMCI.CondTest.PAR_CORR, List.of(2)));
        assertThrows(MLException.class, () -> new PCMCI(series(true, 1), PCMCI.CondTest.PAR_CORR, null)
                .runPCMCI(3, 1, -1, -1, -1, 1, null, 0.01, null, 0.3));
    }
}
