/*
 * Runs the forecast algorithm end to end through the configuration and the Executor registry. boot
 * loads the configuration and looks up the "forecast" algorithm once. execute wraps the rows
 * "timestamp,value,..." as QUERY Data and passes them with ForecastParameters to the registered
 * Executor, returning its JSON array. Result entries hold one object per column, keyed "1", "2"
 * and so on, followed by summary entries such as failed columns, anomaly profiles, the
 * multivariate flag or FEVD. Series are built per day from START, so every forecast key is START
 * plus a whole number of days. The tests cover each model, per-column settings, gaps and spikes,
 * overflow, locale, held-out profiles, regression scoring, multivariate forecasting and refused
 * input.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The forecast job on the fly, through the conf and the Executor registry.
 */
public class ForecastExecutorTest {

    /**
     * DAY is one day in milliseconds; day t is the timestamp START + t * DAY, and its forecast key
     * is that number as a decimal string.
     */
    static final long START = 1704067200000L, DAY = 86_400_000L;
    /**
     * Set by boot after TestBoot.boot() has run; the static execute helpers use it, and
     * ForecastHandlerTest reaches it by calling boot.
     */
    private static Algorithm forecast;

    @BeforeAll
    static void boot() throws MLException {
        TestBoot.boot();
        forecast = Algorithm.getAlgorithm("forecast");
    }

    /** 100 + 0.2 t + 10 sin(2 pi t / 7) + noise: one row "timestamp,value" a day. */
    static List<String> weekly(int days) {
        List<String> rows = new ArrayList<>();
        // t * DAY is long arithmetic because DAY is long, so the day offsets cannot overflow int.
        for (int t = 0; t < days; t++) rows.add((START + t * DAY) + "," + level(t));
        return rows;
    }

    static double level(int t) {
        // new Random(t) seeds the noise by day, so level(t) returns the same value for the same t
        // in every call and every test. That lets other tests compare forecasts with level(t), and
        // makes the third and fourth columns in columnsAreForecastApart identical.
        return 100 + 0.2 * t + 10 * Math.sin(2 * Math.PI * t / 7) + new Random(t).nextGaussian();
    }

    static JSONArray execute(List<String> rows, ForecastParameters parameters) throws MLException {
        Data data = Data.getData(forecast, new JSONObject().put("method", "QUERY").put("queryList", new JSONArray(rows).toString()));
        return Executor.getExecutor(forecast).execute(data, parameters, "job").toJSON();
    }

    static JSONArray execute(List<String> rows, JSONObject parameters) throws MLException {
        return execute(rows, new ForecastParameters(parameters));
    }

    /** The forecast values in timestamp order. */
    static double[] values(JSONObject forecast) {
        // Keys are timestamps as decimal strings. Sorting them as strings gives time order only
        // because they all have the same number of digits, which holds over the few hundred days
        // used here.
        return forecast.keySet().stream().sorted().mapToDouble(forecast::getDouble).toArray();
    }

    @ParameterizedTest
    @EnumSource(ForecastModel.class)
    void eachModelFollowsTheSeries(ForecastModel model) throws MLException {
        JSONObject column = execute(weekly(120), new JSONObject().put("forecastModels", "[\"" + model + "\"]").put("forecast", 14))
                .getJSONObject(0).getJSONObject("1");
        // A composite model reports the component that won, so the accepted names are its
        // components. BLEND_1 may pick regression or STL, BLEND_2 STL or ARIMA, the level-shift
        // model ARIMA, and the ensemble any of four.
        String named = model == ForecastModel.BLEND_1 ? "REGRESSION_MODELS STL_MODELS" : model == ForecastModel.BLEND_2 ? "STL_MODELS ARIMA_MODELS"
                : model == ForecastModel.LEVEL_SHIFT_FORECAST_MODEL ? "ARIMA_MODELS" : model == ForecastModel.ENSEMBLE_MODEL ? "ETS_MODELS STL_MODELS REGRESSION_MODELS ARIMA_MODELS" : model.name();
        assertTrue(Arrays.asList(named.split(" ")).contains(column.getString("bestFitForecastModel")), column.getString("bestFitForecastModel"));
        assertEquals(7, column.getInt("frequency"));
        JSONObject forecast = column.getJSONObject("forecast");
        assertEquals(14, forecast.length());
        // The 14 keys run from day 120, the first day after the data, to day 133.
        assertTrue(forecast.has(String.valueOf(START + 120 * DAY)) && forecast.has(String.valueOf(START + 133 * DAY)));
        double[] values = values(forecast);
        // the next two weeks average 100 + 0.2 * 126.5 = 125.3
        assertEquals(125.3, Arrays.stream(values).average().getAsDouble(), 3, Arrays.toString(values));
        // every model but the straight line carries the weekly swing of +-10
        if (!column.getString("bestFitForecastModel").equals("REGRESSION_MODELS")) {
            // A range above 12 needs most of the plus and minus 10 swing. A trend-only forecast
            // moves just 0.2 × 13 = 2.6 over two weeks and would fail.
            assertTrue(Arrays.stream(values).max().getAsDouble() - Arrays.stream(values).min().getAsDouble() > 12, Arrays.toString(values));
            assertTrue(column.getDouble("rmse") < 2.5);
        }
    }

