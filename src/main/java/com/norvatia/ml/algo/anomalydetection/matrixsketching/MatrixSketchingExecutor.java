/*
 * Runs anomaly detection with a matrix sketch: each public entry point checks the input size,
 * builds a numeric matrix, trains a new MatrixSketching model and then scores records with its
 * detect call. Raw matrices are trained and scored in one batch call, while string records are
 * optionally stripped of seasonality and then scored one column at a time. Every path builds a new
 * model, so nothing is shared between calls. Outcomes come back as a QueryResult, or as a
 * ModelExport when the parameters ask for model export.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * This class extends {@code Executor} class to execute Matrix Sketching
 * algorithm.
 * 
 *
 */
public class MatrixSketchingExecutor extends Executor {
	/**
	 * This method detects anomaly for the given data points.
	 */
	public QueryResult executeAlgorithm(List<List<Double>> data, MatrixSketchingParameters parameters) throws MLException {
		// Rejects null input and lists shorter than MIN_OBSERVATIONS with BAD_REQUEST; the rows
		// are transposed before detect receives them.
		if (data != null && !data.isEmpty() && data.size() >= MatrixSketchingParameters.MIN_OBSERVATIONS) {
			return detect(StreamingAnomalyDetector.getTransposedMatrix(data), parameters);
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations !", null);
		}
	}

	/**
	 * This method detects anomaly for the given data points.
	 */
	public QueryResult executeAlgorithm(double[][] data, MatrixSketchingParameters parameters) throws MLException {
		// The array is passed to detect as given, so the caller must already supply it in the
		// orientation that detect expects.
		if (data != null && data.length >= MatrixSketchingParameters.MIN_OBSERVATIONS) {
			return detect(data, parameters);
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations !", null);
		}
	}

	/**
	 * This method detects the anomalies in the given data.
	 */
	private QueryResult detect(double[][] data, MatrixSketchingParameters parameters) throws MLException {

		// The same matrix is used for training with SKETCH_UPDATE and then scored in a single
		// detect call, so every index in the result refers to a row of the training data itself.
		MatrixSketching matrixSketch = new MatrixSketching();
		matrixSketch.train(data, StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE, parameters.isDeepExplain(),
				parameters.isCausalExplain(), parameters.isCustomSplit(), parameters.preScale(),
				parameters.getCDIdentificationWindow(), parameters.getMinDataPointsForPCMCI(), parameters.getLag(),
				parameters.getConceptDriftTolerance(), parameters.getCurrentGranularity(),
				parameters.getAttributeOrder(), null, false);
		// update the model with training data and get explanation for anomalous records
		matrixSketch.detect(MatrixUtils.createRealMatrix(data).transpose(), parameters.isCausalExplain(), false, false,
				parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),
				parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON,
				parameters.getCriterionValue(), parameters.getCausalThreshold(), parameters.getCriterion(), null,
				StreamingAnomalyDetector.getCurrentTimeInstance(0L, parameters.getTimeZoneId()),
				StreamingAnomalyDetector.Granularity.STATIC, parameters.getAttributeOrder(), parameters.getRpcaThreshold(),
				parameters.getRpcaFilterAnomaliesBelow(), parameters.getRpcaFilterUpperAnomaliesBelow(),
				parameters.getRpcaFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, false);

