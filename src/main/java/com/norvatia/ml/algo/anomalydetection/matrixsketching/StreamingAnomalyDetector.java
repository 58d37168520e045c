/*
 * Static helpers that turn incoming time-series data into Commons Math matrices and scale those
 * matrices before sketching. The matrices have one row per feature and one column per sample.
 * getMatrix handles a single JSON query point. It reads values in a registered attribute order,
 * uses scaling ranges for attributes pending deletion, and rejects keys outside that order.
 * Comma-separated lines go to getTransposedDataMatrix instead. preNormalize scales feature rows in
 * place, and normalize gives each sample column unit length. The enums name the sketch variants,
 * threshold criteria and time granularities that callers pass along.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingAnomalyDetector {

	
	public enum MatrixSketchingType{
		SKETCH_UPDATE, RANDOMIZED_SKETCH_UPDATE;
	}
	
	public enum MatrixSketchingCriterion{
		AUTO_SET_THRESHOLD, CUSTOM_AUTO_SET_THRESHOLD, PERCENTAGE, 
		MANUALLY_SET_THRESHOLD;
	}
	
	public enum Granularity {
		STATIC, HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, YEARLY;
	}
    /**
     * For a JSON query this returns a column matrix whose row i holds attributeOrder[i], so
     * scalingRanges must have at least attributeOrder.length() entries. Keys are removed from the
     * object returned by getQueryJSON as they are consumed, so only unexpected keys are left for
     * the final check.
     */
    protected static RealMatrix getMatrix(TimeSeriesData timeSeriesData, JSONArray attributeOrder, JSONArray pendingDeletions, HashMap<String, ArrayList<Double>> pendingAdditions, double[] scalingRanges, boolean driftInFeatureSpace) throws MLException {
        int sketchFeatureSpace;
        if(timeSeriesData.isQueryJSON()){
            JSONObject queryJSON = timeSeriesData.getQueryJSON();
            sketchFeatureSpace = attributeOrder.length();
            // A null pendingAdditions map counts as zero additions.
            int pendingAdditionsCount = pendingAdditions == null ? 0: pendingAdditions.size();
            HashSet<Object> pendingDeletionsSet = new HashSet<>();
            if (pendingDeletions != null ) pendingDeletionsSet.addAll(pendingDeletions.toList());
            String eachAttributeName = null;
            // One row per registered attribute and a single column, because a query is one data
            // point.
            double[][] matrixTranspose = new double[sketchFeatureSpace][1];
            try {
                for(int eachAttribute = 0; eachAttribute < sketchFeatureSpace; eachAttribute++){
                    eachAttributeName = attributeOrder.getString(eachAttribute);
                    if (pendingDeletionsSet.contains(eachAttributeName)){
                        // An attribute pending deletion is not read from the query; its scaling
                        // range fills the slot instead, so the query may omit it.
                        matrixTranspose[eachAttribute][0] = scalingRanges[eachAttribute];
                    } else {
                        matrixTranspose[eachAttribute][0] = queryJSON.getDouble(eachAttributeName);
                        // Removing each consumed key lets the emptiness check below find keys that
                        // are not in attributeOrder.
                        queryJSON.remove(eachAttributeName);
                    }
                }
                // Attributes pending addition are dropped from the query so they are not reported
                // as unregistered, but they add no row to the matrix.
                if (pendingAdditionsCount > 0) {
                    for(String eachPendingAddition: pendingAdditions.keySet()){
                        queryJSON.remove(eachPendingAddition);
                    }
                }
            } catch (NullPointerException | JSONException unregisteredAttributesException) {
                // getDouble fails when a registered attribute is absent or not numeric, and the
                // message names the last attribute reached.
                throw new MLException(StatusCode.BAD_REQUEST, eachAttributeName + " registered earlier ! Data point is expected !", null);
            }
            // Any key still present was neither registered nor pending addition.
            if (!queryJSON.isEmpty())
                throw new MLException(StatusCode.BAD_REQUEST, queryJSON.keySet().toString() + " not registered earlier ! ", null);
            return MatrixUtils.createRealMatrix(matrixTranspose);
        } else {
            // Without a query JSON, the data list is parsed as comma-separated lines.
            return MatrixUtils.createRealMatrix(getTransposedDataMatrix(timeSeriesData.getList()));
        }
    }

	public static Calendar getCurrentTimeInstance(long timestamp, String timeZoneId) {
        // A timestamp of 0 means the current time.
        if (timestamp == 0L) timestamp = System.currentTimeMillis();
		Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
		currentTime.setTimeInMillis(timestamp);
		return currentTime;
	}
	
		
	/**
	 * The feature count comes from the first line, and every line must match it. For example,
	 * ["1,2,3","4,5,6"] becomes rows {1,4}, {2,5}, {3,6}. An entry such as "1,,3" has an empty
	 * field that Double.parseDouble rejects, which gives the "null values" error.
	 */
	public static double[][] getTransposedDataMatrix(List<String> data) throws MLException{

		if (data == null) throw new MLException(StatusCode.BAD_REQUEST, "Data is required !", null);
		int features = data.get(0).split(",").length;
		int sampleSize = data.size();
		// Lines with a single value are rejected, since at least two features are needed.
		if (features < 2 ) throw new MLException(StatusCode.BAD_REQUEST, "Feature space should be atleast 2 !", null);
		
		String[] values = null;
		double[][] matrixTranspose = new double [features][sampleSize];
		for (int eachVector = 0; eachVector < sampleSize ; ++eachVector){
			values = data.get(eachVector).split(",");
			if (features != values.length) throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space !", null);
			for(int eachFeature = 0; eachFeature < features ; ++eachFeature){
				try {
					matrixTranspose[eachFeature][eachVector] = Double.parseDouble(values[eachFeature]);
				} catch (NumberFormatException e) {
					throw new MLException(StatusCode.BAD_REQUEST, "Data contains null values !", e);
				}
			}
		}
		return matrixTranspose;
	}
	
	/**
	 * Parses one line into an n×1 column, where n must equal standardFeatureSpace. Unlike the list
	 * version, it has no two-feature minimum.
	 */
	public static double[][] getTransposedDataMatrix(String data, int standardFeatureSpace) throws MLException{

		if (data == null) throw new MLException(StatusCode.BAD_REQUEST, "Data is required !", null);
		String[] values = data.split(",");
		if (standardFeatureSpace != values.length) throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space !", null);

        double[][] matrixTranspose = new double [standardFeatureSpace][1];
		for(int eachFeature = 0; eachFeature < standardFeatureSpace ; ++eachFeature){
			try {
				matrixTranspose[eachFeature][0] = Double.parseDouble(values[eachFeature]);
			} catch (NumberFormatException e) {
				throw new MLException(StatusCode.BAD_REQUEST, "Data contains null values !", e);
			}
		}
		return matrixTranspose;
	}

	/**
	 * Uses the same parsing and checks as the list form of getTransposedDataMatrix, but keeps one
	 * row per sample and one column per feature.
	 */
	public static double[][] getDataMatrix(List<String> data) throws MLException{
		
		if (data == null) throw new MLException(StatusCode.BAD_REQUEST, "Data is required !", null);
		int features = data.get(0).split(",").length;
		int sampleSize = data.size();
		if (features < 2 ) throw new MLException(StatusCode.BAD_REQUEST, "Feature space should be atleast 2 !", null);
		
		String[] values = null;
		double[][] matrix = new double [sampleSize][features];
		for (int eachVector = 0; eachVector < sampleSize ; ++eachVector){
			values = data.get(eachVector).split(",");
			if (features != values.length) throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space !", null);
			for(int eachFeature = 0; eachFeature < features ; ++eachFeature){
				try {
					matrix[eachVector][eachFeature] = Double.parseDouble(values[eachFeature]);
				} catch (NumberFormatException e) {
					throw new MLException(StatusCode.BAD_REQUEST, "Data contains null values !", e);
				}
			}
		}
		return matrix;
	}
	
	
	/**
	 * Takes already-numeric rows and transposes them. A null element fails on unboxing with a
	 * NullPointerException, which is reported as "null values".
	 */
	public static double[][] getTransposedMatrix(List<List<Double>> data) throws MLException{
		
		int features = data.get(0).size();
		int sampleSize = data.size();
		if (features < 2 ) throw new MLException(StatusCode.BAD_REQUEST, "Feature space should be atleast 2 !", null);
		
		List<Double> values = null;
		double[][] matrixTranspose = new double [features][sampleSize];
		for (int eachVector = 0; eachVector < sampleSize ; ++eachVector){
			values = data.get(eachVector);
			if (features != values.size()) throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space !", null);
			for(int eachItem = 0; eachItem < features ; ++eachItem){
				try {
					matrixTranspose[eachItem][eachVector] = values.get(eachItem);
				} catch (NumberFormatException | NullPointerException e) {
					throw new MLException(StatusCode.BAD_REQUEST, "Data contains null values !", e);
				}
			}
		}
		return matrixTranspose;
	}
	
	
	/**
	 * The column count comes from the first row, so the input is treated as rectangular.
	 */
	public static double[][] getMatrixTranspose(double[][] matrix){
		int rows = matrix.length;
		int columns = matrix[0].length;
		double[][] transpose = new double[columns][rows];
		for (int eachRow = 0; eachRow < rows; ++eachRow){
			for(int eachColumn = 0 ; eachColumn < columns ; ++eachColumn){
				transpose[eachColumn][eachRow] = matrix[eachRow][eachColumn];
			}
		}
		return transpose;
	}
	
	
	/**
	 * Scales each feature row in place, dividing by its range, or computing (x − min) / range when
	 * minRanges is given. For example, min 10, range 5 and value 20 give 2. Rows with a zero range
	 * are left as they are to avoid dividing by zero. The loop covers scalingRanges.length rows,
	 * so the matrix needs at least that many.
	 */
	protected static void preNormalize(RealMatrix matrix, double[] scalingRanges, double[] minRanges){
		int featureSpace = scalingRanges.length;
		if (minRanges == null){
			for (int eachRow = 0; eachRow < featureSpace; ++eachRow){
				// getRowVector yields a separate vector, so the scaled result must be written back
				// with setRowVector.
				if (scalingRanges[eachRow] != 0) matrix.setRowVector(eachRow, matrix.getRowVector(eachRow).mapDivideToSelf( scalingRanges[eachRow]));
			}
		} else {
			for (int eachRow = 0; eachRow < featureSpace; ++eachRow){
					if (scalingRanges[eachRow] != 0) matrix.setRowVector(eachRow, matrix.getRowVector(eachRow).mapSubtractToSelf( minRanges[eachRow]).mapDivideToSelf( scalingRanges[eachRow]));
			}
		}
		
	}
	
	/**
	 * Divides each sample column by its Euclidean norm, so a column (3, 4) with norm 5 becomes
	 * (0.6, 0.8). All-zero columns are left unchanged.
	 */
	protected static void normalize(RealMatrix matrix){
		
		double norm = 0, value = 0;
		RealVector vector = null;
		int columns = matrix.getColumnDimension();
		int featureSpace = matrix.getRowDimension();
		
		for (int eachColumn = 0; eachColumn < columns; ++eachColumn){
			vector = matrix.getColumnVector(eachColumn);
			norm = vector.getNorm();
			if (norm != 0.0){
				for (int eachFeature = 0; eachFeature < featureSpace; ++eachFeature){
					value = matrix.getEntry(eachFeature, eachColumn) / norm;
					matrix.setEntry(eachFeature, eachColumn, value);
				}
			}
		}
		
	}
	
}
