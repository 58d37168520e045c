/*
 * Holds the outcome of scoring one pattern: a log probability, a strain category from the nested
 * enum, and optionally an unseen entity or unseen combination map. Those two are attached through
 * setters that return the same instance.
 */
package com.norvatia.ml.sequencemining.markovchain;

import java.util.HashMap;

public class PatternAnalysis {


	/**
	 * Stays -9999 until the constructor assigns the caller's value.
	 */
	private double logProbability = -9999;

	private PatternStrain strain = null;

	private String unseenEntity = null;

	private HashMap<String, String> unseenCombination = null;


	protected PatternAnalysis(double logProbability, PatternStrain strain) {
		super();
		this.logProbability = logProbability;
		this.strain = strain;
	}
	public double getLogProbability() {
		return logProbability;
	}
	protected void setLogProbability(double logProbability) {

	}
	public PatternStrain getStrain() {
		return strain;
	}
	protected void setStrain(PatternStrain strain) {
		this.strain = strain;
	}
	public String getUnseenEntity() {
		return unseenEntity;
	}
	/**
	 * Returns this so that setUnseenEntity and setUnseenCombination can be chained after
	 * construction.
	 */
	protected PatternAnalysis setUnseenEntity(String unseenEntity) {
		this.unseenEntity = unseenEntity;
		return this;
	}
	public HashMap<String, String> getUnseenCombination() {
		return unseenCombination;
	}
	protected PatternAnalysis setUnseenCombination(HashMap<String, String> unseenCombination) {
		this.unseenCombination = unseenCombination;
		return this;
	}

	public static enum PatternStrain {
		UNSEEN,
		RARE, 
		FREQUENT;
	}

}
