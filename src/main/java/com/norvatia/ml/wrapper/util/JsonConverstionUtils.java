/*
 * Wraps double arrays, integer lists and maps in org.json containers by passing each one straight
 * to the matching JSONArray or JSONObject constructor.
 */
package com.norvatia.ml.wrapper.util;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns arrays, lists and maps into org.json values.
 */
public class JsonConverstionUtils {

    private JsonConverstionUtils() {
    }

    public static JSONArray arrayToJson(double[] values) {
        return new JSONArray(values);
    }

    public static JSONArray twoDAarraytoJson(double[][] values) {
        return new JSONArray(values);
    }

    public static JSONArray listToJson(List<Integer> values) {
        return new JSONArray(values);
    }

    /**
     * JSONObject turns each Integer key into its decimal text, so key 3 becomes "3", and each list
     * value becomes a JSONArray.
     */
    public static JSONObject mapToJson(Map<Integer, List<String>> map) {
        return new JSONObject(map);
    }

    public static JSONArray listOfMapToJson(List<? extends Map<?, ?>> maps) {
        return new JSONArray(maps);
    }
}
