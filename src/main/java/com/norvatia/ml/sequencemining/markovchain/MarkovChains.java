package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class constructs a Markov Chain model that can evaluate the probability of a rare sequence and also
 * analyse the next possible sequence
 */
public class MarkovChains {

	private MarkovChainsModel markovChainsModel = null;
	/**
	 * Replaced on every getPatternType call, so it holds only the patterns marked FREQUENT by the
	 * most recent call.
	 */
	private ArrayList<String> frequentPatterns = null;

	/**
	 * Constructor for creating a new instance of MarkovChain class
	 */
	public MarkovChains() {
		markovChainsModel = new MarkovChainsModel().initializeMarkovChains();
	}

	/**
	 * Constructor to initialize the Markov Chain Model with a pre built model
	 * 
	 * @param markovChainsModel Pre built markovChainsModel
	 */
	public MarkovChains(MarkovChainsModel markovChainsModel) {
		this.markovChainsModel = markovChainsModel;
	}

	/**
	 * Constructor to initialize the Markov Chain Model with a pre built Markov Chain
	 * 
	 * @param markovChains Pre built MarkovChain
	 */
	public MarkovChains(HashMap<String, WordHistogram> markovChains) {
		markovChainsModel = new MarkovChainsModel().setMarkovChains(markovChains);
	}

	public MarkovChainsModel getMarkovChainsModel() {
		return markovChainsModel;
	}

	/**
	 * Utility to retrieve the Markov Chain constructed
	 * 
	 * @return Markov Chains
	 */
	public HashMap<String, WordHistogram> getMarkovChains() {
		return markovChainsModel.markovChains;
	}

	protected ArrayList<String> getFrequentPatterns() {
		return frequentPatterns;
	}

	/**
	 * Method to create Markov Chain model from the training data
	 * 
	 * @param data Training Data
	 * @param dataWords Training Data as a sequence of words
	 * @return Markov Chain constructed
	 * @throws MLException 
	 */
	public HashMap<String, WordHistogram> create(ArrayList<String> data, ArrayList<String[]> dataWords) throws MLException {
		// data wins whenever it is non-null, and dataWords is then ignored. This overload sets no
		// delimiter, so splitting uses whatever delimiter the model already holds.
		if (data != null) {
			addTrainSequences(data);
		} else {
			addTrainSequences(dataWords);
		}
		return markovChainsModel.markovChains;
	}

	/**
	 * Construct the Markov Chain model from training data
	 * 
	 * @param sequences        Training Data
	 * @param sequenceWords        Training Data as a sequence of words
	 * @param parameters Parameters used for building the model
	 * @throws MLException 
	 */
	public void create(ArrayList<String> sequences, ArrayList<String[]> sequenceWords,
			MarkovChainParameters parameters) throws MLException {

		// Set before any splitting, because both addTrainSequences and getSequenceProbabilities
		// split with it. String.split treats it as a regular expression, so characters such as |
		// or . must be escaped.
		markovChainsModel.delimiter = parameters.getDelimiter();

		// add train sequences
		if (sequences != null) {
			addTrainSequences(sequences);
		} else {
			addTrainSequences(sequenceWords);
		}

		// learn threshold
		markovChainsModel.thresholdType = parameters.getThresholdType();
		if (markovChainsModel.thresholdType == MarkovChainParameters.ThresholdType.MANUAL) {
			markovChainsModel.threshold = parameters.getManualThreshold();
		} else {
			if (sequences != null) {
				// Every training sequence is scored only after all of them have been learned.
				// -9999 marks a sequence that hit an unseen word or transition, and it is dropped
				// so the statistics hold only real log sums.
				markovChainsModel.probabilityStatistics = new BasicStatistics(
						Arrays.stream(getSequenceProbabilities(sequences)).filter(x -> x != -9999).toArray());
			} else {
				markovChainsModel.probabilityStatistics = new BasicStatistics(
						Arrays.stream(getSequenceProbabilities(sequenceWords)).filter(x -> x != -9999).toArray());
			}
			if (markovChainsModel.thresholdType == MarkovChainParameters.ThresholdType.AUTO_LOW) {
				markovChainsModel.noOfFields = parameters.getNoOfFields();
				// This check runs after the training data is added, so throwing here leaves the
				// chains already extended. AUTO_LOW multiplies the variance by noOfFields; with
				// zero, the threshold would collapse to the mean.
				if (markovChainsModel.noOfFields == 0) {
					throw new MLException(StatusCode.BAD_REQUEST,"No of Fields cannot be zero when threshold type is AUTO_LOW !",  null);
				}
			}
			computeThreshold();
		}
	}

	/**
	 * Update model for sequential learning
	 * 
	 * @param data Training Data
	 * @return Updated Markov Chains
	 */
	public HashMap<String, WordHistogram> update(List<String> data) {
		// Only extends the chains. Unlike updateModel(List), it leaves probabilityStatistics and
		// the threshold untouched.
		String delimiter = markovChainsModel.delimiter;
		data.stream().forEach(eachSequence -> updateModel(eachSequence.split(delimiter)));
		return markovChainsModel.markovChains;
	}

