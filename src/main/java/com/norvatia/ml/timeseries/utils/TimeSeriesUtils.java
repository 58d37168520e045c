package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONObject;

/**
 * Checks and small computations shared by the time-series code.
 */
public class TimeSeriesUtils {

    private TimeSeriesUtils() {
    }

    /**
     * Refuses missing lists, lists of different sizes and series shorter than minLength. Values may
     * be null: blanks are filled later.
     */
    public static void preCheckTimeSeries(List<Long> timestamps, List<Double> timeSeries, int minLength) throws MLException {
        if (timestamps == null || timeSeries == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "Time series is required !", null);
        }
        if (timestamps.size() != timeSeries.size()) {
            throw new MLException(StatusCode.BAD_REQUEST, "Timestamps and values differ in count !", null);
        }
        if (timeSeries.size() < minLength) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast " + minLength + " points required !", null);
        }
    }

    /**
     * Refuses a missing or empty series and one holding a value that is not finite.
     */
    public static void preCheckTimeSeries(double[] timeSeries) throws MLException {
        if (timeSeries == null || timeSeries.length == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Time series is required !", null);
        }
        preCheckFiniteness(timeSeries, 0.0);
    }

    /**
     * Refuses a value that is not finite.
     */
    public static void preCheckFiniteness(double[] values, double tolerance) throws MLException {
        for (int i = 0; i < values.length; i++) {
            if (!Double.isFinite(values[i])) {
                throw new MLException(StatusCode.BAD_REQUEST, "Non finite value " + values[i] + " at " + i + " !", null);
            }
        }
    }

    /**
     * Refuses an estimate with fewer points than the series it is compared with.
     */
    public static void checkTotalInstants(double[] timeSeries, double[] estimate) throws MLException {
        if (estimate.length < timeSeries.length) {
            throw new MLException("Estimate has " + estimate.length + " points, series " + timeSeries.length, null);
        }
    }

    /**
     * Least-squares line of the series against its index: {intercept, slope}.
     */
    public static double[] simpleRegression(double[] timeSeries) {
        SimpleRegression regression = new SimpleRegression();
        for (int i = 0; i < timeSeries.length; i++) {
            regression.addData(i, timeSeries[i]);
        }
        return new double[] {regression.getIntercept(), regression.getSlope()};
    }

    /**
     * Keys the forecast by the grid lastTimestamp + k * interval (epoch milliseconds), skipping
     * instants that fall on a holiday or outside business hours in zoneId, so the forecast values
     * go to the next open instants in order.
     * holidays: comma-separated ISO dates and/or day names, e.g. "2026-12-25,SATURDAY,SUNDAY".
     * businessHours: "HH:mm-HH:mm", start included, end excluded; an end before the start spans
     * midnight. It is applied only to grids finer than a day. Null or blank means no restriction.
     */
    public static JSONObject businessHourHolidayOperations(String holidays, ZoneId zoneId, String businessHours,
            int forecastPoints, long lastTimestamp, long interval, double[] forecast) {
        Set<LocalDate> holidayDates = new HashSet<LocalDate>();
        Set<DayOfWeek> holidayDays = new HashSet<DayOfWeek>();
        if (holidays != null && !holidays.isBlank()) {
            for (String eachHoliday : holidays.split(",")) {
                String holiday = eachHoliday.trim();
                if (Character.isDigit(holiday.charAt(0))) {
                    holidayDates.add(LocalDate.parse(holiday));
                } else {
                    holidayDays.add(DayOfWeek.valueOf(holiday.toUpperCase()));
                }
            }
        }
        LocalTime open = null, close = null;
        if (businessHours != null && !businessHours.isBlank() && interval < 86400000L) {
            String[] hours = businessHours.split("-");
            open = LocalTime.parse(hours[0].trim());
            close = LocalTime.parse(hours[1].trim());
        }
        JSONObject forecasts = new JSONObject();
        long timestamp = lastTimestamp;
        for (int eachForecast = 0; eachForecast < forecastPoints; eachForecast++) {
            boolean closed = true;
            while (closed) {
                timestamp += interval;
                ZonedDateTime instant = Instant.ofEpochMilli(timestamp).atZone(zoneId);
                LocalTime time = instant.toLocalTime();
                closed = holidayDates.contains(instant.toLocalDate()) || holidayDays.contains(instant.getDayOfWeek())
                        || (open != null && (open.isBefore(close)
                                ? time.isBefore(open) || !time.isBefore(close)
                                : time.isBefore(open) && !time.isBefore(close)));
            }
            forecasts.put(String.valueOf(timestamp), forecast[eachForecast]);
        }
        return forecasts;
    }
}
