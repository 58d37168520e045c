/*
 * Holds the options for a time-series forecast run and checks each one as it is set. Options
 * arrive through the fluent setters or through the JSON constructor, which maps parameter names to
 * setter lambdas. Per-column options (frequencies, validation flags, model choices,
 * ETS/ARIMA/regression parameters) stay null until preCheckAndPopulateConfigurations runs with the
 * number of columns to forecast. That method copies single values to every column when
 * populateConfigurations is on, turns JSON-string configurations into per-column model parameters,
 * fills defaults for anything still unset, and rejects any array whose length differs from the
 * column count. Callers should therefore run it before reading the per-column arrays.
 */
package com.norvatia.ml.timeseries.forecast;

import static com.norvatia.ml.wrapper.exception.StatusCode.BAD_REQUEST;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters.OptimizationStrategy;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public setter returns this, so options can be chained, and setters with a range check
 * throw MLException with BAD_REQUEST instead of storing a value out of range.
 */
public class ForecastParameters extends AlgorithmParameters implements Cloneable {
    
    /**
     * Model written into every column by preCheckAndPopulateConfigurations when no forecastModels
     * were given.
     */
    protected static final ForecastModel DEFAULT_MODEL_COMBO = ForecastModel.BLEND_1;

    /**
     * Sentinel for "not given". It is the initial forecast value, which setForecast can never
     * store because it rejects anything <= 0. It also fills frequencies for columns with no known
     * frequency, the same -1 that setFrequencies(JSONArray) writes for an empty entry.
     */
    protected static final int DEFAULT_FORECAST_VALUE = -1;
    
    /**
     * Lowest frequency either setFrequencies overload accepts: 2 passes, while 0 and 1 fail with
     * 4013.
     */
    public static final int MIN_FREQUENCY_ACCEPTED = 2;
    /**
     * Lower limit for window, which must be strictly greater (so 7 fails and 8 passes), and the
     * default for modelCheck.
     */
    public static final int MIN_LEARNING_SIZE = 7;
    public static final int LOW_DATA_DIMENSION = 18;
    
    public static final int REAL_MATRIX_UPPER_BOUND = 4096;
    public static final int MIN_SEASONAL_LAG = 7;
    
    public static final int MIN_LAG = 3;
    
    public static final int TRAIN_SPLIT_MINIMUM = 100;
    public static final int TRAIN_DATA_WINDOW = 92;
    /**
     * Lower limit for setMinimumFrequency, tied to MIN_LEARNING_SIZE so the two stay equal (7).
     */
    protected static final int MIN_FREQUENCY_TO_BE_DETECTED = MIN_LEARNING_SIZE;
    
    public static final double TRAIN_SPLIT_LOWER_BOUND = 0.4;
    public static final double UPPER_BOUND_TOLERANCE = 0.75;
    public static final double LOWER_BOUND_TOLERANCE = 1.25;
    public static final double ANOMALY_THRESHOLD = 70.0;
    /* Seasonal strength should be more than the particular threshold. */
    public static final double LEVEL_SHIFT_SEASONALITY_THRESHOLD = 0.525;
    /* Should be less than the particular threshold. */
    public static final double FLUCTUATE_FORECAST_SD_THRESHOLD = 0.6;

    // key is the column index, value is the array of columns it depends on
    public  HashMap<Integer, int[]> multivariateVariableRelationHashMap = new HashMap<>();


    private boolean interdependent = false;
    private boolean isCount = false;
    private boolean isPercentage = false;
    private boolean reportAsInteger = false;
    private boolean suppressNegatives = false;
    private boolean retain = true;
    private boolean trendDifferencing = true;
    private boolean allowUnivariateModel = true;
    private boolean isMultivariate = true;
    private boolean anomalyProfile = false;
    private boolean populateConfigurations = false;
    private boolean smoothenAnomalies = true;
    private boolean preChecked = false;

    private boolean allowUnlimitedForecast = false;
    
    private boolean reTrain = false;
    private boolean calculateFEVD = false;
    private boolean detectLevelShift = false;
    private boolean fluctuateForecast = false;
    private boolean allowAlternateModel = true;
    private boolean anomalyProfileOnTrain = false;
    private boolean allowExponentialVARForecast = true;

    private boolean missingDataInfo =false;


    /**
     * Stays at -1 until setForecast succeeds, so -1 here means no horizon was requested.
     */
    private int forecast = DEFAULT_FORECAST_VALUE;
    /**
     * Default window of 92 points; setWindow only accepts values above MIN_LEARNING_SIZE.
     */
    private int window = TRAIN_DATA_WINDOW;
    private int modelCheck = MIN_LEARNING_SIZE;
    private int trainSplit = 0;
    private int column = 0;
    /**
     * -1 means unset; setMinimumFrequency only stores values of 7 or more.
     */
    private int minimumFrequency = -1;
    /**
     * Standard-deviation cut-off, 1 by default; setStdevCutOff accepts 0 and any positive value.
     */
    private double stdevCutOff = 1;
    /**
     * Boxed so that null can mean "not given"; the setters only store values greater than 0.
     */
    private Integer optimalLag = null;
    private Integer maxLag =null;
    /**
     * Optional bounds on expected values; null means no bound, and the setters store any value,
     * including null, without a check.
     */
    private Double upperBound = null;
    private Double lowerBound = null;
    /**
     * Null until setInterval stores a value of at least 1.
     */
    private Long interval = null;
    /**
     * Per-column arrays, indexed by the column's position among the columns to forecast. After
     * preCheckAndPopulateConfigurations succeeds with interdependent false, all eight of these
     * arrays are non-null and their length equals that column count.
     */
    private boolean[] validateFrequencies = null;
    private int[] frequencies = null;
    private ForecastModel[] forecastModels = null;
    private STLModel[] stlModels = null;
    private ETSParameters[] etsParameters = null;
    private ARIMAParameters[] arimaParameters = null;
    private OLSRegressionParameters[] regressionParameters = null;
    /**
     * Each element is a JSON object encoded as a string; preCheckAndPopulateConfigurations parses
     * it with getString and then new JSONObject.
     */
    private JSONArray configurations = null;
    private List<String> anomalyReplacedQueryPoints = null;
    private String holidays = null;
    private String businessHours = null;
    private ZoneId zoneId = null;
    
