package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

/**
 * Result of one ETS fit: the model, its n in-sample estimates followed by the forecast points, the
 * indicators built on them, and the coefficients the fit used.
 */
public class ETSFitDetails {
	private ETSModel etsModel = null;
	private double[] estimate = null;
	private PerformanceIndicators performanceIndicators = null;
	private ETSParameters etsParameters = null;

	protected ETSFitDetails(ETSModel etsModel, double[] estimate, PerformanceIndicators performanceIndicators, ETSParameters etsParameters) {
		this.etsModel = etsModel;
		this.estimate = estimate;
		this.performanceIndicators = performanceIndicators;
		this.etsParameters = etsParameters;
	}

	public ETSModel getETSModel() {
		return etsModel;
	}

	/** Only changes the model reported; estimates stay those of the fitted model. */
	public ETSFitDetails setETSModel(ETSModel etsModel) {
		this.etsModel = etsModel;
		return this;
	}

	public double[] getEstimate() {
		return estimate;
	}

	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	/** The fitted model alone, with every coefficient it uses set. */
	public ETSParameters getETSParameters() {
		return etsParameters;
	}
}