	/**
	 * Update model for sequential learning
	 * 
	 * @param dataWords Training Data with words delimited
	 * @return Updated Markov Chains
	 */
	public HashMap<String, WordHistogram> update(ArrayList<String[]> dataWords) {
		dataWords.stream().forEach(eachSequence -> updateModel(eachSequence));
		return markovChainsModel.markovChains;
	}

	/**
	 * Update model for sequential learning for auto threshold
	 * 
	 * @param updateSequences      Training Data
	 */
	public void updateModel(List<String> updateSequences) {
		String delimiter = markovChainsModel.delimiter;
		// Transitions are learned before scoring, so these sequences are scored by a model that
		// already contains them. The statistics branch relies on probabilityStatistics, which
		// create(..., parameters) sets under the same non-MANUAL condition.
		updateSequences.stream().forEach(eachSequence -> updateModel(eachSequence.split(delimiter)));
		// if auto threshold update model statistics and threshold too
		if (markovChainsModel.thresholdType != MarkovChainParameters.ThresholdType.MANUAL) {
			double[] currentProbabilities = getSequenceProbabilities(updateSequences);
			for (double eachProbability : currentProbabilities) {
				if (eachProbability != -9999) {
					markovChainsModel.probabilityStatistics.updateStatistics(eachProbability);
				}
			}
			computeThreshold();
		}
	}

	/**
	 * Update model for sequential learning for auto threshold
	 * 
	 * @param updateSequenceWords        Training Data
	 */
	public void updateModel(ArrayList<String[]> updateSequenceWords) {
		updateSequenceWords.stream().forEach(eachSequence -> updateModel(eachSequence));
		// if auto threshold update model statistics and threshold too
		if (markovChainsModel.thresholdType != MarkovChainParameters.ThresholdType.MANUAL) {
			double[] currentProbabilities = getSequenceProbabilities(updateSequenceWords);
			for (double eachProbability : currentProbabilities) {
				if (eachProbability != -9999) {
					markovChainsModel.probabilityStatistics.updateStatistics(eachProbability);
				}
			}
			computeThreshold();
		}
	}

	/**
	 * Implementation when input is given in the form of sequences along with
	 * findProbability and suggestNext functionalities
	 * 
	 * @param inputList List of Sequences
	 * @return Returns next best probable sequence and probability of each sequence
	 */
	public QueryResult probabilitiesAndNextSequences(List<String> inputList) {
		String delimiter = markovChainsModel.delimiter;
		QueryResult queryResult = new QueryResult();
		queryResult.setQueryResultType(MarkovChainParameters.QueryResultType.LN_SEQUENCE_PROBABILITY_AND_NEXT_POSSIBLE_SEQUENCE);
		ArrayList<Double> sequenceProbability = new ArrayList<Double>();
		ArrayList<HashMap<String, ArrayList<String>>> nextPossibleSequences = new ArrayList<HashMap<String, ArrayList<String>>>();

		// Each sequence is scored and given suggestions before its own transitions are added, so
		// it does not raise its own probability. Later sequences in the same list do see the
		// transitions of earlier ones.
		for (int count = 0; count < inputList.size(); count++) {
			String sequence = inputList.get(count);
			// evaluates the sequence probability for the given array list
			String[] sequenceWords = sequence.split(delimiter);
			double probability = processSequenceProbability(sequenceWords);
			sequenceProbability.add(probability);

			// provides next probable sequence
			HashMap<String, ArrayList<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
			nextPossibleSequences.add(nextPossibleSequence);

			// update model
			addWords(sequenceWords);
		}
		// update threshold
		for (double eachProbability : sequenceProbability) {
			// Runs in every threshold mode, including MANUAL, where create(..., parameters) never
			// sets probabilityStatistics.
			if (eachProbability != -9999) {
				markovChainsModel.probabilityStatistics.updateStatistics(eachProbability);
			}
		}
		// Runs whatever the thresholdType is. In MANUAL mode neither formula applies, but the
		// MIN_THRESHOLD cap can still lower a manual threshold.
		computeThreshold();

		queryResult.setSequenceProbability(sequenceProbability);
		queryResult.setNextProbableSequences(nextPossibleSequences);
		queryResult.setThreshold(markovChainsModel.threshold);
		return queryResult;
	}