    /**
     * Seasons of 7 and 12 in two ARIMA columns, each fitted on its own; the frequency-domain model
     * on a client frequency (no frequency search); a failing column is reported, not fatal.
     */
    @Test
    void columnsAreForecastApart() throws MLException {
        List<String> rows = new ArrayList<>();
        Random random = new Random(2);
        for (int t = 0; t < 120; t++) {
            rows.add((START + t * DAY) + "," + (50 + 10 * Math.sin(2 * Math.PI * t / 7) + random.nextGaussian())
                    + "," + (80 + 10 * Math.sin(2 * Math.PI * t / 12) + random.nextGaussian()) + "," + level(t) + "," + level(t));
        }
        // Per-column settings are JSON array strings in column order. An empty frequency leaves
        // the fit to find it, a validated frequency of 7 is given to the frequency-domain model,
        // and STL on column 4 gets 70 without validation.
        JSONArray result = execute(rows, new JSONObject().put("forecast", 7)
                .put("forecastModels", "[\"ARIMA_MODELS\",\"ARIMA_MODELS\",\"FREQUENCY_DOMAIN_MODEL\",\"STL_MODELS\"]")
                .put("frequencies", "[\"\",\"\",\"7\",\"70\"]").put("validateFrequencies", "[\"true\",\"true\",\"true\",\"false\"]"));
        assertTrue(result.getJSONObject(0).getJSONObject("1").getString("arimaModel").contains("[7]"));
        assertTrue(result.getJSONObject(1).getJSONObject("2").getString("arimaModel").contains("[12]"));
        JSONObject frequencyDomain = result.getJSONObject(2).getJSONObject("3");
        assertEquals("FREQUENCY_DOMAIN_MODEL", frequencyDomain.getString("bestFitForecastModel"));
        // 125.3 - 0.7 = 124.6 is the mean level of days 120 to 126: 100 + 0.2 × 123, because the
        // sine sums to zero over a full week.
        assertEquals(125.3 - 0.7, Arrays.stream(values(frequencyDomain.getJSONObject("forecast"))).average().getAsDouble(), 3);
        // Column 4, STL with frequency 70 on 120 days, fails. Its entry is a message string
        // instead of a forecast object, while the other columns still forecast.
        assertTrue(result.getJSONObject(3).getString("4").startsWith("4059"));
        // The entry after the four columns lists the columns that failed, and its first is column
        // 4.
        assertEquals(4, result.getJSONObject(4).getJSONArray("forecastErrorVariables").getInt(0));
    }

    @Test
    void flatSeriesForecastsItsLevel() throws MLException {
        List<String> rows = new ArrayList<>();
        // A constant 50 for 60 days must give an exact forecast of 50, no season and an RMSE of
        // exactly 0.
        for (int t = 0; t < 60; t++) rows.add((START + t * DAY) + ",50");
        JSONObject column = execute(rows, new JSONObject().put("forecast", 5)).getJSONObject(0).getJSONObject("1");
        assertEquals("[50.0, 50.0, 50.0, 50.0, 50.0]", Arrays.toString(values(column.getJSONObject("forecast"))));
        assertEquals(false, column.getBoolean("isSeasonal"));
        assertEquals(0, column.getDouble("rmse"));
    }

