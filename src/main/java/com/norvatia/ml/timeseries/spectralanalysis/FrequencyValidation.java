package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Class to represent frequency validation of a time series.
 * 
 */
public class FrequencyValidation
{
    /**
     * Seasons whose trajectory rank is above this are rejected. The value also sets the initial
     * list capacity.
     */
    private static final int      RANK_THRESHOLD = 7;
    
    
    /**
     * Tells whether the given time series is periodic for the given periodicity information or frequency.
     * 
     * @param timeSeries
     * @param frequency
     * @return
     * @throws MLException
     */
    public final static boolean isFrequencyValid(double[] timeSeries, int frequency) throws MLException
    {
	TimeSeriesUtils.preCheckTimeSeries(timeSeries);
	
	// frequency must be at least 1. Zero divides by zero, and a value above the length leaves no
	// rows.
	RealMatrix trajectory =  trajectory(timeSeries, frequency);
	
	if (trajectory == null)
	{
	    return false;
	}
	
	/*
	 * SVD of the trajectory.
	 */
	SingularValueDecomposition svd = new SingularValueDecomposition(trajectory);
	
	// Rank 1 means every unit-scaled season has the same shape up to sign. An all-zero matrix has
	// rank 0 and fails.
	if (svd.getRank() == 1)
	{
	    return true;
	}
	
	return false;
    }
    
    /**
     * Tells whether the given time series is periodic for the given periodicity information or frequency.
     * The rank divided by the number of seasons (integer division) must not exceed the sigma allowance.
     * 
     * @param timeSeries
     * @param frequency
     * @param sigmaAllowance
     * @return
     * @throws MLException
     */
    public final static boolean isFrequencyValid(double[] timeSeries, int frequency, double sigmaAllowance) throws MLException
    {
	TimeSeriesUtils.preCheckTimeSeries(timeSeries);
		
	RealMatrix trajectory = trajectory(timeSeries, frequency);
	
	if (trajectory == null)
	{
	    return false;
	}
	
	/*
	 * SVD of the trajectory.
	 */
	SingularValueDecomposition svd = new SingularValueDecomposition(trajectory);
	
	// Integer division: rank 2 with 12 samples and frequency 4 gives 2 / 3 = 0, which passes any
	// non-negative allowance.
	if (svd.getRank() / (timeSeries.length / frequency) > sigmaAllowance)
	{
	    return false;
	}
	
	return true;
    }
    
    /**
     * Validates each frequency of the given profile and returns the final validated seasons.
     * 
     * @param timeSeries
     * @param seasonalityProfileTopN
     * @return
     */
    protected final static int[] validateProfile(double[] timeSeries, List<Integer> seasonalityProfileTopN)
    {
	List<Integer> seasons = new ArrayList<Integer>(RANK_THRESHOLD);
	List<Integer> ranks    = new ArrayList<Integer>(RANK_THRESHOLD);
	List<Double>  traces  = new ArrayList<Double>(RANK_THRESHOLD);
	int currentRank      = 0;
	SingularValueDecomposition svd = null;
	
	
	// Any season whose trajectory or SVD fails, including one that fits only once, is skipped by
	// the catch below and never validated.
	for (int eachSeason : seasonalityProfileTopN)
	{
	    try
	    {
	       svd = new SingularValueDecomposition(trajectory(timeSeries, eachSeason));
	    
	       currentRank = svd.getRank();
	    
	       if (currentRank <= RANK_THRESHOLD)
	       {
		   if (ranks.size() == 0)
		   {
		       ranks.add(currentRank);
		       seasons.add(eachSeason);
		       traces.add(svd.getS().getTrace());
		   }
		   else
		   {
		       boolean inserted = false;
		       /*
		        *  keep the seasons ordered by ascending rank; seasons of equal rank keep their incoming order.
		        */
		       for (int eachIndex = 0;eachIndex < ranks.size();eachIndex++)
		       {
		    	   if (currentRank < ranks.get(eachIndex))
		    	   {
		    	       ranks.add(eachIndex, currentRank);
		    	       seasons.add(eachIndex, eachSeason);
		    	       traces.add(eachIndex, svd.getS().getTrace());
		    	       inserted = true;
		    	       break;
		    	   }
		       }
		       
		       if (!inserted)
		       {
		           ranks.add(currentRank);
		           seasons.add(eachSeason);
		           traces.add(svd.getS().getTrace());
		       }
		   }
	       }
	    }
	    catch (Exception ignore) {}
	}
	
	if (seasons.isEmpty())
	{
	    return new int[0];
	}
	
	// Returns at most FINAL_TOP_N_VALIDATED_FREQUENCIES seasons, lowest rank first.
	int netValidatedFrequencies = (seasons.size() < FourierTransform.FINAL_TOP_N_VALIDATED_FREQUENCIES ? seasons.size() : FourierTransform.FINAL_TOP_N_VALIDATED_FREQUENCIES);
	
	int[] finalValidations = new int[netValidatedFrequencies];
	
	for (int eachFinalValidation = 0;eachFinalValidation < netValidatedFrequencies;eachFinalValidation++)
	{
	    finalValidations[eachFinalValidation] = seasons.get(eachFinalValidation);
	}
	
	return finalValidations;
    }
    
    /**
     * Generates the trajectory matrix (seasons x L) for the given time series and periodicity of L.
     * Each row is one season scaled to unit norm; all rows stay zero if any season has zero norm.
     * Returns null when only one season fits in the series.
     * 
     * @param timeSeries
     * @param frequency
     * @return
     */
    private final static RealMatrix trajectory(double[] timeSeries, int frequency)
    {
	// Trailing samples that do not fill a whole season are ignored. Length 10 with frequency 3
	// gives 3 rows and drops the last sample.
	int seasons = timeSeries.length / frequency;
	
	if (seasons == 1)
	{
	    return null;
	}
	
	RealMatrix trajectory = MatrixUtils.createRealMatrix(seasons, frequency);
	RealVector eachSeason    = null;
	List<Double> seasonNorms  = new ArrayList<Double>();
	
	for (int season = 0;season < seasons;season++)
	{
	    // All norms are gathered first so a zero-norm season is known before any row is scaled.
	    eachSeason = MatrixUtils.createRealVector(Arrays.copyOfRange(timeSeries, season * frequency, season * frequency + frequency)); 
	    seasonNorms.add(eachSeason.getNorm());
	}
	
	// Scaling each row to unit norm makes the rank depend on season shape rather than level. If
	// any season has zero norm, every row stays zero.
	if (!seasonNorms.contains(0.0))
	{
	    double seasonNorm =  0;
	    
	    for (int season = 0;season < seasons;season++)
	    {
		eachSeason = MatrixUtils.createRealVector(Arrays.copyOfRange(timeSeries, season * frequency, season * frequency + frequency)); 
		seasonNorm = seasonNorms.get(season);
		trajectory.setRowVector(season, eachSeason.mapDivideToSelf(seasonNorm));
	    }
	}
	
	return trajectory;
    }
}
