/*
 * Tests the template-generation executor end to end after one framework boot. Each query test
 * passes a JSON list of log lines as the query list and reads back one JSON object per template
 * found. A template is its tokens joined by commas, with * for varying tokens, along with the
 * indices of the lines it covers and their dynamic values. Separate tests check how tokens split
 * at symbols, how LogCluster statistics are seeded for a newly named cluster, and that empty data
 * is refused.
 */
package com.norvatia.ml.loganalytics.templategeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplateGenerationExecuterTest {

    private static Algorithm templates;

    /**
     * The framework is booted once for the class, so every test shares the same algorithm lookup.
     */
    @BeforeAll
    static void boot() throws MLException {
        TestBoot.boot();
        templates = Algorithm.getAlgorithm("templategeneration");
    }

    @Test
    void logLinesGiveTemplates() throws MLException {
        List<String> logs = List.of(
                "User alice logged in from host web01",
                "User bob logged in from host web02",
                "Disk sda1 is 91 percent full",
                "User carol logged in from host web01",
                "Disk sdb2 is 97 percent full");
        // The log lines travel as a JSON array serialized to a string under queryList, with QUERY
        // as the method.
        Data data = Data.getData(templates, new JSONObject().put("method", "QUERY").put("queryList", new JSONArray(logs).toString()));
        // The parameters are null here, and the executor still runs.
        JSONArray result = Executor.getExecutor(templates).execute(data, null, "job").toJSON();
        // The three User lines and the two Disk lines form exactly two templates; the result order
        // is not fixed, so each one is recognized by its first token.
        assertEquals(2, result.length());
        for (int i = 0; i < result.length(); i++) {
            JSONObject template = result.getJSONObject(i);
            if (template.getString("Template").startsWith("User")) {
                assertEquals("User,*,logged,in,from,host,*", template.getString("Template"));
                assertEquals("[0,1,3]", template.getJSONArray("LogIndices").toString());
                // Dynamic values are keyed by token position; position 1 holds the user names in
                // input order.
                assertEquals("[\"alice\",\"bob\",\"carol\"]", template.getJSONObject("DynamicFields").getJSONArray("1").toString());
            } else {
                assertEquals("Disk,*,is,*,percent,full", template.getString("Template"));
                assertEquals(2, template.getInt("TotalCount"));
            }
        }
    }

    /** A token starting with a splitting symbol gives that symbol first, not an empty token before it. */
    @Test
    void leadingSymbolGivesNoEmptyToken() throws MLException {
        // "[node7]" splits into "[" and a varying rest, and "=on" splits into "=" and a varying
        // rest, so each pair of lines shares one template.
        List<String> logs = List.of("[node7] backup done", "[node8] backup done", "flag =on set", "flag =off set");
        Data data = Data.getData(templates, new JSONObject().put("method", "QUERY").put("queryList", new JSONArray(logs).toString()));
        JSONArray result = Executor.getExecutor(templates).execute(data, null, "job").toJSON();
        List<String> found = new ArrayList<>();
        result.forEach(t -> found.add(((JSONObject) t).getString("Template")));
        assertTrue(found.contains("[,*,backup,done"), found.toString());
        assertTrue(found.contains("flag,=,*,set"), found.toString());
    }

    /** A cluster the batch names but that has no statistics yet is seeded from its share. */
    @Test
    void statisticsSeedANamedClusterWithoutStatistics() throws MLException {
        // A single three-token cluster with id 0 is set up by hand, with no statistics computed
        // yet.
        LogCluster fan = new LogCluster(new String[] {"fan", "speed", "low"}, 0);
        Template template = new Template(new HashMap<>());
        // The cluster list is stored under key 3 of the template map.
        template.getTemplates().put(3, new ArrayList<>(List.of(fan)));
        LinkedHashMap<Integer, String[]> matched = new LinkedHashMap<>();
        matched.put(0, fan.getTemplate());
        HashMap<String, LinkedHashMap<Integer, String[]>> batch = new HashMap<>();
        // The batch maps each raw line to the clusters it matched, here cluster 0 once.
        batch.put("fan speed low", matched);
        LogCluster.updateStatistics(4, template, batch);
        // One matched line out of a total of 4 seeds the mean share at 1 / 4 = 0.25.
        assertEquals(0.25, fan.getBasicStatistics().getMean(), 1e-12);
    }

    @Test
    void nullListIsRefused() {
        // FormatFlexibleData with no list set is refused as a bad request rather than returning an
        // empty result.
        MLException refused = assertThrows(MLException.class, () -> Executor.getExecutor(templates).execute(new FormatFlexibleData(), null, "job"));
        assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
    }
}