	/**
	 * Implementation when input is given in the form of words of sequences along with
	 * findProbability and suggestNext functionalities
	 * 
	 * @param inputListWords List of Sequences as words
	 * @return Returns next best probable sequence and probability of each sequence
	 */
	public QueryResult probabilitiesAndNextSequences(ArrayList<String[]> inputListWords) {
		String delimiter = markovChainsModel.delimiter;
		QueryResult queryResult = new QueryResult();
		queryResult.setQueryResultType(MarkovChainParameters.QueryResultType.LN_SEQUENCE_PROBABILITY_AND_NEXT_POSSIBLE_SEQUENCE);
		ArrayList<Double> sequenceProbability = new ArrayList<Double>();
		ArrayList<HashMap<String, ArrayList<String>>> nextPossibleSequences = new ArrayList<HashMap<String, ArrayList<String>>>();

		for (int count = 0; count < inputListWords.size(); count++) {
			// evaluates the sequence probability for the given array list
			String[] sequenceWords = inputListWords.get(count);
			double probability = processSequenceProbability(sequenceWords);
			sequenceProbability.add(probability);

			// provides next probable sequence
			HashMap<String, ArrayList<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
			nextPossibleSequences.add(nextPossibleSequence);

			// update model
			addWords(sequenceWords);
		}
		// update threshold
		for (double eachProbability : sequenceProbability) {
			if (eachProbability != -9999) {
				markovChainsModel.probabilityStatistics.updateStatistics(eachProbability);
			}
		}
		computeThreshold();
		queryResult.setSequenceProbability(sequenceProbability);
		queryResult.setNextProbableSequences(nextPossibleSequences);
		queryResult.setThreshold(markovChainsModel.threshold);

		return queryResult;
	}

	/**
	 * Process the sequence probability for the given array list
	 * 
	 * @param sequenceWords Sequence as array of words
	 * @return Returns sum (log) of conditional probabilities of sequence
	 */
	private double processSequenceProbability(String[] sequenceWords) {
		// Sum of ln P(next | current) over consecutive pairs. A sequence of zero or one word has
		// no pairs and scores 0. The first unseen word or transition makes the whole result -9999.
		double probability = 0;
		for (int i = 0; i <= sequenceWords.length - 2; i++) {
			WordHistogram wordHistogram = markovChainsModel.markovChains.get(sequenceWords[i]);
			if (wordHistogram == null) {
				probability = -9999;
				break;
			}
			double eventProbability = wordHistogram.getProbability(sequenceWords[i + 1], false);
			if (eventProbability == -9999) {
				probability = -9999;
				break;
			}
			// Example: P(b|a)=0.5 and P(c|b)=0.2 give ln 0.5 + ln 0.2 ≈ -0.693 - 1.609 = -2.303.
			probability += Math.log(eventProbability);
		}
		return probability;
	}

	/**
	 * Utility function to evaluate the natural Log sequence probability of a
	 * sequence
	 * 
	 * @param sequences List of Sequences
	 * @return Returns sum (log) of conditional probabilities of sequence
	 */
	public ArrayList<Double> lnSequenceProbability(List<String> sequences, boolean updateUnseenPatterns,
			QueryResult queryResult) {
		String delimiter = markovChainsModel.delimiter;
		ArrayList<Double> sequenceProbability = new ArrayList<Double>();
		sequences.stream().forEach(sequence -> {
			// evaluates the sequence probability for the given array list
			String[] sequenceWords = sequence.split(delimiter);
			double probability = processLnSequenceProbability(sequenceWords, updateUnseenPatterns, queryResult);
			sequenceProbability.add(probability);
		});
		return sequenceProbability;
	}

	/**
	 * Utility function to evaluate the natural Log sequence probability of a
	 * sequence
	 * 
	 * @param sequencesWords List of Sequences as words
	 * @return Returns sum (log) of conditional probabilities of sequence
	 */
	public ArrayList<Double> lnSequenceProbability(ArrayList<String[]> sequencesWords, boolean updateUnseenPatterns,
			QueryResult queryResult) {
		ArrayList<Double> sequenceProbability = new ArrayList<Double>();
		sequencesWords.stream().forEach(sequenceWords -> {
			// evaluates the sequence probability for the given array list
			double probability = processLnSequenceProbability(sequenceWords, updateUnseenPatterns, queryResult);
			sequenceProbability.add(probability);
		});
		return sequenceProbability;
	}

