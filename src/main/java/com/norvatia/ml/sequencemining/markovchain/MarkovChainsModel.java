package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.statistics.BasicStatistics;

import java.util.HashMap;

/**
 * State of a MarkovChains instance: the chains, the chains of unseen patterns, and the rare
 * threshold with the statistics it is learned from.
 */
public class MarkovChainsModel {

	/**
	 * Successor histogram of each word.
	 */
	HashMap<String, WordHistogram> markovChains = null;

	/**
	 * Transitions met while scoring that the chains do not hold.
	 */
	HashMap<String, WordHistogram> tempMarkovChains = null;

	/**
	 * Used as a regular expression by String.split; create(..., parameters) replaces it.
	 */
	String delimiter = ",";

	/**
	 * MANUAL until create(..., parameters) sets it, so a model built without parameters keeps
	 * its threshold.
	 */
	MarkovChainParameters.ThresholdType thresholdType = MarkovChainParameters.ThresholdType.MANUAL;

	double threshold = MarkovChainParameters.MIN_THRESHOLD;

	/**
	 * Log probabilities of the sequences learned or scored so far. Starts empty, as the scoring
	 * calls update it in every threshold mode.
	 */
	BasicStatistics probabilityStatistics = new BasicStatistics();

	int noOfFields;

	public MarkovChainsModel() {

	}

	/**
	 * Creates empty chains and empty chains of unseen patterns
	 */
	public MarkovChainsModel initializeMarkovChains() {
		markovChains = new HashMap<String, WordHistogram>();
		tempMarkovChains = new HashMap<String, WordHistogram>();
		return this;
	}

	public HashMap<String, WordHistogram> getMarkovChains() {
		return markovChains;
	}

	public MarkovChainsModel setMarkovChains(HashMap<String, WordHistogram> markovChains) {
		this.markovChains = markovChains;
		return this;
	}

	public BasicStatistics getProbabilityStatistics() {
		return probabilityStatistics;
	}

	public void setProbabilityStatistics(BasicStatistics probabilityStatistics) {
		this.probabilityStatistics = probabilityStatistics;
	}

	public int getNoOfFields() {
		return noOfFields;
	}

	public void setNoOfFields(int noOfFields) {
		this.noOfFields = noOfFields;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public MarkovChainParameters.ThresholdType getThresholdType() {
		return thresholdType;
	}

	public void setThresholdType(MarkovChainParameters.ThresholdType thresholdType) {
		this.thresholdType = thresholdType;
	}

}
