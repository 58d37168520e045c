/*
 * Runs a forecast on time-series data through a new ForecastHandler for each call. It then logs
 * how long that core step took, together with the number of data points. Both executeAlgorithm
 * methods do the same work: one is public with typed arguments, and the other is the framework
 * override, which casts its generic Data and AlgorithmParameters first.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ForecastExecutor extends Executor
{
	private static final Logger LOGGER = Logger.getLogger(ForecastExecutor.class.getName());

	public QueryResponse executeAlgorithm(TimeSeriesData timeseries, ForecastParameters parameters)
	  throws MLException
	{
		// The timer covers only the handler call. The log fills {0} with the elapsed milliseconds
		// and {1} with the size of the series list.
		long startTime = System.currentTimeMillis();
		QueryResult forecast = new ForecastHandler().forecast(timeseries, parameters);
		LOGGER.log(Level.INFO, "Forecast-On-The-Fly : Core Process Time : {0} ms ; Data Points Count : {1}", new Object[] { Long.valueOf(System.currentTimeMillis() - startTime), Integer.valueOf(timeseries.getList().size()) });
		return forecast;
	}

	protected QueryResponse executeAlgorithm(Data timeseries, AlgorithmParameters algorithmParameters, String jobGuid)
	  throws MLException
	{
		long startTime = System.currentTimeMillis();
		// These casts throw ClassCastException if the framework passes any other Data or
		// AlgorithmParameters type.
		TimeSeriesData forecastData = (TimeSeriesData)timeseries;
		ForecastParameters parameters = (ForecastParameters)algorithmParameters;
		QueryResult forecast = new ForecastHandler().forecast(forecastData, parameters);
		LOGGER.log(Level.INFO, "Forecast-On-The-Fly : Core Process Time : {0} ms ; Data Points Count : {1}", new Object[] { Long.valueOf(System.currentTimeMillis() - startTime), Integer.valueOf(forecastData.getList().size()) });
		return forecast;
	}

	/**
	 * Does nothing before execution, because both executeAlgorithm methods read everything they
	 * need from their own arguments.
	 */
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String jobGuid)
	  throws MLException
	{
	}
}
