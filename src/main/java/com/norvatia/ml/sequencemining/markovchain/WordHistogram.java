/*
 * Counts occurrences of words and turns the counts into ranked candidates and relative
 * frequencies. updateWord and setWordHistogram mark the map unsorted, and the two candidate
 * methods re-sort it by descending count only when needed. totalOccurence is the denominator for
 * every probability and changes only through updateWord or setTotalOccurence, so a caller that
 * replaces the map must also set the total.
 */
package com.norvatia.ml.sequencemining.markovchain;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class WordHistogram implements Serializable {

	private final static long serialVersionUID = 1L;

	private boolean isSorted = true;

	private int totalOccurence;

	/**
	 * Insertion order is the rank order: sort rebuilds the map in descending count so that key
	 * iteration follows it.
	 */
	private HashMap<String, Integer> wordHistogram = new LinkedHashMap<>();


	protected WordHistogram() {}

	protected void updateWord(String word) {
		isSorted = false;
		if(wordHistogram.containsKey(word)) {
			int count = wordHistogram.get(word);
			wordHistogram.put(word, count+1);
		} else {
			wordHistogram.put(word, 1);
		}
		totalOccurence++;
	}

	public Map<String, Integer> getWordHistogram() {
		return wordHistogram;
	}

	public void setWordHistogram(HashMap<String, Integer> wordHistogram) {
		isSorted = false;
		this.wordHistogram = wordHistogram;
	}

	public void setTotalOccurence(int totalOccurence) {
		this.totalOccurence = totalOccurence;
	}

	public int getTotalOccurence() {
		return totalOccurence;
	}

	protected String[] nextPossibleWords() {
		sort();
		// Gives the ten most frequent words, or fewer if the histogram holds fewer than ten.
		return wordHistogram.keySet().stream().limit(10).toArray(String[]::new);
	}

	protected HashMap<String, Double> allNextPossibleWords() {
		sort();
		HashMap<String, Double> nextPossibleWords = new HashMap<String, Double>();
		for(String eachWord : wordHistogram.keySet()) {
			nextPossibleWords.put(eachWord, wordHistogram.get(eachWord)*1d/totalOccurence);
		}
		return nextPossibleWords;
	}

	// Reorders the histogram by descending word count
	private void sort() {
		if(!isSorted) {
			LinkedList<Map.Entry<String, Integer>> entrySet = new LinkedList<Map.Entry<String, Integer>>(wordHistogram.entrySet());
			// Collections.sort is stable, so words with equal counts keep their previous relative
			// order.
			Collections.sort(entrySet, (o1, o2) -> o2.getValue().compareTo(o1.getValue()));
			wordHistogram.clear();
			for(Map.Entry<String, Integer> value : entrySet) {
				wordHistogram.put(value.getKey(), value.getValue());
			}
			isSorted = true;
		}
	}

	protected double getProbability(String word, boolean is_min) {
		if(wordHistogram.containsKey(word)) {
			// With a single recorded occurrence and is_min set, returns exp(MIN_THRESHOLD) rather
			// than 1/1 = 1.0.
			if(totalOccurence==1 && is_min)
				return Math.exp(MarkovChainParameters.MIN_THRESHOLD);
			else
				return wordHistogram.get(word)*1d/totalOccurence;
		}
		// -9999 marks a word that is absent from the histogram.
		return -9999;
	}
}
