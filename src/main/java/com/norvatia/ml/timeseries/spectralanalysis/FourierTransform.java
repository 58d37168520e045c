package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.EntropyUtils;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.timeseries.utils.TransformationUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.math3.complex.Complex;
import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Class to perform Fourier Transform operations on the given time series.
 * Various Fourier transform based analysis can be done,and the results of which will be used for the further computations.
 */
public class FourierTransform
{
    /**
     * At most this many validated seasons are kept; validateProfile caps its result with this
     * value.
     */
    protected static final int     FINAL_TOP_N_VALIDATED_FREQUENCIES = 3;
    /**
     * At most this many profile seasons are passed on to validation.
     */
    protected static final int     TOP_N_HARMONICS                   = 7;
    
    protected boolean              detrend                           = true;
    protected int                  seriesDuration                    = 0;
    protected double               trend                             = 1;
    protected double               entropy                           = Double.POSITIVE_INFINITY;
    protected Map<Integer, Complex> harmonics                         = null;
    private   double               timeInterval                      = 1;
    /**
     * Holds zeros until computeFourierTransform replaces it with the validated result, which may
     * be an empty array.
     */
    private   int[]                topNValidatedFrequencies          = new int[FINAL_TOP_N_VALIDATED_FREQUENCIES];
    private   Set<Integer>         seasonalityProfile                = null;
    /**
     * -1 means unset. The profile then only takes periods below N/2 - 1, and no minimum filter is
     * applied when picking the top seasons.
     */
    private   int                  minimumFrequency                  = -1;
    
    /**
     * 1) Performs the fourier transform operation on the given series and sets the necessary properties.
     * 2) Sets the default time interval as 1.
     * 
     * @param timeSeries
     * @throws MLException
     */
    public FourierTransform(double[] timeSeries) throws MLException
    {
	TimeSeriesUtils.preCheckTimeSeries(timeSeries);
	
	seriesDuration = timeSeries.length;
	computeFourierTransform(timeSeries);
    }
    
    /**
     * 1) Performs the fourier transform operation on the given series and sets the necessary properties.
     * 2) Uses the given time interval if it is greater than 0, else throws an exception.
     * 
     * @param timeSeries
     * @param timeInterval
     * @throws MLException
     */
    public FourierTransform(double[] timeSeries, double timeInterval) throws MLException
    {
	TimeSeriesUtils.preCheckTimeSeries(timeSeries);
	
	seriesDuration = timeSeries.length;
	
	if (timeInterval <= 0)
	{
	    throw new MLException("Time interval should be greater than zero !", null);
	}
	
	this.timeInterval = timeInterval;
	computeFourierTransform(timeSeries);
    }
    
    /**
     * 1) Performs the fourier transform operation on the given series and sets the necessary properties.
     * 2) Sets the default time interval as 1.
     * 3) Sets the de-trending.
     * 
     * @param timeSeries
     * @param detrend
     * @throws MLException
     */
    public FourierTransform(double[] timeSeries, boolean detrend) throws MLException
    {
	TimeSeriesUtils.preCheckTimeSeries(timeSeries);
	
	seriesDuration  = timeSeries.length;
	this.detrend   = detrend;
	
	computeFourierTransform(timeSeries);
    }
    
    /**
     * 1) Performs the fourier transform operation on the given series and sets the necessary properties.
     * 2) Sets the default time interval as 1.
     * 3) Sets the de-trending.
     * 4) Initializes the minimum frequency for top N validated seasons selection.
     * 
     * @param timeSeries
     * @param detrend
     * @param minimumFrequency
     * @throws MLException
     */
    public FourierTransform(double[] timeSeries, boolean detrend, int minimumFrequency) throws MLException
    {
	TimeSeriesUtils.preCheckTimeSeries(timeSeries);
	
	seriesDuration        = timeSeries.length;
	this.detrend         = detrend;
	this.minimumFrequency = minimumFrequency;
	
	computeFourierTransform(timeSeries);
    }
    
    /**
     * 1) Performs the fourier transform operation on the given series and sets the necessary properties.
     * 2) Uses the given time interval if it is greater than 0, else throws an exception.
     * 3) Sets the de-trending.
     * 
     * @param timeSeries
     * @param timeInterval
     * @param detrend
     * @throws MLException
     */
    public FourierTransform(double[] timeSeries, double timeInterval, boolean detrend) throws MLException
    {
	TimeSeriesUtils.preCheckTimeSeries(timeSeries);
	
	seriesDuration = timeSeries.length;
	
	if (timeInterval <= 0)
	{
	    throw new MLException("Time interval should be greater than zero !", null);
	}
	
	this.timeInterval = timeInterval;
	this.detrend     = detrend;	
	computeFourierTransform(timeSeries);
    }
    