	/**
	 * Process the sequence probability for the given array list
	 * 
	 * @param sequenceWords Sequence as array of words
	 * @return Returns sum (log) of conditional probabilities of sequence
	 */
	private double processLnSequenceProbability(String[] sequenceWords, boolean updateUnseenPatterns,
			QueryResult queryResult) {
		// Unseen transitions are recorded in tempMarkovChains, never in markovChains. The first
		// sighting of one returns -9999 and flags queryResult as updated.
		HashMap<String, WordHistogram> markovChains = markovChainsModel.markovChains;
		HashMap<String, WordHistogram> tempMarkovChains = markovChainsModel.tempMarkovChains;
		double probability = 0;
		for (int i = 0; i <= sequenceWords.length - 2; i++) {
			// Interning makes every occurrence of a word share one String instance across keys and
			// histograms.
			String currWord = sequenceWords[i].intern();
			String nextWord = sequenceWords[i + 1].intern();
			WordHistogram wordHistogram = markovChains.get(currWord);
			if (wordHistogram == null) {
				if (!updateUnseenPatterns) {
					probability = -9999;
					break;
				}
				WordHistogram tempWordHistogram = null;
				if (tempMarkovChains != null) {
					tempWordHistogram = tempMarkovChains.get(currWord);
				} else {
					tempMarkovChains = markovChainsModel.tempMarkovChains = new HashMap<String, WordHistogram>();
				}
				if (tempWordHistogram == null) {
					tempWordHistogram = new WordHistogram();
					tempWordHistogram.updateWord(nextWord);
					tempMarkovChains.put(currWord, tempWordHistogram);
					queryResult.setUpdated(true);
					probability = -9999;
					break;
				}
				double eventProbability = tempWordHistogram.getProbability(nextWord, false);
				if (eventProbability == -9999) {
					tempWordHistogram.updateWord(nextWord);
					queryResult.setUpdated(true);
					probability = -9999;
					break;
				}
				probability += Math.log(eventProbability);
			} else {
				double eventProbability = wordHistogram.getProbability(nextWord, false);
				if (eventProbability == -9999) {
					if (!updateUnseenPatterns) {
						probability = -9999;
						break;
					}
					WordHistogram tempWordHistogram = null;
					if (tempMarkovChains != null) {
						tempWordHistogram = tempMarkovChains.get(currWord);
					} else {
						tempMarkovChains = markovChainsModel.tempMarkovChains = new HashMap<String, WordHistogram>();
					}
					if (tempWordHistogram == null) {
						tempWordHistogram = new WordHistogram();
						tempWordHistogram.setTotalOccurence(wordHistogram.getTotalOccurence());
						tempWordHistogram.updateWord(nextWord);
						tempMarkovChains.put(currWord, tempWordHistogram);
						queryResult.setUpdated(true);
						probability = -9999;
						break;
					}
					// The probability is read before updateWord, so the current occurrence is not
					// counted in its own score. Each later query of the same transition increments
					// its count again.
					eventProbability = tempWordHistogram.getProbability(nextWord, false);
					tempWordHistogram.updateWord(nextWord);
					queryResult.setUpdated(true);
					if (eventProbability == -9999) {
						probability = -9999;
						break;
					}
					probability += Math.log(eventProbability);
				} else {
					probability += Math.log(eventProbability);
				}
			}
		}
		return probability;
	}

	/**
	 * Method to get different types of information from the given patterns
	 * 
	 * @param patterns       List of sequences
	 * @param patternWords   List of sequences as words
	 * @param queryResultType Command to get the required information
	 * @return Mapped information for each sequence
	 * @throws MLException 
	 */
	protected QueryResult analyse(ArrayList<String> patterns, ArrayList<String[]> patternWords,
			MarkovChainParameters.QueryResultType queryResultType, boolean updateUnseenPatterns) throws MLException {
		QueryResult queryResult;
		switch (queryResultType) {
			case LN_SEQUENCE_PROBABILITY_AND_NEXT_POSSIBLE_SEQUENCE:
				if (patterns != null) {
					queryResult = probabilitiesAndNextSequences(patterns);
				} else {
					queryResult = probabilitiesAndNextSequences(patternWords);
				}
				break;
			case LN_SEQUENCE_PROBABILITY:
				queryResult = new QueryResult();
				ArrayList<Double> sequenceProbability;
				if (patterns != null) {
					sequenceProbability = lnSequenceProbability(patterns, updateUnseenPatterns, queryResult);
				} else {
					sequenceProbability = lnSequenceProbability(patternWords, updateUnseenPatterns, queryResult);
				}
				queryResult.setSequenceProbability(sequenceProbability);
				break;
			case MOST_PROBABLE_CHAIN:
				HashMap<String, ArrayList<String>> mostProbableChain;
				if (patterns != null) {
					mostProbableChain = getMostProbableChain(patterns);
				} else {
					// Only the first word array is used; any further entries in patternWords are
					// ignored.
					mostProbableChain = getMostProbableChain(patternWords.get(0));
				}
				queryResult = new QueryResult().setMostProbableChain(mostProbableChain);
				break;
			case NEXT_POSSIBLE_SEQUENCE:
				ArrayList<HashMap<String, ArrayList<String>>> nextProbableSequences;
				if (patterns != null) {
					nextProbableSequences = getNextProbableSequences(patterns);
				} else {
					nextProbableSequences = getNextProbableSequences(patternWords);
				}
				queryResult = new QueryResult().setNextProbableSequences(nextProbableSequences);
				break;
			case PATTERN_TYPE:
				HashMap<String, PatternAnalysis> analysisReport;
				if (patterns != null) {
					analysisReport = getPatternType(patterns);
				} else {
					analysisReport = getPatternType(patternWords);
				}
				queryResult = new QueryResult().setAnalysisReport(analysisReport);
				break;
			default:
				throw new MLException(StatusCode.BAD_REQUEST, "Invalid QueryResultType", null);
		}
		return queryResult;
	}

