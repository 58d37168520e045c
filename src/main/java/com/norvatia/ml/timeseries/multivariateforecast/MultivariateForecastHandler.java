/*
 * Produces vector-autoregressive forecasts for several aligned numeric series, optionally with
 * exogenous regressors. Text rows are parsed into per-variable columns and a sampling interval.
 * Each series is then refined onto a regular grid, constant series are set aside, and trend and
 * seasonality are stripped by detrending and successive STL decompositions. Per-variable AR orders
 * come from autocorrelation analysis or, for variables with no usable order, from an AIC-driven
 * search over lag combinations; one linear least-squares model per variable is then iterated
 * forward step by step and the removed components are added back. The instance fields varLags,
 * lags and globalMaxLag are written by the fitting helpers and read later in the same forecast
 * call, and when fitting fails and the parameters permit it every series is forecast on its own
 * instead.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.arima.AutoCorrelationAnalysis;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.PostProcess;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-call fitting state in public fields, so after a forecast call varLags, lags and
 * globalMaxLag describe the last model fitted; globalMaxLag starts at -1 and is only ever raised.
 */
public class MultivariateForecastHandler {
	/**
	 * One entry per fitted, non-constant variable, giving its lags, regressor indices and their
	 * sum and maximum; fitRegressionModel replaces it with a fresh array on every call, and
	 * entries for variables not reached before a fit threw stay null.
	 */
	public VariableLags[] varLags;
	/**
	 * Largest getMaxOfLags over the non-null varLags entries; it decides how many leading residual
	 * values are copied into the result and how far residual arrays are cut.
	 */
	public int globalMaxLag = -1;
	/**
	 * frequency holds the raw fundamental frequency per series from getLag; lags holds the AR
	 * order chosen per variable and is widened with zeros when constant series are reinserted.
	 */
	public int[] frequency = null, lags = null;

	/**
	 * Upper limit on a seasonal period that getLag will accept as a lag.
	 */
	public static final int MAXIMUM_SEASONALITY_THRESHOLD = 366;
	/**
	 * At most this many seasonal-profile frequencies are tried per variable during STL
	 * decomposition, and the STL bookkeeping arrays are sized to it.
	 */
	public static final int TOP_N_SEASONAL_PROFILE_FREQUENCIES = 3;

	/**
	 * Each list element is a comma-separated row whose first field is the timestamp; no exogenous
	 * data is passed.
	 */
	public MultivariateForecast forecast(TimeSeriesData data, ForecastParameters parameters) throws MLException {
		return forecast(new ArrayList<String>(data.getList()),null, null, parameters);
	}

	/**
	 * Same as the TimeSeriesData overload, for rows already held in a list.
	 */
	public MultivariateForecast forecast(ArrayList<String> data, ForecastParameters parameters) throws MLException {
		return forecast(data,null, null, parameters);
	}

	/**
	 * A null exogenous argument is passed on as null, not as an empty list.
	 */
	public MultivariateForecast forecast(TimeSeriesData data, TimeSeriesData pastExogenousData, TimeSeriesData futureExogenousData, ForecastParameters parameters) throws MLException {
		return forecast(new ArrayList<String>(data.getList()),pastExogenousData == null ? null : new ArrayList<String>(pastExogenousData.getList()),futureExogenousData == null ? null : new ArrayList<String>(futureExogenousData.getList()), parameters);
	}