    public int getSeriesDuration()
    {
	return seriesDuration;
    }
    
    public double getEntropy()
    {
	return entropy;
    }
    
    public int getFundamentalFrequency()
    {
	if (seasonalityProfile.isEmpty())
	{
	    return 0;
	}
	
	// The set keeps insertion order, which follows the sorted power indices, so entry 0 is the
	// first period added.
	int fundamentalFrequency = (int) seasonalityProfile.toArray()[0];
	
	if (fundamentalFrequency == seriesDuration)
	{
	    /*
	     * A period spanning the whole series is not used as period/frequency.
	     */
	    return 0;
	}
	
	return fundamentalFrequency;
    }
    
    public int getFundamentalFrequency(int minimumFrequency)
    {
	if (seasonalityProfile.isEmpty())
	{
	    return 0;
	}
	
       for (int eachFrequency : seasonalityProfile)
       {
          if (eachFrequency >= minimumFrequency)
          {
             return eachFrequency;
          }
       }
       
       return 0;
    }
    
    public int getNextPersistentFrequency()
    {
	/*
	 *  second entry of the seasonality profile.
	 */
	if (seasonalityProfile.size() > 1)
	{
	    return (int) seasonalityProfile.toArray()[1];
	}
	
	return 0;
    }
    
    public int getNextPersistentFrequency(int minimumFrequency, int maximumFreqeuncy)
    {
	if (seasonalityProfile.isEmpty())
	{
	    return 0;
	}
	
	if (seasonalityProfile.size() == 1)
	{
	    return 0;
	}
	
	// Copied so that the removal below leaves the stored profile unchanged.
	Set<Integer> seasonalFrequencies = new CopyOnWriteArraySet<Integer>(seasonalityProfile);
	// When no fundamental qualifies this removes 0, which is harmless because profile entries are
	// always greater than 1.
	seasonalFrequencies.remove(getFundamentalFrequency(minimumFrequency));
	
        for (int eachFrequency : seasonalFrequencies)
        {
           if (eachFrequency >= minimumFrequency && eachFrequency <= maximumFreqeuncy)
           {
             return eachFrequency;
           }
        }
       
        return 0;
    }
    
    public int getTopValidFrequency()
    {
	// Index 0 exists only when isSeasonal() is true; validation returns an empty array when no
	// season passes.
	return topNValidatedFrequencies[0];
    }
    
    public int getTopValidFrequency(int minimumFrequency)
    {
	for (int eachFrequency : topNValidatedFrequencies)
	{
	    if (eachFrequency >= minimumFrequency)
	    {
		return eachFrequency;
	    }
	}
	 
	// Falls back to the unvalidated profile when no validated season reaches the minimum.
	if (!seasonalityProfile.isEmpty())
	{
	   for (int eachFrequency : seasonalityProfile)
	   {
	        if (eachFrequency >= minimumFrequency)
	        {
        	    return eachFrequency;
                }
	   }
	}
	
	return 0;
    }
    
    public boolean isSeasonal()
    {
	if (topNValidatedFrequencies == null || topNValidatedFrequencies.length == 0)
	{
	    return false;
	}
	
	return true;
    }

    public Set<Integer> getSeasonalityProfile()
    {
	return seasonalityProfile;
    }
    
    public Map<Integer, Complex> getHarmonics()
    {
	return harmonics;
    }

    public int getEstimatedParametersCount()
    {
	return seriesDuration;
    }
    
    /**
     * Frequencies in FFT bin order: zero, then positives, then negatives. N=4 with interval 1
     * gives [0, 0.25, -0.5, -0.25]; N=5 gives [0, 0.2, 0.4, -0.4, -0.2].
     */
    public double[] generateFrequencyAxis()
    {
	double frequencyFactor  = seriesDuration * timeInterval;
	int    desymmetrizedCenter = 0;
	
	double[] frequencies = new double[seriesDuration];
	
	if (seriesDuration % 2 == 0)
	{
	    desymmetrizedCenter = (seriesDuration / 2) - 1;
	}
	else
	{
	    desymmetrizedCenter = (seriesDuration - 1) / 2;
	}
	
	for (int eachSample = 1;eachSample <= desymmetrizedCenter;eachSample++)
	{
	    frequencies[eachSample] = eachSample / frequencyFactor;
	    frequencies[seriesDuration - eachSample] = -1 * frequencies[eachSample];
	}
	
	if (seriesDuration % 2 == 0)
	{
	    // For even N the middle bin is the Nyquist frequency, which is given a negative sign.
	    frequencies[desymmetrizedCenter + 1] = - (desymmetrizedCenter + 1) / frequencyFactor;
	}
	
	return frequencies;
    }
    
