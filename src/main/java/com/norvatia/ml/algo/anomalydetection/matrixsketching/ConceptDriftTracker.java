package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps one anomaly flag (1 anomalous, 0 normal) per detected point over a rolling window of the
 * latest cdIdentificationWindow points, oldest first. A concept drift is identified when the
 * window is full and its anomalous share reaches conceptDriftTolerance. A window of 0 or less
 * tracks nothing.
 */
public class ConceptDriftTracker implements Serializable {

	private static final long serialVersionUID = 1L;

	private int cdIdentificationWindow = MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT;
	private double conceptDriftTolerance = 0.75;

	/**
	 * Anomalous points within the window
	 */
	private int currentCount = 0;
	private ArrayList<Integer> anomalyChronology = new ArrayList<Integer>();

	/**
	 * Attribute names found anomalous per past step, newest last. update receives column indices
	 * only, so nothing fills it yet.
	 */
	private ArrayList<HashSet<String>> detectedAttributesChronology = new ArrayList<HashSet<String>>();
	private boolean driftIdentified = false;

	public ConceptDriftTracker() {
	}

	public ConceptDriftTracker(int cdIdentificationWindow, double conceptDriftTolerance) {
		this.cdIdentificationWindow = cdIdentificationWindow;
		this.conceptDriftTolerance = conceptDriftTolerance;
	}

	/**
	 * Adds the flags of a batch of n points, column 0 first, and re-evaluates the drift.
	 */
	public void update(List<Integer> anomalyIndices, int n) {
		HashSet<Integer> anomalous = new HashSet<Integer>(anomalyIndices);
		for (int eachPoint = 0; eachPoint < n; eachPoint++) {
			int flag = anomalous.contains(eachPoint) ? 1 : 0;
			anomalyChronology.add(flag);
			currentCount += flag;
		}
		trim();
	}

	private void trim() {
		while (anomalyChronology.size() > Math.max(cdIdentificationWindow, 0)) {
			currentCount -= anomalyChronology.remove(0);
		}
		driftIdentified = cdIdentificationWindow > 0 && anomalyChronology.size() == cdIdentificationWindow
				&& currentCount >= conceptDriftTolerance * cdIdentificationWindow;
	}

	public void restartConceptDriftTracking() {
		anomalyChronology.clear();
		detectedAttributesChronology.clear();
		currentCount = 0;
		driftIdentified = false;
	}

	/**
	 * A smaller window drops the oldest flags.
	 */
	public void updateCDIdentificationWindow(int cdIdentificationWindow) {
		this.cdIdentificationWindow = cdIdentificationWindow;
		trim();
	}

	public boolean isDriftIdentified() {
		return driftIdentified;
	}

	public int getCDIdentificationWindow() {
		return cdIdentificationWindow;
	}

	public double getConceptDriftTolerance() {
		return conceptDriftTolerance;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public List<Integer> getAnomalyChronology() {
		return anomalyChronology;
	}

	public List<HashSet<String>> getDetectedAttributesChronology() {
		return detectedAttributesChronology;
	}
}