    /**
     * Maps each external parameter name to a lambda that parses the string value and calls the
     * matching setter. Fields with no key here, such as isMultivariate, calculateFEVD or
     * minimumFrequency, can be set only by calling their setters.
     */
    private static final Map<String,BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    static {
        // Each lambda casts its AlgorithmParameters argument to ForecastParameters, so the map
        // only works with instances of this class or its subclasses.
        final Map<String,BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(31);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
        // including a typo, quietly sets the flag to false.
        tempReferenceMap.put("interdependent", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setInterdependent(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("retain", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setRetain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("trendDifferencing", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setTrendDifferencing(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("allowUnivariateModel", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAllowUnivariateModel(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("anomalyProfile", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAnomalyProfile(Boolean.parseBoolean(paramValue)));
        // The external key is "populateConfiguration", which differs from the setter name, so JSON
        // input must use this spelling.
        tempReferenceMap.put("populateConfiguration", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setPopulateConfigurations(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("smoothenAnomalies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSmoothenAnomalies(Boolean.parseBoolean(paramValue)));
        // Integer.parseInt throws NumberFormatException on text that is not a number; text that is
        // a number still passes through the setter's own range check.
        tempReferenceMap.put("forecast", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setForecast(Integer.parseInt(paramValue)));
        tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put("modelCheck", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setModelCheck(Integer.parseInt(paramValue)));
        tempReferenceMap.put("stdevCutOff", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setStdevCutOff(Double.parseDouble(paramValue)));
        tempReferenceMap.put("optimalLag", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setOptimalLag(Integer.parseInt(paramValue)));
        tempReferenceMap.put("maxLag", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setMaxLag(Integer.parseInt(paramValue)));
        tempReferenceMap.put("upperBound", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setUpperBound(Double.parseDouble(paramValue)));
        tempReferenceMap.put("lowerBound", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setLowerBound(Double.parseDouble(paramValue)));
        tempReferenceMap.put("interval", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setInterval(Long.parseLong(paramValue)));
        // These three values are parsed as JSON array text, for example "[12, 7]", and then go to
        // the private JSONArray overloads.
        tempReferenceMap.put("validateFrequencies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setValidateFrequencies(new JSONArray(paramValue)));
        tempReferenceMap.put("frequencies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setFrequencies(new JSONArray(paramValue)));
        tempReferenceMap.put("forecastModels", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setForecastModels(new JSONArray(paramValue)));
        // Unlike forecastModels, stlModels is a plain comma-separated string such as
        // "ADDITIVE,COMPETE", not a JSON array.
        tempReferenceMap.put("stlModels", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSTLModels(paramValue));
        tempReferenceMap.put("configurations", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setConfigurations(new JSONArray(paramValue)));
        tempReferenceMap.put("holidays", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setHolidays(paramValue));
        tempReferenceMap.put("businessHours", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setBusinessHours(paramValue));
        // ZoneId.of throws DateTimeException for an unknown or malformed zone id.
        tempReferenceMap.put("zoneId", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setZoneId(ZoneId.of(paramValue)));
        tempReferenceMap.put("reTrain", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setReTrain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("anomalyProfileOnTrain", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAnomalyProfileOnTrain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("missingDataInfo", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setMissingDataInfo(Boolean.parseBoolean(paramValue)));
        
        // Wrapped as unmodifiable so that neither getParametersName nor anyone else can add or
        // remove keys after class loading.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }
    
    /**
     * Leaves every field at its declared default; options are then set through the fluent setters.
     */
    public ForecastParameters() {
    }

    /**
     * 
     * @param algorithmParamsJson
     * @throws MLException
     */
    public ForecastParameters(JSONObject algorithmParamsJson) throws MLException {
        // Passes the JSON and the name-to-setter map to the inherited
        // setCustomAlgorithmParamValues, so only the names in PARAMS_SETTER_MAP are tied to
        // setters here.
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    /**
     * This method pre checks the frequencies, validateFrequency and forecastModels here.
     * @param columnsToForecast
     * @throws MLException
     */
    protected void preCheckAndPopulateConfigurations(int columnsToForecast) throws MLException {
        // With interdependent true, the method does nothing at all: no expansion, no defaults and
        // no dimension checks, so every per-column array keeps whatever was set, including null.
        if (!interdependent) {
            // Populate mode copies element 0 of each given array to every column; for example,
            // frequencies [12] with 3 columns becomes [12, 12, 12]. An empty array here throws
            // ArrayIndexOutOfBoundsException, and any elements after the first are dropped.
            if (populateConfigurations) {
                if (validateFrequencies != null) {
                    boolean validateFrequency = validateFrequencies[0];
                    validateFrequencies = new boolean[columnsToForecast];
                    Arrays.fill(validateFrequencies, validateFrequency);
                }
                if (frequencies != null) {
                    int frequency = frequencies[0];
                    frequencies = new int[columnsToForecast];
                    Arrays.fill(frequencies, frequency);
                }
                if (forecastModels != null) {
                    ForecastModel forecastModel = forecastModels[0];
                    forecastModels = new ForecastModel[columnsToForecast];
                    Arrays.fill(forecastModels, forecastModel);
                }
            }

            // Configurations are matched to forecastModels by index, so models must exist before
            // any configuration can be read.
            if (configurations != null) {
                if (forecastModels == null) {
                    throw new MLException(BAD_REQUEST, "4029, ForecastModels are mandatory when configurations are specified ! ", null);
                }
                // These length checks apply only outside populate mode, where the per-column loop
                // below reads configurations and forecastModels at every index up to
                // columnsToForecast.
                if (!populateConfigurations) {
                    if (configurations.length() != columnsToForecast) {
                        throw new MLException(BAD_REQUEST, "4028, Dimension mismatch - Configurations and columns to be forecasted ! ", null);
                    }
                    if (forecastModels.length != configurations.length()) {
                        throw new MLException(BAD_REQUEST, "4116, Dimension mismatch - ForecastModels and Configurations ! ", null);
                    }
                }

                // Creates fresh arrays for all four kinds of model parameters, replacing whatever
                // was set on them before, whenever configurations are given.
                stlModels = new STLModel[columnsToForecast];
                etsParameters = new ETSParameters[columnsToForecast];
                arimaParameters = new ARIMAParameters[columnsToForecast];
                regressionParameters = new OLSRegressionParameters[columnsToForecast];

                // raw models parameters
                JSONObject eachConfigurations = null;
                // These locals shadow the fields of the same name until the end of this block,
                // which is why the field arrays are reached through this. below. After the block
                // closes, plain etsParameters refers to the field again.
                ETSParameters etsParameters = null;
                ARIMAParameters arimaParameters = null;
                OLSRegressionParameters regressionParameters = null;

                // Populate mode reads a single configuration and applies it to every column.
                if (populateConfigurations) {
                    // Exactly one entry is required; with 0 or 2 or more entries this throws, even
                    // though the model array was already expanded above.
                    if (configurations.length() != 1) {
                        throw new MLException(BAD_REQUEST, " Configurations array length should be one when populateConfiguration is true !", null);
                    }

                    // getString requires the element to be a JSON string, which is then parsed as
                    // a JSON object, for example "{\"STL_MODEL\":\"ADDITIVE\"}".
                    eachConfigurations = new JSONObject(configurations.getString(0));

                    // Columns using STL_MODELS read only the STL_MODEL key; every other model
                    // sends its keys through populateParametersWithConfigurations.
                    if (forecastModels[0].equals(ForecastModel.STL_MODELS)) {
                        if (eachConfigurations.has("STL_MODEL")) {
                            // STLModel.valueOf throws IllegalArgumentException for a name that is
                            // not a constant, for example a lower-case "additive".
                            Arrays.fill(stlModels, STLModel.valueOf(eachConfigurations.getString("STL_MODEL")));
                        }
                    }
                    else {
                        etsParameters = new ETSParameters();
                        arimaParameters = new ARIMAParameters();
                        regressionParameters = new OLSRegressionParameters();

                        // Only the part matching forecastModels[0] is filled; the other two
                        // parameter objects keep their defaults.
                        this.populateParametersWithConfigurations(forecastModels[0], eachConfigurations, etsParameters, arimaParameters, regressionParameters);

                        Arrays.fill(this.etsParameters, etsParameters);
                        Arrays.fill(this.arimaParameters, arimaParameters);
                        Arrays.fill(this.regressionParameters, regressionParameters);
                    }
                }
                else {
                    // Outside populate mode there is one configuration per column, already checked
                    // to match columnsToForecast and forecastModels in length.
                    for (int eachModelIndex = 0; eachModelIndex < columnsToForecast; eachModelIndex++) {
                        eachConfigurations = new JSONObject(configurations.getString(eachModelIndex));

                        // Each column chooses its branch by its own model, so the columns can mix
                        // STL and non-STL models.
                        if (forecastModels[eachModelIndex].equals(ForecastModel.STL_MODELS)) {
                            if (eachConfigurations.has("STL_MODEL")) {
                                stlModels[eachModelIndex] = STLModel.valueOf(eachConfigurations.getString("STL_MODEL"));
                            }
                        }
                        else {
                            // New objects for every column, so the setters called in
                            // populateParametersWithConfigurations on one column do not affect
                            // another.
                            etsParameters = new ETSParameters();
                            arimaParameters = new ARIMAParameters();
                            regressionParameters = new OLSRegressionParameters();

                            this.populateParametersWithConfigurations(forecastModels[eachModelIndex], eachConfigurations, etsParameters, arimaParameters, regressionParameters);

                            this.etsParameters[eachModelIndex] = etsParameters;
                            this.arimaParameters[eachModelIndex] = arimaParameters;
                            this.regressionParameters[eachModelIndex] = regressionParameters;
                        }
                    }
                }
            }

            // mismatch in anomaly profile columns dimension and VFrequencies or Frequencies or ForecastModel when populateConfigurations is false
            if (!populateConfigurations && anomalyProfile && (((validateFrequencies != null
                    && validateFrequencies.length != columnsToForecast) || (frequencies != null
                    && frequencies.length != columnsToForecast) || (forecastModels != null && forecastModels.length != columnsToForecast)))) {
                // Reached only when populate mode is off and anomaly profiling is on, and any
                // given array's length differs from the column count. The combined error 4118 then
                // takes the place of the specific 4119, 4121 or 4122 errors checked below.
                throw new MLException(BAD_REQUEST,
                        "4118, Populate configurations should be true, since there is a mismatch in dimensions between parameters and columns to forecast ! (or) specify parameters with respect to columns to forecast", null);
            }
            // Missing validation flags default to true for every column. If flags are given, they
            // must have the right length and also come with frequencies, so with given flags and
            // no frequencies the result is 4120.
            if (validateFrequencies == null) {
                validateFrequencies = new boolean[columnsToForecast];
                Arrays.fill(validateFrequencies, true);
            }
            else if (validateFrequencies.length != columnsToForecast) {
                throw new MLException(BAD_REQUEST, "4119, Dimension mismatch - Frequency validation permissions and columns to be forecasted ! ", null);
            }
            else if (frequencies == null) {
                throw new MLException(BAD_REQUEST, "4120, Specify frequencies to grant validation permissions ! ", null);
            }
            // Columns with no given frequency get the -1 sentinel, the same value
            // setFrequencies(JSONArray) writes for an empty entry.
            if (frequencies == null) {
                frequencies = new int[columnsToForecast];
                Arrays.fill(frequencies, DEFAULT_FORECAST_VALUE);
            }
            else if (frequencies.length != columnsToForecast) {
                throw new MLException(BAD_REQUEST, "4121, Dimension mismatch - Frequencies and columns to be forecasted ! ", null);
            }
            // Without forecastModels, every column gets DEFAULT_MODEL_COMBO (BLEND_1).
            if (forecastModels == null) {
                forecastModels = new ForecastModel[columnsToForecast];
                Arrays.fill(forecastModels, DEFAULT_MODEL_COMBO);
            }
            else if (forecastModels.length != columnsToForecast) {
                throw new MLException(BAD_REQUEST, "4122, Dimension mismatch - Forecast models and columns to be forecasted ! ", null);
            }
            // STL models default to COMPETE for every column; a given array must match the column
            // count.
            if (stlModels == null) {
                stlModels = new STLModel[columnsToForecast];
                Arrays.fill(stlModels, STLModel.COMPETE);
            }
            else if (stlModels.length != columnsToForecast) {
                throw new MLException(BAD_REQUEST, "4123, Dimension mismatch - STL models and columns to be forecasted ! ", null);
            }
            // From here on etsParameters, arimaParameters and regressionParameters are the fields,
            // since the locals of the same name went out of scope with the configurations block.
            if (etsParameters == null) {
                etsParameters = new ETSParameters[columnsToForecast];
                // Each column gets its own default instance: the fit writes into it (ARIMA's
                // seasonal lag, ETS models), which must not carry over to the next column. The
                // ARIMA and regression defaults below follow the same rule.
                Arrays.setAll(etsParameters, eachColumn -> new ETSParameters());
            }
            else if (etsParameters.length != columnsToForecast) {
                throw new MLException(BAD_REQUEST, "4124, Dimension mismatch - ETS parameters and columns to be forecasted ! ", null);
            }

            // Same rule as ETS: null gives one new ARIMAParameters per column, and a given array
            // must match the column count or 4131 is thrown.
            if (arimaParameters == null) {
                arimaParameters = new ARIMAParameters[columnsToForecast];
                Arrays.setAll(arimaParameters, eachColumn -> new ARIMAParameters());
            }
            else if (arimaParameters.length != columnsToForecast) {
                throw new MLException(BAD_REQUEST, "4131, Dimension mismatch - ARIMA parameters and columns to be forecasted ! ", null);
            }
            // Null gives one new OLSRegressionParameters per column; a given array of the wrong
            // length is rejected with 4132.
            if (regressionParameters == null) {
                regressionParameters = new OLSRegressionParameters[columnsToForecast];
                Arrays.setAll(regressionParameters, eachColumn -> new OLSRegressionParameters());
            }
            else if (this.regressionParameters.length != columnsToForecast) {
                throw new MLException(BAD_REQUEST, "4132, Dimension mismatch - Regression parameters and columns to be forecasted ! ", null);
            }
        }
    }

    /**
     * This method populates raw models specific parameters
     * 
     * @param forecastModel
     * @param eachConfigurations
     * @param etsParameters
     * @param arimaParameters
     * @param regressionParameters
     * @throws NumberFormatException
     * @throws JSONException
     * @throws MLException
     */
    private void populateParametersWithConfigurations(final ForecastModel forecastModel, final JSONObject eachConfigurations, final ETSParameters etsParameters, final ARIMAParameters arimaParameters,
            final OLSRegressionParameters regressionParameters) throws NumberFormatException, JSONException, MLException {
        // Only ETS_MODELS, ARIMA_MODELS and REGRESSION_MODELS read keys; for every other model the
        // configuration object is ignored and the three parameter objects stay as passed in.
        switch (forecastModel) {
        case ETS_MODELS:
            // Every value is read with getString and parsed afterwards, so a value that cannot be
            // parsed as a double throws NumberFormatException.
            if (eachConfigurations.has("LEVEL_SMOOTHING_COEFFICIENT")) {
                etsParameters.setLevelSmoothingCoefficient(Double.parseDouble(eachConfigurations.getString("LEVEL_SMOOTHING_COEFFICIENT")));
            }
            if (eachConfigurations.has("TREND_SMOOTHING_COEFFICIENT")) {
                etsParameters.setTrendSmoothingCoefficient(Double.parseDouble(eachConfigurations.getString("TREND_SMOOTHING_COEFFICIENT")));
            }
            if (eachConfigurations.has("SEASONAL_SMOOTHING_COEFFICIENT")) {
                etsParameters.setSeasonalSmoothingCoefficient(Double.parseDouble(eachConfigurations.getString("SEASONAL_SMOOTHING_COEFFICIENT")));
            }
            if (eachConfigurations.has("DAMPENING_COEFFICIENT")) {
                etsParameters.setDampeningCoefficient(Double.parseDouble(eachConfigurations.getString("DAMPENING_COEFFICIENT")));
            }

            // Value is a comma-separated list of ETSModel names, for example "A,B" gives two
            // models. Split pieces are not trimmed, so "A, B" fails on " B" with
            // IllegalArgumentException from valueOf.
            if (eachConfigurations.has("ETS_MODELS")) {
                final String[] etsModelsStrings = eachConfigurations.getString("ETS_MODELS").split(",");
                final int modelsCount = etsModelsStrings.length;

                final ETSModel etsModels[] = new ETSModel[modelsCount];
                for (int eachIndex = 0; eachIndex < etsModels.length; eachIndex++) {
                    etsModels[eachIndex] = ETSModel.valueOf(etsModelsStrings[eachIndex]);
                }

                etsParameters.setModels(etsModels);
            }
            break;
        case ARIMA_MODELS:
            // Fixed ARIMA orders are gathered into one control object, and it is stored only if at
            // least one of the three keys is present. Otherwise arimaParameters keeps its own
            // simple controls.
            ARIMAControls arimaControls = new ARIMAControls();
            boolean setFlag = false;

            if (eachConfigurations.has("ORDER_FOR_DIFFERENCING")) {
                arimaControls.setOrderForDifferencing(Integer.parseInt(eachConfigurations.getString("ORDER_FOR_DIFFERENCING")));
                setFlag = true;
            }
            if (eachConfigurations.has("ORDER_FOR_AUTOREGRESSION")) {
                arimaControls.setOrderForAutoRegression(Integer.parseInt(eachConfigurations.getString("ORDER_FOR_AUTOREGRESSION")));
                setFlag = true;
            }
            if (eachConfigurations.has("ORDER_FOR_MOVING_AVERAGE")) {
                arimaControls.setOrderForMovingAverage(Integer.parseInt(eachConfigurations.getString("ORDER_FOR_MOVING_AVERAGE")));
                setFlag = true;
            }
            if (setFlag) {
                arimaParameters.setSimpleARIMAControls(arimaControls);
            }

            // A new control object for the maximum orders, so the MAX_ keys cannot overwrite the
            // fixed orders that were just stored. setFlag is reset for the same reason.
            arimaControls = new ARIMAControls();
            setFlag = false;
            if (eachConfigurations.has("MAX_ORDER_FOR_DIFFERENCING")) {
                arimaControls.setOrderForDifferencing(Integer.parseInt(eachConfigurations.getString("MAX_ORDER_FOR_DIFFERENCING")));
                setFlag = true;
            }
            if (eachConfigurations.has("MAX_ORDER_FOR_AUTOREGRESSION")) {
                arimaControls.setOrderForAutoRegression(Integer.parseInt(eachConfigurations.getString("MAX_ORDER_FOR_AUTOREGRESSION")));
                setFlag = true;
            }
            if (eachConfigurations.has("MAX_ORDER_FOR_MOVING_AVERAGE")) {
                arimaControls.setOrderForMovingAverage(Integer.parseInt(eachConfigurations.getString("MAX_ORDER_FOR_MOVING_AVERAGE")));
                setFlag = true;
            }
            if (setFlag) {
                arimaParameters.setMaxSimpleARIMAControls(arimaControls);
            }

            // Boolean.parseBoolean turns any text other than "true" into false, so a key with a
            // misspelled value still sets the option, to false.
            if (eachConfigurations.has("USE_CONSTANT")) {
                arimaParameters.setUseConstant(Boolean.parseBoolean(eachConfigurations.getString("USE_CONSTANT")));
            }
            if (eachConfigurations.has("USE_LOG")) {
                arimaParameters.setUseLog(Boolean.parseBoolean(eachConfigurations.getString("USE_LOG")));
            }
            // OptimizationStrategy.valueOf needs the exact constant name and throws
            // IllegalArgumentException otherwise.
            if (eachConfigurations.has("OPTIMIZATION_STRATEGY")) {
                arimaParameters.setOptimizationStrategy(OptimizationStrategy.valueOf(eachConfigurations.getString("OPTIMIZATION_STRATEGY")));
            }
            break;
        case REGRESSION_MODELS:

            // Regression keys are applied one by one, and any key that is missing leaves the
            // matching default of OLSRegressionParameters unchanged.
            if (eachConfigurations.has("IS_NO_INTERCEPT")) {
                regressionParameters.setNoIntercept(Boolean.parseBoolean(eachConfigurations.getString("IS_NO_INTERCEPT")));
            }
            if (eachConfigurations.has("DEGREE")) {
                regressionParameters.setDegree(Integer.parseInt(eachConfigurations.getString("DEGREE")));
            }
            // Names are collected into a LinkedHashSet, which drops repeats but keeps first-seen
            // order: "A,B,A" gives {A, B}.
            if (eachConfigurations.has("REGRESSION_MODELS")) {
                final String[] eachRModelsStrings = eachConfigurations.getString("REGRESSION_MODELS").split(",");
                final LinkedHashSet<RegressionModel> eachRModelsSet = new LinkedHashSet<>();
                for (String eachRModelString : eachRModelsStrings) {
                    eachRModelsSet.add(RegressionModel.valueOf(eachRModelString));
                }
                regressionParameters.setRegressionModels(eachRModelsSet);
            }
            break;
        // These models take no raw configuration; STL_MODELS never arrives here, because its
        // caller reads STL_MODEL itself.
        case LEVEL_SHIFT_FORECAST_MODEL:
        case ENSEMBLE_MODEL:
        case STL_MODELS:
        case BLEND_1:
        case BLEND_2:
        case FREQUENCY_DOMAIN_MODEL:
        default:
            break;
        }
    }
    
    public boolean isInterdependent() {
        return interdependent;
    }
    
    /**
     * 
     * @param interdependent
     * @return object reference
     */
    public ForecastParameters setInterdependent(boolean interdependent) {
        this.interdependent = interdependent;
        return this;
    }

    /**
     * To mention that series are counts and negatives to be suppressed.
     *
     * @param isCount
     */
    public ForecastParameters setAsCount(boolean isCount) {
        // Only stores the flag; the check is done elsewhere.
        this.isCount = isCount;
        return this;
    }

    /**
     * return true if corresponding series represents counts else default is
     * returned.
     *
     * @return
     */
    public boolean isCount() {
        return isCount;
    }

    /**
     * To mention that the series and its forecast values are percentages.
     *
     * @param isPercentage
     */
    public ForecastParameters setAsPercentage(boolean isPercentage) {
        this.isPercentage = isPercentage;
        return this;
    }

    /**
     * return true if corresponding series represents percentages else default is
     * returned.
     *
     * @return
     */
    public boolean isPercentage() {
        return isPercentage;
    }

    /**
     * Used to output the results as integers
     *
     * @param reportAsInteger
     */
    public ForecastParameters setReportAsInteger(boolean reportAsInteger) {
        this.reportAsInteger = reportAsInteger;
        return this;
    }

    public boolean reportAsInteger() {
        return reportAsInteger;
    }

    /**
     * Used to suppress negative values as zeros
     *
     * @param suppressNegatives
     */
    public ForecastParameters setSuppressNegatives(boolean suppressNegatives) {
        this.suppressNegatives = suppressNegatives;
        return this;
    }

    /**
     * Whether to suppress negative values as zeros
     *
     * @return
     */
    public boolean isSuppressNegatives() {
        return suppressNegatives;
    }

    public boolean isRetain() {
        return retain;
    }

    public ForecastParameters setRetain(boolean retain) {
        this.retain = retain;
        return this;
    }

    /**
     * return true if data to be differenced to remove a trend component internally.
     *
     * @return
     */
    public boolean isTrendDifferencing() {
        return trendDifferencing;
    }
    
    public ForecastParameters setTrendDifferencing(boolean trendDifferencing) {
        this.trendDifferencing = trendDifferencing;
        return this;
    }
    
    public boolean isAllowUnivariateModel() {
        return allowUnivariateModel;
    }
    
    public ForecastParameters setAllowUnivariateModel(boolean allowUnivariateModel) {
        this.allowUnivariateModel = allowUnivariateModel;
        return this;
    }
    
    public boolean isMultivariate() {
        return isMultivariate;
    }
    
    public ForecastParameters setMultivariate(boolean isMultivariate) {
        this.isMultivariate = isMultivariate;
        return this;
    }
    
    public boolean isAnomalyProfile() {
        return anomalyProfile;
    }
    
    public ForecastParameters setAnomalyProfile(boolean anomalyProfile) {
        this.anomalyProfile = anomalyProfile;
        return this;
    }
    
    public boolean isPopulateConfigurations() {
        return populateConfigurations;
    }
    
    public ForecastParameters setPopulateConfigurations(boolean populateConfigurations) {
        this.populateConfigurations = populateConfigurations;
        return this;
    }
    
    public boolean isSmoothenAnomalies() {
        return smoothenAnomalies;
    }
    
    public ForecastParameters setSmoothenAnomalies(boolean smoothenAnomalies) {
        this.smoothenAnomalies = smoothenAnomalies;
        return this;
    }
    
    protected boolean isPreChecked() {
        return preChecked;
    }
    
    protected void setPreChecked(boolean preChecked) {
        this.preChecked = preChecked;
    }

    /**
     *
     * @return true if forecast will be unlimited.
     */
    public boolean isUnlimitedForecastAllowed() {
        return allowUnlimitedForecast;
    }

    /**
     *
     * @param allowUnlimitedForecast
     * @return
     */
    public ForecastParameters setAllowUnlimitedForecast(boolean allowUnlimitedForecast) {
        this.allowUnlimitedForecast = allowUnlimitedForecast;
        return this;
    }
    
    public int getForecast() {
        return forecast;
    }
    
    /**
     * @param forecast
     * @return
     * @throws MLException
     */
    public ForecastParameters setForecast(int forecast) throws MLException {
        // Both 0 and negative horizons are rejected, which keeps the -1 default distinct from any
        // horizon that was actually requested.
        if (forecast <= 0) {
            throw new MLException(BAD_REQUEST, "4010, Forecast points cannot be less than or equal to zero !", null);
        }
        
        this.forecast = forecast;
        return this;
    }
    
    /**
     * @return The window points
     */
    public int getWindow() {
        return window;
    }
    
    /**
     *
     * @param window
     * @return
     * @throws MLException
     */
    public ForecastParameters setWindow(int window) throws MLException {
        // Check is strictly greater than MIN_LEARNING_SIZE: window 7 throws 4011, window 8 is
        // stored.
        if (window <= MIN_LEARNING_SIZE) {
            throw new MLException(BAD_REQUEST, "4011, Window cannot be less than or equal to minimum learning size (7 points) !", null);
        }
        
        this.window = window;
        return this;
    }
    
    public int getModelCheck() {
        return modelCheck;
    }
    
    /**
     * @param modelCheck
     * @return
     * @throws MLException
     */
    public ForecastParameters setModelCheck(int modelCheck) throws MLException {
        // 0 is allowed; only negative values are rejected.
        if (modelCheck < 0) {
            throw new MLException(BAD_REQUEST, "4117, ModelCheck cannot be less than zero !", null);
        }
        
        this.modelCheck = modelCheck;
        return this;
    }
    
    public int getTrainSplit() {
        return trainSplit;
    }
    
    public void setTrainSplit(int trainSplit) {
        this.trainSplit = trainSplit;
    }
    
    protected int getColumn() {
        return column;
    }
    
    protected ForecastParameters setColumn(int column) {
        this.column = column;
        return this;
    }
    
    public double getStdevCutOff() {
        return stdevCutOff;
    }
    
    /**
     * @param stdevCutOff
     * @return
     * @throws MLException
     */
    public ForecastParameters setStdevCutOff(double stdevCutOff) throws MLException {
        // 0.0 is allowed; a negative cut-off throws 4014 and leaves the previous value.
        if (stdevCutOff < 0.0) {
            throw new MLException(BAD_REQUEST, "4014, staticPercentageCutOff cannot be less than 0.0 !", null);
        }
        
        this.stdevCutOff = stdevCutOff;
        return this;
    }
    /**
     * Optimal Lag for the train series
     *
     * @return
     */
    public Integer getOptimalLag() {
        return optimalLag;
    }

    /**
     * @param optimalLag
     * @return
     */
    public ForecastParameters setOptimalLag(final Integer optimalLag) throws MLException{
        // The boxed argument is unboxed for the comparison, so null throws NullPointerException; 0
        // and negatives throw 4139.
        if (optimalLag > 0) {
            this.optimalLag = optimalLag;
            return this;
        }
        throw new MLException(BAD_REQUEST, "4139, Value of OptimalLag should be greater than 0 !", null);
    }

    /**
    * value of maximum Lag parameter
    * @return
    */
   public Integer getmaxLag() {
       return maxLag;
   }

   /**
    * set value of maximum Lag parameter
    * @param maxLag
    * @return
    */
   public ForecastParameters setMaxLag(final Integer maxLag) throws MLException {
       // As with optimalLag, null fails on unboxing, and values <= 0 throw 4138.
       if (maxLag > 0) {
           this.maxLag = maxLag;
           return this;
       }
       throw new MLException(BAD_REQUEST, "4138, Value of MaxLag should be greater than 0 !", null);
   }
   /**
     * Expected or viable maximum value
     *
     * @return
     */
    public Double getUpperBound() {
        return upperBound;
    }

    /**
     * Sets the viable maximum expected value
     *
     * @param upperBound
     * @return
     */
    public ForecastParameters setUpperBound(final Double upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    /**
     * Expected or viable minimum value
     *
     * @return
     */
    public Double getLowerBound() {
        return lowerBound;
    }

    /**
     * Sets the viable minimum expected value
     *
     * @param lowerBound
     * @return
     */
    public ForecastParameters setLowerBound(final Double lowerBound) {
        this.lowerBound = lowerBound;
        return this;
    }

    public Long getInterval() {
        return interval;
    }

    /**
     * @param interval
     * @throws MLException if the interval is less than 1
     */
    public ForecastParameters setInterval(final long interval) throws MLException {
        // Takes a primitive long, so the field can only move from null to a value of 1 or more,
        // never back to null through this setter.
        if (interval < 1) {
            throw new MLException(BAD_REQUEST, "4015, Interval cannot be less than or equal to zero !", null);
        }

        this.interval = interval;
        return this;
    }
    
    public boolean[] getValidateFrequencies() {
        return validateFrequencies;
    }
    
    public ForecastParameters setValidateFrequencies(final boolean validateFrequencies[]) {
        this.validateFrequencies = validateFrequencies;
        return this;
    }
    
    private void setValidateFrequencies(final JSONArray validateFrequencies) {
        // Each element is read with getString and parsed, so only the text "true" in any case
        // gives true; for example ["true","no"] becomes [true, false].
        final int validationsCount = validateFrequencies.length();
        this.validateFrequencies = new boolean[validationsCount];
        for (int eachValidation = 0; eachValidation < validationsCount; eachValidation++) {
            this.validateFrequencies[eachValidation] = Boolean.parseBoolean(validateFrequencies.getString(eachValidation));
        }
    }
    
    public int[] getFrequencies() {
        return frequencies;
    }

    /**
     * @param frequencies
     * @return
     * @throws MLException
     */
    public ForecastParameters setFrequencies(final int[] frequencies) throws MLException {

        // The negative check runs before the minimum check, so -3 reports 4012 and 1 reports 4013.
        // The first bad element throws, and the stored array stays unchanged.
        for (int eachFrequency : frequencies) {
            if (eachFrequency < 0) {
                throw new MLException(BAD_REQUEST, "4012, Invalid frequency - given is negative !", null);
            }
            if (eachFrequency < MIN_FREQUENCY_ACCEPTED) {
                throw new MLException(BAD_REQUEST, "4013, frequency must be atleast 2 !", null);
            }
        }

        this.frequencies = frequencies;
        return this;
    }

    /**
     * 
     * @param frequencies
     * @return
     * @throws MLException
     */
    public ForecastParameters setInternalFrequencies(final int[] frequencies) throws MLException {
       
        // Stores the array with no range check, so it can hold -1 sentinels or values below
        // MIN_FREQUENCY_ACCEPTED that the public setter would reject.
        this.frequencies = frequencies;
        return this;
    }

    /**
     *
     * @param frequencies
     * @throws MLException
     */
    private void setFrequencies(final JSONArray frequencies) throws MLException {

        // Builds a new array in the field before the loop; if an element fails, the field keeps
        // the partly filled array.
        final int frequenciesCount = frequencies.length();

        this.frequencies = new int[frequenciesCount];
        int eachFrequency = 0;
        String eachFrequencyString = null;
        for (int eachIndex = 0; eachIndex < frequenciesCount; eachIndex++) {
            eachFrequencyString = frequencies.getString(eachIndex);
            // An empty string marks a column with no known frequency and becomes -1; for example
            // ["12","","7"] gives [12, -1, 7].
            if (eachFrequencyString.isEmpty() || eachFrequencyString.equals(null)) {
                eachFrequency = -1;
            } else {
                // Non-numeric text throws NumberFormatException; numeric values go through the
                // same two range checks as setFrequencies(int[]).
                eachFrequency = Integer.parseInt(eachFrequencyString);

                if (eachFrequency < 0) {
                    throw new MLException(BAD_REQUEST, "4012, Invalid frequency - given is negative !", null);
                }
                if (eachFrequency < MIN_FREQUENCY_ACCEPTED) {
                    throw new MLException(BAD_REQUEST, "4013, frequency must be atleast 2 !", null);
                }
            }
            this.frequencies[eachIndex] = eachFrequency;
        }
    }
    
    public ForecastParameters setForecastModels(final ForecastModel[] forecastModels) {
        this.forecastModels = forecastModels;
        return this;
    }
    
    private void setForecastModels(final JSONArray forecastModels) {
        final int modelsSpecified = forecastModels.length();
        this.forecastModels = new ForecastModel[modelsSpecified];
        for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
            // ForecastModel.valueOf throws IllegalArgumentException for any name that is not a
            // constant, so JSON values must match the enum names exactly.
            this.forecastModels[eachModel] = ForecastModel.valueOf(forecastModels.getString(eachModel));
        }
    }
    
    public ForecastModel[] getForecastModels() {
        return forecastModels;
    }

    public HashMap<Integer, int[]> getmultivariateVariableRelationHashMap() {
        return this.multivariateVariableRelationHashMap;
    }
    /**
     *
     * @param multivariateVariableRelationHashMap
     */
    public ForecastParameters setmultivariateVariableRelationHashMap(HashMap<Integer, int[]> multivariateVariableRelationHashMap) {
    /*
      * This hashmap represents the causal relationship between each variable
      * Key represents the column number (0 means first column and so on) whereas value represents the dependent variables
      * Ex: The following map represents, column 0 is dependent on column 1, 2 and 3 and column 1 is dependent on column 2 and 3
      * and column 2 is dependent on 3
      * {"0" : [1,2,3], "1" : [2,3], "2" : [3]}
  */
       if (multivariateVariableRelationHashMap == null)multivariateVariableRelationHashMap = new HashMap<>();
            // A null argument was replaced with an empty map just above, so this setter never
            // stores null; the field is public, though, and can still be assigned directly.
            this.multivariateVariableRelationHashMap = multivariateVariableRelationHashMap;
            return this;
        }



    public STLModel[] getSTLModels() {
        return stlModels;
    }
    
    public ForecastParameters setSTLModels(final STLModel[] stlModels) {
        this.stlModels = stlModels;
        return this;
    }
    
    private void setSTLModels(final String stlModels) {
        // Expects names separated by commas with no spaces, for example "ADDITIVE,COMPETE". A
        // piece with spaces or the wrong case makes valueOf throw IllegalArgumentException.
        final String[] modelStrings = stlModels.split(",");
        final int modelsSpecified = modelStrings.length;
        this.stlModels = new STLModel[modelsSpecified];
        for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
            this.stlModels[eachModel] = STLModel.valueOf(modelStrings[eachModel]);
        }
    }
    
    public ETSParameters[] getETSParameters() {
        return etsParameters;
    }
    
    public ForecastParameters setETSParameters(final ETSParameters[] etsParameters) {
        this.etsParameters = etsParameters;
        return this;
    }
    
    public ARIMAParameters[] getARIMAParameters() {
        return arimaParameters;
    }
    
    public ForecastParameters setARIMAParameters(final ARIMAParameters[] arimaParameters) {
        this.arimaParameters = arimaParameters;
        return this;
    }
    
    public OLSRegressionParameters[] getRegressionParameters() {
        return regressionParameters;
    }
    
    public ForecastParameters setRegressionParameters(final OLSRegressionParameters[] regressionParameters) {
        this.regressionParameters = regressionParameters;
        return this;
    }
    
    public JSONArray getConfigurations() {
        return configurations;
    }
    
    public ForecastParameters setConfigurations(final JSONArray configurations) {
        this.configurations = configurations;
        return this;
    }

    public List<String> getanomalyReplacedQueryPoints() {
        return this.anomalyReplacedQueryPoints;
    }

    public ForecastParameters setanomalyReplacedQueryPoints(final List<String> anomalyReplacedQueryPoints) {
        this.anomalyReplacedQueryPoints = anomalyReplacedQueryPoints;
        return this;
    }

    public String getHolidays() {
        return holidays;
    }

    public ForecastParameters setHolidays(final String holidays) {
        this.holidays = holidays;
        return this;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public ForecastParameters setBusinessHours(final String businessHours) {
        this.businessHours = businessHours;
        return this;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public ForecastParameters setZoneId(final ZoneId zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public boolean isReTrain() {
        return reTrain;
    }

    public ForecastParameters setReTrain(boolean reTrain) {
        this.reTrain = reTrain;
        return this;
    }

    public static Set<String> getParametersName() {
        // Returns the key set of the unmodifiable map, so callers can read the accepted parameter
        // names but cannot change them.
        return PARAMS_SETTER_MAP.keySet();
    }

    public boolean isCalculateFEVD() {
        return calculateFEVD;
    }

    public ForecastParameters setCalculateFEVD(boolean calculateFEVD) {
        this.calculateFEVD = calculateFEVD;
        return this;
    }

    public boolean isDetectLevelShift() {
        return detectLevelShift;
    }

    public ForecastParameters setDetectLevelShift(boolean detectLevelShift) {
        this.detectLevelShift = detectLevelShift;
        return this;
    }

    public boolean isFluctuateForecast() {
        return fluctuateForecast;
    }

    public ForecastParameters setFluctuateForecast(boolean fluctuateForecast) {
        this.fluctuateForecast = fluctuateForecast;
        return this;
    }

    public boolean isAllowAlternateModel() {
        return allowAlternateModel;
    }

    public ForecastParameters setAllowAlternateModel(boolean allowAlternateModel) {
        this.allowAlternateModel = allowAlternateModel;
        return this;
    }

    public boolean isAnomalyProfileOnTrain() {
        return anomalyProfileOnTrain;
    }

    public ForecastParameters setAnomalyProfileOnTrain(boolean anomalyProfileOnTrain) {
        this.anomalyProfileOnTrain = anomalyProfileOnTrain;
        return this;
    }

    public boolean isAllowExponentialVARForecast() {
        return allowExponentialVARForecast;
    }

    public ForecastParameters setAllowExponentialVARForecast(boolean allowExponentialVARForecast) {
        this.allowExponentialVARForecast = allowExponentialVARForecast;
        return this;
    }

    public boolean getMissingDataInfo() {
        return missingDataInfo;
    }

    public ForecastParameters setMissingDataInfo(boolean missingDataInfo) {
        this.missingDataInfo = missingDataInfo;
        return this;
    }

    /**
     * @return the minimum frequency
     */
    public int getMinimumFrequency() {
        return minimumFrequency;
    }

    /**
     * Sets the minimum frequency.
     * 
     * @param minimumFrequency
     * @throws MLException if minimum frequency is less than 7
     */
    public ForecastParameters setMinimumFrequency(final int minimumFrequency) throws MLException {
        // 7 is the lowest value stored; 6 or less throws and leaves the -1 default in place.
        if (minimumFrequency < MIN_FREQUENCY_TO_BE_DETECTED) {
            throw new MLException("Minimum frequency cannot be less than 7 !", null);
        }
        this.minimumFrequency = minimumFrequency;
        return this;
    }
    public JSONObject toJSON() {
        // Most values are written as strings through String.valueOf, so an unset optionalLag
        // becomes the text "null". Arrays use Arrays.toString, giving forms like "[12, 7]" rather
        // than JSON arrays. The raw objects configurations, holidays, businessHours and zoneId are
        // put as they are, and org.json removes a key when its value is null.
        return new JSONObject()
                .put("interdependent", String.valueOf(interdependent))
                .put("isCount", String.valueOf(isCount))
                .put("isPercentage", String.valueOf(isPercentage))
                .put("reportAsInteger", String.valueOf(reportAsInteger))
                .put("suppressNegatives", String.valueOf(suppressNegatives))
                .put("retain", String.valueOf(retain))
                .put("trendDifferencing", trendDifferencing)
                .put("allowUnivariateModel", allowUnivariateModel)
                .put("isMultivariate", isMultivariate)
                .put("anomalyProfile", anomalyProfile)
                .put("populateConfigurations", populateConfigurations)
                .put("smoothenAnomalies", smoothenAnomalies)
                .put("allowUnlimitedForecast", allowUnlimitedForecast)
                .put("forecast", String.valueOf(forecast))
                .put("window", String.valueOf(window))
                .put("modelCheck", String.valueOf(modelCheck))
                .put("stdevCutOff", String.valueOf(stdevCutOff))
                .put("optimalLag", String.valueOf(optimalLag))
                .put("maxLag", String.valueOf(maxLag))
                .put("upperBound", String.valueOf(upperBound))
                .put("lowerBound", String.valueOf(lowerBound))
                .put("interval", String.valueOf(interval))
                .put("validateFrequencies", Arrays.toString(validateFrequencies))
                .put("frequencies", Arrays.toString(frequencies))
                .put("interval", String.valueOf(interval))
                .put("forecastModel", Arrays.toString(forecastModels))
                .put("stlModels", Arrays.toString(stlModels))
                .put("configurations", configurations)
                .put("holidays", holidays)
                .put("businessHours", businessHours)
                .put("zoneId", zoneId);

    }


    /**
     * Per-column model choice. ETS_MODELS, ARIMA_MODELS and REGRESSION_MODELS read raw
     * configuration keys, STL_MODELS reads only STL_MODEL, and BLEND_1 is the default.
     */
    public static enum ForecastModel {

        ARIMA_MODELS, REGRESSION_MODELS, FREQUENCY_DOMAIN_MODEL, STL_MODELS, ETS_MODELS, ENSEMBLE_MODEL, BLEND_1,
        BLEND_2, LEVEL_SHIFT_FORECAST_MODEL
    }

    public static enum STLModel {
        /**
         * COMPETE is the default that preCheckAndPopulateConfigurations gives every column when no
         * STL models are set.
         */
        ADDITIVE, MULTIPLICATIVE, COMPETE;
    };
    
}