		// The drift flag is read from the sketch's concept drift tracker after detection; normal
		// and anomaly indices and both explanation maps come straight from the model.
		return new QueryResult(matrixSketch.getSketch().getConceptDriftTracker().isDriftIdentified(),
				matrixSketch.getNormalIndices(), matrixSketch.getAnomalyIndices(), matrixSketch.getExplanation(),
				matrixSketch.getDeepExplanation());
	}

	/**
	 * This method trains the model with the training data, detects the anomalies
	 * in the given query data and returns the output.
	 */
	public QueryResult executeAlgorithm(List<String> trainData, List<String> queryData,
			MatrixSketchingParameters parameters, boolean isTestFlow)
					throws MLException {
		// Training data must hold at least MIN_OBSERVATIONS records and query data at least one;
		// each failing check throws BAD_REQUEST from the matching else branch below.
		if (trainData != null && !trainData.isEmpty() && trainData.size() >= MatrixSketchingParameters.MIN_OBSERVATIONS) {
			if(queryData != null && !queryData.isEmpty()) {
				boolean deepExplain = parameters.isDeepExplain();
				MatrixSketching matrixSketch = new MatrixSketching();
				double[][] completeTrainingData;
				
				// Seasonality is removed only when isSeasonal() is set; the last argument marks
				// training data (true) and query data (false).
				SeasonalityHandler seasonalityHandler = new SeasonalityHandler();
				if(parameters.isSeasonal()) {
					completeTrainingData = seasonalityHandler.removeSeasonalityInTrainData(trainData, parameters, true);
				} else {
					completeTrainingData = StreamingAnomalyDetector.getDataMatrix(trainData);
				}
				matrixSketch.train(completeTrainingData, parameters.getSketchingAlgorithm(), deepExplain,
						parameters.isCausalExplain(), parameters.isCustomSplit(), parameters.preScale(),
						parameters.getCDIdentificationWindow(), parameters.getMinDataPointsForPCMCI(),
						parameters.getLag(), parameters.getConceptDriftTolerance(), parameters.getCurrentGranularity(),
						parameters.getAttributeOrder(), null, false);
				// update the model with training data and get explanation for anomalous
				// records
				RealMatrix queryDataMatrix;
				// In the test flow queryData is not read and the training matrix, transposed, is
				// scored again; queryData must still be non-empty to get this far.
				if(parameters.isSeasonal()) {
					queryDataMatrix =  isTestFlow ? MatrixUtils.createRealMatrix(completeTrainingData).transpose() :
						MatrixUtils.createRealMatrix(seasonalityHandler.removeSeasonalityInTrainData(queryData, parameters, false));
				} else {
					queryDataMatrix = isTestFlow ? MatrixUtils.createRealMatrix(completeTrainingData).transpose() :
						MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getDataMatrix(queryData)).transpose();
				}
				// Each column of the query matrix is one record, so the column count is the number
				// of detect calls.
				int queryPoints = queryDataMatrix.getColumnDimension();
				List<Integer> normalIndices = new ArrayList<Integer>(), anomalyIndices = new ArrayList<Integer>(),
						eachAnomalyIndicesList = null;
				// Exactly one explanation map is created, chosen by deepExplain; the other stays
				// null, and QueryResult serialises whichever one is non-null.
				Map<Integer, Map<String, Double>> explanation = deepExplain ? null : new HashMap<Integer, Map<String, Double>>();
				Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = deepExplain ? new HashMap<Integer, Map<String, Map<String, Map<String, Double>>>>() : null;
								
				// The same matrixSketch serves every iteration, so any state that detect keeps
				// carries over from one record to the next and records are scored in column order.
				for (int eachRecord = 0; eachRecord < queryPoints; eachRecord++) {
					//Applying anomaly detection on each input record and collecting the output.
					matrixSketch.detect(queryDataMatrix.getColumnMatrix(eachRecord), parameters.isCausalExplain(), false,
							false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),
							parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON,
							parameters.getCriterionValue(), parameters.getCausalThreshold(), parameters.getCriterion(),
							null,
							StreamingAnomalyDetector.getCurrentTimeInstance(0L, parameters.getTimeZoneId()),
							StreamingAnomalyDetector.Granularity.STATIC, parameters.getAttributeOrder(), parameters.getRpcaThreshold(), parameters.getRpcaFilterAnomaliesBelow(), parameters.getRpcaFilterUpperAnomaliesBelow(), parameters.getRpcaFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, false);
					// A non-empty anomaly list from a one-column detect call marks the current
					// record as anomalous; for example, with three query columns and only column 1
					// flagged, the result is normal [0, 2] and anomaly [1].
					eachAnomalyIndicesList = matrixSketch.getAnomalyIndices();
					if (eachAnomalyIndicesList.isEmpty()) {
						//if input not anamlous adding to normal list
						normalIndices.add(eachRecord);
					}else {
						//else adding to anomalous list
						anomalyIndices.add(eachRecord);
						// The explanation at position 0 belongs to the single record just scored
						// and is stored under that record's column index.
						if (deepExplain) {
							deepExplanation.put(eachRecord, matrixSketch.getDeepExplanation().get(0));
						} else {
							explanation.put(eachRecord, matrixSketch.getExplanation().get(0));
						}
					}
				}
				// This path always reports no concept drift.
				return new QueryResult(false, normalIndices, anomalyIndices, explanation, deepExplanation);
			} else {
				throw new MLException(StatusCode.BAD_REQUEST,"Insufficient observations in queryData , atleast 1 record is required !", null);
			}
		} else {
			throw new MLException(StatusCode.BAD_REQUEST,"Insufficient observations in trainData, atleast 7 records are required !", null);
		}
	}

	/**
	 * This method calls the method that train and test model with given data and 
	 * returns the output as QueryResponse Object. If model export flow, then exports 
	 * the model and returns the output as QueryResponse Object.
	 *
	 */
	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String cacheIdentifier) throws MLException {
		// The cast assumes the framework passes MatrixSketchingParameters here; when model export
		// is off, the data must be TimeSeriesData.
		MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;		
		if(parameters.doModelExport()) {
			return new MatrixSketchingQuery().exportModel(parameters.getModelIdForExport(), parameters.getZuidForExport());
		} else {
			List<String> trainingList = ((TimeSeriesData)data).getList();
			// The same list serves as both training and query data and isTestFlow is true, so the
			// training records are scored against the model built from them.
			return executeAlgorithm(trainingList, trainingList, parameters, true);
		}
	}

	/**
	 * This executor does no work before the algorithm runs.
	 */
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String cacheIdentifier) throws MLException {
	}
}