	/**
	 * Entity to determine the type of pattern - Frequent,Rare,Unseen
	 * 
	 * @param patterns List of sequences
	 * @return Analysis for each pattern
	 */
	protected HashMap<String, PatternAnalysis> getPatternType(List<String> patterns) {
		String delimiter = markovChainsModel.delimiter;
		HashMap<String, PatternAnalysis> analysisReport = new HashMap<String, PatternAnalysis>();
		frequentPatterns = new ArrayList<String>();
		for (String eachPattern : patterns) {
			String[] sequenceWords = eachPattern.split(delimiter);
			processPatternType(sequenceWords, eachPattern, analysisReport);
		}
		return analysisReport;
	}

	/**
	 * Entity to determine the type of pattern - Frequent,Rare,Unseen
	 * 
	 * @param patternWords List of sequences as words
	 * @return Analysis for each pattern
	 */
	protected HashMap<String, PatternAnalysis> getPatternType(ArrayList<String[]> patternWords) {
		String delimiter = markovChainsModel.delimiter;
		HashMap<String, PatternAnalysis> analysisReport = new HashMap<String, PatternAnalysis>();
		frequentPatterns = new ArrayList<String>();
		for (String[] sequenceWords : patternWords) {
			processPatternType(sequenceWords, String.join(delimiter, sequenceWords), analysisReport);
		}
		return analysisReport;
	}

	/**
	 * Entity to determine the type of pattern - Frequent,Rare,Unseen
	 * 
	 * @param sequenceWords Sequence as array of words
	 * @return PatternAnalysis
	 */
	PatternAnalysis processPatternType(String[] sequenceWords, String pattern, HashMap<String, PatternAnalysis> analysisReport) {
		// A pattern is FREQUENT only when its log probability is strictly above this threshold;
		// equal counts as RARE.
		double threshold = markovChainsModel.getThreshold();
		PatternAnalysis patternAnalysis = null;
		double probability = 0;
		int eachWordIndex = 0;
		// A one-word pattern skips the loop, keeps probability 0 and is judged against the
		// threshold like any other pattern.
		while (eachWordIndex <= sequenceWords.length - 2) {
			WordHistogram wordHistogram = markovChainsModel.markovChains.get(sequenceWords[eachWordIndex]);
			if (wordHistogram == null) {
				HashMap<String, String> unseenCombination = new HashMap<String, String>();
				// Key is the prefix up to and including the failing word, value is the rest.
				// Example: [a, b, c] failing at b gives "[a; b]" -> "[c]", with commas turned into
				// semicolons.
				unseenCombination.put(
						Arrays.toString(Arrays.copyOfRange(sequenceWords, 0, eachWordIndex + 1)).replace(",", ";"),
						Arrays.toString(
								Arrays.copyOfRange(sequenceWords, eachWordIndex + 1, sequenceWords.length))
								.replace(",", ";"));
				// Here the unseen entity is the current word, which has no histogram. At the
				// second branch below it is the next word, whose transition is missing.
				patternAnalysis = new PatternAnalysis(-9999, PatternAnalysis.PatternStrain.UNSEEN)
						.setUnseenCombination(unseenCombination)
						.setUnseenEntity(sequenceWords[eachWordIndex]);
				probability = -9999;
				break;
			}
			double eventProbability = wordHistogram.getProbability(sequenceWords[eachWordIndex + 1], true);
			if (eventProbability != -9999) {
				probability += Math.log(eventProbability);
				eachWordIndex++;
			} else {
				HashMap<String, String> unseenCombination = new HashMap<String, String>();
				unseenCombination.put(
						Arrays.toString(Arrays.copyOfRange(sequenceWords, 0, eachWordIndex + 1)).replace(",", ";"),
						Arrays.toString(
								Arrays.copyOfRange(sequenceWords, eachWordIndex + 1, sequenceWords.length))
								.replace(",", ";"));
				patternAnalysis = new PatternAnalysis(-9999, PatternAnalysis.PatternStrain.UNSEEN)
						.setUnseenCombination(unseenCombination)
						.setUnseenEntity(sequenceWords[eachWordIndex + 1]);
				probability = -9999;
				break;
			}
		}
		if (probability != -9999) {
			patternAnalysis = new PatternAnalysis(probability, probability > threshold ? PatternAnalysis.PatternStrain.FREQUENT : PatternAnalysis.PatternStrain.RARE);
		}
		analysisReport.put(pattern, patternAnalysis);
		// patternAnalysis is never null here: either an UNSEEN result was built in the loop, or
		// the probability stayed valid and a FREQUENT or RARE result was built above.
		if (patternAnalysis.getStrain().equals(PatternAnalysis.PatternStrain.FREQUENT)) {
			frequentPatterns.add(pattern);
		}
		return patternAnalysis;
	}

