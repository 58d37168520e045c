/*
 * Builds synthetic metric dumps, one comma-joined row of level names, metric, timestamp and value
 * per minute, plants anomalies at row 20 and checks what InstantRCA reports. The RCA timeline is
 * an array of objects keyed by timestamp, nesting level names, then metric, then fields a (the
 * planted value), dp and cs; getDiscards lists metrics dropped for having too few points. Further
 * tests reach scan, groupByMultipleLevels, Metric.findClosestTimestamp and MetricLevel, and check
 * that malformed dumps and a negative filter fail with BAD_REQUEST.
 */
package com.norvatia.ml.aiops.instantrca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InstantRCATest {

    /**
     * Epoch milliseconds of the first row; rows are 60000 ms apart, so row i is stamped T0 + i *
     * 60000.
     */
    private static final long T0 = 1700000000000L;
    /**
     * Rows per cpu and mem series, enough to hold row 20 and the mem rows trimmed from row 25 on.
     */
    private static final int POINTS = 30;
    /** Row 20 of every series, where the anomalies are planted. */
    private static final String SPIKE_TIME = String.valueOf(T0 + 20 * 60000L);

    /**
     * One row "levels..., metric, timestamp, value" per minute: cpu around 50, mem around 200.
     * Row 20 of the series named in planted (as "levels,metric") is set to the value after it.
     */
    private static List<String> dump(String[] groups, String... planted) {
        List<String> rows = new ArrayList<>();
        for (String group : groups) {
            for (String metric : new String[] {"cpu", "mem"}) {
                for (int i = 0; i < POINTS; i++) {
                    // Base plus a sine of amplitude 3 that repeats every 8 rows: cpu row 2 is 53,
                    // row 6 is 47, and row 20 is exactly the base because sin(5π) is 0.
                    double value = (metric.equals("cpu") ? 50 : 200) + 3 * Math.sin(i * Math.PI / 4);
                    // planted is read as key, value pairs, so p steps by two, and a key only takes
                    // effect at row 20.
                    for (int p = 0; p < planted.length; p += 2) {
                        if (i == 20 && planted[p].equals(group + "," + metric)) value = Double.parseDouble(planted[p + 1]);
                    }
                    rows.add(group + "," + metric + "," + (T0 + i * 60000L) + "," + value);
                }
            }
        }
        // Five points of disk in the first group: too few for a metric, so it is discarded.
        for (int i = 0; i < 5; i++) rows.add(groups[0] + ",disk," + (T0 + i * 60000L) + ",10");
        return rows;
    }

    @Test
    void oneLevelNamesGroupMetricAndTime() throws MLException {
        // hostB's cpu at row 20 becomes 150 against a base of 50, while hostA stays untouched.
        InstantRCA rca = new InstantRCA(dump(new String[] {"hostA", "hostB"}, "hostB,cpu", "150"), 0.2, true);

        JSONArray timeline = rca.getRCA();
        // The timeline has exactly one entry: only the planted minute is reported, not the ±3 sine
        // swings.
        assertEquals(1, timeline.length(), timeline.toString());
        JSONObject atSpike = timeline.getJSONObject(0).getJSONObject(SPIKE_TIME);
        assertEquals(1, atSpike.length());
        JSONObject cpu = atSpike.getJSONObject("hostB").getJSONObject("cpu");
        assertEquals(150.0, cpu.getDouble("a"));
        assertTrue(cpu.getDouble("dp") > 20, cpu.toString());
        assertTrue(cpu.has("cs"));
        // The five disk rows of hostA are discarded; with one level, the key is the bare host
        // name.
        assertEquals("{\"hostA\":[\"disk\"]}", rca.getDiscards().toString());
    }

    @Test
    void twoLevelsNamesGroupMetricAndTime() throws MLException {
        // Four two-level groups; mem of dc2,hostB drops from 200 to 20 at row 20.
        InstantRCA rca = new InstantRCA(dump(new String[] {"dc1,hostA", "dc1,hostB", "dc2,hostA", "dc2,hostB"}, "dc2,hostB,mem", "20"), 0.2, true);

        JSONArray timeline = rca.getRCA();
        assertEquals(1, timeline.length(), timeline.toString());
        JSONObject atSpike = timeline.getJSONObject(0).getJSONObject(SPIKE_TIME);
        assertEquals(1, atSpike.length());
        // Level names after the first keep the space the level key was joined with.
        JSONObject mem = atSpike.getJSONObject("dc2").getJSONObject(" hostB").getJSONObject("mem");
        assertEquals(20.0, mem.getDouble("a"));
        assertTrue(mem.getDouble("dp") > 20, mem.toString());
        // Discard keys join the levels with a comma and two spaces, unlike the RCA keys above.
        assertEquals("{\"dc1,  hostA\":[\"disk\"]}", rca.getDiscards().toString());
    }

    @Test
    void secondLevelGroupsAtOneTimeNestUnderTheirFirstLevel() throws MLException {
        // Two anomalies in the same minute on different hosts of dc1, and none in dc2.
        InstantRCA rca = new InstantRCA(dump(new String[] {"dc1,hostA", "dc1,hostB", "dc2,hostA"}, "dc1,hostA,cpu", "150", "dc1,hostB,mem", "20"), 0.2, true);

        JSONObject atSpike = rca.getRCA().getJSONObject(0).getJSONObject(SPIKE_TIME);
        // A single dc1 entry holds both hosts, rather than one entry per anomaly.
        assertEquals(1, atSpike.length(), atSpike.toString());
        JSONObject dc1 = atSpike.getJSONObject("dc1");
        assertTrue(dc1.getJSONObject(" hostA").has("cpu"));
        assertTrue(dc1.getJSONObject(" hostB").has("mem"));
    }

    @Test
    void threeLevelsNestUnderEachLevelName() throws MLException {
        // With three levels, each level after the first sits under its parent with a leading
        // space, as in " dc1" and " hostA".
        InstantRCA rca = new InstantRCA(dump(new String[] {"eu,dc1,hostA", "eu,dc1,hostB"}, "eu,dc1,hostA,cpu", "150", "eu,dc1,hostB,mem", "20"), 0.2, true);

        JSONObject dc1 = rca.getRCA().getJSONObject(0).getJSONObject(SPIKE_TIME).getJSONObject("eu").getJSONObject(" dc1");
        assertTrue(dc1.getJSONObject(" hostA").has("cpu"), dc1.toString());
        assertTrue(dc1.getJSONObject(" hostB").has("mem"), dc1.toString());
    }

    /** Metric name to rows {timestamp, value} of the first group of dump(). */
    private static HashMap<String, List<String[]>> byMetric(List<String> rows) {
        // Reads split[1] as the metric, so it fits one-level rows only; disk rows are left out, as
        // InstantRCA discards them.
        HashMap<String, List<String[]>> data2D = new HashMap<>();
        for (String row : rows) {
            String[] split = row.split(",");
            if (!split[1].equals("disk")) data2D.computeIfAbsent(split[1], k -> new ArrayList<>()).add(new String[] {split[2], split[3]});
        }
        return data2D;
    }

    @Test
    void scanReportsTheDetectedMetricAtItsTime() throws MLException {
        List<String> rows = dump(new String[] {"hostA"}, "hostA,cpu", "150");
        // scan returns an object keyed by timestamp, whose values are keyed by metric.
        JSONObject scanned = new InstantRCA(rows, 0.2, true).scan(byMetric(rows));
        assertTrue(scanned.getJSONObject(SPIKE_TIME).has("cpu"), scanned.toString());
    }

    @Test
    void groupByMultipleLevelsKeepsEveryRowUnderItsLevels() throws MLException {
        List<String> rows = dump(new String[] {"dc1,hostA", "dc1,hostB"});
        // Here the level keys carry no leading space, unlike the nested keys in getRCA's output.
        JSONObject grouped = new InstantRCA(rows, 0.2, true).groupByMultipleLevels(rows);
        JSONObject dc1 = grouped.getJSONObject("dc1");
        assertEquals(1, grouped.length(), grouped.toString());
        assertEquals(POINTS, dc1.getJSONObject("hostB").getJSONArray("mem").length());
        // disk is still present at this stage; its first entry is a [timestamp, value] pair of
        // strings.
        assertEquals("[\"" + T0 + "\",\"10\"]", dc1.getJSONObject("hostA").getJSONArray("disk").get(0).toString());
    }

    @Test
    void closestTimestampIsTheNextSampleWhenTheKeyFallsBetween() {
        Metric metric = new Metric("cpu", 60L, new ArrayList<>(List.of(100L, 160L, 220L)), new ArrayList<>(List.of(1.0, 2.0, 3.0)));
        // An exact match returns that same timestamp.
        assertEquals(160L, metric.findClosestTimestamp(160L));
        // 170 lies between 160 and 220, and the result is 220 even though 160 is nearer (10 away
        // against 50).
        assertEquals(220L, metric.findClosestTimestamp(170L));
    }

    /** Rows {metric, timestamp, value} of the first group of dump(), for a MetricLevel. */
    private static List<String[]> records(List<String> rows) {
        // Drops everything up to the first comma, the single level, leaving {metric, timestamp,
        // value}; rows with more levels would keep extra fields.
        List<String[]> records = new ArrayList<>();
        for (String row : rows) records.add(row.substring(row.indexOf(',') + 1).split(","));
        return records;
    }

    @Test
    void intervalGroupFailsWhenAMetricCannotBeRefined() {
        List<String> rows = dump(new String[] {"hostA"});
        // cpu's row 10 stamped before row 9.
        rows.set(10, rows.get(10).replace(String.valueOf(T0 + 10 * 60000L), String.valueOf(T0 + 8 * 60000L)));
        // The constructor itself throws, before any getRCA call.
        MLException e = assertThrows(MLException.class, () -> new MetricLevel(new String[] {"hostA"}, records(rows), 0L));
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
    }

    @Test
    void intervalGroupReportsASpikeOnTheLastSampleOfAShorterMetric() throws MLException {
        List<String> rows = dump(new String[] {"hostA"});
        // mem ends five minutes before cpu, on a spike.
        rows.subList(POINTS + 25, 2 * POINTS).clear();
        // mem now ends at minute 24, set to 900 against its base of 200 (sin(6π) is 0).
        rows.set(POINTS + 24, "hostA,mem," + (T0 + 24 * 60000L) + ",900");
        JSONObject rca = new MetricLevel(new String[] {"hostA"}, records(rows), 0L).getRCA();
        // The spike is reported at mem's own final timestamp, not at cpu's.
        assertEquals(900.0, rca.getJSONObject(String.valueOf(T0 + 24 * 60000L)).getJSONObject("mem").getDouble("a"), rca.toString());
    }

    @Test
    void intervalGroupFailsWhenTheDetectorRejectsIt() {
        // 181 metrics at one interval: more than the detector takes.
        List<String[]> records = new ArrayList<>();
        // 181 metrics, m0 to m180, each with 12 minutely points cycling 0, 1, 2.
        for (int m = 0; m < 181; m++) {
            for (int i = 0; i < 12; i++) records.add(new String[] {"m" + m, String.valueOf(T0 + i * 60000L), String.valueOf(i % 3)});
        }
        MLException e = assertThrows(MLException.class, () -> new MetricLevel(new String[] {"hostA"}, records, 0L));
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
    }

    @Test
    void filterBelowDropsSmallerDeviations() throws MLException {
        // The planted cpu deviates by about 155 %: kept above 0.2, dropped above 1.6 (a fraction).
        InstantRCA rca = new InstantRCA(dump(new String[] {"hostA", "hostB"}, "hostB,cpu", "150"), 1.6, true);
        // No timeline entry survives the 1.6 filter, so getRCA returns an empty array.
        assertTrue(rca.getRCA().isEmpty(), rca.getRCA().toString());
    }

    @Test
    void rejectsBadDumpsAndNegativeFilter() {
        List<String> good = dump(new String[] {"hostA"});
        // The first 11 rows, all of them cpu of hostA.
        List<String> tooShort = good.subList(0, 11);
        List<String> noLevel = new ArrayList<>();
        // Strips the level from each row, leaving metric, timestamp and value.
        for (String row : good) noLevel.add(row.substring(row.indexOf(',') + 1));
        List<String> uneven = new ArrayList<>(good);
        // A single two-level row mixed into a one-level dump.
        uneven.add("dc1,hostA,cpu," + T0 + ",1");

        for (List<String> bad : List.of(tooShort, noLevel, uneven)) {
            MLException e = assertThrows(MLException.class, () -> new InstantRCA(bad, 0.2, true));
            assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
        }
        // A valid dump is still refused when the filter is -0.1.
        MLException e = assertThrows(MLException.class, () -> new InstantRCA(good, -0.1, true));
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
    }
}
