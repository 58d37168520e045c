/*
 * Pairs the statistics of each derived quantity with the sketch trained on them, as one
 * serializable model object.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.SketchMatrix;
import com.norvatia.ml.statistics.BasicStatistics;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Statistics (mean and standard deviation) of each derived quantity and the sketch trained on
 * them.
 */
public class MsOnDqModel implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail Java deserialization.
	 */
	private static final long serialVersionUID = 1L;

	private HashMap<String, BasicStatistics> derivedQuantities;
	private SketchMatrix sketch;

	/**
	 * Both references are stored as given, not copied, so later changes the caller makes to the
	 * map or sketch show up in this model.
	 */
	public MsOnDqModel(HashMap<String, BasicStatistics> derivedQuantities, SketchMatrix sketch) {
		this.derivedQuantities = derivedQuantities;
		this.sketch = sketch;
	}

	public HashMap<String, BasicStatistics> getDerivedQuantities() {
		return derivedQuantities;
	}

	public void setDerivedQuantities(HashMap<String, BasicStatistics> derivedQuantities) {
		this.derivedQuantities = derivedQuantities;
	}

	public SketchMatrix getSketch() {
		return sketch;
	}

	public void setSketch(SketchMatrix sketch) {
		this.sketch = sketch;
	}
}
