package com.norvatia.ml.sequencemining.markovchain;

/**
 * Parameters used by MarkovChains.create to split the training sequences and learn the rare
 * threshold.
 */
public class MarkovChainParameters {

	/**
	 * Upper cap of the threshold, a log probability: a sequence more probable than exp(-1), about
	 * 0.37, is never rare. WordHistogram also returns exp(MIN_THRESHOLD) as the probability of a
	 * transition out of a context seen only once.
	 */
	public static final double MIN_THRESHOLD = -1.0;

	/**
	 * Used as a regular expression by String.split.
	 */
	private String delimiter;

	private ThresholdType thresholdType;

	/**
	 * Read only when thresholdType is MANUAL.
	 */
	private double manualThreshold;

	/**
	 * Read only when thresholdType is AUTO_LOW, where it multiplies the variance.
	 */
	private int noOfFields;

	public MarkovChainParameters(String delimiter, ThresholdType thresholdType, double manualThreshold, int noOfFields) {
		this.delimiter = delimiter;
		this.thresholdType = thresholdType;
		this.manualThreshold = manualThreshold;
		this.noOfFields = noOfFields;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public ThresholdType getThresholdType() {
		return thresholdType;
	}

	public double getManualThreshold() {
		return manualThreshold;
	}

	public int getNoOfFields() {
		return noOfFields;
	}

	/**
	 * MANUAL takes the given threshold; AUTO_LOW is mean - variance*noOfFields and AUTO_HIGH is
	 * mean - variance - 0.5 of the training log probabilities.
	 */
	public static enum ThresholdType {
		MANUAL,
		AUTO_LOW,
		AUTO_HIGH;
	}

	public static enum QueryResultType {
		LN_SEQUENCE_PROBABILITY_AND_NEXT_POSSIBLE_SEQUENCE,
		LN_SEQUENCE_PROBABILITY,
		MOST_PROBABLE_CHAIN,
		NEXT_POSSIBLE_SEQUENCE,
		PATTERN_TYPE;
	}

}