    /**
     * To convert the time series to frequency domain to identify the seasonality and entropy.
     * Computes the following :
     * 1) Entropy
     * 2) Harmonics
     * 3) True seasonality based on the time interval
     * 4) Top N seasons with maximum power/amplitude
     */
    private void computeFourierTransform(double[] timeSeries) throws MLException
    {
	if (detrend)
	{
	    // The trend is kept so that ifftForecast can add it back.
	    trend 		= TimeSeriesUtils.simpleRegression(timeSeries)[1];
	    timeSeries	= TrendHandler.detrend(timeSeries, trend);
	}
	
	double[] frequencyDomain = TransformationUtils.rectangularForm(timeSeries);
	DoubleFFT_1D fft    = new DoubleFFT_1D(seriesDuration);
	
	// complexForward works in place on interleaved real/imaginary pairs, so it needs 2N values for
	// N samples.
	fft.complexForward(frequencyDomain);
	
	// Must run before desymmetrizedPowerSeries. It resets harmonics to an empty map, and that call
	// then fills it.
	computeFourierEntropy(frequencyDomain);
	
	double[] frequencyAxis             = desymmetrizedFrequencyAxis();
	double[] desymmetrizedPowerSeries = desymmetrizedPowerSeries(frequencyDomain, frequencyAxis);
	// Indices are positions in the half spectrum without DC; position i is FFT bin i + 1.
	int[]    sortedIndices            = TransformationUtils.getIndicesOfSortedArray(desymmetrizedPowerSeries);
	
	harmonics = arrangeHarmonics(sortedIndices);
	
	seasonalityProfile = new CopyOnWriteArraySet<Integer>();
	int    persistentSeason        = 0;
	int higherSeasonBound = 0;
	// With a minimum set, periods up to N - 1 are allowed.
	if (minimumFrequency == -1)
	{
	    higherSeasonBound = (seriesDuration / 2) - 1;
	}
	else
	{
	    higherSeasonBound = seriesDuration;
	}
	
	for (int index : sortedIndices)
	{
	    // The axis has no zero entry, so this never divides by zero. Periods are in time units:
	    // N=12 with interval 1 gives position 2 a frequency of 3/12 and a period of 4. The
	    // negative Nyquist entry gives a negative period, which the check below drops.
	    persistentSeason = Long.valueOf(Math.round(1 /frequencyAxis[index])).intValue();
	    if (persistentSeason > 1 && persistentSeason < higherSeasonBound)
	    {
		// The set ignores duplicates, so neighbouring bins that round to the same period are added
		// once.
		seasonalityProfile.add(Long.valueOf(Math.round(persistentSeason)).intValue());
	    }
	}
	
	ArrayList<Integer> topNSeasons  = new ArrayList<Integer>(TOP_N_HARMONICS);
	
	// Fewer than netHarmonics seasons may be collected when the minimum filter rejects entries.
	int netHarmonics = (seasonalityProfile.size() < TOP_N_HARMONICS ? seasonalityProfile.size() : TOP_N_HARMONICS);
	int currentHarmonicCount = 0;
	
        for (int eachSeason : seasonalityProfile)
        {
    	    if (currentHarmonicCount == netHarmonics)
            {
	        break;
            }
    	
    	    if (minimumFrequency != -1)
    	    {
        	if (eachSeason >= minimumFrequency)
    		{
        	    topNSeasons.add(eachSeason);
        	    currentHarmonicCount++;
    		}
    	    }
    	    else
    	    {
        	topNSeasons.add(eachSeason);
        	currentHarmonicCount++;
    	    }
        }
	
	// Validation reorders by trajectory rank, so the result may differ from power order.
	topNValidatedFrequencies = FrequencyValidation.validateProfile(timeSeries, topNSeasons);
    }
    
