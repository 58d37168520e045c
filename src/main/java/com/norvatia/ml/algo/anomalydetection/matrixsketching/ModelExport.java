/*
 * Serialises a trained SketchMatrix into a one-element JSON array whose single object holds its
 * flags, scalar statistics, scaling ranges, sketch matrices, lookup table, timestamps, algorithm
 * name and a nested concept drift tracker.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class implements {@code QueryResponse} to export 
 * <STRONG>Matrix Sketching Model</STRONG> that contains Sketch Matrix.
 * 
 */
public class ModelExport implements QueryResponse {

	/**
	 * Holds the reference passed to the constructor; its values are read only when toJSON runs, so
	 * changes made to the sketch before that call appear in the output.
	 */
	private SketchMatrix sketchMatrix = null;
	
	public ModelExport(SketchMatrix sketchMatrix) {
		this.sketchMatrix = sketchMatrix;
	}

	/**
	 * This method converts {@code SketchMatrix} into JSONArray.
	 */
	@Override
	public JSONArray toJSON() {
		JSONObject object = new JSONObject();
		object.put("deepExplain", sketchMatrix.isDeepExplain());
		// The value stored under the key "normalize" comes from getWeeklyUpdate, so code that
		// reads this export must use that key.
		object.put("normalize", sketchMatrix.getWeeklyUpdate());
		object.put("seasonalModel", sketchMatrix.isSeasonalModel());

		object.put("ell", sketchMatrix.getEll());
		object.put("noOfFeatures", sketchMatrix.getNoOfFeatures());
		object.put("reducedDimension", sketchMatrix.getReducedDimension());
		object.put("currentThreshold", sketchMatrix.getCurrentThreshold());
		object.put("currentCustomThreshold", sketchMatrix.getCurrentCustomThreshold());
		object.put("currentSize", sketchMatrix.getCurrentSize());
		object.put("currentMean", sketchMatrix.getCurrentMean());
		object.put("currentVariance", sketchMatrix.getCurrentVariance());
		object.put("interval", sketchMatrix.getInterval());
		object.put("lastTimeStamp", sketchMatrix.getLastTimeStamp());

		// Both range arrays and every value that follows must be non-null, except the fields
		// guarded by null checks below.
		object.put("scalingRanges", JsonConverstionUtils.arrayToJson(sketchMatrix.getScalingRanges()));
		object.put("minRanges", JsonConverstionUtils.arrayToJson(sketchMatrix.getMinRanges()));

		// The two sketch update matrices are optional and their keys are left out when they are
		// absent, so readers must not expect both.
		if (sketchMatrix.getSketchUpdateMatrix() != null) {
			object.put("sketchUpdateMatrix",
					JsonConverstionUtils.twoDAarraytoJson(sketchMatrix.getSketchUpdateMatrix().getData()));
		}
		if (sketchMatrix.getRandomizedSketchUpdateMatrix() != null) {
			object.put("randomizedSketchUpdateMatrix",
					JsonConverstionUtils.twoDAarraytoJson(sketchMatrix.getRandomizedSketchUpdateMatrix().getData()));
		}

		// Unlike the optional matrices, uReducedDimension has no null check, so exporting requires
		// a sketch that already holds this matrix.
		object.put("uReducedDimension",
				JsonConverstionUtils.twoDAarraytoJson(sketchMatrix.getUReducedDimension().getData()));

		if (sketchMatrix.getGranularitySpecificLookUp() != null) {
			object.put("lookUp", JsonConverstionUtils.twoDAarraytoJson(sketchMatrix.getGranularitySpecificLookUp().getData()));
		}

		object.put("timeStamps", new JSONArray(sketchMatrix.getTimeStamps()));
		
		// Stored by enum name, so renaming an algorithm constant changes the exported text.
		object.put("sketchingAlgorithm", sketchMatrix.getSketchingAlgorithm().name());
		
		// The concept drift tracker is nested as its own object holding its window, count,
		// tolerance and anomaly chronology.
		JSONObject conceptDriftTrackerJSON = new JSONObject();
		ConceptDriftTracker conceptDriftTracker = sketchMatrix.getConceptDriftTracker();
		conceptDriftTrackerJSON.put("cdIdentificationWindow", conceptDriftTracker.getCDIdentificationWindow());
		conceptDriftTrackerJSON.put("currentCount", conceptDriftTracker.getCurrentCount());
		conceptDriftTrackerJSON.put("conceptDriftTolerance", conceptDriftTracker.getConceptDriftTolerance());
		conceptDriftTrackerJSON.put("anomalyChronology", new JSONArray(conceptDriftTracker.getAnomalyChronology()));
		object.put("conceptDriftTracker", conceptDriftTrackerJSON);
	
		object.put("attributeOrder", sketchMatrix.getAttributeOrder());
		// Pending deletions and additions are written only when present.
		if (sketchMatrix.getPendingDeletions() != null) {
			object.put("pendingDeletions", sketchMatrix.getPendingDeletions());
		}
		if (sketchMatrix.getPendingAdditions() != null) {
			object.put("pendingAdditions", sketchMatrix.getPendingAdditions());
		}
		return new JSONArray().put(object);
	}
}