	/**
	 * Entity to suggest the next best sequence from the given input
	 * 
	 * @param currentSequences List of Sequences
	 * @return Returns next best probable sequence for each sequence
	 */
	protected ArrayList<HashMap<String, ArrayList<String>>> getNextProbableSequences(List<String> currentSequences) {
		String delimiter = markovChainsModel.delimiter;
		ArrayList<HashMap<String, ArrayList<String>>> nextPossibleSequences = new ArrayList<HashMap<String, ArrayList<String>>>();
		currentSequences.stream().forEach(sequence -> {
			String[] words = sequence.split(delimiter);
			HashMap<String, ArrayList<String>> nextPossibleSequence = getProbableSequence(words);
			nextPossibleSequences.add(nextPossibleSequence);
		});
		return nextPossibleSequences;
	}

	/**
	 * Entity to suggest the next best sequence from the given input
	 * 
	 * @param currentSequenceWords List of Sequences as words
	 * @return Returns next best probable sequence for each sequence
	 */
	protected ArrayList<HashMap<String, ArrayList<String>>> getNextProbableSequences(ArrayList<String[]> currentSequenceWords) {
		ArrayList<HashMap<String, ArrayList<String>>> nextPossibleSequences = new ArrayList<HashMap<String, ArrayList<String>>>();
		currentSequenceWords.stream().forEach(words -> {
			HashMap<String, ArrayList<String>> nextPossibleSequence = getProbableSequence(words);
			nextPossibleSequences.add(nextPossibleSequence);
		});
		return nextPossibleSequences;
	}

	/**
	 * Entity to suggest the next best sequence from the given input
	 * 
	 * @param words Sequence as array of words
	 * @return Next possible words for each word
	 */
	private HashMap<String, ArrayList<String>> getProbableSequence(String[] words) {
		HashMap<String, ArrayList<String>> nextPossibleSequence = new HashMap<String, ArrayList<String>>();
		for (String word : words) {
			WordHistogram wordHistogram = markovChainsModel.markovChains.get(word);
			if (wordHistogram == null) {
				nextPossibleSequence.put(word, new ArrayList<String>());
			} else {
				// The map is keyed by word, so repeated words in one sequence collapse into a
				// single entry. Words without a histogram map to an empty list.
				nextPossibleSequence.put(word, new ArrayList<>(Arrays.asList(wordHistogram.nextPossibleWords())));
			}
		}
		return nextPossibleSequence;
	}

	/**
	 * Entity to suggest the next best sequence from the given input
	 * 
	 * @param currentWord Current word
	 * @return Returns all possible future sequences
	 */
	public HashMap<String, Double> getNextProbableSequence(String currentWord) {

		// Returns an empty map for an unknown word instead of null.
		if (markovChainsModel.markovChains.containsKey(currentWord)) {
			return markovChainsModel.markovChains.get(currentWord).allNextPossibleWords();
		} else
			return new HashMap<String, Double>();
	}

	/**
	 * Entity to get the most next possible sequence from the current sequence
	 * 
	 * @param inputList Input Sequence
	 * @return Returns most probable chain for each word of sequence
	 */
	public HashMap<String, ArrayList<String>> getMostProbableChain(ArrayList<String> inputList) {

		HashMap<String, ArrayList<String>> nextPossibleSequence = new HashMap<String, ArrayList<String>>();
		inputList.stream().forEach(word -> {
			WordHistogram wordHistogram = markovChainsModel.markovChains.get(word);
			if (wordHistogram != null) {
				String[] nextPossibleWords = wordHistogram.nextPossibleWords();
				ArrayList<String> list = new ArrayList<String>();
				// Follows the first entry of nextPossibleWords() for at most 10 steps, stopping
				// early at a word with no histogram. Nothing tracks visited words, so a cycle
				// repeats words until the 10-step limit.
				for (int i = 0; i < 10; i++) {
					list.add(nextPossibleWords[0]);
					wordHistogram = markovChainsModel.markovChains.get(nextPossibleWords[0]);
					if (wordHistogram == null) {
						break;
					}
					nextPossibleWords = wordHistogram.nextPossibleWords();
				}
				nextPossibleSequence.put(word, list);
			} else {
				nextPossibleSequence.put(word, new ArrayList<String>());
			}
		});

		return nextPossibleSequence;
	}

	/**
	 * Entity to get the most next possible sequence from the current sequence
	 * 
	 * @param inputList Input Sequence
	 * @return Returns most probable chain for each word of sequence
	 */
	public HashMap<String, ArrayList<String>> getMostProbableChain(String[] inputList) {

		HashMap<String, ArrayList<String>> nextPossibleSequence = new HashMap<String, ArrayList<String>>();
		for (String word : inputList) {
			WordHistogram wordHistogram = markovChainsModel.markovChains.get(word);
			if (wordHistogram != null) {
				String[] nextPossibleWords = wordHistogram.nextPossibleWords();
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < 10; i++) {
					list.add(nextPossibleWords[0]);
					wordHistogram = markovChainsModel.markovChains.get(nextPossibleWords[0]);
					if (wordHistogram == null) {
						break;
					}
					nextPossibleWords = wordHistogram.nextPossibleWords();
				}
				nextPossibleSequence.put(word, list);
			} else {
				nextPossibleSequence.put(word, new ArrayList<String>());
			}
		}

