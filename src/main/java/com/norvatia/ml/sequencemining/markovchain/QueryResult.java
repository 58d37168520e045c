/*
 * Collects the output of one Markov chain query: a keyed map of PatternAnalysis entries, next
 * probable sequences, a most probable chain, per-sequence probabilities, a threshold and an
 * updated flag. The collection setters return this so callers can chain them, while the scalar
 * setters return void. The result type starts as PATTERN_TYPE unless a caller changes it. toJSON
 * serialises only the analysis report, wrapped as the single element of a JSON array, so the other
 * fields never appear in the JSON output.
 */
package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {

	private MarkovChainParameters.QueryResultType queryResultType = MarkovChainParameters.QueryResultType.PATTERN_TYPE;

	private HashMap<String, PatternAnalysis> analysisReport = null;

	private ArrayList<HashMap<String, ArrayList<String>>> nextProbableSequences = null;

	private HashMap<String, ArrayList<String>> mostProbableChain = null;

	private ArrayList<Double> sequenceProbability = null;

	private double threshold;

	private boolean isUpdated;


	public MarkovChainParameters.QueryResultType getQueryResultType() {
		return queryResultType;
	}

	public void setQueryResultType(MarkovChainParameters.QueryResultType queryResultType) {
		this.queryResultType = queryResultType;
	}

	public HashMap<String, PatternAnalysis> getAnalysisReport() {
		return analysisReport;
	}

	public QueryResult setAnalysisReport(HashMap<String, PatternAnalysis> analysisReport) {
		this.analysisReport = analysisReport;
		return this;
	}

	public ArrayList<HashMap<String, ArrayList<String>>> getNextProbableSequences() {
		return nextProbableSequences;
	}

	public QueryResult setNextProbableSequences(ArrayList<HashMap<String, ArrayList<String>>> nextProbableSequences) {
		this.nextProbableSequences = nextProbableSequences;
		return this;
	}

	public HashMap<String, ArrayList<String>> getMostProbableChain() {
		return mostProbableChain;
	}

	public QueryResult setMostProbableChain(HashMap<String, ArrayList<String>> mostProbableChain) {
		this.mostProbableChain = mostProbableChain;
		return this;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

	public ArrayList<Double> getSequenceProbability() {
		return sequenceProbability;
	}

	public QueryResult setSequenceProbability(ArrayList<Double> sequenceProbability) {
		this.sequenceProbability = sequenceProbability;
		return this;
	}

	@Override
	public JSONArray toJSON() {
		// org.json builds the object from the map's entries; a null analysisReport produces an
		// empty object, so the array then holds just {}.
		JSONObject jsonObject = new JSONObject(analysisReport);
		return new JSONArray().put(jsonObject);
	}

}
