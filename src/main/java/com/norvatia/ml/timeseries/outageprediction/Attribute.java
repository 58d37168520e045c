package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Keeps running statistics of one attribute's episode values and scores a new value against them
 * as a normal distribution.
 */
public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final double SIGMA_FACTOR = 2.5;
	
	private String name = null;
	private BasicStatistics slopeStatistics = null;

	public Attribute() {}
	
	protected Attribute(String name) {
		this.name = name;
	}
	
	protected Attribute setName(String name) {
		this.name = name;
		return this;
	}
	
	protected String getName() {
		return name;
	}
	
	/**
	 * Creating instance of BasicStatistics with mean = equivalent will yield SD = 0.
	 */
	protected Attribute setEpisodeSnapshot(double equivalent) throws MLException {
		this.slopeStatistics = new BasicStatistics(new double[] {equivalent});
		return this;
	}
	
	protected void addEpisodeSnapshot(double equivalent) throws MLException {
		// The first snapshot seeds the statistics and later snapshots update them in place.
		if(this.slopeStatistics == null) {
			this.slopeStatistics = new BasicStatistics(new double[] {equivalent});
		} else {
			this.slopeStatistics.updateStatistics(equivalent);
		}	
	}
	
	/**
	 * Returns -1 when no statistics exist or when the deviation from the mean is not below SIGMA_FACTOR standard deviations.
	 */
	protected double checkCurrentEpisode(double equivalent) throws MLException {
		if(this.slopeStatistics == null) return -1d;
		double distributionMu = this.slopeStatistics.getMean();
		// With zero spread, such as after a single snapshot, sigma falls back to a quarter of the
		// mean. A mean of 40 gives sigma 10, so only values closer than 25 are scored.
		double distributionSigma = this.slopeStatistics.getStandardDeviation() == 0 ? 
											0.25 * distributionMu : 
												this.slopeStatistics.getStandardDeviation();
		double zError = Math.abs(equivalent - distributionMu);
		if(zError < SIGMA_FACTOR * distributionSigma) {
			NormalDistribution normalDistribution = new NormalDistribution(0, distributionSigma);
			// The deviation scores the tail beyond it, 0.5 at the mean. The 1e-6 keeps every
			// in-range score above zero, well apart from the -1 no-match result.
			return (1 - normalDistribution.cumulativeProbability(zError)) + 1e-6;
		}
		return -1d;
	}
	
	
}
