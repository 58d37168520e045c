/*
 * Runs anomaly detection on a matrix whose rows are observations and whose columns are features,
 * and packs the expected values, per-feature standard deviations and an explanation map into a
 * QueryResult. Single-column input goes straight to the RPCA OutlierDetector, and its lower and
 * upper anomalies are regrouped under index, then attribute, then "Fall" or "Rise". Multi-column
 * input trains and queries a MatrixSketching instance for the explanation. It still runs
 * OutlierDetector on each feature series to fill the expected-value columns. The Data-based
 * executeAlgorithm override returns null and preExecutorProcess does nothing, so results come only
 * from the double[][] overload.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

public class AnomalyDetectionExecutor extends Executor {
  /**
   * Entry point used with raw arrays; all tuning except the sketching defaults comes from the
   * given parameters.
   */
  public QueryResponse executeAlgorithm(double [][] data, AnomalyDetectionParameters parameters) throws MLException{
    // At least MIN_OBSERVATIONS rows (7) are needed; a null or shorter array fails with
    // BAD_REQUEST before any parameter is read.
    if (data == null || data.length < AnomalyDetectionParameters.MIN_OBSERVATIONS) throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations !", null);

    // Extract params
    boolean doADFT = parameters.doADFT();
    boolean forceDiff = parameters.isForceDiff();
    boolean isCount = parameters.isCount();
    boolean isPercentage = parameters.isPercentage();
    boolean reportAsInteger = parameters.reportAsInteger();
    boolean suppressNegatives = parameters.isSuppressNegatives();
    double filterThreshold = parameters.getFilterThreshold();
    // attributeOrder may be null or empty; the univariate branch then falls back to the name "0".
    JSONArray attributeOrder = parameters.getAttributeOrder();

    // Declare data points
    int featureDimension = data[0].length;
    // The feature count comes from the first row, so every row is expected to have that width; the
    // row count also sizes the expected-value matrix, which is filled one column per feature.
    int population = data.length;

    // Init result holder
    RealMatrix expectedValues = MatrixUtils.createRealMatrix(population, featureDimension);

    /**
     * Univariate data points (Standard RPCA)
     */
    if (featureDimension == 1) {
      // Going through RealMatrix extracts the only column as the series, which is boxed because
      // OutlierDetector takes a List<Double>.
      double [] singleColumnData = MatrixUtils.createRealMatrix(data).getColumn(0);
      List<Double> rpcaData = Arrays.stream(singleColumnData).boxed().collect(Collectors.toList());

      // RPCA runs over the whole series with the fixed RECENT_POINTS (10), LEAST_SEASON (7) and
      // THRESHOLD (0.0) constants plus the caller's filterThreshold.
      com.norvatia.ml.algo.anomalydetection.rpca.QueryResult rpcaResult = new OutlierDetector().detectOutlier(rpcaData, doADFT, forceDiff, isCount, isPercentage, reportAsInteger, suppressNegatives, 0, population, AnomalyDetectionParameters.RECENT_POINTS, AnomalyDetectionParameters.LEAST_SEASON, AnomalyDetectionParameters.THRESHOLD, filterThreshold, 0.0, 0.0);

      Map<Integer, Map<String, Double>> lowerAnomalies = rpcaResult.getLowerAnomalies();
      Map<Integer, Map<String, Double>> upperAnomalies = rpcaResult.getUpperAnomalies();
      // A TreeMap keeps anomaly indices in ascending order in the returned explanation.
      Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = new TreeMap<>();
      Map<String, Map<String, Map<String, Double>>> attributeMap = null;
      Map<String, Map<String, Double>> coreMap = null;

      // The single attribute is named by the first entry of attributeOrder, for example ["cpu"]
      // gives "cpu", or "0" when none is given.
      String attributeName = attributeOrder != null && !attributeOrder.isEmpty() ? attributeOrder.getString(0) : "0";

      // Generate mapping
      for (Integer eachAnomalyIndex : lowerAnomalies.keySet()) {
        // Fresh inner maps are built per index so no two explanation entries share a map.
        coreMap = new HashMap<>();
        coreMap.put("Fall", lowerAnomalies.get(eachAnomalyIndex));
        attributeMap = new HashMap<>();
        attributeMap.put(attributeName, coreMap);
        deepExplanation.put(eachAnomalyIndex, attributeMap);
      }
      // Upper anomalies are inserted after lower ones, so an index present in both ends up with
      // only its "Rise" entry, because put replaces the whole attribute map.
      for (Integer eachAnomalyIndex : upperAnomalies.keySet()) {
        coreMap = new HashMap<>();
        coreMap.put("Rise", upperAnomalies.get(eachAnomalyIndex));
        attributeMap = new HashMap<>();
        attributeMap.put(attributeName, coreMap);
        deepExplanation.put(eachAnomalyIndex, attributeMap);
      }

      // Expected values
      expectedValues.setColumn(0, rpcaResult.getExpectedValues());

      // Return results
      return new QueryResult().setStdevVector(new double[]{new BasicStatistics(rpcaData.stream().mapToDouble(Double::doubleValue).toArray()).getStandardDeviation()}).setExpectedValues(expectedValues.getData()).setDeepExplanation(deepExplanation);
    }

    /**
     * (Multivariate data points)
     */

    // Init matrix sketch
    MatrixSketchingParameters msParameters = new MatrixSketchingParameters();
    // Every sketching setting comes from default MatrixSketchingParameters except the criterion,
    // criterion value, post-processing flags and attribute order taken from the caller.
    MatrixSketching matrixSketch = new MatrixSketching();

    // Train
    matrixSketch.train(data, StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE, true, msParameters.isCausalExplain(), msParameters.isCustomSplit(), msParameters.preScale(), data[0].length, msParameters.getMinDataPointsForPCMCI(), msParameters.getLag(), msParameters.getConceptDriftTolerance(), StreamingAnomalyDetector.Granularity.STATIC, attributeOrder, null, false);

    // Detect
    RealMatrix matrix = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(data));
    // detect receives the transpose, with features as rows and observations as columns; the loop
    // below reads each feature series from the same matrix with getRow.
    matrixSketch.detect(matrix, msParameters.isCausalExplain(), doADFT, forceDiff, isCount, isPercentage, reportAsInteger, suppressNegatives, msParameters.updateOnQuery(), AnomalyDetectionParameters.LEAST_SEASON, parameters.getCriterionValue(), msParameters.getCausalThreshold(), parameters.getCriterion(), null, StreamingAnomalyDetector.getCurrentTimeInstance(0L, msParameters.getTimeZoneId()), StreamingAnomalyDetector.Granularity.STATIC, attributeOrder, msParameters.getRpcaThreshold(), msParameters.getRpcaFilterAnomaliesBelow(), msParameters.getRpcaFilterUpperAnomaliesBelow(), msParameters.getRpcaFilterLowerAnomaliesBelow(), MatrixSketchingParameters.RPCA_RECENT_POINTS_DEFAULT, null, false);

    List<Double> rpcaData = null;
    double [] stdev = new double[featureDimension];
    // For feature i, RPCA supplies expected-value column i and BasicStatistics supplies stdev[i];
    // QueryResult relies on this index pairing when it widens limits per column.
    for (int eachFeature=0;eachFeature<featureDimension;eachFeature++){
      rpcaData = Arrays.stream(matrix.getRow(eachFeature)).boxed().collect(Collectors.toList());
      expectedValues.setColumn(eachFeature, new OutlierDetector().detectOutlier(rpcaData, doADFT, forceDiff, isCount, isPercentage, reportAsInteger, suppressNegatives, 0, population, AnomalyDetectionParameters.RECENT_POINTS, AnomalyDetectionParameters.LEAST_SEASON, AnomalyDetectionParameters.THRESHOLD, filterThreshold, 0.0, 0.0).getExpectedValues());
      stdev[eachFeature] = new BasicStatistics(rpcaData.stream().mapToDouble(Double::doubleValue).toArray()).getStandardDeviation();
    }

    // Return results
    return new QueryResult().setStdevVector(stdev).setExpectedValues(expectedValues.getData()).setDeepExplanation(matrixSketch.getDeepExplanation());
  }

  /**
   * No preparation step is needed for the array-based path.
   */
  @Override
  protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {}

  /**
   * Always returns null; results come only from the double[][] overload.
   */
  @Override
  protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
    return null;
  }
}
