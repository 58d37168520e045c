/*
 * Holds the EMA outlier detector's settings, each with a default, and moves them to and from JSON.
 * The JSON constructor passes PARAMS_SETTER_MAP to the inherited setCustomAlgorithmParamValues.
 * Each entry in that map parses a string value and calls the matching fluent setter. toJSON writes
 * the values under the same seven keys that the map reads.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parameters of the EMA outlier detector: the aggregation interval in minutes (it must divide a
 * day), the timestamp pattern of the points (null for epoch milliseconds), the EMA window, the
 * number of standard deviations of the bands, the zone, the delimiter (a regex) and whether the
 * model keeps one EMA per interval slot.
 */
public class EMAParameters extends AlgorithmParameters {

    public enum Period {
        MONTHLY, DAILY, INTERVAL, DAYOFWEEK
    }

    /**
     * Maps each JSON key to its setter. Every lambda casts its target to EMAParameters, so the map
     * only works on instances of this class. It becomes unmodifiable once the static block ends.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        Map<String, BiConsumer<AlgorithmParameters, String>> setters = new HashMap<>();
        // Integer.parseInt throws NumberFormatException on text that is not a whole number, such
        // as "60.0". The same applies to noOfPoints and noOfStds.
        setters.put("aggregationInterval", (params, value) -> ((EMAParameters) params).setAggregationInterval(Integer.parseInt(value)));
        setters.put("timestampPattern", (params, value) -> ((EMAParameters) params).setTimestampPattern(value));
        setters.put("noOfPoints", (params, value) -> ((EMAParameters) params).setNoOfPoints(Integer.parseInt(value)));
        setters.put("noOfStds", (params, value) -> ((EMAParameters) params).setNoOfStds(Integer.parseInt(value)));
        // ZoneId.of throws on an unknown id. toJSON writes zones back as getId strings, the form
        // this call accepts.
        setters.put("zoneId", (params, value) -> ((EMAParameters) params).setZoneId(ZoneId.of(value)));
        setters.put("delimiter", (params, value) -> ((EMAParameters) params).setDelimiter(value));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
        // silently yields false.
        setters.put("intervalised", (params, value) -> ((EMAParameters) params).setIntervalised(Boolean.parseBoolean(value)));
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(setters);
    }

    private int aggregationInterval = 60;

    private String timestampPattern = null;

    private int noOfPoints = 9;

    private int noOfStds = 3;

    /**
     * Read from the JVM default zone when the object is built, so the same settings can start from
     * different zones on machines with different defaults.
     */
    private ZoneId zoneId = ZoneId.systemDefault();

    private String delimiter = ",";

    private boolean intervalised = false;

    public EMAParameters() {

    }

    /**
     * Fields not present in the JSON keep the defaults declared above, since the initializers run
     * before this body.
     */
    public EMAParameters(JSONObject algorithmParamsJson) throws MLException {
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public int getAggregationInterval() {
        return aggregationInterval;
    }

    /**
     * Setters do no range checks and return this for chaining, e.g. new
     * EMAParameters().setNoOfPoints(12).setNoOfStds(2).
     */
    public EMAParameters setAggregationInterval(int aggregationInterval) {
        this.aggregationInterval = aggregationInterval;
        return this;
    }

    public String getTimestampPattern() {
        return timestampPattern;
    }

    public EMAParameters setTimestampPattern(String timestampPattern) {
        this.timestampPattern = timestampPattern;
        return this;
    }

    public int getNoOfPoints() {
        return noOfPoints;
    }

    public EMAParameters setNoOfPoints(int noOfPoints) {
        this.noOfPoints = noOfPoints;
        return this;
    }

    public int getNoOfStds() {
        return noOfStds;
    }

    public EMAParameters setNoOfStds(int noOfStds) {
        this.noOfStds = noOfStds;
        return this;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public EMAParameters setZoneId(ZoneId zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public EMAParameters setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public boolean isIntervalised() {
        return intervalised;
    }

    public EMAParameters setIntervalised(boolean intervalised) {
        this.intervalised = intervalised;
        return this;
    }

    @Override
    public JSONObject toJSON() {
        // org.json drops a key whose value is null, so with the default null timestampPattern the
        // object has no timestampPattern entry at all.
        return new JSONObject()
                .put("aggregationInterval", aggregationInterval)
                .put("timestampPattern", timestampPattern)
                .put("noOfPoints", noOfPoints)
                .put("noOfStds", noOfStds)
                .put("zoneId", zoneId.getId())
                .put("delimiter", delimiter)
                .put("intervalised", intervalised);
    }
}