    /**
     * Positive half of the axis without the DC entry; for even N the last entry is the negative
     * Nyquist. N=8 with interval 1 gives [0.125, 0.25, 0.375, -0.5]; N=7 gives [1/7, 2/7, 3/7].
     */
    private double[] desymmetrizedFrequencyAxis()
    {
	double[] frequencies         = null;
	double   frequencyFactor  = seriesDuration * timeInterval;
	int      desymmetrizedCenter = 0;
	
	if (seriesDuration % 2 == 0)
	{
	    desymmetrizedCenter = (seriesDuration / 2) - 1;
	    frequencies = new double[desymmetrizedCenter + 2];
	}
	else
	{
	    desymmetrizedCenter = (seriesDuration - 1) / 2;
	    frequencies = new double[desymmetrizedCenter + 1];
	}
	
	for (int eachSample = 0;eachSample <= desymmetrizedCenter;eachSample++)
	{
	    frequencies[eachSample] = eachSample / frequencyFactor;
	}
	
	if (seriesDuration % 2 == 0)
	{
	    frequencies[desymmetrizedCenter + 1] = - (desymmetrizedCenter + 1) / frequencyFactor;
	}
	
	return Arrays.copyOfRange(frequencies, 1, frequencies.length);
    }
    
    private double[] desymmetrizedPowerSeries(double[] frequencyDomain, double[] frequencyAxis)
    {
	int      desymmetrizingIndex = frequencyAxis.length; 
	double[] desymmetrizedPowerSeries = new double[desymmetrizingIndex];
	
	Arrays.fill(desymmetrizedPowerSeries, 0.0);
	
	double   real                  = 0;
	double   imaginary            = 0;
	double   powerEquivalent    = 0;
	harmonics                    = new HashMap<Integer, Complex>();
	
	// Reads bins 0 through length inclusive; the negative-frequency half beyond that is ignored.
	for (int index = 0;index <= desymmetrizingIndex;index++)
	{
	    real = frequencyDomain[index * 2];
	    imaginary = frequencyDomain[index * 2 + 1];
	    
	    powerEquivalent = Math.pow(real, 2) + Math.pow(imaginary, 2);
	    
	    // Bin k goes to position k - 1, matching the axis that dropped the DC entry.
	    if (index > 0 && index <= desymmetrizingIndex)
	    {
		desymmetrizedPowerSeries[index - 1] = powerEquivalent;
	    }
	    
	    // Every bin read here with non-zero power is kept, including DC, keyed by its FFT bin
	    // number.
	    if (powerEquivalent != 0.0)
	    {
		/*
		 * harmonics at zero magnitude are of no use. Do not create such.
		 */
		harmonics.put(index, new Complex(real, imaginary));
	    }
	}
	
	return desymmetrizedPowerSeries;
    }
    
    /**
     * To compute the entropy of the power spectrum of the given frequency domain values.
     */
    private void computeFourierEntropy(double[] frequencyDomain) throws MLException
    {
	// Entropy is taken over all N bins, so it covers both halves of the spectrum.
	int      powerSeriesLength = (frequencyDomain.length / 2);
	double[] powerSeries        = new double[powerSeriesLength];
	double   real                        = 0;
	double   imaginary                  = 0;
	harmonics                              = new HashMap<Integer, Complex>();
	
	for (int index = 0;index < powerSeriesLength;index++)
	{
	    real      = frequencyDomain[index * 2];
	    imaginary = frequencyDomain[index * 2 + 1];
	    
	    /*
	     * For computing power spectral density.
	     */
	    powerSeries[index] = Math.pow(real, 2) + Math.pow(imaginary, 2);
	}
	
	entropy = EntropyUtils.entropy(powerSeries);
    }
    
    private Map<Integer, Complex> arrangeHarmonics(int[] sortedIndices)
    {
	Map<Integer, Complex> arrangedHarmonics = new LinkedHashMap<Integer, Complex>();
	
	// The DC term leads, followed by the bins in sortedIndices order, each position shifted by one
	// to its FFT bin.
	if (harmonics.containsKey(0))
	{
	    arrangedHarmonics.put(0, harmonics.get(0));
	}
	
	for (int eachIndex : sortedIndices)
	{
	    if (harmonics.containsKey(eachIndex + 1))
	    {
		arrangedHarmonics.put(eachIndex + 1, harmonics.get(eachIndex + 1));
	    }
	}
	
	return arrangedHarmonics;
    }
}
