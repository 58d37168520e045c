package com.norvatia.ml.timeseries.outageprediction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Holds the history of one level, which is capacities, timestamps and metas per attribute plus
 * counts of attribute sets seen together, and also the episode being built. forgetCurrentState
 * clears only the episode part.
 */
public class Level implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final double CAPACITY_THRESHOLD = 0.75; 
	
	private boolean status = false;
	private boolean predictNumerically = false;
	private boolean matchCapacities = false;
	private int totalEvents = 0;
	private double currentCapacity = 0;
	private String name = null;
	// attributeName -> capacity -> timestamp -> metas
	private HashMap<String, TreeMap<Double, HashMap<Long, HashSet<String>>>> patternEntities = null;
	// {["memory","disk"] : 5, ["memory"] : 10, ["disk"] : 8}
	private HashMap<HashSet<String>, Integer> patternCollection = null;	
	// {"memory" : 70.0, "disk" : 30.0}
	private HashMap<String, Double> currentPattern = null;
	// ["12821", "2883281"]
	private HashSet<String> currentMeta = null;
	// meta -> attribute predictions
	private JSONObject currentPredictions = null;

	public Level() {}
	
	protected Level(String name) {
		this.name = name;
	}
	
	protected Level markStatus(boolean status) {
		this.status = status;
		return this;
	}
	
	protected boolean isStatus() {
		return this.status;
	}
	
	protected void markNumericalPrediciton(boolean markAs) {
		this.predictNumerically = markAs;
	}
	
	protected boolean isNumericalPredictionEnabled() {
		return this.predictNumerically;
	}
	
	protected void enableMatchCapacities() {
		this.matchCapacities = true;
	}
	
	protected boolean isMatchCapacitiesEnabled() {
		return this.matchCapacities;
	}
	
	protected void setCurrentCapacity(double currentCapacity) {
		this.currentCapacity = currentCapacity;
	}
	
	protected void updateCurrentCapacity() {
		this.currentCapacity += 1;
	}
	
	protected double getCurrentCapacity() {
		return this.currentCapacity;
	}
	
	protected String getName() {
		return this.name;
	}
	
	/**
	 * On the first call patternEntities is null, so the handler creates it and retries. The retry
	 * and the outer call both put the same pair into currentPattern, which is harmless.
	 */
	protected void updateCapacity(String patternEntity, double capacity) {
		try {
			if(patternEntities.containsKey(patternEntity)) {
				TreeMap<Double, HashMap<Long, HashSet<String>>> capacitiesMap = patternEntities.get(patternEntity);
				// Capacities match only by exact double equality, and the TreeMap keeps them in
				// ascending order.
				if(!capacitiesMap.containsKey(capacity)) {
					capacitiesMap.put(capacity, new HashMap<Long, HashSet<String>>());
				}	
			} else {
				TreeMap<Double, HashMap<Long, HashSet<String>>> newMap = new TreeMap<Double, HashMap<Long, HashSet<String>>>();
				newMap.put(capacity, new HashMap<Long, HashSet<String>>());
				patternEntities.put(patternEntity, newMap);
			}
		} catch(NullPointerException nPException) {
			patternEntities = new HashMap<String, TreeMap<Double, HashMap<Long, HashSet<String>>>>();
			updateCapacity(patternEntity, capacity);
		}
		accumulateCurrentPattern(patternEntity, capacity);
	}
	
	/**
	 * Runs updateCapacity first, which creates the entries for this entity and capacity when they
	 * are missing (a level training already knows has none).
	 */
	protected void updateMeta(String patternEntity, double capacity, long timestamp, String meta) {
		updateCapacity(patternEntity, capacity);
		HashMap<Long, HashSet<String>> metaMap = patternEntities.get(patternEntity).get(capacity);
		if(metaMap.containsKey(timestamp)) {
			metaMap.get(timestamp).add(meta);
		} else {
			metaMap.put(timestamp, new HashSet<String>(Arrays.asList(meta)));
		}	
	}
	
	protected void updateMeta(String patternEntity, double capacity, long timestamp, HashSet<String> meta) {
		if(meta == null) return;
		HashMap<Long, HashSet<String>> metaMap = patternEntities.get(patternEntity).get(capacity);
		if(metaMap.containsKey(timestamp)) {
			metaMap.get(timestamp).addAll(meta);
		} else {
			// The caller's set is stored as is, so later metas for this timestamp are added into
			// that same set object.
			metaMap.put(timestamp, meta);
		}	
	}
	
	protected void accumulateMeta(String eachMeta) {
		try {
			currentMeta.add(eachMeta);
		} catch(NullPointerException nPException) {
			currentMeta = new HashSet<String>();
			accumulateMeta(eachMeta);
		}
	}
	
	protected HashSet<String> getCurrentMeta() {
		return this.currentMeta;
	}
	
	protected void accumulateCurrentPattern(String patternEntity, double capacity) {
		try {
			currentPattern.put(patternEntity, capacity);
		} catch(NullPointerException nPException) {
			currentPattern = new HashMap<String, Double>();
			accumulateCurrentPattern(patternEntity, capacity);
		}
	}
	
	protected boolean doesPatternHave(String patternEntity) {
		if(currentPattern != null && currentPattern.containsKey(patternEntity)) {
			return true;
		}
		return false;
	}
	
	protected HashMap<String, Double> getCurrentPattern() {
		return this.currentPattern;
	}
	
	/**
	 * Counts only the key set of currentPattern as one event and ignores the capacities.
	 * totalEvents rises only here, so it always equals the sum of all counts.
	 */
	protected void updatePatternCollection() {
		if(currentPattern == null || currentPattern.isEmpty()) return;
		// A copy is used so later changes to currentPattern cannot alter a key already stored in
		// the map.
		HashSet<String> currentPatternSet = new HashSet<String>(currentPattern.keySet());
		try {
			if(patternCollection.containsKey(currentPatternSet)) {
				patternCollection.put(currentPatternSet, patternCollection.get(currentPatternSet) + 1);
			} else {
				patternCollection.put(currentPatternSet, 1);
			}
			totalEvents++;
		} catch(NullPointerException nPE) {
			patternCollection = new HashMap<HashSet<String>, Integer>();
			updatePatternCollection();
		}
	}
	
	protected void updateCurrentPredictions(String meta, JSONObject attributePredictions) {
		try {
			currentPredictions.put(meta, attributePredictions);
		} catch(NullPointerException nPException) {
			currentPredictions = new JSONObject();
			updateCurrentPredictions(meta, attributePredictions);
		}
	}

	protected JSONObject getCurrentPredictions() {
		return currentPredictions;
	}
	
	/**
	 * Finds related predictions i.e HashSet : HashSet Likelihood relationship.
	 * These Predictions are tailored to the Current episode i.e currentPattern HashSets are used to store related predictions.
	 * Example : Consider the below patternCollection, and the currentPattern.
	 * patternCollection :  {["memory" , "disk"] : 5, ["memory"] : 10, ["disk"] : 8, ["cpu"] : 5}
	 * currentPattern : {["memory"] : 70.1} 
	 * Note the currentPattern should be of the same level, not like ["memory", "cpu"]
	 * relatedPredictions : {["memory" , "disk"] : 5/28, ["memory"] : 10/28}
	 * When matching the HashSet rule, the relatedPrediction is used to determine the likelihood of LHS of the rule and currentPattern
	 * If there is no match for currentPattern, then relatedPredictions will be empty object, which imply the level value is already like 
	 * generalized.
	 */
	protected HashMap<HashSet<String>, Double> getRelatedPredictions() {
		if(currentPattern == null) return new HashMap<HashSet<String>, Double>();
		// currentMeta is replaced on every match, so when several patterns match it keeps the
		// extra entities of whichever one is iterated last.
		currentMeta = new HashSet<String>();
		HashMap<HashSet<String>, Double> relatedPredictions = new HashMap<HashSet<String>, Double>();
		HashSet<String> currentPatternSet = new HashSet<String>(currentPattern.keySet());
		// Requires updatePatternCollection to have run at least once, or patternCollection is
		// null. Counts 5 and 10 with 28 events give 0.179 and 0.357.
		for(HashSet<String> eachPattern : patternCollection.keySet()) {
			// When [a,b,c] is generalized to [a,b], the below condition is true.
			if(eachPattern.containsAll(currentPatternSet)) {
				relatedPredictions.put(eachPattern, patternCollection.get(eachPattern) * 1.0 / totalEvents);
				// Initialize the accumulating currentMeta
				currentMeta = new HashSet<String>(eachPattern);
				currentMeta.removeAll(currentPatternSet);
			}
		}
		return relatedPredictions;
	}

	/**
	 *  Returns the timestamps recorded for exactly the given capacity of the pattern entity.
	 */
	protected TreeSet<Long> getMatchedTimestamps(String patternEntity, double capacity) {
		// Looks up the exact capacity only; a nearby capacity returns the empty set.
		if(patternEntities.containsKey(patternEntity) && patternEntities.get(patternEntity).containsKey(capacity)) {
			return new TreeSet<Long>(patternEntities.get(patternEntity).get(capacity).keySet());
		}
		// Return an empty tree set
		return new TreeSet<Long>();
	}
	
	protected JSONObject getProof(long timestamp) {
		JSONObject proof = new JSONObject();
		Set<String> currentPatternSet = currentPattern.keySet();
		Map<Double, HashMap<Long, HashSet<String>>> eachCapacitiesMap = null;
		double detectedCapacity = 0;
		for(String eachPatternEntity : currentPatternSet) {
			detectedCapacity = currentPattern.get(eachPatternEntity);
			if(patternEntities.containsKey(eachPatternEntity)) {
				eachCapacitiesMap = patternEntities.get(eachPatternEntity);
				for(double eachCapacity : eachCapacitiesMap.keySet()) {
					// Keys come in ascending order, so the smallest stored capacity that passes is
					// taken. With detected 70 and stored 80 and 100, 70 is at least 60, so 80 is
					// used.
					if(detectedCapacity >= eachCapacity * CAPACITY_THRESHOLD) {
						// If no metas exist at this timestamp, the value is null and org.json's
						// put with null leaves the key out.
						proof.put(eachPatternEntity, eachCapacitiesMap.get(eachCapacity).get(timestamp));
						break;
					}
				}	
			}
		}
		// Needs currentMeta to be set, as getRelatedPredictions does. For one entity, a higher
		// capacity holding the timestamp overwrites a lower one.
		for(String eachPatternEntity : currentMeta) {
			if(patternEntities.containsKey(eachPatternEntity)) {
				eachCapacitiesMap = patternEntities.get(eachPatternEntity);
				for(double eachCapacity : eachCapacitiesMap.keySet()) {
					if(eachCapacitiesMap.get(eachCapacity).containsKey(timestamp)) {
						proof.put(eachPatternEntity, eachCapacitiesMap.get(eachCapacity).get(timestamp));
					}
				}	
			}
		}
		return proof;
	}
	
	protected void cleanCurrentPattern() {
		this.currentPattern = null;
	}
	
	/**
	 * Resets only the current episode; patternEntities, patternCollection and totalEvents are
	 * kept.
	 */
	protected void forgetCurrentState() {
		this.status = false;
		this.currentCapacity = 0;
		this.currentPattern = null;
		this.currentPredictions = null;
		this.currentMeta = null;
	}
}
