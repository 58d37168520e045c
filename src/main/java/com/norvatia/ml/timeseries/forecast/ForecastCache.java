/*
 * Holds the fitted state of one forecast so that later runs can reuse it without refitting. It
 * keeps the series flags, timing, the refined series, the adaptive thresholds, the chosen model's
 * fit details and its error. The protected constructor takes a snapshot of a Forecast. The fluent
 * setters then fill in the values that the snapshot leaves at their defaults: the forecast array,
 * the value bounds, the model update time and the selection counter.
 */
package com.norvatia.ml.timeseries.forecast;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.norvatia.ml.timeseries.arima.ARIMAControls;

import org.json.JSONObject;

public class ForecastCache
{
	private static final long serialVersionUID = 1L;
	
	private boolean hasTrend = false;
	private boolean isSeasonal = false;
	private boolean considerAdaptiveThresholds = true;
	/**
	 * A value of -1 marks the frequency as unset, for example in an instance built by the no-arg
	 * constructor.
	 */
	private int frequency = -1;
	/**
	 * Read and written only through getModelSelectionCountTracker and
	 * setModelSelectionCountTracker, and it starts at 0.
	 */
	private int modelCheckTrack = 0;
	private long lastTimestamp = 0;
	private long interval = 0;
	private double[] refinedSeries = null;
	private JSONObject forecast = null;
	private JSONObject adaptiveThresholds = null;
	private ForecastParameters.ForecastModel forecastModel = ForecastParameters.ForecastModel.STL_MODELS;
	
	/**
	 * Fields tagged Since(1) belong to serialization version 1. Kryo's VersionFieldSerializer
	 * skips them when reading data written at version 0, so they keep the defaults given here.
	 */
	@VersionFieldSerializer.Since(1)
	private long lastModelUpdatedTimestamp = 0;
	@VersionFieldSerializer.Since(1)
	private double[] forecastArray = null;
	@VersionFieldSerializer.Since(1)
	private ForecastParameters.STLModel stlModel = null;
	@VersionFieldSerializer.Since(1)
	private ARIMAControls simpleARIMAControls = null;
	@VersionFieldSerializer.Since(1)
	private ARIMAControls[] seasonalARIMAControls = null;
	/**
	 * NaN means the value is not known yet. Test it with Double.isNaN, because NaN never equals
	 * itself.
	 */
	@VersionFieldSerializer.Since(1)
	private double sse = Double.NaN;
	@VersionFieldSerializer.Since(1)
	private double minValue = Double.NaN;
	@VersionFieldSerializer.Since(1)
	private double maxValue = Double.NaN;
	
	/**
	 * Gives an instance with every field at its declared default, for example model STL_MODELS,
	 * frequency -1 and NaN bounds.
	 */
	public ForecastCache()
	{
		// Default Constructor
	}
	
	/**
	 * Copies state from a fitted Forecast. It leaves minValue, maxValue, forecastArray,
	 * lastModelUpdatedTimestamp and the selection counter at their defaults until the setters are
	 * called.
	 */
	protected ForecastCache(Forecast forecast)
	{
		this.hasTrend = forecast.hasTrend();
		this.isSeasonal = forecast.isSeasonal();
		this.considerAdaptiveThresholds = forecast.considerAdaptiveThresholds();
		this.frequency = forecast.getFrequency();
		this.lastTimestamp = forecast.getLastTimestamp();
		this.interval = forecast.getInterval();
		this.refinedSeries = forecast.getRefinedSeries();
		this.adaptiveThresholds = forecast.getAdaptiveThresholds();
		this.forecastModel = forecast.getForecastModel();
		// Keeps only the fit details of the chosen model and nulls the other model's fields, so at
		// most one of stlModel or the ARIMA controls is non-null. Any model other than ARIMA or
		// STL leaves all three null.
		if(this.forecastModel.equals(ForecastParameters.ForecastModel.ARIMA_MODELS))
		{
			this.simpleARIMAControls = forecast.getArimaFitDetails().getSimpleARIMAControls();
			this.seasonalARIMAControls = forecast.getArimaFitDetails().getSeasonalARIMAControls();
			this.stlModel = null;
		}
		else if(this.forecastModel.equals(ForecastParameters.ForecastModel.STL_MODELS))
		{
			this.stlModel = forecast.getSTLForecastFitDetails().getSTLModel();
			this.simpleARIMAControls = null;
			this.seasonalARIMAControls = null;
		}
		else
		{
			this.stlModel = null;
			this.simpleARIMAControls = null;
			this.seasonalARIMAControls = null;
		}
		// The error is read from the performance indicators whichever model was chosen.
		this.sse = forecast.getPerformanceIndicators().getSSE();
		// The forecast output itself is not cached, so this field stays null.
		this.forecast = null;
	}

	protected boolean hasTrend()
	{
		return this.hasTrend;
	}

	protected boolean isSeasonal()
	{
		return this.isSeasonal;
	}

	public boolean considerAdaptiveThresholds()
	{
		return this.considerAdaptiveThresholds;
	}

	protected int getFrequency()
	{
		return this.frequency;
	}

	protected long getLastTimestamp()
	{
		return this.lastTimestamp;
	}

	protected long getInterval()
	{
		return this.interval;
	}

	/**
	 * Each setter returns this so that calls can chain, for example
	 * cache.setSSE(e).setMinValue(lo).setMaxValue(hi).
	 */
	protected ForecastCache setRefinedSeries(double[] refinedSeries)
	{
		this.refinedSeries = refinedSeries;
		return this;
	}

	protected double[] getRefinedSeries()
	{
		return this.refinedSeries;
	}

	protected double[] getForecastArray()
	{
		return this.forecastArray;
	}

	protected ForecastCache setForecastArray(double[] forecastArray)
	{
		this.forecastArray = forecastArray;
		return this;
	}

	public JSONObject getAdaptiveThresholds()
	{
		return this.adaptiveThresholds;
	}

	protected ForecastParameters.ForecastModel getForecastModel()
	{
		return this.forecastModel;
	}

	protected double getSSE()
	{
		return this.sse;
	}

	protected ForecastCache setSSE(double sse)
	{
		this.sse = sse;
		return this;
	}

	protected long getLastModelUpdatedTimestamp()
	{
		return this.lastModelUpdatedTimestamp;
	}

	protected ForecastCache setLastModelUpdatedTimestamp(long lastModelUpdatedTimestamp)
	{
		this.lastModelUpdatedTimestamp = lastModelUpdatedTimestamp;
		return this;
	}

	protected ForecastParameters.STLModel getStlModel()
	{
		return this.stlModel;
	}

	protected ARIMAControls getSimpleARIMAControls()
	{
		return this.simpleARIMAControls;
	}

	protected ARIMAControls[] getSeasonalARIMAControls()
	{
		return this.seasonalARIMAControls;
	}

	protected double getMinValue()
	{
		return minValue;
	}

	protected ForecastCache setMinValue(double minValue)
	{
		this.minValue = minValue;
		return this;
	}

	protected double getMaxValue()
	{
		return maxValue;
	}

	protected ForecastCache setMaxValue(double maxValue)
	{
		this.maxValue = maxValue;
		return this;
	}

	protected int getModelSelectionCountTracker()
	{
		return this.modelCheckTrack;
	}
	
	
	protected ForecastCache setModelSelectionCountTracker(int modelSelectionCountTracker)
	{
		this.modelCheckTrack = modelSelectionCountTracker;
		return this;
	}
}