	/**
	 * Parses rows into a timestamp list and one value column per variable, counts the gaps between
	 * consecutive timestamps, parses the exogenous rows the same way, and forwards everything with
	 * the chosen interval stored on parameters. Example: rows "0,1.5,2" and "60,,3" give
	 * timestamps [0,60], columns [[1.5,null],[2.0,3.0]] and one gap of 60.
	 */
	public MultivariateForecast forecast(ArrayList<String> data, ArrayList<String> pastExogenousData, ArrayList<String> futureExogenousData, ForecastParameters parameters) throws MLException {
		int instants = data.size();
		// Supplying future exogenous values without past ones is rejected; the reverse is allowed,
		// and the future values are then forecast from the past ones.
		if(pastExogenousData==null && futureExogenousData!=null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4307, Future Exogeneous variables alone is not sufficient to forecast,past exogeneous variables is also needed to perform VarX", null);
		}
		// The number of variables is fixed by the first row: its field count minus the timestamp
		// field.
		int columnsToForecast = data.get(0).split(",").length - 1;
		long currentInterval = 0L;
		String eachDataPoint[] = null;
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();
		// Maps each gap between neighbouring timestamps to how often it occurs, for choosing the
		// sampling interval.
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();
		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<Double>());
		}
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = data.get(eachInstant).split(",");
			timestamps.add(Long.parseLong(eachDataPoint[0]));
			// The first row has no predecessor, so n rows yield n-1 gaps.
			if(eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);
				if(intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval)+1);
				}
				else {
					intervals.put(currentInterval,1);
				}
			}
			for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
				// A row whose field count differs from the first row's yields null for every
				// variable, and a field that Utils.hasValue rejects yields null for that variable
				// only; a non-numeric field makes Double.parseDouble throw NumberFormatException.
				if(eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn-1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				}
				else {
					separateColumns.get(eachColumn-1).add(null);
				}
			}
		}
		ArrayList<ArrayList<Double>> pastExogenousDataList=null;
		ArrayList<ArrayList<Double>> futureExogenousDataList = null;
		if(pastExogenousData !=null && !pastExogenousData.isEmpty()) {
			// Exogenous rows are matched to data rows by position, so their counts must be equal;
			// they carry no timestamp field, so every field is a value.
			if(separateColumns.get(0).size()!=pastExogenousData.size()) {
				throw new MLException(StatusCode.BAD_REQUEST, "4308, Dimension mismatch ! Number of datapoints does not match with exogenous variables", null);
			}
			pastExogenousDataList = new ArrayList<ArrayList<Double>>();
			// The exogenous width is taken from the first exogenous row, and later rows of another
			// width are filled with nulls.
			int pastExogAttributesSize = pastExogenousData.get(0).split(",").length;
			for (int eachColumn = 0; eachColumn < pastExogAttributesSize; eachColumn++) {
				pastExogenousDataList.add(new ArrayList<Double>());
			}
			for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
				eachDataPoint = pastExogenousData.get(eachInstant).split(",");
				for (int eachColmn = 0; eachColmn < pastExogAttributesSize; eachColmn++) {
					if(eachDataPoint.length == pastExogAttributesSize && Utils.hasValue(eachDataPoint[eachColmn])) {
						pastExogenousDataList.get(eachColmn).add(Double.parseDouble(eachDataPoint[eachColmn]));
					}
					else {
						pastExogenousDataList.get(eachColmn).add(null);
					}
				}
			}
			// Future exogenous rows are only read when past rows were given.
			if(futureExogenousData != null && !futureExogenousData.isEmpty()) {
				futureExogenousDataList = new ArrayList<ArrayList<Double>>();
				int futureExogenousAttributesSize = futureExogenousData.get(0).split(",").length;
				// Future and past exogenous rows must have the same number of fields.
				if(futureExogenousAttributesSize != pastExogenousDataList.size()) {
					throw new MLException(StatusCode.BAD_REQUEST, "4309, Dimension mismatch ! Number of attributes of past exogenous variable does not match with future exogenous variables", null);
				}
				// One future exogenous row is needed for each forecast step.
				if(parameters.getForecast() != futureExogenousData.size()) {
					throw new MLException(StatusCode.BAD_REQUEST, "number of points given for forecast does not match with future exogenous data provided ! ", null);
				}
				for (int eachColumn = 0; eachColumn < futureExogenousAttributesSize; eachColumn++) {
					futureExogenousDataList.add(new ArrayList<Double>());
				}
				for (int eachInstant = 0; eachInstant < parameters.getForecast(); eachInstant++) {
					eachDataPoint = futureExogenousData.get(eachInstant).split(",");
					for (int eachColmn = 0; eachColmn < futureExogenousAttributesSize; eachColmn++) {
						if(eachDataPoint.length == futureExogenousAttributesSize && Utils.hasValue(eachDataPoint[eachColmn])) {
							futureExogenousDataList.get(eachColmn).add(Double.parseDouble(eachDataPoint[eachColmn]));
						}
						else {
							futureExogenousDataList.get(eachColmn).add(null);
						}
					}
				}
			}
		}
		// Duplicate timestamps produce a zero gap, which is dropped so it cannot be chosen as the
		// interval.
		intervals.remove(0L);
		long interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervals);
		// setInterval returns the parameters object, so the chosen interval travels with it into
		// the main overload.
		return forecast(timestamps, separateColumns, pastExogenousDataList, futureExogenousDataList, parameters.setInterval(interval));
	}

	/**
	 * Forecast without exogenous variables; series holds one value list per variable, each aligned
	 * with time.
	 */
	public MultivariateForecast forecast(ArrayList<Long> time, ArrayList<ArrayList<Double>> series, ForecastParameters parameters)
			throws MLException {
		return forecast(time, series, null, null, parameters);
	}

	/**
	 * Runs the full VAR or VARX pipeline: validates sizes, refines each series onto the interval
	 * grid, sets aside constant series, removes trend and seasonality, selects lags, fits one
	 * regression per variable, forecasts recursively, restores the removed components and
	 * reinserts constant series. Each exogenous list holds one variable's values aligned with
	 * time; future lists hold one value per forecast step.
	 */
	public MultivariateForecast forecast(ArrayList<Long> time, ArrayList<ArrayList<Double>> series, ArrayList<ArrayList<Double>> pastExogenousVariables, ArrayList<ArrayList<Double>> futureExogenousVariables, ForecastParameters parameters)
			throws MLException {
		int instants = time.size();
		// At least 7 timestamps are required.
		if (instants < 7) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4317, Atleast 7 past instants are required to forecast ! ", null);
		}
		// Unless unlimited forecasts are allowed, at most half the instants can be forecast, and a
		// forecast of -1 means exactly that half. Example: 20 instants allow up to 10 points and
		// -1 becomes 10; with unlimited forecasts -1 also becomes 10, through the else branch.
		if (!parameters.isUnlimitedForecastAllowed() && parameters.getForecast() > (instants / 2)) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4009,  Only " + instants / 2 + " points can be forecasted for given dataset !",
					null);
		} else if (parameters.getForecast() == -1) {
			parameters.setForecast(instants / 2);
		}
		parameters.setForecast(parameters.getForecast() == -1 ? series.get(0).size() / 2 : parameters.getForecast());
		// The relation map sends a variable index to the indices of the variables whose lags
		// predict it; an empty map means each variable uses all of them. Each non-empty list gets
		// its own variable appended when absent, and every index must be below the number of
		// series. Example: with 3 series, {0:[2]} becomes {0:[2,0]}, while {0:[3]} is rejected
		// with 4306.
		HashMap<Integer,int[]> multivariateVariableRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
		int[] eachArray = {};
		if(multivariateVariableRelationHashMap.size() !=0) {
			for (int eachVariable = 0; eachVariable < series.size(); eachVariable++) {
				eachArray = multivariateVariableRelationHashMap.get(eachVariable);
				if (eachArray != null && eachArray.length != 0) {
					ArrayList<Integer> array = IntStream.of(eachArray).boxed().collect(Collectors.toCollection(ArrayList::new));
					if (!array.contains(eachVariable)) {
						array.add(eachVariable);
						multivariateVariableRelationHashMap.put(eachVariable,array.stream().mapToInt(Integer::intValue).toArray());
					}
					for (int eachIndex : array) {
						if (eachIndex > series.size() - 1) {
							throw new MLException(StatusCode.BAD_REQUEST,
									"4306, Kindly check the indices of the variable hashamp !", null);
						}
					}
				}
			}
			parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);
		}
		int attributes = series.size();
		int maxLag = 0, sizeOfRefinedSeries;
		long lastTimestamp = 0L;
		double copyOfRefinedSeries[][] = null;
		JSONArray forecastVsTime = null;
		double consolidatedAIC = 0;
		// A multivariate model needs at least two series.
		if (attributes < 2) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4301, kindly provide more than one series to perform multivariate forecast, Applicable only for multivariate Series",
					null);
		}
		// Without an interval from the caller, it is derived from the raw timestamps.
		if (parameters.getInterval() == null) {
			parameters.setInterval(RefineTimeSeries.mostRecurrentLeastInterval(time));
		}
		// Each refinement after the first receives its own copy of the original timestamps.
		ArrayList<Long> actualTime = new ArrayList<Long>(time);
		RefineTimeSeries refineTimeSeries = null;
		try {
			// Variable 0 is refined first because its grid length sizes the refined matrix; any
			// refinement failure is rethrown as 4315 naming the variable index.
			refineTimeSeries = new RefineTimeSeries(time, series.get(0), parameters.getInterval(),
					parameters.isSmoothenAnomalies());
		} catch (MLException mle) {
			throw new MLException(StatusCode.BAD_REQUEST, "4315, variable 0 :  " + mle.getMessage(), null);
		}
		sizeOfRefinedSeries = refineTimeSeries.getTime().length;
		// Each row is replaced by the array the refinement returns, so the other variables are
		// expected to refine to the same grid length.
		double[][] refinedSeries = new double[attributes][sizeOfRefinedSeries];
		refinedSeries[0] = refineTimeSeries.getSeries();
		for (int eachSeries = 1; eachSeries < series.size(); eachSeries++) {
			try {
				refineTimeSeries = new RefineTimeSeries(new ArrayList<Long>(actualTime), series.get(eachSeries),
						parameters.getInterval(), parameters.isSmoothenAnomalies());
				refinedSeries[eachSeries] = refineTimeSeries.getSeries();
			} catch (MLException mle) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"4315, variable " + eachSeries + " : " + mle.getMessage(), null);
			}
		}
		// The last grid timestamp comes from the last variable's refinement and anchors the
		// forecast timestamps.
		lastTimestamp = refineTimeSeries.getTime()[refineTimeSeries.getTime().length - 1];
		// An optimal lag and a maximum lag cannot both be given.
		if (parameters.getOptimalLag() != null && parameters.getmaxLag() != null) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4305, MaxLag not required when optimal lag is given!", null);
		}
		// Unbounded maximum lag, observations/(attributes+1)-1; example: 100 grid points and 3
		// variables give 100/4-1 = 24.
		maxLag = this.getMaxLag(sizeOfRefinedSeries, attributes, false);
		sizeOfRefinedSeries = refinedSeries[0].length;
		// Deep copy of the refined matrix in original variable order, kept for the performance
		// indicators after constant series are removed from refinedSeries.
		copyOfRefinedSeries = MatrixUtils.createRealMatrix(refinedSeries).copy().getData();
		boolean isUserDefinedMaxLag = false;
		// A caller's maximum lag must lie between 1 and the computed limit, and marks the lag as
		// user-defined so it is never recomputed.
		if (parameters.getmaxLag() != null &&  parameters.getmaxLag() > maxLag) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4303, MaxLag not compatible with the given datapoints, suggested maxLag: " + maxLag, null);
		}
		else if (parameters.getmaxLag() != null) {
			isUserDefinedMaxLag = true;
			maxLag = parameters.getmaxLag();
			if (maxLag <= 0) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"4316, maxLag should be greater than or equal to one !", null);
			}
		}
		// Constant series cannot enter the regression, so their indices and means are recorded for
		// a flat forecast and for reinsertion.
		ArrayList<Integer> zeroVarianceIndices = new ArrayList<Integer>();
		ArrayList<Double> zeroVarainceMean = new ArrayList<Double>();
		HashSet<Double> varianceCheckList = new HashSet<Double>();
		BasicStatistics statistics = null;
		for(int eachSeries =0; eachSeries<refinedSeries.length; eachSeries++) {
			statistics = new BasicStatistics(refinedSeries[eachSeries]);
			if(statistics.isZeroVariance()) {
				zeroVarianceIndices.add(eachSeries);
				zeroVarainceMean.add(statistics.getMean());
			}
			varianceCheckList.add(statistics.getVariance());
		}
		// If every series is constant nothing is left to fit.
		if (zeroVarianceIndices.size() == copyOfRefinedSeries.length) {
			throw new MLException(StatusCode.BAD_REQUEST, "4311, All the variables provided are of zero variance, Hence VAR cannot be performed !", null);
		}
		// Variances are collected in a set, so any two series with exactly equal variance,
		// including two constant series, make the set smaller than the variable count and the
		// request fails with 4312. Example: variances 0, 0 and 2.5 give a set of size 2 for 3
		// variables.
		if (varianceCheckList.size() != attributes) {
			throw new MLException(StatusCode.BAD_REQUEST, "4312, Could not perform VAR because of matrix singularity",
					null);
		}
		if(zeroVarianceIndices.size() != 0||!zeroVarianceIndices.isEmpty()) {
			// Constant rows are removed, the variable count shrinks, and relation-map indices are
			// renumbered to match.
			refinedSeries = removeRows(refinedSeries, zeroVarianceIndices);
			attributes =  refinedSeries.length;
			if(multivariateVariableRelationHashMap.size() != 0) {
				multivariateVariableRelationHashMap = variableRelationHashMapIndexChange(multivariateVariableRelationHashMap,zeroVarianceIndices );
			}
		}
		// Only a computed maximum lag below 7 is reconsidered, first with the matrix-size bound
		// and then with the tiered fallback in minMaxLag. Example: 20 points and 3 variables give
		// 20/4-1 = 4, which triggers it, whereas 40 points give 9, which is kept without applying
		// the bound.
		if (!isUserDefinedMaxLag && (maxLag == 0 || maxLag < 7)) {
			maxLag = this.getMaxLag(sizeOfRefinedSeries, attributes, true);
			if (maxLag == 0 || maxLag < 7) {
				maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
			}
			if (maxLag <= 0) {
				throw new MLException(StatusCode.BAD_REQUEST, "4302, Insufficient training data!", null);
			}
		}
		// A caller's optimal lag must not exceed the final maximum lag.
		if (parameters.getOptimalLag() != null && parameters.getOptimalLag() > maxLag) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4313, Optimal Lag should be less than maxLag - Suggested optimal Lag must be between 1 to "
							+ maxLag,
					null);
		}
		// Per-variable decomposition state, indexed by position among the non-constant variables;
		// stlFreq rows stay zero for variables found non-seasonal.
		TrendHandler[] trendHandlerObject = new TrendHandler[attributes];
		double[][] stlResidual = new double[attributes][sizeOfRefinedSeries];
		double[] eachSeries = null;
		StlResult[][] eachSTL = new StlResult[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
		boolean[][] eachSTLValid = new boolean[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
		double[] seasonalForecast = null, trendForecast = null,seriesToDecompose=null;
		int stlFreq[][] = new int [attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES],stlValidFrequency[] = new int [attributes];
		double[] stlStrength = new double[attributes];
		boolean[] isVariableSeasonal = new boolean[attributes];		
		FrequencyDomainOperations[] fDomains = new FrequencyDomainOperations[attributes];
		// A detected trend is removed only for the frequency analysis; STL itself decomposes the
		// refined series, while the detrended series serves as residual for non-seasonal
		// variables.
		for (int eachAttributes = 0; eachAttributes < attributes; eachAttributes++) {
			trendHandlerObject[eachAttributes] = new TrendHandler(refinedSeries[eachAttributes],false);
			eachSeries = trendHandlerObject[eachAttributes].isTrendDetected() ? trendHandlerObject[eachAttributes]
					.detrendWithoutScaling(refinedSeries[eachAttributes]) : null;
			fDomains[eachAttributes] = trendHandlerObject[eachAttributes].isTrendDetected()
					? new FrequencyDomainOperations(eachSeries,false)
							: new FrequencyDomainOperations(refinedSeries[eachAttributes], false);
			// A non-zero fundamental frequency marks the variable seasonal; its profile
			// frequencies are tried in order, capped at the top three.
			if (fDomains[eachAttributes].getFundamentalFrequency() != 0) {
				isVariableSeasonal[eachAttributes] = true;
				Object[] seasonalProfileFrequencies = fDomains[eachAttributes].getSeasonalityProfile().toArray();
				seriesToDecompose = refinedSeries[eachAttributes];
				int seasonalProfileFrequencySize = seasonalProfileFrequencies.length;
				if(seasonalProfileFrequencySize>TOP_N_SEASONAL_PROFILE_FREQUENCIES) {
					seasonalProfileFrequencies = Arrays.copyOfRange(seasonalProfileFrequencies, 0, TOP_N_SEASONAL_PROFILE_FREQUENCIES);
					seasonalProfileFrequencySize = seasonalProfileFrequencies.length;
				}
				// Decompose successively on the top seasonal frequencies until one shows seasonal strength
				for(int eachSeasonalProfFrequencies = 0;eachSeasonalProfFrequencies<seasonalProfileFrequencySize; eachSeasonalProfFrequencies++) {
					// Each profile entry is unboxed to int, so the profile is expected to hold
					// Integer periods.
					stlFreq[eachAttributes][eachSeasonalProfFrequencies] = (int)seasonalProfileFrequencies[eachSeasonalProfFrequencies];
					StlDecomposition stl = new StlDecomposition(stlFreq[eachAttributes][eachSeasonalProfFrequencies]);
					// The time axis for every decomposition is the dummy time of the last
					// refinement.
					eachSTL[eachAttributes][eachSeasonalProfFrequencies] = stl.decompose(refineTimeSeries.getDummyTime(), seriesToDecompose);
					double seasonalityStrength = STLDecomposition.ComputeSeasonalityStrength(eachSTL[eachAttributes][eachSeasonalProfFrequencies]);
					// The first period with positive seasonal strength is accepted and its
					// remainder becomes the residual; each earlier period was still decomposed,
					// its remainder fed to the next period, and stays flagged valid, so its
					// components are added back later too. Example: periods [12,7,30] where 12
					// fails and 7 succeeds give flags [true,true,false] and the residual from the
					// period-7 decomposition of the period-12 remainder.
					if(seasonalityStrength > 0 ) {
						stlStrength[eachAttributes] = seasonalityStrength;
						eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
						stlValidFrequency[eachAttributes] = (int) seasonalProfileFrequencies[eachSeasonalProfFrequencies];
						stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
						break;
					}
					else {
						eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
						// If no period succeeds, only the first decomposition is kept: its
						// remainder is the residual and only flag 0 stays set.
						if(eachSeasonalProfFrequencies == seasonalProfileFrequencySize -1) {
							stlResidual[eachAttributes] = eachSTL[eachAttributes][0].getRemainder();
							Arrays.fill(eachSTLValid[eachAttributes], false);
							eachSTLValid[eachAttributes][0] = true;
							break;
						}
						else {
							seriesToDecompose = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
							stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
							continue;
						}
					}
				}
			} else {
				// Non-seasonal variables use the detrended series unless detrending left it
				// constant, in which case the refined series is used.
				isVariableSeasonal[eachAttributes] = false;
				if (trendHandlerObject[eachAttributes].isTrendDetected()) {
					statistics = new BasicStatistics(eachSeries);
					if (statistics.isZeroVariance()) {
						stlResidual[eachAttributes] = refinedSeries[eachAttributes];
					} else {
						stlResidual[eachAttributes] = eachSeries;
					}
				} else {
					stlResidual[eachAttributes] = refinedSeries[eachAttributes];
				}
			}
		}
		// Decomposition can itself leave a constant residual; such rows are recorded with their
		// means and removed too, their indices counted within the already reduced set.
		ArrayList<Integer> detrendedZeroVarianceIndices = new ArrayList<Integer>();
		ArrayList<Double> detrendedZeroVarianceMean = new ArrayList<Double>();
		for(int eachSTLResidual =0; eachSTLResidual<stlResidual.length; eachSTLResidual++) {
			statistics = new BasicStatistics(stlResidual[eachSTLResidual]);
			if(statistics.isZeroVariance()) {
				detrendedZeroVarianceIndices.add(eachSTLResidual);
				detrendedZeroVarianceMean.add(statistics.getMean());
			}
		}
		if(detrendedZeroVarianceIndices.size() != 0 || !detrendedZeroVarianceIndices.isEmpty()) {
			stlResidual = removeRows(stlResidual, detrendedZeroVarianceIndices);
			attributes =  stlResidual.length;
			if(multivariateVariableRelationHashMap.size() != 0) {
				multivariateVariableRelationHashMap =  variableRelationHashMapIndexChange(multivariateVariableRelationHashMap,detrendedZeroVarianceIndices);
			}
		}
		// The possibly renumbered map is stored back because fitRegressionModel reads it from the
		// parameters.
		parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);
		// Lags come from the AR order of each residual series, or else the caller's optimal lag is
		// used for every variable.
		if (parameters.getOptimalLag() == null) {
			lags = this.getARLag(stlResidual, maxLag);
		} else {
			lags = new int[attributes];
			Arrays.fill(lags, parameters.getOptimalLag());
		}
		// Sum and maximum of the lags size the shared design matrix used when no relation list
		// applies.
		int sumOfLags = 0, maxOfLags = 0;
		for (int eachLag = 0; eachLag < lags.length; eachLag++) {
			if (lags[eachLag] > maxOfLags) {
				maxOfLags = lags[eachLag];
			}
			sumOfLags += lags[eachLag];
		}
		// A zero lag means no AR order within maxLag was found for that variable, so the direct
		// fit is skipped in favour of the AIC search over lags for those variables.
		ArrayList<Integer> zeroLagIndices = new ArrayList<Integer>();
		boolean allowFitRegression = true;
		for (int eachLag = 0; eachLag < attributes; eachLag++) {
			if (lags[eachLag] == 0) {
				allowFitRegression = false;
				zeroLagIndices.add(eachLag);
			}
		}
		double[][] pastExogSeries = null,futureExogSeries = null;
		// With future values given, the past exogenous values are refined onto the same grid and
		// the future values are used as given; otherwise each past exogenous variable is forecast
		// alone with the BLEND_2 model and its estimates beyond the refined length become the
		// future values. Example: a refined length of 100 and 10 forecast points take estimates
		// 100 to 109.
		if(pastExogenousVariables!=null && !pastExogenousVariables.isEmpty()) {
			int exogenousAttributesSize = pastExogenousVariables.size();
			futureExogSeries = new double[exogenousAttributesSize][parameters.getForecast()];
			if(futureExogenousVariables!=null && !futureExogenousVariables.isEmpty()) {
				pastExogSeries = new double[exogenousAttributesSize][];
				for(int eachExogAttributeIndex = 0;eachExogAttributeIndex<exogenousAttributesSize;eachExogAttributeIndex++) {
					pastExogSeries[eachExogAttributeIndex] =  new RefineTimeSeries(new ArrayList<Long>(actualTime), pastExogenousVariables.get(eachExogAttributeIndex), parameters.getInterval(),
							parameters.isSmoothenAnomalies()).getSeries();
					// Each future exogenous value is unboxed, so none may be null.
					futureExogSeries[eachExogAttributeIndex] = futureExogenousVariables.get(eachExogAttributeIndex).stream().mapToDouble(i->i).toArray();		
				}

			}
			else {
				// No future exogenous values given: forecast each exogenous variable on its own
				Forecast futureExogForecast = null;
				pastExogSeries = new double[exogenousAttributesSize][];
				for(int eachExogIndex = 0;eachExogIndex<exogenousAttributesSize;eachExogIndex++) {
					futureExogForecast =new ForecastHandler().forecast(new ArrayList<Long>(actualTime), pastExogenousVariables.get(eachExogIndex), new ForecastParameters().setSmoothenAnomalies(parameters.isSmoothenAnomalies()).setAllowUnlimitedForecast(true).setForecast(parameters.getForecast()).setForecastModels(new ForecastParameters.ForecastModel[] {ForecastParameters.ForecastModel.BLEND_2}));
					pastExogSeries[eachExogIndex] = futureExogForecast.getRefinedSeries();
					futureExogSeries[eachExogIndex] = Arrays.copyOfRange(futureExogForecast.getEstimates(), futureExogForecast.getRefinedSeries().length, futureExogForecast.getEstimates().length);
				}
			}
		}
		QueryResult[] regressionFits = null;
		// A null result means a singular fit; the univariate fallback is taken only when allowed,
		// otherwise the request fails with 5301.
		if (allowFitRegression) {
			regressionFits = this.fitRegressionModel(stlResidual, pastExogSeries, lags, sumOfLags, maxOfLags, parameters);
			if (regressionFits == null) {
				if (parameters.isAllowUnivariateModel()) {
					parameters.setMultivariate(false);
				} else {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
							"5301, Could not evaluate the parameters because of matrix singularity", null);
				}
			}
		} else {
			// Before the AIC search a computed maximum lag is recomputed with the matrix-size
			// bound for the current variable count, and the search tries lags from 1 up to it for
			// each zero-lag variable.
			if(!isUserDefinedMaxLag) {
				maxLag = this.getMaxLag(sizeOfRefinedSeries, attributes, true);
				if (maxLag == 0 || maxLag < 7) {
					maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
				} 
			}
			regressionFits = getOptimalLagBasedOnAIC(stlResidual,
					pastExogSeries, maxLag, parameters, lags, zeroLagIndices);
			if (regressionFits == null) {
				if (parameters.isAllowUnivariateModel()) {
					parameters.setMultivariate(false);
				} else {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
							"5301, Could not evaluate the parameters because of matrix singularity", null);
				}
			}

		}
		// globalMaxLag takes the largest per-variable maximum lag, skipping entries left null by a
		// failed fit.
		for (int eachLag = 0; eachLag < attributes; eachLag++) {
			// A failed fit leaves the entries after it null; the univariate fallback follows.
			if (varLags[eachLag] == null) continue;
			int maxOfLag = varLags[eachLag].getMaxOfLags();
			if (maxOfLag > globalMaxLag)
				globalMaxLag = maxOfLag;
		}
		// With a relation map, variables can have different maximum lags, so Arrays.copyOf cuts or
		// zero-pads each residual array to the series length minus globalMaxLag.
		if (allowFitRegression && multivariateVariableRelationHashMap.size() != 0) {
			double[][] residual = new double[attributes][];
			if (regressionFits != null) {
				for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
					residual[eachAttribute] = Arrays.copyOf(regressionFits[eachAttribute].getResiduals(),
							(stlResidual[eachAttribute].length - globalMaxLag));
					regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
				}
			}
		}
		// Univariate fallback: every original series, constant ones included, is forecast alone
		// with the ensemble model on the raw timestamps, the estimates are transposed to one row
		// per instant, and the reported AIC is the mean AICc of the per-series forecasts, rounded
		// to four decimals.
		if (!parameters.isMultivariate()) {
			attributes = series.size();
			int observations = series.get(0).size();
			Forecast[] predictions = new Forecast[attributes];
			double[][] estimateMatrix = new double[attributes][observations + parameters.getForecast()];
			double[][] refinedSeriesUnivariate = new double[attributes][observations];
			for (int eachColumn = 0; eachColumn < attributes; eachColumn++) {
				predictions[eachColumn] = new ForecastHandler().singleSeriesForecast(time, series.get(eachColumn), parameters.getInterval(), true, true, parameters.getMissingDataInfo(), parameters.getForecast(), -1,
						parameters.getMinimumFrequency(), false, ForecastParameters.ForecastModel.ENSEMBLE_MODEL, ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters());
				estimateMatrix[eachColumn] = predictions[eachColumn].getEstimates();
				refinedSeriesUnivariate[eachColumn] = predictions[eachColumn].getRefinedSeries();
				consolidatedAIC += predictions[eachColumn].getPerformanceIndicators().getAICc();
			}
			estimateMatrix = MatrixUtils.createRealMatrix(estimateMatrix).transpose().getData();
			double postprocessedEstimates[][] = null;
			// Post-processing runs when any output constraint is set; the JSON then reports the
			// processed values while the raw estimates are still returned.
			if (parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger() || parameters.getUpperBound()!=null|| parameters.getLowerBound()!=null) {
				postprocessedEstimates = PostProcess.postProcess(
						MatrixUtils.createRealMatrix(estimateMatrix).getData(), parameters);
				forecastVsTime = this.forecastVSTimeArray(postprocessedEstimates, predictions[0].getLastTimestamp(), parameters.getInterval(),parameters.getForecast(), sizeOfRefinedSeries);
			} else {
				forecastVsTime = this.forecastVSTimeArray(estimateMatrix, predictions[0].getLastTimestamp(), parameters.getInterval(), parameters.getForecast(), sizeOfRefinedSeries);
			}
			consolidatedAIC = MathUtils.fourDecimalFormat(consolidatedAIC / attributes);
			return new MultivariateForecast(forecastVsTime, estimateMatrix, postprocessedEstimates,
					refinedSeriesUnivariate,predictions).setConsolidatedAIC(consolidatedAIC)
					.setForecastPoints(parameters.getForecast()).setTrainSplit(refinedSeriesUnivariate[0].length).setLastTimeStamp(
							lastTimestamp).setInterval(parameters.getInterval()).setOptimalLag(0).setMaxLag(0).setMultivariate(false);
		}
		// Multivariate path: forecastMatrix holds one row per instant and one column per fitted
		// variable, and its original row count marks where predicted rows begin.
		double[][] pastPredictions = new double[attributes][];
		double[][] residuals = new double[attributes][];
		double[] individualForecast = null;
		forecastVsTime = new JSONArray();
		double[][] forecastMatrix = MatrixUtils.createRealMatrix(stlResidual).transpose().getData(),finalPrediction;
		int forecastMatrixLength = forecastMatrix.length,eachMaxOfLag,eachSumOfLag,forecastLength;
		double[] independentLaggedSample, independentLaggedExogSample, coefficients;
		double[][] eachVariableData,coefficientMatrix = new double[attributes][];
		int[] selectedVariables,selectedDataRange;
		QueryResult eachRegressionFit = null;
		multivariateVariableRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
		// Recursive forecast: each predicted row is appended and used as lagged input for the next step
		for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
			individualForecast = new double[attributes];
			forecastLength = forecastMatrix.length;
			for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
				// Each variable's window is its own last maxOfLag rows plus a zero placeholder
				// row, restricted to its related columns when it has a relation list;
				// independentMatrix then yields exactly one record from the rows before the
				// placeholder. Example: maxOfLag 3 and 50 rows take rows 47 to 49 plus the
				// placeholder, and the record uses rows 49, 48 and 47 in that order.
				eachMaxOfLag = varLags[eachVariable].getMaxOfLags();
				eachSumOfLag = varLags[eachVariable].getSumOfLags();
				selectedVariables = multivariateVariableRelationHashMap.get(eachVariable);
				if (selectedVariables != null && selectedVariables.length != 0) {
					eachVariableData = MatrixUtils.createRealMatrix(forecastMatrix).getData();
					eachVariableData = this.addRow(eachVariableData, new double[attributes]);
					selectedDataRange = IntStream.rangeClosed((forecastLength - eachMaxOfLag), forecastLength)
							.toArray();
					eachVariableData = MatrixUtils.createRealMatrix(eachVariableData).getSubMatrix(
							selectedDataRange, selectedVariables)
							.getData();
				} else {
					eachVariableData = MatrixUtils.createRealMatrix(forecastMatrix).getData();
					eachVariableData = this.addRow(eachVariableData, new double[attributes]);
					eachVariableData = MatrixUtils.createRealMatrix(eachVariableData)
							.getSubMatrix(forecastLength - eachMaxOfLag, forecastLength, 0, attributes - 1)
							.getData();
				}
				independentLaggedSample = this.independentMatrix(eachVariableData,
						varLags[eachVariable].getLags(), eachSumOfLag, eachMaxOfLag,false)[0];
				// Future exogenous values for this step are appended after the lagged values, in
				// the same order as the exogenous columns were appended during fitting.
				if (futureExogSeries !=null) {
					int sizeOfLaggedExogSample = independentLaggedSample.length + futureExogSeries.length;
					independentLaggedExogSample = new double[sizeOfLaggedExogSample];
					System.arraycopy(independentLaggedSample, 0, independentLaggedExogSample, 0, independentLaggedSample.length);
					for(int eachExogIndex = 0;eachExogIndex <futureExogSeries.length;eachExogIndex++) {
						independentLaggedExogSample[independentLaggedSample.length + eachExogIndex] = futureExogSeries[eachExogIndex][eachForecast];
					}
					independentLaggedSample = independentLaggedExogSample;
				}
				eachRegressionFit = regressionFits[eachVariable];
				coefficients = eachRegressionFit.getCoefficients();
				// Coefficients from the first step are kept for the VAR performance indicators;
				// they do not change between steps.
				if (eachForecast == 0) {
					coefficientMatrix[eachVariable] = coefficients;
				}
				individualForecast[eachVariable] = new ComputePredictions().estimateLinear(coefficients,
						independentLaggedSample, true);
			}
			// The predicted row is appended so later steps use it as a lagged input.
			forecastMatrix = this.addRow(forecastMatrix, individualForecast);
		}
		forecastMatrix = MatrixUtils.createRealMatrix(forecastMatrix).transpose().getData();
		// Per variable the result holds the first globalMaxLag residual values, then in-sample
		// fitted values from that variable's own maximum lag, then the forecast placed after the
		// residual length. Example: 100 points and a maximum lag of 3 put fitted values at
		// positions 3 to 99 and forecasts from position 100.
		finalPrediction = new double[attributes][sizeOfRefinedSeries + parameters.getForecast()];
		for (int index = 0; index < attributes; index++) {
			System.arraycopy(stlResidual[index], 0, finalPrediction[index], 0, globalMaxLag);
			System.arraycopy(forecastMatrix[index], forecastMatrixLength, finalPrediction[index],
					stlResidual[index].length, forecastMatrix[index].length - forecastMatrixLength);
		}
		int optiLag, pairs;
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			// Fitted in-sample values and residuals come from each variable's regression result.
			pastPredictions[eachVariable] = regressionFits[eachVariable].getPredictions();
			residuals[eachVariable] = regressionFits[eachVariable].getResiduals();
		}
		// When a variable's own maximum lag is below globalMaxLag, its fitted values overwrite
		// part of the copied residual prefix.
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			optiLag = varLags[eachVariable].getMaxOfLags();
			pairs = sizeOfRefinedSeries - optiLag;
			for (int eachData = 0; eachData < pairs; eachData++) {
				finalPrediction[eachVariable][eachData+optiLag] = pastPredictions[eachVariable][eachData];
			}
		}
		// Add back the seasonal and trend components removed before fitting
		STLDecomposition stl = new STLDecomposition();
		// Seasonal variables get back, for every decomposition flagged valid, the forecast trend
		// and seasonal components over the whole in-sample and forecast span, so both component
		// arrays must cover that span; non-seasonal variables are retrended when a trend was
		// detected.
		for(int eachVariable = 0;eachVariable<attributes;eachVariable++) {
			if(stlFreq[eachVariable][0] != 0) {
				for(int eachValidFrequency =TOP_N_SEASONAL_PROFILE_FREQUENCIES-1; eachValidFrequency>=0;eachValidFrequency--) {
					if(eachSTLValid[eachVariable][eachValidFrequency]) {
						seasonalForecast = stl.forecastSeasonalComponent(eachSTL[eachVariable][eachValidFrequency].getSeasonal(), parameters.getForecast(), stlFreq[eachVariable][eachValidFrequency]);
						trendForecast = stl.forecastTrendComponent(refineTimeSeries.getDummyTime(), eachSTL[eachVariable][eachValidFrequency].getTrend(),  parameters.getForecast());
						int totalInstants = finalPrediction[0].length;
						for(int eachInstant = 0;eachInstant < totalInstants;eachInstant++) {
							finalPrediction[eachVariable][eachInstant] = trendForecast[eachInstant] + seasonalForecast[eachInstant] + finalPrediction[eachVariable][eachInstant];
						}
					}
				}
			}
			else {
				finalPrediction[eachVariable] =  trendHandlerObject[eachVariable].isTrendDetected() ? trendHandlerObject[eachVariable].retrendWithoutScaling(finalPrediction[eachVariable]) : finalPrediction[eachVariable];
			}

		}
		// Unless exponential-looking forecasts are allowed, each variable's forecast tail is
		// fitted against step indices 1 to forecast with linear, exponential and power models, and
		// a non-linear winner rejects the request with 4314. Example: 5 forecast points use
		// indices [1,2,3,4,5].
		if(!parameters.isAllowExponentialVARForecast()) {
			LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = new LinkedHashSet<OLSRegressionParameters.RegressionModel>();
			regressionModels.add(OLSRegressionParameters.RegressionModel.LINEAR);
			regressionModels.add(OLSRegressionParameters.RegressionModel.EXPONENTIAL);
			regressionModels.add(OLSRegressionParameters.RegressionModel.POWER);
			QueryResult result = null;
			double[][] indpendentVariableTransposed = null;
			double[] dependentVariableforTrendFit = IntStream.range(1, parameters.getForecast()+1).mapToDouble(i ->i).toArray();
			for(int eachVariable=0;eachVariable<attributes;eachVariable++) {
				indpendentVariableTransposed = MatrixUtils.createRealMatrix(new double[][]{Arrays.copyOfRange(finalPrediction[eachVariable], sizeOfRefinedSeries,
						sizeOfRefinedSeries + parameters.getForecast())}).transpose().getData();
				result =  new FitRegressionModel().fit(dependentVariableforTrendFit, indpendentVariableTransposed, regressionModels, null, false, true);
				if(result.getRegressionModel().equals(OLSRegressionParameters.RegressionModel.EXPONENTIAL)||result.getRegressionModel().equals(OLSRegressionParameters.RegressionModel.POWER)){
					throw new MLException(StatusCode.BAD_REQUEST, "4314, Poor data quality, Forecast may go exponential", null);

				}
			}
		}
		// Constant series go back in reverse order of removal: residual-level ones first, by their
		// indices in the reduced set, then the original ones, by original indices, so each
		// insertion uses the numbering it was recorded in; lags get a 0 at each reinserted
		// position.
		if (!detrendedZeroVarianceIndices.isEmpty()) {
			finalPrediction = this.addZeroVarianceNaiveForecast(detrendedZeroVarianceIndices, detrendedZeroVarianceMean, finalPrediction);
			attributes = finalPrediction.length;
			lags = addElements(lags,detrendedZeroVarianceIndices );
		}
		if(!zeroVarianceIndices.isEmpty()) {
			finalPrediction = this.addZeroVarianceNaiveForecast(zeroVarianceIndices, zeroVarainceMean, finalPrediction);
			attributes = finalPrediction.length;
			lags = addElements(lags,zeroVarianceIndices );
		}
		// Performance indicators compare each original refined series with its prediction;
		// regressionFitIndex walks the fitted variables in order, skipping reinserted constant
		// series, which count zero model parameters.
		Forecast[] eachSeriesPI = new Forecast[attributes];
		PerformanceIndicators performanceIndicators = null;
		TrendHandler trendHandlerStatistics=null;
		int regressionFitIndex = 0;
		for(int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			trendHandlerStatistics = new TrendHandler(copyOfRefinedSeries[eachVariable]);
			if( (!detrendedZeroVarianceIndices.isEmpty()) && detrendedZeroVarianceIndices.contains(eachVariable)) {
				performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], false,0);
				eachSeriesPI[eachVariable] =  new Forecast(performanceIndicators,null).setZeroVariance(true).setHasTrend(trendHandlerStatistics.isTrendDetected()).setTrendStrength(trendHandlerStatistics.getTrendStrength()).setTrendDirection(trendHandlerStatistics.getTrendDirection());
			}
			else if((!zeroVarianceIndices.isEmpty()) && zeroVarianceIndices.contains(eachVariable)) {
				performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable], finalPrediction[eachVariable], false,0);
				if (parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger()|| parameters.getUpperBound()!=null || parameters.getLowerBound()!=null) {
					performanceIndicators = PostProcess.postProcessPerformanceIndicators(performanceIndicators, parameters);
				}
				eachSeriesPI[eachVariable] =  new Forecast(performanceIndicators,null).setZeroVariance(true).setHasTrend(trendHandlerStatistics.isTrendDetected()).setTrendStrength(trendHandlerStatistics.getTrendStrength()).setTrendDirection(trendHandlerStatistics.getTrendDirection());
			}
			else {
				performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable],finalPrediction[eachVariable], false,regressionFits[regressionFitIndex].getCoefficients().length);
				if (parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger()|| parameters.getUpperBound()!=null || parameters.getLowerBound()!=null) {
					performanceIndicators = PostProcess.postProcessPerformanceIndicators(performanceIndicators, parameters);
				}
				eachSeriesPI[eachVariable] =  new Forecast(performanceIndicators,regressionFits[regressionFitIndex]).setZeroVariance(false).setHasTrend(trendHandlerStatistics.isTrendDetected()).setTrendStrength(trendHandlerStatistics.getTrendStrength()).setTrendDirection(trendHandlerStatistics.getTrendDirection()).setFrequency(stlValidFrequency[regressionFitIndex]).setIsSeasonal(stlStrength[regressionFitIndex] > 0 ? isVariableSeasonal[regressionFitIndex] : false).setSeasonalityStrength(stlStrength[regressionFitIndex]);
				regressionFitIndex = regressionFitIndex +1;
			}
		}
		// Transposed to one row per instant, the layout forecastVSTimeArray reads.
		finalPrediction = MatrixUtils.createRealMatrix(finalPrediction).transpose().getData();
		// Model parameter count is k*k*p for k variables and maximum lag p; example: 3 variables
		// and p = 2 give 18.
		int modelParameters = attributes * (attributes * maxOfLags);
		VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes, sizeOfRefinedSeries, residuals,
				modelParameters, maxOfLags,  coefficientMatrix, parameters.getForecast());
		double postprocessedFinalPrediction[][] = null;
		// As in the univariate path, output constraints change the JSON and fill the
		// post-processed matrix while the raw predictions are kept.
		if (parameters.isSuppressNegatives() || parameters.isCount() || parameters.isPercentage() || parameters.reportAsInteger() || parameters.getUpperBound()!=null|| parameters.getLowerBound()!=null) {
			postprocessedFinalPrediction = PostProcess
					.postProcess(MatrixUtils.createRealMatrix(finalPrediction).getData(), parameters);
			forecastVsTime = this.forecastVSTimeArray(postprocessedFinalPrediction, lastTimestamp,parameters.getInterval(),parameters.getForecast(), sizeOfRefinedSeries);
		} else {
			forecastVsTime = this.forecastVSTimeArray(finalPrediction, lastTimestamp,parameters.getInterval(),parameters.getForecast(), sizeOfRefinedSeries);
		}
		MultivariateForecast forecastResults = new MultivariateForecast(forecastVsTime, finalPrediction, postprocessedFinalPrediction,
				copyOfRefinedSeries, eachSeriesPI,lags).setConsolidatedAIC(varPI.getAIC())
				.setForecastPoints(parameters.getForecast()).setLastTimeStamp(lastTimestamp).setInterval(parameters.getInterval()).setMaxLag(maxLag).setMultivariate(true);
		// FEVD is computed only on request, from the first-step coefficients and the residuals.
		if (parameters.isCalculateFEVD()) {
			forecastResults.setFevd(varPI.calculateFEVD());
		}
		return forecastResults;

	}

	/**
	 * Searches lag values for the zero-lag variables while keeping the other lags fixed:
	 * combinations from optimalLagsPossibleCombinations are fitted in order, each scored by the
	 * VAR AIC of its residuals cut to the series length minus its maximum lag. A combination whose
	 * fit returns null is skipped without scoring. The best fits are returned and varLags and lags
	 * are set to that combination. Example: maxLag 3 and two zero-lag variables give 9
	 * combinations, [1,1], [1,2], [1,3], [2,1] and so on.
	 */
	private QueryResult[] getOptimalLagBasedOnAIC(double[][] scaledSeries, double[][] exogSeries, int maxLag,
			ForecastParameters params, int[] lags, ArrayList<Integer> zeroLagIndices) throws MLException {
		int modelParameters = 0;
		int attributes = scaledSeries.length;
		int bestIndex = 1;
		double lowestAIC = Double.MAX_VALUE;
		// One slot per combination, maxLag raised to the number of zero-lag variables; example: 7
		// and 3 give 343.
		double consolidatedAIC[] = new double[(int) Math.pow(maxLag, zeroLagIndices.size())];
		double[][] residual = null;
		QueryResult[] regressionFits = null;
		Map<Integer, QueryResult[]> resultsForEachLag = new HashMap<Integer, QueryResult[]>();
		Map<Integer, VariableLags[]> varLagsForEachLag = new HashMap<Integer, VariableLags[]>();
		Map<Integer, int[]> allCombolag = new HashMap<Integer, int[]>();
		if (zeroLagIndices != null) {
			int zeroLagCount = zeroLagIndices.size();
			if (zeroLagCount != 0) {
				int[][] combinations = optimalLagsPossibleCombinations(zeroLagCount, maxLag);
				for (int i = 1; i <= combinations.length; i++) {
					int[] eachNonZeroLags = Arrays.copyOf(lags, lags.length);
					for (int eachLag = 0; eachLag < zeroLagCount; eachLag++) {
						eachNonZeroLags[zeroLagIndices.get(eachLag)] = combinations[i - 1][eachLag];
					}
					int eachSumOfLags = 0, eachMaxOfLag = 0;
					for (int eachLag = 0; eachLag < eachNonZeroLags.length; eachLag++) {
						if (eachNonZeroLags[eachLag] > eachMaxOfLag) {
							eachMaxOfLag = eachNonZeroLags[eachLag];
						}
						eachSumOfLags += eachNonZeroLags[eachLag];
					}
					modelParameters = attributes * (attributes * eachMaxOfLag);
					regressionFits = fitRegressionModel(scaledSeries, exogSeries, eachNonZeroLags, eachSumOfLags,
							eachMaxOfLag, params);
					resultsForEachLag.put(i, regressionFits);
					// fitRegressionModel allocates a new varLags array on every call, so the array
					// stored for each combination is not overwritten by later fits.
					varLagsForEachLag.put(i, varLags);
					allCombolag.put(i, eachNonZeroLags);
					int maximumLag = -1;
					for (int eachLag = 0; eachLag < attributes; eachLag++) {
						if (varLags[eachLag] == null) continue;
						int maxOfLag = varLags[eachLag].getMaxOfLags();
						if (maxOfLag > maximumLag)
							maximumLag = maxOfLag;
					}
					residual = new double[attributes][];
					if (regressionFits != null) {
						for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
							residual[eachAttribute] = Arrays.copyOf(regressionFits[eachAttribute].getResiduals(),
									scaledSeries[0].length - maximumLag);
							regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
						}
						resultsForEachLag.put(i, regressionFits);
						VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes, scaledSeries[0].length,
								residual, modelParameters, eachMaxOfLag, null, params.getForecast());
						consolidatedAIC[i - 1] = varPI.getAIC();
						// Stop at the first combination that does not lower the AIC
						if (lowestAIC > consolidatedAIC[i - 1]) {
							lowestAIC = consolidatedAIC[i - 1];
							bestIndex = i;
						} else {
							break;
						}
					}
				}
			}
		}

		// bestIndex defaults to 1, so if the first fit returned null, the null stored for
		// combination 1 is returned.
		varLags = varLagsForEachLag.get(bestIndex);
		this.lags = allCombolag.get(bestIndex);
		return resultsForEachLag.get(bestIndex);
	}

	// Enumerates every combination of lags in [1, maxLag] for arraySize variables
	private int[][] optimalLagsPossibleCombinations(int arraySize, int maxLag) {
		// Works like an odometer counting from all ones: the last position is incremented and
		// carries into the one before it when it passes maxLag. Example: size 2 and maxLag 2 give
		// [1,1], [1,2], [2,1], [2,2].
		int[] array = new int[arraySize];
		Arrays.fill(array, 1);
		// maxLag to the power arraySize rows, one per combination.
		int combination = (int) Math.pow(maxLag, arraySize);
		int[][] combo = new int[combination][arraySize];
		for (int eachCombination = 0; eachCombination < combination; eachCombination++) {
			combo[eachCombination] = Arrays.copyOf(array, arraySize);
			for (int eachElement = arraySize - 1; eachElement >= 0; eachElement--) {
				array[eachElement]++;
				if (array[eachElement] <= maxLag) {
					break;
				} else {
					array[eachElement] = 1;
					if (eachElement == 0) {
						Arrays.fill(array, 1);
					}
				}
			}
		}
		return combo;
	}

	/**
	 * Fits one linear least-squares model per variable on the lagged residual series. With a
	 * relation list the regressors are that list's variables with their own lags and maximum;
	 * without one every variable's lags are used. The dependent values drop the first maxOfLags
	 * points and exogenous columns trimmed the same way are appended; example: 100 points and
	 * maximum lag 3 give 97 rows. Any MLException makes the whole result null, switching the
	 * parameters to univariate when allowed.
	 */
	private QueryResult[] fitRegressionModel(double[][] series, double[][] exogSeries, int[] lags, int sumOfLags, int maxOfLags, ForecastParameters parameters) {
		int attributes = series.length;
		int finalDimension = series[0].length, pairs = 0;
		HashMap<Integer,int[]> featureRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
		double[] dependentVariableCopy;
		QueryResult[] regressionFits = new QueryResult[attributes];
		LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = new LinkedHashSet<OLSRegressionParameters.RegressionModel>();
		regressionModels.add(OLSRegressionParameters.RegressionModel.LINEAR);
		int sumOfLagsCopy = sumOfLags;
		int maxOfLagsCopy = maxOfLags;
		// A fresh array per call, filled one entry per variable as it is processed; entries not
		// reached stay null.
		varLags = new VariableLags[attributes];
		int[] selectedColumns = {}, newLags;
		double[][] independentMatrix, transposedReducedSeries, reducedSeries;
		int[] eachFeatureRelation;
		try {
			selectedColumns = IntStream.range(0, finalDimension).toArray();
			for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
				eachFeatureRelation = featureRelationHashMap.get(eachVariable);
				dependentVariableCopy = null;
				if(eachFeatureRelation !=null && eachFeatureRelation.length !=0) {
					// The submatrix keeps the rows in the order of the relation list, so its
					// column positions after transposing follow that list.
					reducedSeries = MatrixUtils.createRealMatrix(series).getSubMatrix(eachFeatureRelation, selectedColumns).getData();
					newLags = new int[eachFeatureRelation.length];
					sumOfLags = 0;
					maxOfLags = 0;
					// Position of the dependent variable within its relation list, where forecast
					// has appended it when absent.
					int dependentVariableIndex = -1;
					for (int eachIndex = 0;eachIndex<eachFeatureRelation.length;eachIndex++) {
						if(eachFeatureRelation[eachIndex] == eachVariable) {
							dependentVariableIndex = eachIndex;
						}
					}
					for (int eachLag = 0; eachLag < eachFeatureRelation.length; eachLag++) {
						newLags[eachLag] = lags[eachFeatureRelation[eachLag]];
						if (newLags[eachLag] > maxOfLags) {
							maxOfLags = newLags[eachLag];
						}
						sumOfLags += newLags[eachLag];
					}
					dependentVariableCopy = Arrays.copyOfRange(reducedSeries[dependentVariableIndex], maxOfLags,
							finalDimension);
					varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(newLags).setEachFeatureRelationIndices(eachFeatureRelation).setSumOfLags(sumOfLags).setMaxOfLags(maxOfLags);
				}
				else {
					// Without a relation list the design matrix is the same for every variable;
					// only the dependent vector differs.
					newLags = lags;
					reducedSeries = series;
					sumOfLags = sumOfLagsCopy;
					maxOfLags = maxOfLagsCopy;
					dependentVariableCopy = Arrays.copyOfRange(series[eachVariable], maxOfLags, finalDimension);
					varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(lags).setEachFeatureRelationIndices(eachFeatureRelation).setSumOfLags(sumOfLagsCopy).setMaxOfLags(maxOfLagsCopy);
				}
				pairs = finalDimension - maxOfLags;
				independentMatrix = new double[pairs][];
				transposedReducedSeries = MatrixUtils.createRealMatrix(reducedSeries).transpose().getData();
				independentMatrix = this.independentMatrix(transposedReducedSeries, newLags, sumOfLags, maxOfLags,false);
				if(exogSeries !=null) {
					for(int eachExogIndex = 0;eachExogIndex<exogSeries.length;eachExogIndex++) {
						// Exogenous columns start at the same maxOfLags offset as the dependent
						// values, so row i pairs with dependent point maxOfLags + i.
						independentMatrix = this.appendColumn(independentMatrix,Arrays.copyOfRange(exogSeries[eachExogIndex],maxOfLags,exogSeries[eachExogIndex].length));
					}
				}
				regressionFits[eachVariable] = new FitRegressionModel().fit(dependentVariableCopy, independentMatrix,
						regressionModels, null, true, false);
			}
		} catch (MLException singularMatrixException) {
			if (parameters.isAllowUnivariateModel()) {
				parameters.setMultivariate(false);
			}
			regressionFits = null;
		}
		return regressionFits;
	}

	// Builds the lagged design matrix; column 0 of data is the target variable, the rest are features
	private static double[][] independentMatrix(double[][] data, int[] lags, int sumOfLags, int maxOfLags, boolean isIncludePresentValue) throws MLException {
		// Each record starts with lags 1 to targetLag of column 0, followed by lags 1 to L of each
		// further column in order, or lags 0 to L when present values are included; records start
		// at row maxOfLags so every lag stays in range. Example: lags [2,1], maxOfLags 2 and 5
		// rows give 3 records, the first being [data[1][0], data[0][0], data[1][1]].
		int population = data.length,  columns;
		if (isIncludePresentValue) {
			// Present values add one column per feature, hence lags.length - 1 extra columns.
			columns = sumOfLags + lags.length - 1;
		} else {
			columns = sumOfLags;
		}
		int records = population - maxOfLags;
		double[][] matrix;
		int targetLag = lags[0];
		int[] featureLags = new int[lags.length - 1];
		System.arraycopy(lags, 1, featureLags, 0, lags.length - 1);
		matrix = new double[records][columns];
		int carryLag;
		double[] record = null;
		for (int eachRecord = maxOfLags; eachRecord < population; eachRecord++) {
			record = new double[columns];
			for (int eachTargetLag = 0; eachTargetLag < targetLag; eachTargetLag++) {
				record[eachTargetLag] = data[eachRecord - eachTargetLag - 1][0];
			}
			carryLag = targetLag;
			if (isIncludePresentValue) {
				for (int feature = 0; feature < featureLags.length; feature++) {
					for (int eachFeatureLag = 0; eachFeatureLag <= featureLags[feature]; eachFeatureLag++) {
						record[carryLag] = data[eachRecord - eachFeatureLag][feature + 1];
						carryLag++;
					}
				}
			} else {
				for (int feature = 0; feature < featureLags.length; feature++) {
					for (int eachFeatureLag = 0; eachFeatureLag < featureLags[feature]; eachFeatureLag++) {
						record[carryLag] = data[eachRecord - eachFeatureLag - 1][feature + 1];
						carryLag++;
					}
				}
			}
			matrix[eachRecord - maxOfLags] = record;
		}
		return matrix;
	}

	// Optionally caps the lag so that attributes * lag * (observations - lag) stays within 4096
	public int getMaxLag(int observations, int attributes, boolean isIncludeRealMatrixUpperBound) { //NOSONAR
		// Base limit observations/(attributes+1)-1. When the bound is requested and
		// attributes*lag*(observations-lag) reaches REAL_MATRIX_UPPER_BOUND, the lag is replaced
		// by the smaller root of lag^2 - observations*lag + bound/attributes = 0, truncated to
		// int; with no positive discriminant it becomes 0.
		int maxLag = (observations / (attributes + 1)) - 1;
		if (isIncludeRealMatrixUpperBound) {
			double a = 1, b, c, root2 = 0;
			if (((attributes * maxLag) * (observations - maxLag)) >= ForecastParameters.REAL_MATRIX_UPPER_BOUND) {
				b = -observations;
				c = (ForecastParameters.REAL_MATRIX_UPPER_BOUND / attributes);
				double discriminant = b * b - 4 * a * c;
				if (discriminant > 0) {
					double sqrt = Math.sqrt(discriminant);
					root2 = (-b - sqrt) / (2 * a);
				}
				maxLag = (int) root2;
			}
		}
		return maxLag;
	}

	/**
	 * Chooses a seasonal lag per series from its Fourier transform: the fundamental frequency when
	 * it is not above maxLag or MAXIMUM_SEASONALITY_THRESHOLD, otherwise the first profile
	 * frequency below maxLag and within the threshold, 1 when maxLag is 1, and 0 when nothing
	 * qualifies or the series is not seasonal. The raw fundamental frequency is kept in frequency.
	 * Example: maxLag 10, fundamental 12 and profile [12,7] give 7.
	 */
	public int[] getLag(double[][] series, int maxLag) throws MLException { //NOSONAR
		frequency = new int[series.length];
		FourierTransform fft;
		int[] freq = new int[series.length];
		int eachFrequency;
		for (int eachSeries = 0; eachSeries < series.length; eachSeries++) {
			eachFrequency = 0;
			fft = new FourierTransform(series[eachSeries], false);
			if (fft.isSeasonal()) {
				eachFrequency = fft.getFundamentalFrequency();
				frequency[eachSeries] = eachFrequency; //NOSONAR
				if (eachFrequency > maxLag || eachFrequency > MAXIMUM_SEASONALITY_THRESHOLD) { //NOSONAR
					if (maxLag > 1) {
						for (int eachFreq : fft.getSeasonalityProfile()) {
							if (eachFreq < maxLag && eachFreq <= MAXIMUM_SEASONALITY_THRESHOLD) { //NOSONAR
								eachFrequency = eachFreq;
								break;
							} else {
								eachFrequency = 0;
							}
						}
					} else if (maxLag == 1) {
						eachFrequency = 1;
					} else {
						eachFrequency = 0;
					}
				}
				freq[eachSeries] = eachFrequency;
			}
		}
		return freq;
	}

	/**
	 * Takes each series' AR order from autocorrelation analysis, mapping any order above maxLag to
	 * 0, which forecast treats as a lag still to be searched. Example: maxLag 7 and order 9 give
	 * 0.
	 */
	public int[] getARLag(double[][] series, int maxLag) throws MLException { //NOSONAR
		int[] lags = new int[series.length];
		AutoCorrelationAnalysis autoCorrelationAnalysis;
		int optimalOrderForAR;
		for (int eachSeries = 0; eachSeries < series.length; eachSeries++) {
			autoCorrelationAnalysis = new AutoCorrelationAnalysis();
			autoCorrelationAnalysis.populateAutoCorrelationAndCovariancePlots(series[eachSeries]);
			autoCorrelationAnalysis.optimizeOrdersForARandMA(series[eachSeries]);
			optimalOrderForAR = autoCorrelationAnalysis.getOptimalOrderForAutoRegression();
			lags[eachSeries] = optimalOrderForAR > maxLag ? 0 : optimalOrderForAR;
		}
		return lags;
	}

	/**
	 * Returns a copy without the listed rows, keeping the rest in order; the listed indices must
	 * be distinct and in range, since the result size is the row count minus the list size.
	 * Example: removing [1] from 4 rows keeps rows 0, 2 and 3. The column count comes from row 0.
	 */
	private double[][] removeRows(double[][] matrix, List<Integer> removableindices) {
		int nRows = matrix.length;
		int nCols = matrix[0].length;
		int upperLimit = nRows, eachRetainedIndex = 0;
		int[] rowIndices = new int[upperLimit - removableindices.size()];
		for(int eachIndex =0; eachIndex < upperLimit; eachIndex++) {
			if(!removableindices.contains(eachIndex)) {
				rowIndices[eachRetainedIndex++] = eachIndex;
			}
		}

		int[] columnIndices = new int[nCols];
		Arrays.setAll(columnIndices, index -> {
			return index;
		});
		int nRowIndices = rowIndices.length, nColumnIndices = columnIndices.length;
		double[][] subMatrix = new double[nRowIndices][nColumnIndices];
		for (int eachRow = 0; eachRow < nRowIndices; eachRow++) {
			for (int eachColumn = 0; eachColumn < nColumnIndices; eachColumn++) {
				subMatrix[eachRow][eachColumn] = matrix[rowIndices[eachRow]][columnIndices[eachColumn]];
			}
		}
		return subMatrix;
	}

	/**
	 * Tiered fallback for a small maximum lag. It first returns 7 when a training span of
	 * bound/(attributes*MIN_SEASONAL_LAG) + MIN_SEASONAL_LAG rows stays within
	 * REAL_MATRIX_UPPER_BOUND, is shorter than the series, exceeds attributes*MIN_SEASONAL_LAG and
	 * passes the train-split limits; failing that, the same kind of test with MIN_LAG yields 3,
	 * and with lag 1 yields 1. If no tier matches, the input is returned, except that 0 becomes 1,
	 * so a negative input comes back negative and forecast rejects it with 4302.
	 */
	private int minMaxLag(int maxLag, int attributes, int sizeOfRefinedSeries) {
		int minLag = ForecastParameters.MIN_LAG;
		int minSeasonalLag = ForecastParameters.MIN_SEASONAL_LAG;
		int realMatrixUpperBound = ForecastParameters.REAL_MATRIX_UPPER_BOUND;
		int minimumFillDataPeriod = realMatrixUpperBound / (attributes * minSeasonalLag);
		int trainSplit = minimumFillDataPeriod + minSeasonalLag;
		if ((((trainSplit - minSeasonalLag) * attributes * minSeasonalLag) <= realMatrixUpperBound)
				&& (trainSplit) < sizeOfRefinedSeries && (trainSplit) > (attributes * minSeasonalLag)
				&& (trainSplit > (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND) || trainSplit > ForecastParameters.TRAIN_SPLIT_MINIMUM)) {
			maxLag = 7;
		} else if ((trainSplit) > sizeOfRefinedSeries || (trainSplit) > (attributes * minSeasonalLag)
				|| trainSplit < (attributes * minSeasonalLag)) {
			minimumFillDataPeriod = realMatrixUpperBound / (attributes * minLag);
			trainSplit = minimumFillDataPeriod + minLag;
			if ((((trainSplit - minLag) * attributes * minLag) <= realMatrixUpperBound)
					&& (trainSplit) < sizeOfRefinedSeries && (trainSplit) > (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND)) {
				maxLag = 3;
			} else if (trainSplit < (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND)) {
				minimumFillDataPeriod = realMatrixUpperBound / attributes;
				trainSplit = minimumFillDataPeriod + 1;
				if ((((trainSplit - 1) * attributes) <= realMatrixUpperBound) && (trainSplit) < sizeOfRefinedSeries
						&& (trainSplit) > (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND)) {
					maxLag = 1;
				}
			}
		}
		return maxLag == 0 ? 1 : maxLag;
	}

	/**
	 * Rebuilds a matrix with the constant series reinserted: each listed index gets a row filled
	 * with its mean, paired by position in the two lists, and the remaining rows take
	 * finalPrediction's rows in order. Example: two rows and index [1] give row 0, a constant row,
	 * then row 1. Indices must lie below the new row count.
	 */
	private double[][] addZeroVarianceNaiveForecast(ArrayList<Integer> zeroVarianceIndices,
			ArrayList<Double> zeroVarianceMean, double[][] finalPrediction) {
		int finalPredictionLength = finalPrediction.length;
		int instants = finalPrediction[0].length;
		double[][] detrendedZeroVariancePredictions = new double[finalPredictionLength + zeroVarianceIndices.size()][instants];
		int eachSeries, index = 0;
		for(int eachZeroVarianceSeriesIndex : zeroVarianceIndices) {
			eachSeries = eachZeroVarianceSeriesIndex;
			Arrays.fill(detrendedZeroVariancePredictions[eachSeries], zeroVarianceMean.get(index));
			index++;
		}
		int finalPredictionIndex = 0;
		for (eachSeries =0; eachSeries<detrendedZeroVariancePredictions.length; eachSeries++) {
			if(!zeroVarianceIndices.contains(eachSeries)) {
				detrendedZeroVariancePredictions[eachSeries] = finalPrediction[finalPredictionIndex];
				finalPredictionIndex++;
			}
		}
		return detrendedZeroVariancePredictions;
	}

	/**
	 * Returns a new outer array one row longer; existing rows are shared, not copied, and the new
	 * row is stored by reference.
	 */
	private double[][] addRow(double[][] inputMatrix, double[] forecast) {
		double[][] matrix = new double[inputMatrix.length + 1][];
		for (int eachInputMatrixRow = 0; eachInputMatrixRow < inputMatrix.length; eachInputMatrixRow++) {
			matrix[eachInputMatrixRow] = inputMatrix[eachInputMatrixRow];
		}
		matrix[inputMatrix.length] = forecast;
		return matrix;
	}

	/**
	 * Copies the matrix and adds column as its last column; column needs at least one value per
	 * row and extra values are ignored.
	 */
	public double[][] appendColumn(double[][] matrix, double[] column) {
		int nColumns = matrix[0].length;
		int nRows = matrix.length;
		double[][] matrixOutput = new double[nRows][nColumns + 1];
		int eachColumn = 0;
		for (int eachRow = 0; eachRow < nRows; eachRow++) {
			for (eachColumn = 0; eachColumn < nColumns; eachColumn++) {
				matrixOutput[eachRow][eachColumn] = matrix[eachRow][eachColumn];
			}
			matrixOutput[eachRow][nColumns] = column[eachRow];
			for (eachColumn = nColumns; eachColumn < nColumns; eachColumn++) {
				matrixOutput[eachRow][eachColumn + 1] = matrix[eachRow][eachColumn];
			}
		}
		return matrixOutput;
	}

	/**
	 * Inserts a 0 lag at each listed index and fills the other positions from oldLags in order.
	 * Example: [2,3] with index [1] gives [2,0,3].
	 */
	private int[] addElements(int[] oldLags, ArrayList<Integer> zeroVarianceIndices) {
		int newLagLength = oldLags.length + zeroVarianceIndices.size();
		int[] newLag = new int[newLagLength];
		int index = 0;
		for(int eachLag = 0; eachLag<newLagLength;eachLag++) {
			if(zeroVarianceIndices.contains(eachLag)) {
				newLag[eachLag] = 0;
			}
			else {
				newLag[eachLag] = oldLags[index];
				index++;
			}
		}
		return newLag;
	}

	/**
	 * Renumbers a relation map after rows are removed: keys of removed variables are dropped,
	 * removed indices leave each list, and every remaining key and index drops by the number of
	 * removed indices below it. Example: removing [1] turns {0:[0,2], 2:[2,1]} into {0:[0,1],
	 * 1:[1]}.
	 */
	private HashMap<Integer, int[]> variableRelationHashMapIndexChange (HashMap<Integer,int[]> multivariateVariableRelationHashMap,ArrayList<Integer> zeroVarianceIndices) {
		HashMap<Integer,int[]> variableRelationHashMapNew = new HashMap<Integer,int[]>();
		int[] eachArray;
		Integer eachKey;
		for(Map.Entry<Integer, int[]> eachVariable: multivariateVariableRelationHashMap.entrySet()) {
			if(zeroVarianceIndices.contains(eachVariable.getKey())) {
				continue;
			}
			else {
				eachKey = eachVariable.getKey();
				eachArray = removeElement(eachVariable.getValue(), zeroVarianceIndices, eachKey);
				for(int eachZeroVarianceIndex : zeroVarianceIndices) {
					if(eachVariable.getKey()>eachZeroVarianceIndex) {
						eachKey--;
					}
				}
				variableRelationHashMapNew.put(eachKey, eachArray);
			}
		}
		return variableRelationHashMapNew;
	}

	/**
	 * Each survivor is decremented once per removed index smaller than its original value, which
	 * is read from the unshifted list.
	 */
	private int[] removeElement(int[] value, ArrayList<Integer> zeroVarianceIndices, int eachKey) {
		int[] newArray;
		ArrayList<Integer> eachArray = IntStream.of(value).boxed().collect(Collectors.toCollection(ArrayList::new));
		eachArray.removeAll(zeroVarianceIndices);
		newArray = eachArray.stream().mapToInt(Integer::intValue).toArray();
		for(int index = 0; index < newArray.length; index++) {
			for(int eachZeroVarianceIndex : zeroVarianceIndices) {
				if(eachArray.get(index) > eachZeroVarianceIndex) {
					newArray[index]--;
				}
			}
		}
		return newArray;
	}

	/**
	 * One JSON object per forecast step, keyed by lastTimestamp + (step+1)*interval as a string
	 * and holding that instant's values for all variables rounded to four decimals; predictions
	 * must have one row per instant, with forecasts starting at row sizeOfRefinedSeries. Example:
	 * last timestamp 1000 and interval 60 give keys 1060, 1120 and so on.
	 */
	private JSONArray forecastVSTimeArray(double[][] predictions, long lastTimestamp, long interval, int forecastpoints, int sizeOfRefinedSeries) {
		JSONArray forecastVsTime = new JSONArray();
		for (int eachForecast = 0; eachForecast < forecastpoints; eachForecast++) {
			JSONObject forecast = new JSONObject();
			forecast.put(String.valueOf(lastTimestamp + (eachForecast + 1) * interval),
					(new JSONArray(MathUtils.fourDecimalFormat(predictions[sizeOfRefinedSeries + eachForecast]))));
			forecastVsTime.put(forecast);
		}
		return forecastVsTime;
	}

}