    /** Missing days, blank values and a spike: refined onto the daily grid; either profile finds the spike despite the blanks. */
    @Test
    void gapsAndBlanksWithAnomalyProfiles() throws MLException {
        List<String> rows = new ArrayList<>(weekly(120));
        // Removing index 90 first and then index 50 twice drops days 90, 50 and 51. Later
        // positions move down by three, so after this, index 70 is day 72 and index 100 is day
        // 103.
        rows.remove(90);
        rows.remove(50);
        rows.remove(50);
        // A row ending in a comma has a blank value: days 20 and 72 keep their timestamps but lose
        // their values.
        rows.set(20, rows.get(20).split(",")[0] + ",");
        rows.set(70, rows.get(70).split(",")[0] + ",");
        rows.set(100, rows.get(100).split(",")[0] + ",250");

        JSONObject column = execute(rows, new JSONObject().put("forecast", 7)).getJSONObject(0).getJSONObject("1");
        // Refining puts the 117 rows back on the full daily grid of 120 days, the three removed
        // days included.
        assertEquals(120, column.getJSONArray("refinedSeries").length());
        assertEquals(125.3 - 0.7, Arrays.stream(values(column.getJSONObject("forecast"))).average().getAsDouble(), 3);

        JSONArray onTrain = execute(rows, new JSONObject().put("forecast", 7).put("anomalyProfileOnTrain", true));

        // No horizon is given here. With anomalyProfile the held-out third of the 117 rows, 117 /
        // 3 = 39, sets how many values are forecast.
        JSONArray held = execute(rows, new JSONObject().put("anomalyProfile", true));
        // the last third (39 rows) is held out and forecast
        assertEquals(39, held.getJSONObject(0).getJSONObject("1").getJSONObject("forecast").length());
        // both profiles flag the spike of 250 (row 100 is day 103)
        String spike = String.valueOf(START + 103 * DAY);
        for (JSONObject anomalies : new JSONObject[]{onTrain.getJSONObject(1).getJSONArray("anomalyProfileOnTrain").getJSONObject(0),
                held.getJSONObject(1).getJSONArray("anomalyProfile").getJSONObject(0)}) {
            // Each profile is keyed by timestamp, then upperAnomalies, then column "1", and
            // reports the raw value of 250 as Actual.
            assertEquals(250, anomalies.getJSONObject(spike).getJSONObject("upperAnomalies").getJSONObject("1").getDouble("Actual"));
        }
    }

    /** BLEND_1 on values near 1e157: the straight line cannot be scored (its squares overflow), so STL is kept. */
    @Test
    void blendOneKeepsSTLWhenTheRegressionFails() throws MLException {
        List<String> rows = new ArrayList<>();
        // Values near 1e157 overflow when squared, since 1e314 exceeds the double maximum of about
        // 1.8e308, so only STL can be scored.
        for (int t = 0; t < 60; t++) rows.add((START + t * DAY) + "," + level(t) * 1e155);
        JSONObject column = execute(rows, new JSONObject().put("forecast", 7).put("forecastModels", "[\"BLEND_1\"]")
                .put("frequencies", "[\"7\"]").put("validateFrequencies", "[\"false\"]")).getJSONObject(0).getJSONObject("1");
        assertEquals("STL_MODELS", column.getString("bestFitForecastModel"));
        // days 60..66 average 100 + 0.2 * 63
        assertEquals(112.6e155, Arrays.stream(values(column.getJSONObject("forecast"))).average().getAsDouble(), 3e155);
    }

