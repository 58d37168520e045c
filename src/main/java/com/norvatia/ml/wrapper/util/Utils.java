/*
 * Null-safe emptiness checks for strings, collections and maps, plus small conversions among
 * org.json arrays, string lists, doubles and string arrays, and a random hex id.
 */
package com.norvatia.ml.wrapper.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Small static helpers shared by the library.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Null, empty and whitespace-only strings all count as having no value.
     */
    public static boolean hasValue(String value) {
        return value != null && !value.isBlank();
    }

    public static boolean hasValue(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    public static boolean hasValue(Map<?, ?> values) {
        return values != null && !values.isEmpty();
    }

    /**
     * Each element as text, in a mutable list.
     */
    public static List<String> getListData(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // String.valueOf uses each element's toString, so numbers, nested JSON values and
                // JSONObject.NULL become text; a null array yields an empty list.
                list.add(String.valueOf(array.get(i)));
            }
        }
        return list;
    }

    public static List<Double> asDoubleList(List<String> values) {
        List<Double> list = new ArrayList<>(values.size());
        for (String value : values) {
            // A null element throws NullPointerException and non-numeric text throws
            // NumberFormatException, so one bad entry fails the whole list.
            list.add(Double.parseDouble(value.trim()));
        }
        return list;
    }

    public static String[] listToArray(List<String> values) {
        return values.toArray(new String[0]);
    }

    public static JSONArray getJSONArray(List<String> values) {
        return new JSONArray(values);
    }

    public static String getRandom() {
        // A random UUID without its four dashes, which leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