		return nextPossibleSequence;
	}

	/**
	 * Utility function to group the events
	 * 
	 * @param currentSequences Input Sequences
	 * @return Returns the correlated groups for each sequence
	 */
	public HashMap<String, ArrayList<CorrelatedGroups>> getGroups(ArrayList<String> currentSequences) {
		String delimiter = markovChainsModel.delimiter;
		HashMap<String, ArrayList<CorrelatedGroups>> correlatedGroups = new HashMap<String, ArrayList<CorrelatedGroups>>();
		currentSequences.stream().forEach(sequence -> {
			String[] events = sequence.split(delimiter);
			// A transition probability must exceed 0.01 for an event to join an existing group.
			double threshold = 0.01;
			ArrayList<CorrelatedGroups> eventGroups = new ArrayList<CorrelatedGroups>();
			CorrelatedGroups group = new CorrelatedGroups(events[0]);
			eventGroups.add(group);
			for (int eachEvent = 1; eachEvent < events.length; eachEvent++) {
				String currEvent = events[eachEvent];
				Double maxCorelatedIndex = 0.0;
				Double corelatedIndex = 0.0;
				for (CorrelatedGroups groupElement : eventGroups) {
					WordHistogram latestHistogram = markovChainsModel.markovChains.get(groupElement.getLatestAlert());
					corelatedIndex = latestHistogram == null ? null : latestHistogram.getProbability(currEvent, true);
					if (corelatedIndex != null) {
						// Strict comparison, so on a tie the earlier group in eventGroups keeps
						// the event.
						if (maxCorelatedIndex < corelatedIndex && corelatedIndex > threshold) {
							maxCorelatedIndex = corelatedIndex;
							group = groupElement;
						}
					}
				}
				// Any accepted index is above 0.01, so a value greater than zero means a group was
				// chosen in the loop above. Otherwise the event starts a new group.
				if (maxCorelatedIndex > 0.0) {
					group.addAlert(currEvent);
				} else {
					group = new CorrelatedGroups(currEvent);
					eventGroups.add(group);
				}
			}
			correlatedGroups.put(sequence, eventGroups);
		});

		return correlatedGroups;
	}

	/**
	 * Entity to get the CorealatedIndex from the current word to the next word
	 * 
	 * @param currentWord
	 * @param nextWord
	 * 
	 * @return Returns the corealatedIndex
	 */
	public double getCorelationIndex(String currentWord, String nextWord) {
		if (markovChainsModel.markovChains.containsKey(currentWord)) {
			return markovChainsModel.markovChains.get(currentWord).getProbability(nextWord, true);
		} else {
			return -9999;
		}
	}

	/**
	 * Utility function used to add words of all the sequence to build the Markov Chains
	 * 
	 * @param trainSequences Sequences of input data
	 */
	private void addTrainSequences(List<String> trainSequences) {
		String delimiter = markovChainsModel.delimiter;
		trainSequences.stream().forEach(eachSequence -> {
			// Each sequence is trimmed before splitting, so leading and trailing whitespace does
			// not create extra words.
			String[] words = eachSequence.trim().split(delimiter);
			addWords(words);
		});
	}

	/**
	 * Utility function used to add words of all the sequence to build the Markov Chains
	 * 
	 * @param trainSequenceWords Sequences of input data as words
	 */
	private void addTrainSequences(ArrayList<String[]> trainSequenceWords) {
		trainSequenceWords.stream().forEach(eachSequence -> {
			addWords(eachSequence);
		});
	}

	/**
	 * Entity to evaluate the sequence probability for each sequence
	 * 
	 * @param patterns List of Sequences
	 * @return the probabilities for each sequence
	 */
	private double[] getSequenceProbabilities(List<String> patterns) {
		String delimiter = markovChainsModel.delimiter;
		int patternsCount = patterns.size();
		double probability = 0, eventProbability = 0;
		double[] probabilities = new double[patternsCount];
		String[] sequenceWords = null;
		WordHistogram wordHistogram = null;
		for (int eachPattern = 0; eachPattern < patternsCount; eachPattern++) {
			probability = 0;
			sequenceWords = patterns.get(eachPattern).split(delimiter);
			for (int eachWord = 0; eachWord <= sequenceWords.length - 2; eachWord++) {
				wordHistogram = markovChainsModel.markovChains.get(sequenceWords[eachWord]);
				if (wordHistogram == null) {
					probability = -9999;
					break;
				}
				eventProbability = wordHistogram.getProbability(sequenceWords[eachWord + 1], false);
				if (eventProbability == -9999) {
					probability = -9999;
					break;
				}
				probability += Math.log(eventProbability);
			}
			probabilities[eachPattern] = probability;
		}
		return probabilities;
	}

	/**
	 * Entity to evaluate the sequence probability for each sequence
	 * 
	 * @param patternWords List of Sequences as words
	 * @return the probabilities for each sequence
	 */
	private double[] getSequenceProbabilities(ArrayList<String[]> patternWords) {
		int patternsCount = patternWords.size();
		double probability = 0, eventProbability = 0;
		double[] probabilities = new double[patternsCount];
		String[] sequenceWords = null;
		WordHistogram wordHistogram = null;
		for (int eachPattern = 0; eachPattern < patternsCount; eachPattern++) {
			probability = 0;
			sequenceWords = patternWords.get(eachPattern);
			for (int eachWord = 0; eachWord <= sequenceWords.length - 2; eachWord++) {
				wordHistogram = markovChainsModel.markovChains.get(sequenceWords[eachWord]);
				if (wordHistogram == null) {
					probability = -9999;
					break;
				}
				eventProbability = wordHistogram.getProbability(sequenceWords[eachWord + 1], false);
				if (eventProbability == -9999) {
					probability = -9999;
					break;
				}
				probability += Math.log(eventProbability);
			}
			probabilities[eachPattern] = probability;
		}
		return probabilities;
	}

	/**
	 * Compute threshold for auto threshold
	 */
	private void computeThreshold() {
		// Example with mean -3 and variance 0.4: AUTO_LOW with noOfFields 5 gives -3 - 0.4*5 = -5,
		// and AUTO_HIGH gives -3 - 0.4 - 0.5 = -3.9.
		if (markovChainsModel.thresholdType.equals(MarkovChainParameters.ThresholdType.AUTO_LOW)) {
			markovChainsModel.threshold = markovChainsModel.probabilityStatistics.getMean()
					- (markovChainsModel.probabilityStatistics.getVariance() * markovChainsModel.noOfFields);
		} else if (markovChainsModel.thresholdType.equals(MarkovChainParameters.ThresholdType.AUTO_HIGH)) {
			markovChainsModel.threshold = markovChainsModel.probabilityStatistics.getMean()
					- markovChainsModel.probabilityStatistics.getVariance() - 0.5;
		}
		// The threshold never ends up above MIN_THRESHOLD, whichever type produced it.
		if (markovChainsModel.threshold > MarkovChainParameters.MIN_THRESHOLD) {
			markovChainsModel.threshold = MarkovChainParameters.MIN_THRESHOLD;
		}
	}

	/**
	 * Utility function used to update the Markov Chain once it is built
	 * 
	 * @param trainWords Sequences of words
	 */
	private void updateModel(String[] trainWords) {
		addWords(trainWords);
	}

	/**
	 * Utility function used to place each word iteratively in the markov chain
	 * 
	 * @param words Training Data as word array
	 */
	private void addWords(String[] words) {
		HashMap<String, WordHistogram> markovChains = markovChainsModel.markovChains;
		// place each word iteratively in the markov chain
		for (int i = 0; i <= words.length - 2; i++) {
			String currWord = words[i].intern();
			String nextWord = words[i + 1].intern();
			WordHistogram wordHist = markovChains.get(currWord);
			if (null == wordHist) {
				wordHist = new WordHistogram();
			}
			wordHist.updateWord(nextWord);
			markovChains.put(currWord, wordHist);
		}
	}

	/**
	 * Carries over the chains, statistics, noOfFields, threshold and thresholdType into a fresh
	 * model.
	 */
	public static MarkovChainsModel convertOldModel(MarkovChainsModel markovChainsModel) {
		MarkovChainsModel newModel = new MarkovChainsModel();
		newModel.setMarkovChains(convertMarkovChainModel(markovChainsModel.getMarkovChains()));
		newModel.setProbabilityStatistics(markovChainsModel.getProbabilityStatistics());
		newModel.setNoOfFields(markovChainsModel.getNoOfFields());
		newModel.setThreshold(markovChainsModel.getThreshold());
		newModel.setThresholdType(markovChainsModel.getThresholdType());
		return newModel;
	}

	/**
	 * To convert the markov chains model to avoid redundant Strings in wordHistograms
	 * 
	 * @param markovChains
	 * @return Converted Markov Chains
	 */
	private static HashMap<String, WordHistogram> convertMarkovChainModel(HashMap<String, WordHistogram> markovChains) {
		HashMap<String, WordHistogram> newMarkovChains = new HashMap<String, WordHistogram>();
		for (String key : markovChains.keySet()) {
			WordHistogram oldWordHistogram = markovChains.get(key);
			Map<String, Integer> oldWordHistogramMap = oldWordHistogram.getWordHistogram();
			// A LinkedHashMap keeps the old map's iteration order.
			HashMap<String, Integer> newWordHistogramMap = new LinkedHashMap<String, Integer>();
			for (Map.Entry<String, Integer> entry : oldWordHistogramMap.entrySet()) {
				String currKey = entry.getKey().intern();
				newWordHistogramMap.put(currKey, entry.getValue());
			}
			// The existing histogram objects are reused, not copied, so the source model's
			// histograms receive the new interned maps as well.
			oldWordHistogram.setWordHistogram(newWordHistogramMap);
			newMarkovChains.put(key.intern(), oldWordHistogram);
		}
		return newMarkovChains;
	}
}
