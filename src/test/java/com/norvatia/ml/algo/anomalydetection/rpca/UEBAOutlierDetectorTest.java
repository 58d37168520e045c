/*
 * Tests UEBAOutlierDetector as a library, working on CSV model files in a per-test temporary
 * folder. createModel writes the file and returns a model id. updateModel and runModel then add to
 * that file, and the readers below parse it back as doubles. runModel stores the query points and
 * fills the detector's anomaly, higher, lower and explanation results, which the tests read
 * afterwards. Inputs reuse RPCAJobsTest.series, with doubles turning its strings into numbers.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UEBAOutlierDetector as a library caller uses it, on its own model files.
 */
class UEBAOutlierDetectorTest {

    /**
     * JUnit gives each test a fresh folder, so model files never carry over between cases.
     */
    @TempDir
    Path dir;

    static List<Double> doubles(List<String> points) {
        // Collects into an ArrayList so callers can plant values with set.
        return points.stream().map(Double::valueOf).collect(Collectors.toCollection(ArrayList::new));
    }

    private List<Double> stored(String modelId) throws IOException {
        // Reads <dir>/<modelId>/<modelId>.csv, skips blank lines, and parses each line as a
        // double.
        return Files.readAllLines(dir.resolve(modelId).resolve(modelId + ".csv")).stream()
                .filter(line -> !line.isBlank()).map(Double::valueOf).collect(Collectors.toList());
    }

    @Test
    void createUpdateRunModel() throws Exception {
        UEBAOutlierDetector detector = new UEBAOutlierDetector(new RPCAParameters().setFilterAnomaliesBelow(0.2).setWindow(60));
        String modelId = detector.createModel(dir.toString(), doubles(RPCAJobsTest.series(0, 48, 1)));
        assertEquals(48, stored(modelId).size());

        detector.updateModel(modelId, dir.toString(), doubles(RPCAJobsTest.series(48, 4, 2)));
        // The update appends 4 points: 48 + 4 = 52.
        assertEquals(52, stored(modelId).size());

        // The second query point is a spike: index 1 after the stored points.
        detector.runModel(modelId, dir.toString(), new ArrayList<>(List.of(101.5, 180.5)));
        assertEquals(List.of(1), detector.getAnomalies());
        assertTrue(detector.getHigherAnomalies().containsKey(1));
        // The explanation reports 180.0, while the file keeps 180.5.
        assertEquals(180.0, detector.getExplanation().get(1).get("Actual"));
        // The file holds the merged series once, the query last as given.
        List<Double> model = stored(modelId);
        // The query adds 2 points: 52 + 2 = 54, with 180.5 last.
        assertEquals(54, model.size());
        assertEquals(180.5, model.get(53));

        // A single dip, then the window caps the file.
        detector.runModel(modelId, dir.toString(), 20.5);
        // A single-value query is indexed from 0, so the dip is reported as 0.
        assertEquals(List.of(0), detector.getAnomalies());
        assertTrue(detector.getLowerAnomalies().containsKey(0));
        for (int i = 0; i < 10; i++) {
            detector.runModel(modelId, dir.toString(), 100.5);
        }
        // 55 + 10 = 65 points are capped by the window at 60, with the newest point last.
        assertEquals(60, stored(modelId).size());
        assertEquals(100.5, stored(modelId).get(59));
    }

    @Test
    void valuesOfTenMillionOrMoreKeepTheirIntegerParts() throws Exception {
        List<Double> history = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Values step by 1000 with i % 5 and end in .5; the last, i = 29, is 12004000.5.
            history.add(12000000.0 + 1000 * (i % 5) + 0.5);
        }
        UEBAOutlierDetector detector = new UEBAOutlierDetector(new RPCAParameters());
        String modelId = detector.createModel(dir.toString(), history);
        detector.runModel(modelId, dir.toString(), 12002000.5);
        // The last stored point is cut to its integer part; the query is stored as given.
        assertEquals(List.of(12004000.0, 12002000.5), stored(modelId).subList(29, 31));
        // With incrementLastValue, position 30 becomes 12002000 plus 3000000.5, which is
        // 15002000.5.
        new UEBAOutlierDetector(new RPCAParameters().setIncrementLastValue(true)).runModel(modelId, dir.toString(), 3000000.5);
        assertEquals(List.of(12004000.0, 15002000.5), stored(modelId).subList(29, 31));
    }

    @Test
    void singleQueryInAListIsStoredInFull() throws Exception {
        UEBAOutlierDetector detector = new UEBAOutlierDetector(new RPCAParameters());
        String modelId = detector.createModel(dir.toString(), doubles(RPCAJobsTest.series(0, 30, 4)));
        detector.runModel(modelId, dir.toString(), new ArrayList<>(List.of(101.5)));
        // A one-element list keeps its fraction: 101.5 is stored at 30, just after the 30 created
        // points.
        assertEquals(101.5, stored(modelId).get(30));
    }

    @Test
    void failedDetectionIsReported() throws Exception {
        UEBAOutlierDetector detector = new UEBAOutlierDetector(new RPCAParameters());
        // Scores the last 10 of 30 points, after 20 training points.
        detector.detectOutlier(doubles(RPCAJobsTest.series(0, 30, 5)), 20);
        // An empty series with no training points throws ArithmeticException.
        assertThrows(ArithmeticException.class, () -> detector.detectOutlier(new ArrayList<Double>(), 0));
    }

    @Test
    void detectOutlierScoresPointsAfterTheTrainingData() throws Exception {
        List<Double> series = doubles(RPCAJobsTest.series(0, 60, 3));
        series.set(20, 170.0);
        series.set(55, 35.0);
        UEBAOutlierDetector detector = new UEBAOutlierDetector(new RPCAParameters().setFilterAnomaliesBelow(0.2));
        // The first 50 points are training, so the dip at 55 is reported as 5, and the spike at 20
        // is not reported.
        detector.detectOutlier(series, 50);
        assertEquals(List.of(5), detector.getAnomalies());
        assertTrue(detector.getLowerAnomalies().containsKey(5));

        // Building the detector with null parameters throws.
        assertThrows(Exception.class, () -> new UEBAOutlierDetector(null));
    }
}
