package com.norvatia.ml.timeseries.multivariateforecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.timeseries.forecast.ForecastExecutorTest;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The VAR forecast as a library call: relation maps, constant series, exogenous data and the
 * one-series-at-a-time fallback.
 */
class MultivariateForecastHandlerTest {

    static final long START = 1704067200000L, DAY = 86_400_000L;

    @BeforeAll
    static void boot() throws MLException {
        TestBoot.boot();
    }

    /** 120 daily rows of three related weekly series near 50, 80 and 20; a column of 5s at constantAt (or none), day 40 left out when gap. */
    static ArrayList<String> rows(int constantAt, boolean gap) {
        List<String> related = ForecastExecutorTest.related();
        ArrayList<String> rows = new ArrayList<>();
        for (int t = 0; t < related.size(); t++) {
            ArrayList<String> values = new ArrayList<>(List.of(related.get(t).split(",")));
            if (constantAt >= 0) values.add(constantAt + 1, "5");
            if (!gap || t != 40) rows.add(String.join(",", values));
        }
        return rows;
    }

    static ForecastParameters relation(int variable, int... related) throws MLException {
        HashMap<Integer, int[]> map = new HashMap<>();
        map.put(variable, related);
        return new ForecastParameters().setForecast(5).setmultivariateVariableRelationHashMap(map);
    }

    /** Variable's forecast values in timestamp order. */
    static double[] forecast(JSONArray result, int variable) {
        JSONObject forecast = result.getJSONObject(variable - 1).getJSONObject(String.valueOf(variable)).getJSONObject("forecast");
        return forecast.keySet().stream().sorted().mapToDouble(forecast::getDouble).toArray();
    }

    /** Variable's fitted past followed by its forecast. */
    static double[] estimates(JSONArray result, int variable) {
        return result.getJSONObject(variable - 1).getJSONObject(String.valueOf(variable)).getJSONArray("estimates").toList().stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
    }

    /** A relation naming every variable is the full model, whatever the order of its indices. */
    @Test
    void relationOfEveryVariableIsTheFullModel() throws MLException {
        JSONArray full = new MultivariateForecastHandler().forecast(rows(-1, false), new ForecastParameters().setForecast(5)).toJSON();
        JSONArray related = new MultivariateForecastHandler().forecast(rows(-1, false), relation(0, 1, 2)).toJSON();
        for (int variable = 1; variable <= 3; variable++) {
            assertArrayEquals(estimates(full, variable), estimates(related, variable), 1e-3);
        }
    }

    /** A constant column is forecast as itself and leaves the relation of the others as it was. */
    @Test
    void constantSeriesWithRelationMap() throws MLException {
        JSONArray without = new MultivariateForecastHandler().forecast(rows(-1, false), relation(0, 1)).toJSON();
        JSONArray last = new MultivariateForecastHandler().forecast(rows(3, false), relation(0, 1)).toJSON();
        assertArrayEquals(new double[] {5, 5, 5, 5, 5}, forecast(last, 4));
        assertArrayEquals(forecast(without, 1), forecast(last, 1), 1e-3);

        without = new MultivariateForecastHandler().forecast(rows(-1, false), relation(2, 0)).toJSON();
        JSONArray first = new MultivariateForecastHandler().forecast(rows(0, false), relation(3, 1)).toJSON();
        assertArrayEquals(new double[] {5, 5, 5, 5, 5}, forecast(first, 1));
        for (int variable = 1; variable <= 3; variable++) {
            assertArrayEquals(forecast(without, variable), forecast(first, variable + 1), 1e-3);
        }
    }

    /** Exogenous rows pair with the data rows as given, also when a day is missing; the future ones may be left out. */
    @Test
    void exogenousDataWithGapAndWithoutFuture() throws MLException {
        ArrayList<String> data = rows(-1, true), past = new ArrayList<>(), future = new ArrayList<>();
        for (int row = 0; row < data.size(); row++) past.add(String.valueOf(row % 3));
        for (int row = 0; row < 5; row++) future.add(String.valueOf(row % 3));
        for (ArrayList<String> each : Arrays.asList(future, null)) {
            JSONArray result = new MultivariateForecastHandler().forecast(data, past, each, new ForecastParameters().setForecast(5)).toJSON();
            assertEquals(5, forecast(result, 3).length);
            assertEquals(20, Arrays.stream(forecast(result, 3)).average().getAsDouble(), 5);
        }
        data = rows(-1, false);
        past = new ArrayList<>(past.subList(0, 119));
        past.add("0");
        JSONArray list = new MultivariateForecastHandler().forecast(data, past, null, new ForecastParameters().setForecast(5)).toJSON();
        JSONArray series = new MultivariateForecastHandler().forecast(new TimeSeriesData(data), new TimeSeriesData(past), null, new ForecastParameters().setForecast(5)).toJSON();
        assertEquals(list.toString(), series.toString());
    }

    /** Eight rows of five series and a constant first: each of the six is forecast on its own. */
    @Test
    void fallbackKeepsEverySeries() throws MLException {
        ArrayList<String> rows = new ArrayList<>();
        Random random = new Random(253);
        for (int t = 0; t < 8; t++) {
            StringBuilder row = new StringBuilder(START + t * DAY + ",7");
            for (int variable = 1; variable <= 5; variable++) row.append(',').append(10 * variable + variable * random.nextGaussian());
            rows.add(row.toString());
        }
        JSONArray result = new MultivariateForecastHandler().forecast(rows, new ForecastParameters().setForecast(2)).toJSON();
        assertEquals(false, result.getJSONObject(7).getBoolean("multivariate"));
        assertArrayEquals(new double[] {7, 7}, forecast(result, 1));
        for (int variable = 2; variable <= 6; variable++) {
            assertEquals(10 * (variable - 1), Arrays.stream(forecast(result, variable)).average().getAsDouble(), 4 * variable);
        }
    }
}
