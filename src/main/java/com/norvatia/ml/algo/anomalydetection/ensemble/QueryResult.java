/*
 * Holds the executor's output: expected values as an observations × features matrix, one standard
 * deviation per feature, and the nested explanation map. Upper and lower limits are computed on
 * demand by adding or subtracting stdev × sensitivity from each expected-value column of a fresh
 * matrix. The setters must be called before the limit methods are used. toJSON returns null.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

public class QueryResult implements QueryResponse {

  // Vars
  private double [] stdevVector = null;
  private double [][] expectedValues = null;
  private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;

  /**
   * Example: a column with stdev 2 and sensitivity 1.5 has 3 added to every expected value.
   * createRealMatrix copies the array, so the stored expected values stay unchanged. The stdev
   * vector must not be longer than the number of columns.
   */
  public double [][] generateUpperLimits(double sensitivity) throws MLException{
    // Pre-checks
    preCheckSensitivity(sensitivity);

    // Declare vars
    int featureDimension = stdevVector.length; double stdevMultiple = 0.0;

    // Create a real matrix
    RealMatrix matrix = MatrixUtils.createRealMatrix(expectedValues);

    // Generate limits
    for (int eachFeature = 0; eachFeature < featureDimension; eachFeature++) {
      // Set stdev multiple
      stdevMultiple = stdevVector[eachFeature] * sensitivity;
      // Generate limits
      matrix.setColumnVector(eachFeature, matrix.getColumnVector(eachFeature).mapAddToSelf(stdevMultiple));
    }

    // Return outputs
    return matrix.getData();
  }

  /**
   * Mirrors generateUpperLimits, subtracting stdev × sensitivity from each column instead.
   */
  public double [][] generateLowerLimits(double sensitivity) throws MLException{
    // Pre-checks
    preCheckSensitivity(sensitivity);

    // Declare vars
    int featureDimension = stdevVector.length; double stdevMultiple = 0.0;

    // Create a real matrix
    RealMatrix matrix = MatrixUtils.createRealMatrix(expectedValues);

    // Generate limits
    for (int eachFeature = 0; eachFeature < featureDimension; eachFeature++) {
      // Set stdev multiple
      stdevMultiple = stdevVector[eachFeature] * sensitivity;
      // Generate limits
      matrix.setColumnVector(eachFeature, matrix.getColumnVector(eachFeature).mapSubtractToSelf(stdevMultiple));
    }

    // Return outputs
    return matrix.getData();
  }

  /**
   * Returns the stored array itself, in the same feature order as the expected-value columns.
   */
  protected double[] getStdevVector(){
    return stdevVector;
  }

  protected QueryResult setStdevVector(double[] stdevVector){
    this.stdevVector = stdevVector;
    return this;
  }

  public double[][] getExpectedValues(){
    return expectedValues;
  }

  protected QueryResult setExpectedValues(double[][] expectedValues){
    this.expectedValues = expectedValues;
    return this;
  }

  public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation(){
    return deepExplanation;
  }

  protected QueryResult setDeepExplanation(Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation){
    this.deepExplanation = deepExplanation;
    return this;
  }

  /**
   * Sensitivity must be strictly greater than 0; negative and zero values get separate BAD_REQUEST
   * messages.
   */
  private void preCheckSensitivity(double sensitivity) throws MLException {
    if (sensitivity < 0) throw new MLException(StatusCode.BAD_REQUEST, "Sensitivity cannot be negative !", null);
    if (sensitivity == 0) throw new MLException(StatusCode.BAD_REQUEST, "Sensitivity is ineffective, specify a factor greater than 0 !", null);
  }

  /**
   * Returns null rather than a JSON form of the result.
   */
  @Override
  public JSONArray toJSON() {
    return null;
  }
}