    /** The JSON is the same under a default locale that writes a decimal comma. */
    @Test
    void commaDecimalLocale() throws MLException {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block restores it even when an assertion
        // fails, and later tests keep the original locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            JSONObject column = execute(weekly(60), new JSONObject().put("forecast", 5)).getJSONObject(0).getJSONObject("1");
            assertEquals(5, column.getJSONObject("forecast").length());
            // Reading trendStrength as a double would not succeed if it had been written with a
            // decimal comma.
            assertTrue(column.getDouble("trendStrength") > 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A blank held-out value is left out of the profile, which still finds the spike; the row stays blank. */
    @Test
    void blankHeldOutValueIsNotProfiled() throws MLException {
        List<String> rows = new ArrayList<>(weekly(90));
        // With 90 rows the held-out last third is days 60 to 89, so the blank day 70 and the
        // spiked day 80 both fall inside it.
        rows.set(70, (START + 70 * DAY) + ",");
        rows.set(80, (START + 80 * DAY) + ",250");
        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("anomalyProfile", true));
        JSONObject anomalies = execute(rows, parameters).getJSONObject(1).getJSONArray("anomalyProfile").getJSONObject(0);
        assertEquals(250, anomalies.getJSONObject(String.valueOf(START + 80 * DAY)).getJSONObject("upperAnomalies").getJSONObject("1").getDouble("Actual"));
        // The held-out rows start at day 60, so index 10 is day 70, which stays the blank row and
        // is not filled with a forecast.
        assertEquals(rows.get(70), parameters.getanomalyReplacedQueryPoints().get(10));
    }

    /** A column that cannot be forecast keeps its held-out values in the replaced query points. */
    @Test
    void failedColumnKeepsItsHeldOutValues() throws MLException {
        List<String> rows = new ArrayList<>();
        // Column 2 follows the series three days ahead and is given STL with frequency 40, which
        // fails, while ARIMA forecasts column 1.
        for (int t = 0; t < 90; t++) rows.add((START + t * DAY) + "," + level(t) + "," + level(t + 3));
        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("anomalyProfile", true)
                .put("forecastModels", "[\"ARIMA_MODELS\",\"STL_MODELS\"]").put("frequencies", "[\"\",\"40\"]").put("validateFrequencies", "[\"true\",\"false\"]"));
        assertEquals(2, execute(rows, parameters).getJSONObject(2).getJSONArray("forecastErrorVariables").getInt(0));
        // The replaced query points equal the original held-out rows, days 60 to 89, so nothing is
        // written over for the failed column.
        assertEquals(rows.subList(60, 90), parameters.getanomalyReplacedQueryPoints());
    }

    /** An exponential fit leaves out the first values (not positive) and is scored on the rest. */
    @Test
    void regressionIsScoredOnTheInstantsItKeeps() throws MLException {
        List<String> rows = new ArrayList<>();
        // Days 0 to 2 give 0, -1 and -2, which have no logarithm for an exponential fit. From day
        // 3 the values are exactly 5 × 1.05^t.
        for (int t = 0; t < 40; t++) rows.add((START + t * DAY) + "," + (t < 3 ? -t : 5 * Math.pow(1.05, t)));
        JSONObject column = execute(rows, new JSONObject().put("forecast", 3).put("forecastModels", "[\"REGRESSION_MODELS\"]")
                .put("configurations", "[\"{\\\"REGRESSION_MODELS\\\":\\\"EXPONENTIAL\\\"}\"]")).getJSONObject(0).getJSONObject("1");
        assertEquals("EXPONENTIAL", column.getString("regressionModel"));
        // Scored only on the days the fit keeps, the exact exponential leaves an RMSE under 1 and
        // an accuracy over 90.
        assertTrue(column.getDouble("rmse") < 1 && column.getDouble("mapdBasedAccuracy") > 90, column.toString());
    }

    /** Three related series, each with the weekly swing; the second follows the first a day later. */
    public static List<String> related() {
        Random random = new Random(3);
        List<String> rows = new ArrayList<>();
        double x = 0, y = 0;
        for (int t = 0; t < 120; t++) {
            double season = 8 * Math.sin(2 * Math.PI * t / 7);
            // nextY uses x before x moves on, so y(t) depends on x(t-1), and the second series
            // follows the first a day later. The third series shares only the season.
            double nextY = 0.5 * y + 0.4 * x + random.nextGaussian();
            x = 0.6 * x + random.nextGaussian();
            y = nextY;
            rows.add((START + t * DAY) + "," + (50 + season + x) + "," + (80 + season + y) + "," + (20 + season + random.nextGaussian()));
        }
        return rows;
    }

