package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.TransformationUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;

/**
 * Class to perform Frequency domain operations.
 * 
 */
public class FrequencyDomainOperations extends FourierTransform
{
    public FrequencyDomainOperations(double[] timeseries) throws MLException
    {
	super(timeseries);
    }
    
    public FrequencyDomainOperations(double[] timeseries, double timeInterval) throws MLException
    {
	super(timeseries, timeInterval);
    }
    
    public FrequencyDomainOperations(double[] timeSeries, boolean detrend) throws MLException
    {
	super(timeSeries, detrend);
    }
    
    public FrequencyDomainOperations(double[] timeSeries, boolean detrend, int minimumFrequency) throws MLException
    {
	super(timeSeries, detrend, minimumFrequency);
    }
    
    public FrequencyDomainOperations(double[] timeSeries, double timeInterval, boolean detrend) throws MLException
    {
	super(timeSeries, timeInterval, detrend);
    }
	
    /**
     * Reconstructs only the N original instants.
     */
    public double[] ifft() throws MLException
    {
	return ifftForecast(0);
    }
    
    /**
     * Performs Inverse Fourier Transform over the stored harmonics and adds back the trend removed
     * if de-trending was performed.
     * Supports forecasting.
     * Each point is reconstructed as :
     * 
     *  x_n = (1/N) * sigma{c_k * A_k * cos((2 * pi * f_k * n) + Phi_k)}, c_k = 1 for DC and Nyquist, else 2.
     * 
     * @return
     */
    public double[] ifftForecast(int forecastPoints) throws MLException
    {
	int      frequency = getFundamentalFrequency();
	
	if (frequency == 0)
	{
	    frequency = seriesDuration;
	}
	
	// forecastPoints extends the same harmonic sum past the end of the series; a negative value
	// shortens the output.
	int      totalInstants            = seriesDuration + forecastPoints;
	double[] forecast               = new double[totalInstants];
	
	Arrays.fill(forecast, 0.0);
	
	double   reconstruct           = 0;
	// Harmonic keys are FFT bin numbers no greater than N/2, so they index this full-length axis
	// directly.
	double[] frequencyAxis         = generateFrequencyAxis();
	double   amplitude             = 0;
	double   phase                 = 0;
	
	for (int eachInstant = 0;eachInstant < totalInstants;eachInstant++)
	{
	    reconstruct = 0;
	    for (Integer eachFrequencyBin : harmonics.keySet())
	    {
		Complex eachHarmonic = harmonics.get(eachFrequencyBin);
		
		amplitude  = TransformationUtils.amplitude(eachHarmonic);
		phase       = TransformationUtils.phase(eachHarmonic);
		
		// The factor 2 stands in for the conjugate negative-frequency bins, which were not kept as
		// harmonics. DC and, for even N, the Nyquist bin have no conjugate and count once.
		reconstruct += (eachFrequencyBin == 0 || 2 * eachFrequencyBin == seriesDuration ? 1 : 2) * (amplitude 
			    	    * Math.cos(2 * Math.PI * frequencyAxis[eachFrequencyBin] * eachInstant + phase));
	    }
	    
	    forecast[eachInstant] = reconstruct / seriesDuration;
	}
	
	// Adds back the trend stored when the transform was computed.
	if (detrend)
	{
	    return TrendHandler.detrend(forecast, -trend);
	}
	
	return forecast;
    }
}
