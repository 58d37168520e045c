package com.norvatia.ml.timeseries.forecast;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMA;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.changepointsdetection.ChangePointsDetection;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.multivariateforecast.MultivariateForecast;
import com.norvatia.ml.timeseries.multivariateforecast.MultivariateForecastHandler;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyValidation;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.PostProcess;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.stat.StatUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields besides the static logger; all state moves through method arguments, and above all
 * through the ForecastParameters instance, which many methods here change as they go.
 */
public class ForecastHandler {

    private static final Logger LOGGER = Logger.getLogger(ForecastHandler.class.getName());

    /**
     * Performs time series forecast and/or anomaly profile for the given
     * TimeSeriesData
     *
     * @param data Input series data
     * @param parameters ForecastParameters
     * @return QueryResult (Forecasts, AnomalyProfile, AnomalyProfileOnTrain)
     * @throws MLException on invalid rawdata
     */
    public QueryResult forecast(final TimeSeriesData data, final ForecastParameters parameters) throws MLException {

        // Delegates to the string-row overload with a fresh list built from the rows; the element
        // type is not checked here, and the overload expects each element to be a comma separated
        // string starting with a numeric timestamp.
        return forecast(new ArrayList(data.getList()), parameters);
    }

    /**
     * Performs time series forecast and/or anomaly profile for the given
     * ArrayList of stringified series data Rule 1: Each instant value should be
     * a comma separated stringified dataPoint Example for multi-series :
     * timeStamp,series1,series2 Example for single-series : timeStamp,series
     *
     * @param data input stringified series list
     * @param parameters ForecastParameters
     * @return QueryResult (Forecasts, AnomalyProfile, AnomalyProfileOnTrain)
     * @throws MLException on invalid rawdata
     */
    public QueryResult forecast(ArrayList<String> data, final ForecastParameters parameters) throws MLException {

        // Stays null unless anomaly profiling is on; then it holds the held-out tail rows that the
        // forecast is later compared against.
        ArrayList<String> queryData = null;
        // The two profiling modes are exclusive on this path: asking for the held-out profile and
        // the on-train profile together is rejected before any parsing.
        if (parameters.isAnomalyProfile()) {
            if (parameters.isAnomalyProfileOnTrain()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Anomaly profile cannot be processed !", null);
            }
            int querySize = -1;
            int dataSize = data.size();
            // An unset horizon (-1) holds back a third of the rows and sets the horizon to the
            // same count, so forecast steps line up one-to-one with the query rows. Example: 30
            // rows give a horizon of 10, training rows 1 to 20 and query rows 21 to 30.
            if (parameters.getForecast() == -1) {
                parameters.setForecast(dataSize / 3);
                querySize = dataSize / 3;
            } else {
                querySize = parameters.getForecast();
                // An explicit horizon may not exceed a third of all rows; with 30 rows, 10 is
                // accepted and 11 is rejected.
                if (querySize > dataSize / 3) {
                    throw new MLException(StatusCode.BAD_REQUEST, "Data insufficient - Only " + (dataSize / 3) + " points can be anomaly profiled for the given data ! ", null);
                }
            }
            // The tail is taken before data is reassigned, since both sublists depend on the
            // original dataSize; data then holds only the head, so the size checks below see the
            // training part alone.
            queryData = new ArrayList(data.subList(dataSize - querySize, dataSize));
            data = new ArrayList(data.subList(0, dataSize - querySize));
            LOGGER.log(Level.INFO, "Forecast : AnomalyProfile - True : TrainPoints : {0} ; QueryPoints : {1} ", new Object[]{data.size(), queryData.size()});
        }
        // The minimum is checked after any hold-out, so with profiling the full input must be
        // larger than the minimum by the query count.
        int instants = data.size();
        if (instants < ForecastParameters.MIN_LEARNING_SIZE) {
            throw new MLException(StatusCode.BAD_REQUEST, "4025, Atleast 7 past instants are required to forecast ! ", null);
        }
        // From here the per-series forecast treats the configuration arrays as per-column arrays
        // and reads only the entry at the column set on the parameters, instead of requiring
        // single-entry arrays.
        parameters.setPreChecked(true); //indicates not to repeat checks on a per column basis
        // The column count comes from the first row alone; later rows with a different field count
        // still add one entry per column, each of them null.
        int columnsToForecast = data.get(0).split(",").length - 1;
        if (columnsToForecast < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4026, Invalid format ! Timestamp followed by series is accepted !", null);
        }

        // Only checked when both bounds are given; a single bound passes without comparison.
        if (parameters.getUpperBound() != null && parameters.getLowerBound() != null && (parameters.getUpperBound() < parameters.getLowerBound())) {
            throw new MLException(StatusCode.BAD_REQUEST, "4027, UpperBound can't be less than lowerBound !", null);
        }

        // Needs the column count, because the per-series forecast later indexes
        // getValidateFrequencies(), getFrequencies() and getForecastModels() by column once the
        // precheck flag is set.
        parameters.preCheckAndPopulateConfigurations(columnsToForecast);

        //parsing the rawData and transposing to separate columns
        long currentInterval = 0;
        String[] eachDataPoint = null;
        // Holds one timestamp per row, in row order, including rows whose values are blank, so
        // every column list has the same length as this list.
        ArrayList<Long> timestamps = new ArrayList();
        ArrayList<ArrayList<Double>> separateColumns = new ArrayList();
        // Counts how often each gap between consecutive timestamps occurs. Example: timestamps 0,
        // 60, 120, 240 give {60: 2, 120: 1}.
        HashMap<Long, Integer> intervalFrequencies = new HashMap(); //for interval selection
        for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
            separateColumns.add(new ArrayList());
        }
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            eachDataPoint = data.get(eachInstant).split(",");
            timestamps.add(Long.parseLong(eachDataPoint[0]));
            // The first row has no predecessor, so n rows yield n-1 gaps.
            if (eachInstant != 0) {
                currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);
                if (intervalFrequencies.containsKey(currentInterval)) {
                    intervalFrequencies.put(currentInterval, intervalFrequencies.get(currentInterval) + 1);
                } else {
                    intervalFrequencies.put(currentInterval, 1);
                }
            }
            for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
                // A value is parsed only when the row has exactly the expected field count and the
                // field passes Utils.hasValue; otherwise null is stored, which keeps each column
                // aligned with the timestamps.
                if (eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
                    separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
                } else {
                    separateColumns.get(eachColumn - 1).add(null);
                }
            }
        }
        // A zero gap comes from repeated timestamps and is dropped so it cannot be chosen as the
        // series interval.
        intervalFrequencies.remove(0L);
        // The chosen interval is stored on the parameters; the final singleSeriesForecast call in
        // the per-series forecast uses it instead of recomputing one from its own timestamps.
        parameters.setInterval(RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies));

        JSONArray forecastResults = new JSONArray();
        ArrayList<Forecast> forecastCache = null;
        ArrayList<BasicStatistics> statistics = new ArrayList();
        // Interdependent columns are forecast jointly and returned at once, so per-column error
        // collection and both anomaly profiles are not produced on this path. The horizon defaults
        // to half the rows unless already set, as the held-out branch does.
        if (parameters.isInterdependent()) {
            MultivariateForecast prediction = new MultivariateForecastHandler()
                    .forecast(timestamps, separateColumns, parameters.setForecast(parameters.getForecast() == -1 ? instants / 2 : parameters.getForecast()));
            return new QueryResult().setForecasts(prediction.toJSON());
        }

        Forecast predictions = null;
        JSONArray forecastErrorVariables = null;
        // Zero-based indices of columns whose forecast succeeded; both anomaly profiles visit only
        // these columns.
        List<Integer> forecastValidVariables = new ArrayList();
        ArrayList<String> errorMessageList = null;
        String localizedErrorMessage = null;
        for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
            try {
                // Each column gets its own copies of the timestamps and values; setColumn returns
                // the same parameters object and tells the per-series forecast which per-column
                // configuration entry to read.
                predictions = forecast(new ArrayList(timestamps), new ArrayList(separateColumns.get(eachColumn)), parameters.setColumn(eachColumn));
                // Results are keyed by the 1-based column number, so the first series is "1".
                forecastResults.put(new JSONObject().put(String.valueOf(eachColumn + 1), predictions.toJSON()));
                forecastValidVariables.add(eachColumn);
                LOGGER.log(Level.INFO, "Forecast Variable {0} : IsSeasonal: {1}; HasTrend: {2}; Frequency: {3}; ForecastModel: {4}",
                        new Object[]{Math.addExact(eachColumn, 1), predictions.isSeasonalGivenModel(), predictions.hasTrendGivenModel(),
                            predictions.getFrequency(), predictions.getForecastModel()});
            } catch (MLException exception) {
                // A failing column does not stop the loop: its message takes the place of its
                // forecast under the same key, and the 1-based column number is recorded as an
                // error variable.
                localizedErrorMessage = exception.getLocalizedMessage();
                if (forecastErrorVariables == null) {
                    forecastErrorVariables = new JSONArray();
                    errorMessageList = new ArrayList();
                }
                forecastResults.put(new JSONObject().put(String.valueOf(eachColumn + 1), localizedErrorMessage));
                errorMessageList.add(localizedErrorMessage);
                forecastErrorVariables.put(eachColumn + 1);
                LOGGER.log(Level.INFO, "Forecast Variable {0} : Error Message : {1}", new Object[]{Math.addExact(eachColumn, 1), localizedErrorMessage});
            }
            // A slot is added for every column, failed or not, so cache and statistics entries
            // line up with column indices; slots of failed columns are never read, since profiling
            // only visits forecastValidVariables.
            if (parameters.isAnomalyProfile() || parameters.isAnomalyProfileOnTrain()) {
                if (forecastCache == null) {
                    forecastCache = new ArrayList();
                }
                forecastCache.add(predictions);
                // Blank values are null and are left out of the statistics.
                statistics.add(new BasicStatistics(separateColumns.get(eachColumn).stream()
                        .filter(value -> value != null).mapToDouble(Double::doubleValue).toArray()));
            }
        }
        // The call fails as a whole only when every column failed and either there is one column
        // or all messages are identical; otherwise the messages stay in the result. Example: three
        // columns failing with two different messages return normally with forecastErrorVariables
        // [1, 2, 3].
        if (forecastErrorVariables != null) {
            if (forecastErrorVariables.length() == columnsToForecast) {
                // With every column failed, the first entry is column 1's message, which is the
                // one rethrown.
                final String errorMessage = forecastResults.getJSONObject(0).getString("1");
                if (columnsToForecast == 1) {
                    throw new MLException(StatusCode.BAD_REQUEST, errorMessage, null);

                }
                //check error messages
                if ((int) errorMessageList.stream().distinct().count() == 1) {
                    throw new MLException(StatusCode.BAD_REQUEST, errorMessage, null);
                }
            }
            forecastResults.put(new JSONObject().put("forecastErrorVariables", forecastErrorVariables));
        }
        // Profiling errors of any kind are caught and reported as a message inside the result, so
        // the forecasts already collected are still returned.
        if (parameters.isAnomalyProfile()) {
            JSONArray anomalyProfile = null;
            try {
                // With no successfully forecast column there is nothing to profile, and an empty
                // array is returned under the key.
                if (forecastValidVariables.size() > 0) {
                    anomalyProfile = getAnomalyProfile(forecastCache, statistics, queryData, parameters, forecastValidVariables);
                } else {
                    anomalyProfile = new JSONArray();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "AnomalyProfile : Error Message : {0}", e.getLocalizedMessage());
                anomalyProfile = new JSONArray().put("4144, Could not perform anomaly profile !");
            }
            forecastResults.put(new JSONObject().put("anomalyProfile", anomalyProfile));
        }
        if (parameters.isAnomalyProfileOnTrain()) {
            JSONArray anomalyProfileOnTrain = null;
            try {
                // Receives the full training columns and timestamps, not held-out rows, because
                // this mode profiles the points the model was fitted on.
                if (forecastValidVariables.size() > 0) {
                    anomalyProfileOnTrain = getAnomalyProfileOnTrain(separateColumns, forecastCache, statistics, timestamps, parameters, forecastValidVariables);
                } else {
                    anomalyProfileOnTrain = new JSONArray();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "AnomalyProfileOnTrain : Error Message : {0}", e.getLocalizedMessage());
                anomalyProfileOnTrain = new JSONArray().put("4143, Could not perform anomaly profile on train !");
            }
            forecastResults.put(new JSONObject().put("anomalyProfileOnTrain", anomalyProfileOnTrain));
        }

        // The result array holds one object per column, then optionally forecastErrorVariables,
        // anomalyProfile and anomalyProfileOnTrain, in that order.
        return new QueryResult().setForecasts(forecastResults);
    }

    /**
     * Performs time series forecast with the given configurations for the given
     * timeStamps and timeSeries
     *
     * @param timestamps inputTimeStamps
     * @param timeSeries inputSeries
     * @param parameters forecastParameters
     * @return Forecast
     * @throws MLException on invalid rawdata and/or invalid configuration
     */
    public Forecast forecast(final ArrayList<Long> timestamps, final ArrayList<Double> timeSeries, final ForecastParameters parameters) throws MLException {

        // Runs before any configuration is read, so a series shorter than the minimum learning
        // size fails here whichever model was asked for.
        TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, ForecastParameters.MIN_LEARNING_SIZE);

        boolean[] validateFrequency = null;
        int[] frequency = null;
        final boolean prechecked = parameters.isPreChecked();
        final int column = parameters.getColumn();
        // With the precheck flag, only this column's entries are taken and wrapped as one-element
        // arrays, so the single-entry checks below always pass; without it, the caller's arrays
        // are used directly and must themselves have at most one entry.
        if (prechecked) {
            validateFrequency = new boolean[]{parameters.getValidateFrequencies()[column]};
            frequency = new int[]{parameters.getFrequencies()[column]};
        } else {
            validateFrequency = parameters.getValidateFrequencies();
            frequency = parameters.getFrequencies();
        }
        final int instants = timestamps.size();
        // Unless unlimited forecasting is allowed, the horizon is capped at half the series: 20
        // points allow up to 10 steps. The unset value -1 passes this check and is replaced just
        // below.
        if (!parameters.isUnlimitedForecastAllowed() && parameters.getForecast() > instants / 2) {
            throw new MLException(StatusCode.BAD_REQUEST, "4009,  Only " + (instants / 2) + " points can be forecasted for given dataset !", null);
        }
        // Written to the shared parameters, so in the multi-column loop the first column to reach
        // this fixes the horizon for all later columns.
        if (parameters.getForecast() == -1) {
            parameters.setForecast(instants / 2);
        }
        if (frequency != null && frequency.length > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4030, Only one major frequency is accepted !", null);
        }
        if (validateFrequency != null) {
            if (validateFrequency.length > 1) {
                throw new MLException(StatusCode.BAD_REQUEST, "4031, Only one permission is accepted !", null);
            }
            // Validation only makes sense on a given frequency, so a validate flag without exactly
            // one frequency is rejected.
            if (frequency == null || frequency.length != 1) {
                throw new MLException(StatusCode.BAD_REQUEST, "4032, Validate permission cannot be given when frequency is not specified !", null);
            }
        }

        // pre check input configurations
        ForecastParameters.ForecastModel forecastModel = null;
        ForecastParameters.STLModel[] stlModel = null;
        OLSRegressionParameters[] regressionParameters = null;
        ETSParameters[] etsParameters = null;
        ARIMAParameters[] arimaParameters = null;
        // On the precheck path only the model is taken here; the model-specific arrays stay null,
        // so the conflict checks below do not fire, and per-column values are picked up later from
        // the parameters by column.
        if (prechecked) {
            forecastModel = parameters.getForecastModels()[column];
        } else {
            ForecastParameters.ForecastModel[] forecastModels = parameters.getForecastModels();
            if (forecastModels != null) {
                if (forecastModels.length > 1) {
                    throw new MLException(StatusCode.BAD_REQUEST, "4033, Only one forecast model can be specified !", null);
                }
                forecastModel = forecastModels[0];
            }
            stlModel = parameters.getSTLModels();
            regressionParameters = parameters.getRegressionParameters();
            etsParameters = parameters.getETSParameters();
            arimaParameters = parameters.getARIMAParameters();
        }
        // For an explicit model, each check rejects settings that belong to another model; a
        // non-model array counts as given only when it has exactly one non-null entry.
        if (forecastModel != null) {
            switch (forecastModel) {
                case STL_MODELS:
                    if (stlModel != null && stlModel.length > 1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4034, Only one STL model can be specified !", null);
                    }
                    if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4035, Regression parameters specified for STL model !", null);
                    }
                    if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4036, ETS parameters specified for STL model !", null);
                    }
                    if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4037, ARIMA parameters specified for STL model !", null);
                    }
                    break;
                case ETS_MODELS:
                    if (etsParameters != null && etsParameters.length > 1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4038, Only one set of ETS parameters can be specified !", null);
                    }
                    if (stlModel != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4039, STL model specified for ETS model !", null);
                    }
                    if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4040, Regression parameters specified for ETS model !", null);
                    }
                    if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4041, ARIMA parameters specified for ETS model !", null);
                    }
                    break;
                case ARIMA_MODELS:
                    if (arimaParameters != null && arimaParameters.length > 1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4042, Only one set of ARIMA parameters can be specified !", null);
                    }
                    if (stlModel != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4043, STL model specified for ARIMA model !", null);
                    }
                    if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4044, Regression parameters specified for ARIMA model !", null);
                    }
                    if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4045, ETS parameters specified for ARIMA model !", null);
                    }
                    break;
                case FREQUENCY_DOMAIN_MODEL:
                    if (stlModel != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4046, STL model specified for Frequency domain model !", null);
                    }
                    if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4047, Regression parameters specified for Frequency domain model !", null);
                    }
                    if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4048, ETS parameters specified Frequency domain model !", null);
                    }
                    if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4049, ARIMA parameters specified for Frequency domain model !", null);
                    }
                    break;
                case REGRESSION_MODELS:
                    if (regressionParameters != null && regressionParameters.length > 1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4050, Only one set of regression parameters can be specified !", null);
                    }
                    // Regression runs without a season, so any frequency other than -1 is
                    // rejected.
                    if (frequency != null && frequency[0] != -1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4051, Cannot specify frequency for Regression model !", null);
                    }
                    if (stlModel != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4052, STL model specified for Regression model !", null);
                    }
                    if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4053, ETS parameters specified for Regression model !", null);
                    }
                    if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4054, ARIMA parameters specified for Regression model !", null);
                    }
                    break;
                // Covers every model not listed above, such as the blend, level-shift and
                // combination flows; here any non-null settings array is rejected, even one
                // holding only nulls.
                default:
                    if (stlModel != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                    }
                    if (etsParameters != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                    }
                    if (arimaParameters != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                    }
                    if (regressionParameters != null) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4024, Model level configurations not accepted for predesigned Combination Flows !", null);
                    }
            }
        } else {
            // With no model named, model-specific settings are refused, and each message asks for
            // the model those settings belong to.
            if (stlModel != null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4055, Confirm forecast model as STL_MODELS !", null);
            }
            if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4056, Confirm forecast model as ETS_MODELS !", null);
            }
            if (regressionParameters != null && regressionParameters.length == 1 && regressionParameters[0] != null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4057, Confirm forecast model as REGRESSION_MODELS !", null);
            }
            if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4058, Confirm forecast model as ARIMA_MODELS !", null);
            }
        }
        Forecast predictions = null;
        double[] levelSmoothenedRefinedSeries, levelSmoothenedEstimates;

        // Shallow copies taken before the level-shift branch, which hands the original lists to
        // change point detection; the final singleSeriesForecast call below always works on these
        // copies.
        ArrayList<Long> time = (ArrayList<Long>) timestamps.clone();
        ArrayList<Double> series = (ArrayList<Double>) timeSeries.clone();


        // Level-shift handling either returns a finished forecast for non-seasonal data or falls
        // through to the normal path below, possibly with a changed model, frequency and validate
        // flag.
        if (parameters.isDetectLevelShift()) {

            try {
                boolean isDataSeasonal = false;
                int originalSeriesLength = timestamps.size();
                FrequencyDomainOperations fDomain = null;

                // Without an explicit model, the level-shift model is used and the data is taken
                // as non-seasonal without testing.
                if (forecastModel == null) {
                    forecastModel = ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL;
                    isDataSeasonal = false;
                } else if (forecastModel != ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) {

                    // The refined series is built from a clone of the values, so the seasonality
                    // test below does not touch the list later passed to change point detection.
                    RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, (ArrayList<Double>) timeSeries.clone(),
                            RefineTimeSeries.mostRecurrentLeastInterval(timestamps), parameters.isSmoothenAnomalies(),
                            parameters.getMissingDataInfo());
                    int[] stlFrequency = {-1};
                    boolean isSeasonal = false;

                    // No usable frequency was given, so one is detected on the refined series,
                    // detrended first when a trend is found; the detected value replaces frequency
                    // for the rest of this method.
                    if (frequency == null || frequency.length == 0 || frequency[0] == -1) {
                        TrendHandler trendHandler = new TrendHandler(refinedTimeSeries.getSeries());
                        boolean hasTrend = trendHandler.isTrendDetected();
                        fDomain = hasTrend ? new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false)
                                : new FrequencyDomainOperations(refinedTimeSeries.getSeries(), false);
                        isSeasonal = fDomain.isSeasonal();
                        stlFrequency[0] = fDomain.getTopValidFrequency(parameters.getMinimumFrequency() == -1 ? ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED : parameters.getMinimumFrequency());
                        frequency = stlFrequency;

                        // Validation is switched off because the frequency was just detected. When
                        // the array came straight from the parameters, that is without the
                        // precheck flag, this write changes the parameters' own array.
                        if (validateFrequency != null && validateFrequency.length == 1) {
                            validateFrequency[0] = false;
                        } else {
                            validateFrequency = new boolean[]{false};
                        }
                    } else {
                        stlFrequency = frequency;
                        isSeasonal = true;  // considering the input as seasonal if frequency is input from client
                    }

                    // Seasonality is confirmed only when the STL seasonality strength, rounded to
                    // three decimals, reaches the level-shift threshold; a weaker pattern sends
                    // the data down the non-seasonal level-shift route.
                    if (isSeasonal) {
                        StlDecomposition stl = new StlDecomposition(stlFrequency[0]);
                        StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries());
                        double seasonalityStrength = MathUtils.threeDecimalFormat(STLDecomposition.ComputeSeasonalityStrength(stlComponents));
                        if (seasonalityStrength < ForecastParameters.LEVEL_SHIFT_SEASONALITY_THRESHOLD) { //seasonalityThreshold - 0.525
                            isDataSeasonal = false;
                        } else {
                            isDataSeasonal = true;
                        }
                    } else {
                        isDataSeasonal = false;
                    }
                }

                // Any positive frequency is refused for the level-shift model; a missing one
                // becomes -1 with validation off.
                if (forecastModel == ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) {
                    if (frequency == null || frequency.length == 0) {
                        frequency = new int[]{-1};
                        validateFrequency = new boolean[]{false};
                    } else if (frequency[0] > 0) {
                        throw new MLException(StatusCode.BAD_REQUEST,
                                "4140, Level Shift Forecast Model does not accept frequency", null);
                    }
                }

                // Only data judged non-seasonal takes the level-shift forecast; seasonal data
                // skips this block and continues with the normal path.
                if (!isDataSeasonal) {
                    ChangePointsDetection changePointsDetection = new ChangePointsDetection();
                    // The call's only channel into the forecast below is the timestamps and
                    // timeSeries lists, which are passed on next; the copies kept for the normal
                    // path are not given to it.
                    changePointsDetection.levelShiftSmoothenedSeries(timestamps, timeSeries);

                    // Runs with validation on and no frequency (-1), and with an interval computed
                    // from these timestamps rather than the stored one. Each model setting takes
                    // the single-entry array first, then the parameters' per-column entry, then a
                    // default (COMPETE or a new parameter object).
                    predictions = singleSeriesForecast(timestamps, timeSeries, RefineTimeSeries.mostRecurrentLeastInterval(timestamps),
                            true, parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo(),
                            parameters.getForecast(), -1,
                            parameters.getMinimumFrequency(), parameters.isDetectLevelShift(),
                            forecastModel,
                            stlModel != null && stlModel.length != 0 ? stlModel[0]
                            : (parameters.getSTLModels() != null && parameters.getSTLModels()[column] != null
                            ? parameters.getSTLModels()[column]
                            : ForecastParameters.STLModel.COMPETE),
                            regressionParameters != null && regressionParameters.length != 0 && regressionParameters[0] != null ? regressionParameters[0]
                            : (parameters.getRegressionParameters() != null && parameters.getRegressionParameters()[column] != null
                            ? parameters.getRegressionParameters()[column]
                            : new OLSRegressionParameters()),
                            etsParameters != null && etsParameters.length != 0 && etsParameters[0] != null ? etsParameters[0]
                            : (parameters.getETSParameters() != null && parameters.getETSParameters()[column] != null
                            ? parameters.getETSParameters()[column]
                            : new ETSParameters()),
                            arimaParameters != null && arimaParameters.length != 0 && arimaParameters[0] != null ? arimaParameters[0]
                            : (parameters.getARIMAParameters() != null && parameters.getARIMAParameters()[column] != null
                            ? parameters.getARIMAParameters()[column]
                            : new ARIMAParameters()));

                    // Estimates cover the fitted history followed by the horizon, so the last
                    // getForecast() values are the forecast. Example: 20 fitted points and 5 steps
                    // give estimates 20 to 24.
                    double[] estimates = predictions.getEstimates();
                    double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);
                    // postProcess runs only when a clamp, rounding or bound option is set;
                    // otherwise the raw tail is stored.
                    if (!parameters.isSuppressNegatives() && !parameters.isCount() && !parameters.isPercentage()
                            && !parameters.reportAsInteger() && parameters.getUpperBound() == null && parameters.getLowerBound() == null) {
                        predictions.setForecast(parameters, forecasts);
                    } else {
                        double[] postprocessedForecast = postProcess(forecasts,
                                new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(),
                                forecastModel, parameters);
                        predictions.setForecast(parameters, postprocessedForecast);
                    }
                    levelSmoothenedRefinedSeries = predictions.getRefinedSeries();
                    levelSmoothenedEstimates = predictions.getEstimates();
                    // Refined series and estimates are copied to the end of arrays sized from the
                    // original length, leaving zeros in front. Example: 30 original points, 28
                    // refined and 5 steps give 2 leading zeros in both arrays, totalling 30 and 35
                    // values.
                    double[] refinedSeries = new double[originalSeriesLength];
                    double[] finalEstimates = new double[originalSeriesLength + predictions.getForecast().length()];
                    System.arraycopy(levelSmoothenedEstimates, 0, finalEstimates,
                            finalEstimates.length - levelSmoothenedEstimates.length, levelSmoothenedEstimates.length);
                    System.arraycopy(levelSmoothenedRefinedSeries, 0, refinedSeries,
                            refinedSeries.length - levelSmoothenedRefinedSeries.length, levelSmoothenedRefinedSeries.length);
                    predictions.setHistoricalData(refinedSeries);
                    predictions.setEstimates(finalEstimates);

                    // Returns before the performance indicator post-processing that the normal
                    // path applies at its end.
                    return predictions;
                }
            } catch (MLException e) {
                // A level-shift failure is rethrown as a server error unless alternate models are
                // allowed; then the normal path below runs, keeping any model, frequency and
                // validate flag set inside the branch.
                if (!parameters.isAllowAlternateModel()) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getLocalizedMessage(), e);
                }
            }
        }

        // With no model named and no level-shift route taken, the default combination flow runs.
        forecastModel = forecastModel == null ? ForecastParameters.DEFAULT_MODEL_COMBO : forecastModel;
        // Uses the stored interval when the string-row overload has set one, else the most
        // recurrent gap here; validation defaults to on, and frequency to -1, when no value is
        // given.
        predictions = singleSeriesForecast(time, series, parameters.getInterval() == null
                ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) : parameters.getInterval(),
                validateFrequency != null && validateFrequency.length == 1 ? validateFrequency[0] : true,
                parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo(),
                parameters.getForecast(),
                frequency != null && frequency.length != 0 ? frequency[0] : -1,
                parameters.getMinimumFrequency(), parameters.isDetectLevelShift(), forecastModel,
                stlModel != null && stlModel.length != 0 ? stlModel[0]
                : (parameters.getSTLModels() != null && parameters.getSTLModels()[column] != null
                ? parameters.getSTLModels()[column]
                : ForecastParameters.STLModel.COMPETE),
                regressionParameters != null && regressionParameters.length != 0 && regressionParameters[0] != null ? regressionParameters[0]
                : (parameters.getRegressionParameters() != null && parameters.getRegressionParameters()[column] != null
                ? parameters.getRegressionParameters()[column]
                : new OLSRegressionParameters()),
                etsParameters != null && etsParameters.length != 0 && etsParameters[0] != null ? etsParameters[0]
                : (parameters.getETSParameters() != null && parameters.getETSParameters()[column] != null
                ? parameters.getETSParameters()[column]
                : new ETSParameters()),
                arimaParameters != null && arimaParameters.length != 0 && arimaParameters[0] != null ? arimaParameters[0]
                : (parameters.getARIMAParameters() != null && parameters.getARIMAParameters()[column] != null
                ? parameters.getARIMAParameters()[column]
                : new ARIMAParameters()));
        double[] estimates = predictions.getEstimates();
        // Example: 40 estimates with a 10-step horizon give forecasts from estimates 30 to 39.
        double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length);

        if (!parameters.isSuppressNegatives() && !parameters.isCount() && !parameters.isPercentage()
                && !parameters.reportAsInteger() && parameters.getUpperBound() == null && parameters.getLowerBound() == null) {
            predictions.setForecast(parameters, forecasts);
        } else {
            double[] postprocessedForecast = postProcess(forecasts,
                    new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(),
                    forecastModel, parameters);
            predictions.setForecast(parameters, postprocessedForecast);
        }
        // Adjusts the fit's performance indicators to the same reporting options before returning.
        predictions.setPerformanceIndicators(PostProcess.postProcessPerformanceIndicators(predictions.getPerformanceIndicators(), parameters));
        return predictions;
    }

    /**
     * Refines the raw series, detects a trend, settles whether and with which frequency the series
     * is seasonal, handles constant series, then runs model and adds trend, seasonality, timing
     * and history details to its result. The frequency argument is -1 when none is known.
     */
    public Forecast singleSeriesForecast(final ArrayList<Long> timestamps, final ArrayList<Double> timeSeries, final long interval,
            final boolean validateFrequency, final boolean smoothenAnomalies, final boolean missingDataInfo, final int forecastPoints, int frequency,
            final int minimumFrequency, final boolean isDetectLevelShift, ForecastParameters.ForecastModel forecastModel, ForecastParameters.STLModel stlModel,
            final OLSRegressionParameters regressionParameters, final ETSParameters etsParameters,
            final ARIMAParameters arimaParameters) throws MLException {

        // Time, the dummy time axis and the refined values come from one refinement, so they share
        // a length; dummyTime is the x axis for regression and STL fits.
        RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, timeSeries, interval, smoothenAnomalies, missingDataInfo);
        long[] time = refinedTimeSeries.getTime();
        double dummyTime[] = refinedTimeSeries.getDummyTime();
        double series[] = refinedTimeSeries.getSeries();

        // Forecast timestamps continue from this last refined timestamp in steps of the interval.
        long lastTimestamp = time[time.length - 1];
        final int instants = series.length;
        final TrendHandler trendHandler = new TrendHandler(series);
        boolean hasTrend = trendHandler.isTrendDetected();
        FrequencyDomainOperations fDomain = null;

        // A frequency other than -1 means the caller gave one, which is what externalFrequency
        // records.
        boolean isSeasonal = frequency != -1;
        boolean externalFrequency = isSeasonal;
        boolean findFrequency = false;

        // With level-shift detection on and validation off, a given frequency is not treated as
        // external, so the "frequency not applicable" and "validated as non-seasonal" checks keyed
        // on it do not apply.
        if (externalFrequency && isDetectLevelShift && !validateFrequency) {
            externalFrequency = false;
        }

        int configuredFrequency = frequency;
        // when validation is allowed, the given frequency is checked and a new one is detected if needed
        if (validateFrequency) {
            // case 1 - no frequency is given
            if (frequency == -1) {
                findFrequency = true;
            } // case 2 - frequency is invalid, as no two seasons are available
            else if ((frequency * 2) >= instants) {
                findFrequency = true;
            } // case 3 - frequency fails validation against the series
            else if (!FrequencyValidation.isFrequencyValid(series, frequency)) {
                findFrequency = true;
            } else { // no need find new frequency
                isSeasonal = true;
            }
            // looking for the new frequency
            if (findFrequency) {
                // The search runs on the detrended series when a trend was found, using the
                // minimum frequency given; this fDomain is later handed to model.
                fDomain = hasTrend
                        ? new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false, minimumFrequency)
                        : new FrequencyDomainOperations(series, false, minimumFrequency);
                isSeasonal = fDomain.isSeasonal();
                frequency = fDomain.getTopValidFrequency(minimumFrequency == -1 ? ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED : minimumFrequency);
                // A top frequency of 0 means none was found: fatal when the caller gave a
                // frequency, otherwise the series becomes non-seasonal with -1.
                if (frequency == 0) { // error condition
                    if (externalFrequency) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
                    }
                    frequency = -1;
                    isSeasonal = false;
                }
                // Records the frequency actually in use, so the reported configured frequency
                // reflects a replacement found by the search.
                configuredFrequency = frequency;
            }
        } else { //frequency is given by the user as part of forecastParameters
            // A given, unvalidated frequency needs more than two full seasons: 7 with 14 points
            // fails because 14 >= 14, while 7 with 15 points passes. -1 always passes, as -2 is
            // below any length.
            if ((frequency * 2) >= instants) {
                throw new MLException(StatusCode.BAD_REQUEST, "4059, Incompatible frequency - more than 2 seasons must be available !", null);
            }
        }
        // A constant series never gets a trend; unless the caller gave the frequency, it is also
        // set to 1 and non-seasonal.
        boolean isZeroVariance = new BasicStatistics(series).isZeroVariance();
        if (isZeroVariance) {
            if (!externalFrequency) {
                configuredFrequency = 1;
                frequency = 1;
                isSeasonal = false;
            }
            hasTrend = false;
        }

        //forecasting by various models
        Forecast forecastResult = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints,
                externalFrequency, frequency, lastTimestamp, interval, forecastModel, stlModel,
                regressionParameters, etsParameters, arimaParameters, fDomain)
                .setHasTrend(hasTrend)
                .setTrendDirection(trendHandler.getTrendDirection())
                .setTrendStrength(trendHandler.getTrendStrength())
                .setIsSeasonal(isSeasonal)
                .setLastTimestamp(lastTimestamp)
                .setInterval(interval)
                .setHistoricalData(MathUtils.fourDecimalFormat(series));
        // The configured frequency is reported only when the chosen model used seasonality, else
        // -1; a constant series is marked non-seasonal even when a frequency was given.
        forecastResult.setFrequencyConfigured(forecastResult.isSeasonalGivenModel() ? configuredFrequency : -1).setIsSeasonal(isZeroVariance ? false : isSeasonal).setZeroVariance(isZeroVariance);
        return forecastResult;
    }

    // forecasting by various models
    protected Forecast model(double[] dummyTime, double[] series, boolean hasTrend, boolean isSeasonal, int forecastPoints,
            boolean externalFrequency, int frequency, long lastTimestamp, long interval, ForecastParameters.ForecastModel forecastModel,
            ForecastParameters.STLModel stlModel, OLSRegressionParameters regressionParameters, ETSParameters etsParameters,
            ARIMAParameters arimaParameters, FrequencyDomainOperations fDomain) throws MLException {

        // Dispatches on the model; the single-model cases rewrap a failure as a server error that
        // keeps its message, while blend and combination cases run several fits and keep one.
        final int instants = series.length;
        switch (forecastModel) {
            case STL_MODELS:
                final BasicStatistics basicStatisticsSTL = new BasicStatistics(series);
                // A constant series gets a flat forecast at its mean instead of an STL fit.
                if (basicStatisticsSTL.isZeroVariance()) { // near best effort forecast
                    return naiveForecast(basicStatisticsSTL.getMean(), series.length, forecastPoints, externalFrequency,
                            lastTimestamp, interval, forecastModel, stlModel, etsParameters);
                }

                // Rejects a frequency of 0 or one whose two seasons exceed the series: 12 with 20
                // points fails because 24 > 20.
                if (frequency == 0 || (frequency * 2) > instants) {
                    throw new MLException(StatusCode.BAD_REQUEST, "4060, STL model inappropriate when series is non-seasonal ! ", null);
                }

                STLDecomposition stl = new STLDecomposition(instants, frequency);

                // ADDITIVE and MULTIPLICATIVE force that STL variant; any other STL setting takes
                // the better of the two.
                switch (stlModel) {
                    case ADDITIVE:
                        try {
                            return stl.additiveModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                        } catch (MLException aE) {
                            // Any error from the fit, including a bad request, leaves this method
                            // as an internal server error with the same message.
                            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, aE.getLocalizedMessage(), aE);
                        }

                    case MULTIPLICATIVE:
                        try {
                            return stl.multiplicativeModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                        } catch (MLException mE) {
                            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, mE.getLocalizedMessage(), mE);
                        }

                    default:
                        try {
                            return stl.bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                        } catch (MLException cE) {
                            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, cE.getLocalizedMessage(), cE);
                        }
                }

            case ETS_MODELS:
                try {
                    final BasicStatistics basicStatisticsETS = new BasicStatistics(series);
                    // As with STL, a constant series is answered with a flat mean forecast instead
                    // of an ETS fit.
                    if (basicStatisticsETS.isZeroVariance()) { // near best effort forecast
                        return naiveForecast(basicStatisticsETS.getMean(), series.length, forecastPoints, externalFrequency,
                                lastTimestamp, interval, forecastModel, stlModel, etsParameters);
                    }
                    return etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters);
                } catch (MLException etsE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, etsE.getLocalizedMessage(), etsE);
                }

            case ARIMA_MODELS:
                try {

                    // Two conflicts are refused: an explicit differencing order together with
                    // trend differencing, and explicit AR or MA orders under the HK strategy.
                    // These bad requests are rewrapped as server errors by the catch below.
                    if (arimaParameters.getSimpleARIMAControls() != null) {
                        if (arimaParameters.getSimpleARIMAControls().getOrderForDifferencing() != null
                                && arimaParameters.isTrendDifferencing()) {
                            throw new MLException(StatusCode.BAD_REQUEST, "4141, Should not provide order for Differencing(d), when trendDifferencing is set to True !", null);
                        }
                        if (arimaParameters.getOptimizationStrategy().equals(ARIMAParameters.OptimizationStrategy.HK_Algorithm)
                                && (arimaParameters.getSimpleARIMAControls().getOrderForAutoRegression() != null
                                || arimaParameters.getSimpleARIMAControls().getOrderForMovingAverage() != null)) {
                            throw new MLException(StatusCode.BAD_REQUEST, "4142, Should not provide orders for AR and MA, when optimization strategy is HK_Algorithm",
                                    null);
                        }
                    }

                    return arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters);
                } catch (MLException arimaE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, arimaE.getLocalizedMessage(), arimaE);
                }
            case FREQUENCY_DOMAIN_MODEL:
                try {
                    // The fDomain from the frequency search is passed on, but fDomainForecast
                    // replaces it with its own.
                    return fDomainForecast(series, fDomain, frequency, forecastPoints, lastTimestamp, interval);
                } catch (MLException fE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, fE.getLocalizedMessage(), fE);
                }
            case REGRESSION_MODELS:
                try {
                    LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = regressionParameters.getRegressionModels();
                    // A constant series with no regression model chosen is fitted as linear.
                    if (new BasicStatistics(series).isZeroVariance() && (regressionModels == null || regressionModels.isEmpty())) {
                        regressionParameters.setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR);
                    }
                    // Not marked as an ensemble call, so the low-data restriction to
                    // non-polynomial models does not apply.
                    return regressionForecast(dummyTime, series, regressionParameters, false, frequency, forecastPoints, lastTimestamp, interval);
                } catch (MLException nE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, nE.getLocalizedMessage(), nE);
                }

            //Blend flows
            //blend flow one - regression - stl
            case BLEND_1:
                // Compares a linear regression against additive STL; a model that fails is
                // skipped, and the lower RMSEForComparison wins.
                ForecastParameters.ForecastModel[] competeModels = new ForecastParameters.ForecastModel[2];
                competeModels[0] = ForecastParameters.ForecastModel.REGRESSION_MODELS;
                competeModels[1] = ForecastParameters.ForecastModel.STL_MODELS;
                // Forces linear regression and additive STL on the objects passed in, whatever was
                // configured.
                regressionParameters.setRegressionModels(OLSRegressionParameters.LINEAR_MODEL);
                stlModel = ForecastParameters.STLModel.ADDITIVE;
                Forecast modelForecast = null, bestModelForecast = null;
                try {
                    bestModelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints,
                            externalFrequency, frequency, lastTimestamp, interval, competeModels[0], stlModel,
                            regressionParameters, etsParameters, arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), fDomain);
                } catch (MLException e) {
                    //ignore
                }
                for (int eachModel = 1; eachModel < competeModels.length; eachModel++) {
                    try {
                        modelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints,
                                externalFrequency, frequency, lastTimestamp, interval, competeModels[eachModel], stlModel,
                                regressionParameters, etsParameters, arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), fDomain);

                        // Replaces the regression result only when STL has a strictly lower
                        // RMSEForComparison, so a tie keeps regression.
                        if (bestModelForecast == null || modelForecast.getPerformanceIndicators().getRMSEForComparison()
                                < bestModelForecast.getPerformanceIndicators().getRMSEForComparison()) {
                            bestModelForecast = modelForecast;
                        }

                    } catch (MLException e) {
                        //ignore
                    }
                }
                // Both fits failed, so there is nothing to return.
                if (bestModelForecast == null) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
                }
                return bestModelForecast;

            //blend flow two - stl and arima
            case BLEND_2:
                // Runs STL and ARIMA, keeps the one that succeeded, and when both succeed, prefers
                // the one whose forecast does not explode in variance before comparing
                // RMSEForComparison.
                final ForecastParameters.ForecastModel[] competeModelsBlendTwo = new ForecastParameters.ForecastModel[2];
                competeModelsBlendTwo[0] = ForecastParameters.ForecastModel.STL_MODELS;
                competeModelsBlendTwo[1] = ForecastParameters.ForecastModel.ARIMA_MODELS;
                final Forecast[] blendTwo = new Forecast[2];
                double trainMean, trainVariance, stlMean, stlVariance, arimaMean, arimaVariance;
                double stlForecast[], arimaForecast[];
                Forecast bestForecastModelBlendTwo = null;
                for (int eachModel = 0; eachModel < competeModelsBlendTwo.length; eachModel++) {
                    try {
                        blendTwo[eachModel] = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints,
                                externalFrequency, frequency, lastTimestamp, interval, competeModelsBlendTwo[eachModel], stlModel,
                                regressionParameters, etsParameters, arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), fDomain);
                    } catch (MLException e) {
                        //ignore
                    }
                }
                if (blendTwo[0] == null && blendTwo[1] == null) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
                }
                if (blendTwo[0] == null && blendTwo[1] != null) {
                    bestForecastModelBlendTwo = blendTwo[1];
                } else if (blendTwo[1] == null && blendTwo[0] != null) {
                    bestForecastModelBlendTwo = blendTwo[0];
                } else {
                    // Both estimate arrays are read from index series.length, taking the horizon
                    // values that follow the fitted history.
                    stlForecast = Arrays.copyOfRange(blendTwo[0].getEstimates(), series.length, series.length + forecastPoints);
                    arimaForecast = Arrays.copyOfRange(blendTwo[1].getEstimates(), series.length, series.length + forecastPoints);
                    trainMean = StatUtils.sum(series) / series.length;
                    stlMean = StatUtils.sum(stlForecast) / stlForecast.length;
                    arimaMean = StatUtils.sum(arimaForecast) / arimaForecast.length;
                    trainVariance = variance(series, trainMean);
                    stlVariance = variance(stlForecast, stlMean);
                    arimaVariance = variance(arimaForecast, arimaMean);
                    // A forecast is treated as exploding when its sample variance is not finite or
                    // exceeds 1.9 times the training variance. Example: training variance 10 gives
                    // a threshold of 19; STL forecast variance 25 and ARIMA 8 mark only STL, so
                    // ARIMA is returned.
                    final double seriesVarianceThreshold = 1.9 * trainVariance;
                    // filter models to choose the final model
                    final boolean isSTLExponential = !Double.isFinite(stlVariance) || stlVariance > seriesVarianceThreshold;
                    final boolean isARIMAExponential = !Double.isFinite(arimaVariance) || arimaVariance > seriesVarianceThreshold;
                    // When both or neither explode, the lower RMSEForComparison wins. A one-step
                    // horizon gives NaN variance for both, so this comparison always decides it.
                    if ((isSTLExponential && isARIMAExponential) || (!isARIMAExponential && !isSTLExponential)) {
                        bestForecastModelBlendTwo = blendTwo[0].getPerformanceIndicators().getRMSEForComparison()
                                < blendTwo[1].getPerformanceIndicators().getRMSEForComparison()
                                ? blendTwo[0] : blendTwo[1];
                    } else if (isARIMAExponential) {
                        return blendTwo[0];
                    } else {
                        return blendTwo[1];
                    }
                }
                return bestForecastModelBlendTwo;

            case LEVEL_SHIFT_FORECAST_MODEL:
                try {
                    // The level-shift model is non-seasonal ARIMA with the HK strategy and no
                    // trend differencing, set on the passed parameters before fitting.
                    arimaParameters.setDoSeasonalARIMA(false)
                            .setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm)
                            .setTrendDifferencing(false);
                    return arimaForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, isSeasonal, frequency, arimaParameters);
                } catch (MLException lsfmE) {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, lsfmE.getLocalizedMessage(), lsfmE);
                }

            //combination model flow
            default:
                // Builds up to three candidates chosen by trend and seasonality, then returns the
                // one with the smallest RMSEForComparison; a candidate that failed stays null and
                // is left out.
                Double rmse1, rmse2, rmse3;
                Forecast modelForecast1 = null, modelForecast2 = null, modelForecast3 = null;
                if (hasTrend) {
                    if (isSeasonal) {
                        //ets handling trend and seasonality
                        try {
                            // ETS first tries the combined trend-and-seasonal models at the series
                            // frequency; when it fails, STL takes the second slot, and regression
                            // takes it when STL fails too.
                            modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency,
                                    frequency, etsParameters.setFrequency(frequency).setModels(ETSParameters.getCombinedModels()));
                        } catch (Exception etsE1) {
                            try {
                                modelForecast2 = (new STLDecomposition(instants, frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                            } catch (Exception stlE1) {
                                //fall into regression best effort
                                modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                            }
                        }
                        // When ETS succeeded, the second slot is still filled, by STL or, failing
                        // that, by regression.
                        if (modelForecast2 == null) {
                            try {
                                modelForecast2 = (new STLDecomposition(instants, frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                            } catch (Exception stlE2) {
                                //fall into regression best effort
                                modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                            }
                        }
                        // best effort model
                        modelForecast3 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);

                    } else { //cannot call stl
                        // STL needs seasonality, so only pure trend ETS models and regression
                        // compete here, and the third slot stays empty.
                        try {
                            modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency,
                                    frequency, etsParameters.setFrequency(0).setModels(ETSParameters.getPureTrendModels()));
                        } catch (Exception etsE2) {
                            //fall into regression best effort
                            modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                        }
                        if (modelForecast2 == null) {
                            //best effort
                            modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                        }
                    }
                } else if (isSeasonal) {
                    try {
                        // Seasonal without trend: pure seasonal ETS models first, then STL with
                        // regression as its fallback, then a polynomial regression as third
                        // candidate.
                        modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency,
                                frequency, etsParameters.setFrequency(frequency).setModels(ETSParameters.getPureSeasonalModels()));
                    } catch (Exception etsE3) {
                        try {
                            modelForecast2 = (new STLDecomposition(instants, frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                        } catch (Exception stlE3) {
                            modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                        }
                    }
                    if (modelForecast2 == null) {
                        try {
                            modelForecast2 = (new STLDecomposition(instants, frequency)).bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
                        } catch (Exception stlE4) {
                            modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                        }
                    }
                    // best effort polynomial model
                    modelForecast3 = regressionForecast(dummyTime, series, regressionParameters.setRegressionModel(OLSRegressionParameters.RegressionModel.POLYNOMIAL), true, frequency, forecastPoints, lastTimestamp, interval);
                } else { //non-seasonal
                    try {
                        // Non-seasonal without trend: simple exponential smoothing, regression,
                        // and ARIMA under the HK strategy without trend differencing; an ARIMA
                        // failure is not caught here.
                        modelForecast1 = etsForecast(series, forecastPoints, lastTimestamp, interval, externalFrequency, frequency, etsParameters.setFrequency(0).setModels(new ETSParameters.ETSModel[]{ETSParameters.ETSModel.SIMPLE_ES}));
                    } catch (Exception etsE4) {
                        //best effort
                        modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                    }
                    if (modelForecast2 == null) {
                        modelForecast2 = regressionForecast(dummyTime, series, regressionParameters, true, frequency, forecastPoints, lastTimestamp, interval);
                    }
                    modelForecast3 = arimaForecast(series, forecastPoints, lastTimestamp, interval,
                            externalFrequency, isSeasonal, frequency,
                            arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm));
                }
                rmse1 = modelForecast1 != null ? modelForecast1.getPerformanceIndicators().getRMSEForComparison() : null;
                rmse2 = modelForecast2 != null ? modelForecast2.getPerformanceIndicators().getRMSEForComparison() : null;
                rmse3 = modelForecast3 != null ? modelForecast3.getPerformanceIndicators().getRMSEForComparison() : null;
                if (rmse1 != null) {
                    if (rmse2 != null) {
                        if (rmse3 != null) {
                            // Ties go to the later candidate because every comparison is strict.
                            // Example: RMSEs 2.0, 2.0 and 3.0 return the second forecast, since
                            // 2.0 < 2.0 is false and 2.0 < 3.0 is true.
                            return (rmse1 < (rmse2 < rmse3 ? rmse2 : rmse3)) ? modelForecast1
                                    : (rmse2 < rmse3 ? modelForecast2 : modelForecast3);

                        } else {
                            return (rmse1 < rmse2 ? modelForecast1 : modelForecast2);
                        }
                    } else {
                        return modelForecast1;
                    }
                } else if (rmse2 != null) {
                    if (rmse3 != null) {
                        return rmse2 < rmse3 ? modelForecast2 : modelForecast3;
                    } else {
                        return modelForecast2;
                    }
                } else if (rmse3 != null) {
                    return modelForecast3;
                } else {
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
                }
        }
    }

    /**
     * Builds a flat forecast at the mean over history and horizon, with frequency 1; its
     * performance indicators compare the first historicalPoints flat values with the whole flat
     * array, so history residuals are zero.
     */
    private Forecast naiveForecast(final double mean, final int historicalPoints, final int forecastPoints,
            final boolean externalFrequency, final long lastTimestamp, final long interval,
            final ForecastParameters.ForecastModel forecastModel,
            final ForecastParameters.STLModel stlModel, final ETSParameters etsParameters) throws MLException {
        final int totalDimension = historicalPoints + forecastPoints;
        final double[] naiveForecast = new double[totalDimension];
        Arrays.fill(naiveForecast, mean);
        ForecastParameters.ForecastModel forecastModelProvided = forecastModel;
        // The ensemble model is reported as regression; other models are reported as given.
        if (forecastModel.equals(ForecastParameters.ForecastModel.ENSEMBLE_MODEL)) {
            forecastModelProvided = ForecastParameters.ForecastModel.REGRESSION_MODELS;
        }
        final Forecast forecastResult = new Forecast(1, forecastModelProvided,
                new PerformanceIndicators(Arrays.copyOf(naiveForecast, historicalPoints), naiveForecast, false, 0),
                naiveForecast);
        // Regression adds no fit details; STL adds details built from the mean and point count;
        // ETS runs a real fit, below.
        switch (forecastModel) {
            case REGRESSION_MODELS:
                break;
            case STL_MODELS:
                return forecastResult.setSTLForecastFitDetails(new STLForecastFitDetails(mean, historicalPoints, stlModel));
            case ETS_MODELS:
                final ETSParameters.ETSModel[] etsConfiguredModels = etsParameters.getModels();
                ETSParameters.ETSModel etsModelConfigured = ETSParameters.ETSModel.SIMPLE_ES;
                // the fit runs as SIMPLE_ES, but the configured model is reported
                if (etsConfiguredModels != null && etsConfiguredModels.length > 0) {
                    etsModelConfigured = etsConfiguredModels[0];
                }
                // A caller-given frequency with a non-seasonal configured model is refused, as in
                // etsForecast.
                if (externalFrequency && !ETSParameters.SEASONAL_MODELS.contains(etsModelConfigured)) {
                    throw new MLException(StatusCode.BAD_REQUEST, "4115, " + "frequency not applicable !", null);
                }
                // The flat history is fitted by simple exponential smoothing alone, replacing the
                // configured models on etsParameters, while the fit details report the configured
                // model.
                return forecastResult.setETSFitDetails((new ExponentialSmoothing()).bestFitETS(
                        Arrays.copyOf(naiveForecast, historicalPoints),
                        etsParameters.setModels(new ETSParameters.ETSModel[]{ETSParameters.ETSModel.SIMPLE_ES}), forecastPoints).setETSModel(etsModelConfigured));
        }
        return forecastResult;
    }

    /**
     * Fits an ordinary least squares model of the values on the dummy time axis, predicts the
     * horizon, and returns history predictions and forecasts as one estimates array, aligned
     * without any instants the fit removed.
     */
    private Forecast regressionForecast(final double[] time, final double[] series, final OLSRegressionParameters regressionParameters,
            final boolean isEnsembleModel, final int frequency, final int forecastPoints, final long lastTimestamp, final long interval) throws MLException {

        LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = regressionParameters.getRegressionModels();
        // A degree implies a polynomial model, so a degree with no model chosen is refused.
        if (regressionParameters.getDegree() != null && (regressionModels == null || regressionModels.isEmpty())) {
            throw new MLException(StatusCode.BAD_REQUEST, "4061, Confirm regressionModel as Polynomial - degree is specified !", null);
        }
        final int instants = time.length;
        // In the combination flow, short series are limited to non-polynomial models, changing the
        // passed parameters.
        if (isEnsembleModel && instants < ForecastParameters.LOW_DATA_DIMENSION) {
            regressionParameters.setRegressionModels(OLSRegressionParameters.NON_POLYNOMIAL_MODELS);
        }
        // One regressor per instant: the dummy time value.
        double[][] independentVariables = new double[instants][1];
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            independentVariables[eachInstant][0] = time[eachInstant];
        }
        com.norvatia.ml.algo.regression.ols.QueryResult regressionFit = new FitRegressionModel().fit(series, independentVariables, regressionParameters);
        // The horizon is predicted at x values continuing from instants + 1. Example: 20 points
        // and 3 steps predict at 21, 22 and 23.
        double[] predictFor = new double[forecastPoints];
        for (int eachForecastPoint = 0; eachForecastPoint < forecastPoints; eachForecastPoint++) {
            predictFor[eachForecastPoint] = instants + eachForecastPoint + 1;
        }
        double[] regressionForecast = MathUtils.fourDecimalFormat(new ComputePredictions().predict(predictFor, regressionFit));
        // the fit may drop instants; the series and the past predictions are aligned without them
        double[] pastPredictions = regressionFit.getPredictions();
        // The fit reports removed instant indices; the loop below walks them in order, so it
        // expects them sorted ascending.
        int[] removals = regressionFit.getRemovals();
        int removalsDimension = removals.length;
        int workingDimension = instants - removalsDimension;
        double[] seriesAfterRemovals = new double[workingDimension];
        double[] finalPredictions = new double[workingDimension + forecastPoints];
        //copying timeSeries
        if (workingDimension == instants) { //no instants are removed
            System.arraycopy(series, 0, seriesAfterRemovals, 0, instants);
        } else {
            // Removed instants are skipped while the rest are packed. Example: 6 instants with
            // removals [1, 4] keep series values 0, 2, 3 and 5.
            int eachRemoval = 0;
            int afterRemovalIndex = 0;
            for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
                if (eachRemoval < removalsDimension && removals[eachRemoval] == eachInstant) {
                    eachRemoval++;
                } else {
                    seriesAfterRemovals[afterRemovalIndex] = series[eachInstant];
                    afterRemovalIndex++;
                }
            }
        }
        // The first workingDimension fitted values are used for the history, rounded to four
        // decimals, and the forecast follows straight after them.
        for (int eachInstant = 0; eachInstant < workingDimension; eachInstant++) { //copying predictions of known data
            finalPredictions[eachInstant] = MathUtils.fourDecimalFormat(pastPredictions[eachInstant]);
        }
        System.arraycopy(regressionForecast, 0, finalPredictions, workingDimension, forecastPoints); //copying predicted forecast data
        // The number of coefficients is passed as the parameter count for the performance
        // indicators.
        return new Forecast(frequency, ForecastParameters.ForecastModel.REGRESSION_MODELS,
                new PerformanceIndicators(seriesAfterRemovals, finalPredictions, false, regressionFit.getCoefficients().length),
                finalPredictions)
                .setRegressionFitDetails(regressionFit);
    }

    /**
     * The fDomain of the frequency search is null when that search did not run, and holds the
     * scaled detrended series when a trend was found, so it is rebuilt here on the series less
     * its trend (unscaled) and the trend is added back to the reconstruction. Values are rounded
     * to two decimals.
     */
    private Forecast fDomainForecast(double[] series, FrequencyDomainOperations fDomain,
            int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException {
        final TrendHandler trendHandler = new TrendHandler(series, false);
        fDomain = new FrequencyDomainOperations(trendHandler.isTrendDetected() ? trendHandler.detrendWithoutScaling(series) : series, false);
        final double[] reconstruction = fDomain.ifftForecast(forecastPoints);
        final double[] ifftForecast = DoubleStream.of(trendHandler.isTrendDetected() ? trendHandler.retrendWithoutScaling(reconstruction) : reconstruction)
                .map(value -> MathUtils.twoDecimalFormat(value)).toArray();
        // The frequency argument is only recorded on the result; the reconstruction above does not
        // use it.
        return new Forecast(frequency, ForecastParameters.ForecastModel.FREQUENCY_DOMAIN_MODEL,
                new PerformanceIndicators(series, ifftForecast, true, fDomain.getEstimatedParametersCount()),
                ifftForecast);

    }

    /**
     * Adjusts the ETS models and frequency to whether the series is seasonal, then lets bestFitETS
     * pick among the remaining models; the forecast carries the fit's estimates and performance
     * indicators.
     */
    private Forecast etsForecast(double[] series, int forecastPoints, long lastTimestamp, long interval,
            boolean externalFrequency, int frequency, final ETSParameters etsParameters) throws MLException {
        final ETSParameters.ETSModel[] etsModels = etsParameters.getModels();
        boolean multipleModels = etsParameters.getModels().length > 1;
        // handle given/detected frequency. Setting appropriate non-season models
        if (frequency == -1) {
            // modelError - error resulting from user specifying one seasonal model and series being non-seasonal
            if (etsModels.length == 1 && ETSParameters.SEASONAL_MODELS.contains(etsModels[0])) {
                throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
            }
            // pure seasonal models won't work when series is non seasonal
            if (Arrays.equals(etsModels, ETSParameters.getPureSeasonalModelsWithoutSimpleES())) {
                throw new MLException(StatusCode.BAD_REQUEST, "4017, Series validated as non-seasonal, pure seasonal models not applicable !", null);
            }
            // only pure trend models will be considered
            if (Arrays.equals(etsModels, ETSParameters.ETSModel.values())) {
                etsParameters.setModels(ETSParameters.getPureTrendModels());
            }
        } else if (multipleModels) {
            boolean applicable = false;
            for (ETSParameters.ETSModel eachModel : etsModels) {
                if (ETSParameters.SEASONAL_MODELS.contains(eachModel)) {
                    applicable = true;
                }
            }
            if (!applicable && externalFrequency) {
                throw new MLException(StatusCode.BAD_REQUEST, "4115, " + "frequency not applicable !", null);
            }
            etsParameters.setFrequency(frequency);
        } else if (etsModels.length == 1 && externalFrequency) {
            etsParameters.setFrequency(frequency);
        } else if (ETSParameters.SEASONAL_MODELS.contains(etsModels[0])) {
            etsParameters.setFrequency(frequency);
        }
        ETSFitDetails etsFitDetails = (new ExponentialSmoothing()).bestFitETS(series, etsParameters, forecastPoints);
        final double etsEstimate[] = etsFitDetails.getEstimate();
        return new Forecast(frequency, ForecastParameters.ForecastModel.ETS_MODELS,
                etsFitDetails.getPerformanceIndicators(), etsEstimate).setETSFitDetails(etsFitDetails);
    }

    /**
     * Checks that a caller-given frequency fits the ARIMA settings, fills seasonal lags from the
     * frequency where asked or where none are set, and fits ARIMA with the resulting parameters.
     */
    private Forecast arimaForecast(double[] series, int forecastPoints, long lastTimestamp, long interval,
            boolean externalFrequency, boolean isSeasonal, final int frequency,
            ARIMAParameters arimaParameters) throws MLException {

        // A positive frequency from the caller needs seasonal ARIMA to be switched on.
        if ((!arimaParameters.isDoSeasonalARIMA()) && externalFrequency && frequency > 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4115, " + "frequency not applicable !", null);
        }

        final ARIMAControls[] seasonalARIMAControls = arimaParameters.getSeasonalARIMAControls();
        final ARIMAControls[] maxSeasonalARIMAControls = arimaParameters.getMaxSeasonalARIMAControls();
        if (arimaParameters.isDoSeasonalARIMA()) {
            // a lag of 1 is replaced by the detected frequency
            if (seasonalARIMAControls != null && seasonalARIMAControls.length == 1 && seasonalARIMAControls[0].getLag() == 1) {
                if (!isSeasonal) {
                    throw new MLException(StatusCode.BAD_REQUEST, "4129, " + "Series does not exhibit any proper frequency. Set intended lag in seasonalARIMAControls !", null);
                }
                seasonalARIMAControls[0].setLag(frequency);
            }
            if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length == 1 && maxSeasonalARIMAControls[0].getLag() == 1) {
                if (!isSeasonal) {
                    throw new MLException(StatusCode.BAD_REQUEST, "4130, " + "Series does not exhibit any proper freqeuncy. Set intended lag in maxSeasonalARIMAControls !", null);
                }
                maxSeasonalARIMAControls[0].setLag(frequency);
            }
            // With no seasonal controls at all, one is added with the frequency as lag when the
            // series is seasonal or the frequency was given, unless the frequency is 1. Example:
            // frequency 12 adds one control with lag 12.
            if (arimaParameters.getSeasonalARIMAControls() == null && arimaParameters.getMaxSeasonalARIMAControls() == null) {
                if ((externalFrequency || isSeasonal) && frequency != 1) {
                    arimaParameters.setSeasonalARIMAControls(new ARIMAControls[]{new ARIMAControls().setLag(frequency)});
                }
            }
        }
        ARIMAFitDetails arimaFitDetails = (new ARIMA()).fitARIMA(series, arimaParameters, forecastPoints);
        final double arimaEstimate[] = arimaFitDetails.getForecasts();
        return new Forecast(frequency, ForecastParameters.ForecastModel.ARIMA_MODELS,
                arimaFitDetails.getPerformanceIndicators(), arimaEstimate).setArimaFitDetails(arimaFitDetails);
    }

    /**
     * Clamps and rounds each forecast point, and builds for every confidence level a lower and
     * upper bound around the unclamped prediction from the flat prediction margins, writing both
     * back onto the forecast.
     */
    protected void frameAdaptiveThresholds(Forecast forecastResult, ForecastParameters parameters) throws MLException {

        boolean suppressNegatives = parameters.isSuppressNegatives();
        boolean isCount = parameters.isCount();
        boolean isPercentage = parameters.isPercentage();
        boolean reportAsInteger = parameters.reportAsInteger();
        long lastTimestamp = forecastResult.getLastTimestamp();
        long interval = forecastResult.getInterval();

        // Count and percentage clamp differently, so both together are refused.
        if (isCount && isPercentage) {
            throw new MLException(StatusCode.BAD_REQUEST, "4126, Metric can either be a count or a percentage, but not both !", null);
        }

        JSONObject forecasts = forecastResult.getForecast();
        JSONObject predictionMargins = forecastResult.getPerformanceIndicators().getFlatPredictionMargins();
        JSONObject adaptiveThresholds = new JSONObject();
        JSONObject eachInstantThresholds = null;

        // local variables declaration
        final int forecastDimension = forecasts.length();
        String eachResultantTimestamp = null;
        double eachPrediction = 0;
        double eachInterval = 0;
        double processedPrediction = 0;
        double lower = 0, upper = 0;

        for (int eachPoint = 1; eachPoint <= forecastDimension; eachPoint++) {

            // Forecast keys are timestamps stepping from the last one. Example: last timestamp
            // 1000 and interval 60 give "1060", "1120" and so on; a missing key makes getDouble
            // throw.
            eachResultantTimestamp = String.valueOf(lastTimestamp + (eachPoint * interval));
            processedPrediction = eachPrediction = forecasts.getDouble(eachResultantTimestamp);

            if (suppressNegatives && (processedPrediction < 0)) {
                processedPrediction = 0;

            }
            // Counts are floored at zero even when negative suppression is off.
            if (isCount) {
                processedPrediction = (processedPrediction < 0) ? 0 : processedPrediction;
            }
            if (isPercentage) {
                // Percentage points are clamped to the range -100 to 100.
                processedPrediction = (processedPrediction > 100) ? 100 : ((processedPrediction < -100) ? -100 : processedPrediction);
            }

            processedPrediction = reportAsInteger ? Math.round(processedPrediction) : MathUtils.twoDecimalFormat(processedPrediction);
            forecasts.put(eachResultantTimestamp, processedPrediction);
            eachInstantThresholds = new JSONObject();
            for (String eachConfidenceLevel : predictionMargins.keySet()) {

                // Margins for each level are listed per step, so step k reads the margin at index
                // k-1.
                eachInterval = predictionMargins.getJSONArray(eachConfidenceLevel).getDouble(eachPoint - 1);

                // Bounds are built around the raw prediction, not around the clamped and rounded
                // value stored above.
                lower = eachPrediction - eachInterval;
                upper = eachPrediction + eachInterval;

                if (suppressNegatives) {
                    lower = lower < 0 ? 0 : lower;
                    upper = upper < 0 ? 0 : upper;
                }
                if (isCount && lower < 0) {
                    lower = 0;
                }
                if (isPercentage) {
                    // Percentage bounds differ from the point clamp: the lower bound is kept
                    // within 0 to 100, and the upper bound is only capped at 100.
                    lower = lower > 100 ? 100 : lower < 0 ? 0 : lower;
                    upper = upper > 100 ? 100 : upper;
                }
                // Integer reporting widens the band, flooring the lower and ceiling the upper
                // bound: 3.2 to 7.1 becomes 3 to 8.
                if (reportAsInteger) {

                    lower = Math.floor(lower);
                    upper = Math.ceil(upper);

                } else {
                    lower = MathUtils.twoDecimalFormat(lower);
                    upper = MathUtils.twoDecimalFormat(upper);
                }

                eachInstantThresholds.put(eachConfidenceLevel, new JSONObject().put("l", lower).put("u", upper));

            }
            adaptiveThresholds.put(eachResultantTimestamp, eachInstantThresholds);

        }

        forecastResult.setForecast(forecasts).setAdaptiveThresholds(adaptiveThresholds);
        // Thresholds are flagged for use only when the refined history's standard deviation
        // exceeds the configured cutoff.
        forecastResult.setConsiderAdaptiveThresholds((new BasicStatistics(forecastResult.getRefinedSeries())).getStandardDeviation() > parameters.getStdevCutOff());

    }

    /**
     * Applies the value options to the forecast, changing the passed array in place where it is
     * not replaced; level-shift specific detrending and noise only happen together with negative
     * suppression.
     */
    private double[] postProcess(double[] forecast, final double refinedSeriesStdDev,
            final ForecastParameters.ForecastModel forecastModel, final ForecastParameters parameters) throws MLException {

        final boolean isCount = parameters.isCount();
        final boolean isPercentage = parameters.isPercentage();
        final boolean reportAsInteger = parameters.reportAsInteger();
        final int forecastPoints = forecast.length;

        PostProcess.checkPostProcessConfigurations(isCount, isPercentage);
        Double upperBound = parameters.getUpperBound(), lowerBound = parameters.getLowerBound();
        if (parameters.isSuppressNegatives()) {
            // For level-shift forecasts longer than five points, a detected trend in the forecast
            // is removed, intercept included, before negatives are cut.
            if (parameters.isDetectLevelShift()
                    && forecastModel.equals(ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL)
                    && forecastPoints > 5) {
                TrendHandler handler = new TrendHandler(forecast, false);
                forecast = handler.isTrendDetected() ? handler.detrendWithoutScalingAndIntercept(forecast) : forecast;
            }
            if (parameters.isFluctuateForecast()
                    && forecastModel.equals(ForecastParameters.ForecastModel.LEVEL_SHIFT_FORECAST_MODEL)) {
                double estimatesStdDev = new BasicStatistics(forecast).getStandardDeviation();
                // A level-shift forecast much flatter than the history gets normal noise with a
                // standard deviation of a third of the history's. The fixed seed repeats the same
                // noise sequence on every call, so equal inputs give equal outputs.
                if (estimatesStdDev < ForecastParameters.FLUCTUATE_FORECAST_SD_THRESHOLD * refinedSeriesStdDev) {
                    double stdDev = refinedSeriesStdDev;
                    if (stdDev != 0) {
                        NormalDistribution Ndist = new NormalDistribution(0, stdDev / 3);
                        Ndist.reseedRandomGenerator(12345);
                        for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
                            forecast[eachIndex] += Ndist.sample();
                        }
                    }
                }
            }

            // Negatives are cut to zero last, after any detrending or noise could have pushed
            // values below zero.
            for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
                if (forecast[eachIndex] < 0) {
                    forecast[eachIndex] = 0;
                }
            }
        }

        // Every point goes through the shared count, percentage, integer and bound rules, then is
        // rounded to four decimals.
        for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
            forecast[eachIndex] = MathUtils.fourDecimalFormat(PostProcess.postProcessValue(forecast[eachIndex],
                    isCount, isPercentage, reportAsInteger, lowerBound, upperBound));
        }
        return forecast;
    }

    /**
     * Compares each held-out query row with the forecast step of the same position, collects upper
     * and lower anomalies per instant, and stores the query rows, with anomalous values swapped
     * for predictions, on the parameters.
     */
    private JSONArray getAnomalyProfile(ArrayList<Forecast> forecastResults, ArrayList<BasicStatistics> statistics, ArrayList<String> queryData, ForecastParameters parameters, List<Integer> forecastValidVariables) {

        // Query rows are parsed like training rows; a row with a different field count or a blank
        // field stores null for those columns.
        final int instants = queryData.size();
        final int columnsToForecast = queryData.get(0).split(",").length - 1;
        String[] eachDataPoint = null;
        ArrayList<Long> timestamps = new ArrayList();
        ArrayList<ArrayList<Double>> separateColumns = new ArrayList();
        //Initializing column wise arrays
        for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
            separateColumns.add(new ArrayList());
        }
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            eachDataPoint = queryData.get(eachInstant).split(",");
            timestamps.add(Long.parseLong(eachDataPoint[0]));
            for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
                if (eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
                    separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
                } else {
                    separateColumns.get(eachColumn - 1).add(null);
                }
            }
        }

        JSONArray deepExplanations = new JSONArray();
        List<String> anomalyReplacedQueryPoints = new ArrayList<>();

        //anomalyReplacedQueryPoints declaration
        String[][] replacedPoints = new String[instants][columnsToForecast + 1];
        int validIndexSize = forecastValidVariables.size();
        int eachColumn = -1;
        //Frame deep explanations on each instant of queryData
        for (int eachQueryValue = 1; eachQueryValue <= instants; eachQueryValue++) {
            int anomalyCount = 0;
            int upperAnomaly = 0;
            int lowerAnomaly = 0;
            HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<String, Map<String, Double>>();
            HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<String, Map<String, Double>>();

            // to pre-fill the anomalyReplacedQueryPoints; a column not profiled keeps its query value
            replacedPoints[eachQueryValue - 1][0] = String.valueOf(timestamps.get(eachQueryValue - 1));
            // Prefilled with each query value, or an empty string for null, so columns that are
            // not profiled keep their original text.
            for (int eachField = 1; eachField <= columnsToForecast; eachField++) {
                replacedPoints[eachQueryValue - 1][eachField] = Objects.toString(separateColumns.get(eachField - 1).get(eachQueryValue - 1), "");
            }
            //UpperAnomaly and LowerAnomaly details on eachInstant of separatedPoints and it’s forecast Variables.
            for (int eachVariableIndex = 0; eachVariableIndex < validIndexSize; eachVariableIndex++) {
                // forecastResults and statistics are indexed by column, so the column number, not
                // the loop position, selects the entries.
                eachColumn = forecastValidVariables.get(eachVariableIndex);
                double eachPrediction = 0, eachInterval = 0, lower = 0, upper = 0;
                String eachResultantTimestamp = null;

                // all the details with respect to the columns
                long lastTimeStamp = forecastResults.get(eachColumn).getLastTimestamp();
                long interval = forecastResults.get(eachColumn).getInterval();
                int pastDataCount = forecastResults.get(eachColumn).getRefinedSeries().length;
                JSONObject predictionMargins = forecastResults.get(eachColumn).getPerformanceIndicators().getFlatPredictionMargins();
                Double actualValue = separateColumns.get(eachColumn).get(eachQueryValue - 1);
                // A blank field is not profiled and stays blank in the replaced query points.
                if (actualValue == null) {
                    continue;
                }
                // The k-th query row is compared with the k-th forecast step, whatever its own
                // timestamp says.
                eachResultantTimestamp = String.valueOf(lastTimeStamp + (eachQueryValue * interval));
                eachPrediction = forecastResults.get(eachColumn).getForecast().getDouble(eachResultantTimestamp);
                // Only the margin of the ANOMALY_THRESHOLD confidence level is used, at the step's
                // index.
                eachInterval = predictionMargins.getJSONArray(String.valueOf(ForecastParameters.ANOMALY_THRESHOLD)).getDouble(eachQueryValue - 1);
                lower = eachPrediction - eachInterval;
                upper = eachPrediction + eachInterval;
                // Relative to the prediction: actual 130 against predicted 100 is 30 percent. A
                // zero prediction makes this infinite or NaN, which the branch below replaces.
                double deviationPercentage = ((actualValue - eachPrediction) / eachPrediction) * 100;
                double absoluteDeviationPercentage = Math.abs(deviationPercentage);
                List<Double> list = DoubleStream.of(forecastResults.get(eachColumn).getRefinedSeries()).boxed().collect(Collectors.toList());
                // The last seven refined history points form the recent context for contextual
                // significance.
                List<Double> recentPast = list.subList(pastDataCount - 7, pastDataCount);
                double[] recentPastData = recentPast.stream().mapToDouble(x -> x).toArray();
                //Filter anomalies outside the 70 prediction margin and greater than 20 DeviationPercentage
                if ((actualValue > upper || actualValue < lower) && (absoluteDeviationPercentage > 20)) {
                    Map<String, Double> predictions = new LinkedHashMap<>();
                    predictions.put("Expected", eachPrediction);
                    predictions.put("Actual", actualValue);
                    predictions.put("Difference", Math.abs(eachPrediction - actualValue));
                    // With a zero prediction, the deviation is the actual value itself when the
                    // column's standard deviation is zero, else actual over standard deviation in
                    // percent. Example: actual 5 with standard deviation 2 gives 250.
                    if (eachPrediction == 0.0) {
                        double deviation = 0.0;
                        if (statistics.get(eachColumn).getStandardDeviation() == 0.0){
                            deviation = actualValue;
                        } else {
                            deviation = ((eachPrediction - actualValue) / (eachPrediction + statistics.get(eachColumn).getStandardDeviation())) * 100;
                        }
                        predictions.put("DeviationPercentage", Math.abs(deviation));
                    } else {
                        predictions.put("DeviationPercentage", absoluteDeviationPercentage);
                    }

                    predictions.put("ContexualSignificance", BasicStatistics.getContextualSignificance(recentPastData));
                    // The anomaly goes to the upper map when the actual is above the prediction
                    // and to the lower map when it is below, keyed by the 1-based column.
                    if (actualValue > eachPrediction) {
                        upperAnomalies.put(String.valueOf(eachColumn + 1), predictions);
                        upperAnomaly += 1;
                    }
                    if (actualValue < eachPrediction) {
                        lowerAnomalies.put(String.valueOf(eachColumn + 1), predictions);
                        lowerAnomaly += 1;
                    }
                    anomalyCount += 1;

                    // to replace the anomaly with the predicted point inside the queryPoints
                    replacedPoints[eachQueryValue - 1][eachColumn + 1] = String.valueOf(eachPrediction);
                } else {
                    // to replace the queryPoints (except anomalies) as it is in the replaced queryPoints
                    replacedPoints[eachQueryValue - 1][eachColumn + 1] = String.valueOf(actualValue);
                }
            }

            JSONObject anomaly = new JSONObject();
            // Instants without anomalies are left out; the others are keyed by their query
            // timestamp, holding only the anomaly maps that are not empty.
            if (anomalyCount > 0) {
                if (upperAnomaly == 0) {
                    anomaly.put("lowerAnomalies", new JSONObject(lowerAnomalies));
                } else if (lowerAnomaly == 0) {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies));
                } else {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies)).put("lowerAnomalies", new JSONObject(lowerAnomalies));
                }
                deepExplanations.put(new JSONObject().put(String.valueOf(timestamps.get(eachQueryValue - 1)), anomaly));
            }
        }

        for (String[] eachValue : replacedPoints) {
            anomalyReplacedQueryPoints.add(String.join(",", eachValue));
        }

        // The replaced rows leave through the parameters, not through the returned array.
        parameters.setanomalyReplacedQueryPoints(anomalyReplacedQueryPoints);
        return deepExplanations;
    }

    /**
     * Compares each profiled column's training actuals with the fitted estimates at the same
     * instant, using margins rebuilt from those residuals, and reports anomalies per training
     * timestamp under the same rules as the held-out profile.
     */
    private JSONArray getAnomalyProfileOnTrain(ArrayList<ArrayList<Double>> data, ArrayList<Forecast> forecastResults, ArrayList<BasicStatistics> statistics, ArrayList<Long> timeStamp, ForecastParameters parameters, List<Integer> forecastValidVariables) throws MLException {
        // The instant count comes from the raw first column, nulls included.
        int instants = data.get(0).size();
        JSONArray deepExplanations = new JSONArray();
        int columnsToAnomalyProfile = forecastValidVariables.size();
        int eachColumn = -1;
        double lower = 0, upper = 0, eachPrediction = 0, eachActualValue = 0, eachFlatMargin = 0, deviationPercentage = 0, absoluteDeviationPercentage = 0;
        double recentPastContextualSignificance[] = new double[columnsToAnomalyProfile];
        // These arrays are read as [profiled column][instant]: the first loop replaces each slot
        // at a profiled column position with that column's whole series.
        double[][] actualSeries = new double[instants][columnsToAnomalyProfile];
        double[][] estimates = new double[instants][columnsToAnomalyProfile];
        double[][] flatPredictionMargins = new double[instants][columnsToAnomalyProfile];

        for (int eachIndex = 0; eachIndex < columnsToAnomalyProfile; eachIndex++) {
            eachColumn = forecastValidVariables.get(eachIndex);
            // With anomaly smoothing on, the actuals are rebuilt from the raw column by
            // RefineTimeSeries with false as last argument, instead of being taken from the
            // forecast's refined series.
            if (parameters.isSmoothenAnomalies()) {
                actualSeries[eachIndex] = (new RefineTimeSeries(timeStamp, data.get(eachColumn), parameters.getInterval(),
                        false)).getSeries();
            } else {
                actualSeries[eachIndex] = forecastResults.get(eachColumn).getRefinedSeries();
            }
            // Estimates are cut to the length of the actuals, dropping the forecast tail.
            estimates[eachIndex] = Arrays.copyOfRange(forecastResults.get(eachColumn).getEstimates(), 0, actualSeries[eachIndex].length);
            // Contextual significance is computed once per column from its last seven actuals and
            // reused at every instant.
            recentPastContextualSignificance[eachIndex] = BasicStatistics.getContextualSignificance(Arrays.copyOfRange(actualSeries[eachIndex], actualSeries[eachIndex].length - 7, actualSeries[eachIndex].length));
            flatPredictionMargins[eachIndex] = getFlatPredictionMarginEstimates(actualSeries[eachIndex], estimates[eachIndex]);
        }
        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            int anomalyCount = 0;
            int upperAnomaly = 0;
            int lowerAnomaly = 0;
            HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<String, Map<String, Double>>();
            HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<String, Map<String, Double>>();

            for (int eachIndex = 0; eachIndex < columnsToAnomalyProfile; eachIndex++) {
                eachColumn = forecastValidVariables.get(eachIndex);
                eachActualValue = actualSeries[eachIndex][eachInstant];
                eachPrediction = estimates[eachIndex][eachInstant];
                eachFlatMargin = flatPredictionMargins[eachIndex][eachInstant];
                lower = eachPrediction - eachFlatMargin;
                upper = eachPrediction + eachFlatMargin;
                // Uses the same 20 percent rule as the held-out profile, relative to the fitted
                // value.
                deviationPercentage = ((eachActualValue - eachPrediction) / eachPrediction) * 100;
                absoluteDeviationPercentage = Math.abs(deviationPercentage);

                if ((eachActualValue > upper || eachActualValue < lower) && (absoluteDeviationPercentage > 20)) {
                    Map<String, Double> predictions = new LinkedHashMap<>();
                    predictions.put("Expected", eachPrediction);
                    predictions.put("Actual", eachActualValue);
                    predictions.put("Difference", Math.abs(eachPrediction - eachActualValue));
                    if (eachPrediction == 0.0) {
                        double deviation = 0.0;
                        if (statistics.get(eachColumn).getStandardDeviation() == 0.0) {
                            deviation = eachActualValue;
                        } else {
                            deviation = ((eachPrediction - eachActualValue) / (eachPrediction + statistics.get(eachColumn).getStandardDeviation())) * 100;
                        }
                        predictions.put("DeviationPercentage", Math.abs(deviation));
                    } else {
                        predictions.put("DeviationPercentage", absoluteDeviationPercentage);
                    }

                    predictions.put("ContexualSignificance", recentPastContextualSignificance[eachIndex]);
                    if (eachActualValue > eachPrediction) {
                        upperAnomalies.put(String.valueOf(eachColumn + 1), predictions);
                        upperAnomaly += 1;
                    }
                    if (eachActualValue < eachPrediction) {
                        lowerAnomalies.put(String.valueOf(eachColumn + 1), predictions);
                        lowerAnomaly += 1;
                    }
                    anomalyCount += 1;
                }
            }

            JSONObject anomaly = new JSONObject();
            if (anomalyCount > 0) {
                if (upperAnomaly == 0) {
                    anomaly.put("lowerAnomalies", new JSONObject(lowerAnomalies));
                } else if (lowerAnomaly == 0) {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies));
                } else {
                    anomaly.put("upperAnomalies", new JSONObject(upperAnomalies)).put("lowerAnomalies", new JSONObject(lowerAnomalies));
                }
                deepExplanations.put(new JSONObject().put(String.valueOf(timeStamp.get(eachInstant)), anomaly));
            }
        }
        return deepExplanations;
    }

    /**
     * Returns for each instant a margin at the ANOMALY_THRESHOLD level, from the residual mean
     * square error widened where the estimate is far from the mean of the actuals; every margin is
     * zero when either input is constant.
     */
    private double[] getFlatPredictionMarginEstimates(double[] timeSeries, double[] estimate) throws MLException {
        if (estimate.length != timeSeries.length) {
            throw new MLException("estimate length should be equal to that of timeSeries", null);
        }

        // Standard normal quantiles for two-sided confidence levels, such as 1.96 for 95 and 2.58
        // for 99.
        Map<Double, Double> intervalMultipliers = new HashMap<>();
        intervalMultipliers.put(70.0, 1.04);
        intervalMultipliers.put(75.0, 1.15);
        intervalMultipliers.put(80.0, 1.28);
        intervalMultipliers.put(85.0, 1.44);
        intervalMultipliers.put(90.0, 1.64);
        intervalMultipliers.put(95.0, 1.96);
        intervalMultipliers.put(99.0, 2.58);

        TimeSeriesUtils.preCheckFiniteness(estimate, 0.0);
        int instants = timeSeries.length;
        double sse = 0, error = 0;
        BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
        BasicStatistics estimateStatistics = new BasicStatistics(estimate);
        // Zero variance in either the actuals or the estimates leaves every margin at zero.
        boolean zeroVariance = timeSeriesStatistics.isZeroVariance() ? true : estimateStatistics.isZeroVariance();
        double actualsMean = timeSeriesStatistics.getMean(), standardError = 0;

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            error = estimate[eachInstant] - timeSeries[eachInstant];
            // Accumulates the sum of squared deviations of the actuals from their mean, the
            // divisor of the widening factor below.
            standardError += Math.pow(timeSeries[eachInstant] - actualsMean, 2);
            // sse accumulates the sum of squared errors. Divided by instants, it becomes the mse.
            sse += error * error;
        }
        // Rounded to four decimals before use. Example: errors 1, -2 and 1 give an sse of 6 and an
        // mse of 2.
        double mse = MathUtils.fourDecimalFormat(sse / instants);
        double flatPredictionStdev[] = new double[instants];
        // flatPredictionSigma is the square root of mse scaled by (1 + stdErrorFactor)
        double stdErrorFactor = 0.0, flatPredictionSigma = 0.0;

        if (!zeroVariance) {
            for (int eachPrediction = 0; eachPrediction < instants; eachPrediction++) {
                // The margin grows with the estimate's squared distance from the mean of the
                // actuals. Example: mse 4, estimate 12, mean 10 and a deviation sum of 40 give a
                // factor of 0.1 and sigma sqrt(4.4) ≈ 2.098; at level 70 (multiplier 1.04) the
                // margin is 2.18.
                stdErrorFactor = Math.pow(estimate[eachPrediction] - actualsMean, 2) / standardError;
                flatPredictionSigma = Math.sqrt(mse * (1 + stdErrorFactor));
                // A non-finite sigma becomes a zero margin, so at that instant any deviation lies
                // outside the band.
                flatPredictionStdev[eachPrediction] = Double.isFinite(flatPredictionSigma) ? flatPredictionSigma : 0.0;
            }
        }
        //IntervalMultiplier for confidence level of 70
        return MatrixUtils.createRealVector(flatPredictionStdev).mapMultiply(intervalMultipliers.get(ForecastParameters.ANOMALY_THRESHOLD)).mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray();
    }

    /**
     * Sample variance with an n-1 divisor, or NaN for a null array or fewer than two values.
     * Example: [1, 2, 3] with mean 2 gives 2 / 2 = 1.
     */
    private double variance(double[] series, double mean) {
        if (series == null || series.length <= 1) {
            return Double.NaN;
        }
        double diff, diffSquarred = 0;
        for (int i = 0; i < series.length; i++) {
            diff = series[i] - mean;
            diffSquarred += (diff * diff);
        }
        return diffSquarred / (series.length - 1);
    }
}