    /** Forecast together; FEVD (settable from code only, one lag for all) adds shares summing to 1 per step. */
    @Test
    void interdependentSeriesForecastTogether() throws MLException {
        JSONArray result = execute(related(), new JSONObject().put("interdependent", true).put("forecast", 7));
        assertEquals(7, result.getJSONObject(3).getJSONArray("forecast").length());
        assertTrue(result.getJSONObject(4).getBoolean("multivariate"));
        // Five entries come back: one per column, then the joint forecast array at entry 3 and the
        // multivariate flag at entry 4.
        assertEquals(5, result.length());
        double[] levels = {50, 80, 20};
        for (int variable = 0; variable < 3; variable++) {
            JSONObject each = result.getJSONObject(variable).getJSONObject(String.valueOf(variable + 1));
            double[] values = values(each.getJSONObject("forecast"));
            assertEquals(levels[variable], Arrays.stream(values).average().getAsDouble(), 4, variable + ": " + Arrays.toString(values));
            // 127 estimates are the 120 in-sample days plus the 7 forecast days.
            assertEquals(127, each.getJSONArray("estimates").length());
        }

        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("interdependent", true).put("forecast", 5).put("optimalLag", 2));
        // With FEVD on, its result is an extra sixth entry, keyed by variable number, with one
        // array of shares per forecast step.
        JSONObject fevd = execute(related(), parameters.setCalculateFEVD(true)).getJSONObject(5).getJSONObject("fevd");
        for (int variable = 1; variable <= 3; variable++) {
            JSONArray steps = fevd.getJSONArray(String.valueOf(variable));
            assertEquals(5, steps.length());
            for (int step = 0; step < 5; step++) {
                // At each step the shares across the three shocks sum to 1 within 1e-9.
                assertEquals(1, steps.getJSONArray(step).toList().stream().mapToDouble(v -> ((Number) v).doubleValue()).sum(), 1e-9);
            }
        }
        // variable 1 is first in the ordering, so its one-step error is its own shock alone
        assertEquals(1, fevd.getJSONArray("1").getJSONArray(0).getDouble(0), 1e-9);
    }

    /** Five series of eight rows: the first VAR equation cannot be fitted, so each series is forecast alone. */
    @Test
    void interdependentFallsBackToOneSeriesAtATime() throws MLException {
        List<String> rows = new ArrayList<>();
        Random random = new Random(253);
        for (int t = 0; t < 8; t++) {
            StringBuilder row = new StringBuilder(String.valueOf(START + t * DAY));
            // Column v centres on 10v with noise scaled by v, which the tolerance of 4v below
            // follows.
            for (int variable = 1; variable <= 5; variable++) row.append(',').append(10 * variable + variable * random.nextGaussian());
            rows.add(row.toString());
        }
        JSONArray result = execute(rows, new JSONObject().put("interdependent", true).put("forecast", 2));
        // multivariate false at entry 6 records that each series was forecast on its own.
        assertEquals(false, result.getJSONObject(6).getBoolean("multivariate"));
        for (int variable = 1; variable <= 5; variable++) {
            double[] values = values(result.getJSONObject(variable - 1).getJSONObject(String.valueOf(variable)).getJSONObject("forecast"));
            assertEquals(10 * variable, Arrays.stream(values).average().getAsDouble(), 4 * variable);
        }
    }

    @Test
    void errorPaths() throws MLException {
        // Six rows are refused as BAD_REQUEST, with a message that begins with the code checked.
        MLException tooFew = assertThrows(MLException.class, () -> execute(weekly(6), new JSONObject()));
        assertEquals(StatusCode.BAD_REQUEST, tooFew.getStatusCode());
        assertTrue(tooFew.getMessage().startsWith("4025"));
        // A window of 3 is refused while the parameters are built, before any data is read.
        MLException window = assertThrows(MLException.class, () -> new ForecastParameters(new JSONObject().put("window", 3)));
        assertTrue(window.getMessage().startsWith("4011"));
        // An unknown model name surfaces as IllegalArgumentException rather than MLException.
        assertThrows(IllegalArgumentException.class, () -> new ForecastParameters(new JSONObject().put("forecastModels", "[\"NO_SUCH_MODEL\"]")));
    }
}
