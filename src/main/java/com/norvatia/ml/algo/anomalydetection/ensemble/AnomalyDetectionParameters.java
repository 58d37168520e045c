/*
 * Settings for the ensemble executor, with defaults and chainable setters that return this. Flags
 * for smoothing and post-processing are forwarded unchanged to OutlierDetector and, for
 * multivariate input, to MatrixSketching.detect. The threshold and criterion setters validate
 * their input and throw BAD_REQUEST on bad values. toJSON returns null, so these settings are not
 * serialised by this class.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyDetectionParameters extends AlgorithmParameters {
  protected static final boolean DEEP_EXPLAIN = true;
  /**
   * MIN_OBSERVATIONS is the smallest row count the executor accepts; RECENT_POINTS and
   * LEAST_SEASON are passed to every OutlierDetector call, and LEAST_SEASON also to matrix
   * sketching.
   */
  protected static final int MIN_OBSERVATIONS = 7, RECENT_POINTS = 10, LEAST_SEASON = 7;
  /**
   * Passed as the RPCA threshold in both the univariate run and the per-feature runs.
   */
  protected static final double THRESHOLD = 0.0;

  // Data smoothing defaults
  private boolean doADFT = true;
  private boolean forceDiff = false;

  // Post process defaults
  private boolean isCount = false;
  /**
   * These post-processing flags reach the detectors as is; only their combination is checked
   * downstream.
   */
  private boolean isPercentage = false;
  private boolean reportAsInteger = false;
  private boolean suppressNegatives = false;

  // Filter outliers
  private double filterThreshold = 0.0;

  // Criterion settings, used by matrix sketching for multivariate data points
  private double criterionValue = 0.0;
  /**
   * Criterion and criterionValue are read only on the multivariate path.
   */
  private StreamingAnomalyDetector.MatrixSketchingCriterion criterion = StreamingAnomalyDetector.MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD;

  // Attribute order
  private JSONArray attributeOrder = new JSONArray();


  /**
   * Returns null rather than a JSON form of these settings.
   */
  @Override
  public JSONObject toJSON() {
    return null;
  }

  /**
   * Defaults to true.
   */
  public boolean doADFT() {
    return doADFT;
  }

  public AnomalyDetectionParameters setDoADFT(boolean doADFT) {
    this.doADFT = doADFT;
    return this;
  }

  public boolean isForceDiff() {
    return forceDiff;
  }

  public AnomalyDetectionParameters setForceDiff(boolean forceDiff) {
    this.forceDiff = forceDiff;
    return this;
  }

  /**
   * Setter named setAsCount pairs with the isCount getter.
   */
  public AnomalyDetectionParameters setAsCount(boolean isCount) {
    this.isCount = isCount;
    return this;
  }

  public boolean isCount() {
    return isCount;
  }

  public AnomalyDetectionParameters setAsPercentage(boolean isPercentage) {
    this.isPercentage = isPercentage;
    return this;
  }

  public boolean isPercentage() {
    return isPercentage;
  }

  public AnomalyDetectionParameters setReportAsInteger(boolean reportAsInteger) {
    this.reportAsInteger = reportAsInteger;
    return this;
  }

  public boolean reportAsInteger() {
    return reportAsInteger;
  }

  public AnomalyDetectionParameters setSuppressNegatives(boolean suppressNegatives) {
    this.suppressNegatives = suppressNegatives;
    return this;
  }

  public boolean isSuppressNegatives() {
    return suppressNegatives;
  }

  public double getFilterThreshold() {
    return filterThreshold;
  }

  /**
   * Negative values are rejected; zero is accepted and is also the default.
   */
  public AnomalyDetectionParameters setFilterThreshold(double filterThreshold) throws MLException {
    if (filterThreshold < 0) throw new MLException(StatusCode.BAD_REQUEST, "filterThreshold cannot be less than zero ! ", null);
    this.filterThreshold = filterThreshold;
    return this;
  }

  public double getCriterionValue() {
    return criterionValue;
  }

  /**
   * Must be strictly positive, so the 0.0 default survives only if this setter is never called.
   */
  public AnomalyDetectionParameters setCriterionValue(double criterionValue) throws MLException {
    if (criterionValue <= 0) throw new MLException(StatusCode.BAD_REQUEST, "Criterion value cannot be less than or equal to zero", null);
    this.criterionValue = criterionValue;
    return this;
  }

  public StreamingAnomalyDetector.MatrixSketchingCriterion getCriterion() {
    return criterion;
  }

  public AnomalyDetectionParameters setCriterion(StreamingAnomalyDetector.MatrixSketchingCriterion criterion) {
    this.criterion = criterion;
    return this;
  }

  public JSONArray getAttributeOrder() {
    return attributeOrder;
  }

  /**
   * null is stored as given; the univariate path then names its attribute "0".
   */
  public AnomalyDetectionParameters setAttributeOrder(JSONArray attributeOrder) {
    this.attributeOrder = attributeOrder;
    return this;
  }
}
