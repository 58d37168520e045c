/*
 * Loads a stored matrix-sketch anomaly model, turns a time-series query into a feature-by-point
 * matrix, runs detection on it and, when asked, writes the updated model back. The query entry
 * point reads and writes model files; queryModel reads from and writes to either Redis or file
 * storage and also handles seasonal models. Both follow the same order: settle the attribute
 * order, adapt the feature space, build the matrix, check its feature count, refresh causal links
 * if due, call detect, then persist. For non-static granularities, only the normal columns of the
 * query are fed to the granularity tracker, and every granularity it reports as due has its own
 * stored sketch updated. The private pull and push helpers add fetch and store timings and byte
 * counts into two-element arrays that end up in the log line.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.GranularityHandler.GranularityTracker;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Query implementation for the matrix sketching algorithm; it keeps no state of its own beyond the
 * logger, so each call works only on the sketch it loads.
 */
public class MatrixSketchingQuery extends Query {

	private static final Logger LOGGER = Logger.getLogger(MatrixSketchingQuery.class.getName());

	/**
	 * Runs a query against file-stored models and returns the MatrixSketching instance itself, so
	 * the caller reads results from it instead of from a QueryResponse.
	 */
	public MatrixSketching query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters)
			throws MLException {
		MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
		ModelKey modelKey = queryParameters.getModelKey();
		String modelId = modelKey.getModelId();
		Granularity currentGranularity = parameters.getCurrentGranularity();
		// The static model is stored under the bare model id and every other granularity under
		// "<modelId>-<GRANULARITY NAME>", so each granularity has its own sketch file.
		String storedModelId = currentGranularity.equals(Granularity.STATIC) ? modelId
				: (modelId + "-" + currentGranularity.name());
		SketchMatrix sketch = KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(storedModelId), SketchMatrix.class);
		TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();
		JSONArray attributeOrder = sketch.getAttributeOrder();
		// A JSON query needs named attributes; if the sketch has none yet, the order comes from
		// the parameters and is stored on the sketch, so it is saved with the model when
		// updateOnQuery is set.
		if (queryData.isQueryJSON() && ((null == attributeOrder || attributeOrder.isEmpty())
		)) {

			if (parameters.getAttributeOrder().isEmpty()) {
				throw new MLException(StatusCode.BAD_REQUEST, "Set attributeOrder ! ", null);
			}
			attributeOrder = parameters.getAttributeOrder();
			sketch.setAttributeOrder(attributeOrder);
		}
		boolean isDriftInFeatureSpace = parameters.isDriftInFeatureSpace();
		if (isDriftInFeatureSpace) {
			JSONObject jsonObject = queryData.getQueryJSON();
			if (jsonObject.length() > MatrixSketchingParameters.MAX_FEATURE_SPACE) {
				throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only 180 features !", null);
			}
			// The adaptation object is built only for its effect on the sketch and is not kept,
			// which is why the attribute order is read back from the sketch straight after.
			new DynamicFeatureSpaceAdaptation(sketch, queryData.getQueryJSON());
			attributeOrder = sketch.getAttributeOrder();
		}
		MatrixSketching matrixSketching = new MatrixSketching();
		matrixSketching.setSketch(sketch);
		matrixSketching.triggerIncrementalFeatureSpaceSketchUpdate(queryData.getQueryJSON());
		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
		// The matrix has one row per feature and one column per query point, with the sketch's
		// pending feature deletions, additions and scaling ranges applied.
		RealMatrix transposedQueryData = StreamingAnomalyDetector.getMatrix(queryData, attributeOrder, sketch.getPendingDeletions(),
				pendingAdditions, sketch.getScalingRanges(), isDriftInFeatureSpace);

		int queryFeatureSpace = transposedQueryData.getRowDimension();
		int trainFeatureSpace = sketch.getNoOfFeatures();
		// The check runs after pending additions and deletions are applied, so it compares the
		// adapted feature count with the count the sketch was trained on.
		if (queryFeatureSpace != trainFeatureSpace) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Dimension mismatch in query feature space Q" + queryFeatureSpace + "!=S" + trainFeatureSpace,
					null);
		}
		// A null customSplit marks a sketch that has never been queried with this setting; the
		// first query fixes it from the parameters and resets the drift window to the default, and
		// later queries ignore the parameter.
		Boolean customSplit = sketch.getCustomSplit();
		if (customSplit == null) {
			customSplit = parameters.isCustomSplit();
			sketch.setCustomSplit(customSplit);
			sketch.getConceptDriftTracker().updateCDIdentificationWindow(MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT);
		}

		if (parameters.restartConceptDriftTracking()) {
			sketch.getConceptDriftTracker().restartConceptDriftTracking();
		}
		RealMatrix pastWeek = null;
		if (Utils.hasValue(parameters.getPastWeek())) {
			pastWeek = MatrixUtils
					.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(parameters.getPastWeek()));
		}

		// Static models take the time zone from the request, while granularity models use the zone
		// saved in the sketch, so the buckets they track stay in one zone.
		String timeZoneId = (currentGranularity.equals(Granularity.STATIC)) ? parameters.getTimeZoneId()
				: sketch.getTimeZoneId();
		Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(parameters.getTimestamp(), timeZoneId);

		long startTime = System.currentTimeMillis();
		long coreProcessTime = 0;

		// The causal flag only ever turns on here: once the sketch holds true, a request with
		// causalExplain false does not clear it.
		if (null == sketch.getCausalExplain() || !sketch.getCausalExplain()) {
			if (parameters.isCausalExplain()) {
				sketch.setCausalExplain(true);
			}
		}
		if (parameters.updateOnQuery()) {
			//check for 7 days counter
			if (parameters.isCausalExplain() && 7 != sketch.getLastUpdatedWeekDay()) {
				sketch.setWeeklyUpdate(false);
			}
			if (parameters.isCausalExplain() && currentGranularity.equals(Granularity.STATIC)) {
				if (sketch.getGranularitySpecificLookUp().getColumnDimension() > parameters.getMinDataPointsForPCMCI()) {
					//Run PCMCI
					//check if weekly update to PCCMI is enabled
					if (sketch.getCausalLinks() == null || (sketch.getLastUpdatedWeekDay() == 7 && !sketch.getWeeklyUpdate()) || isDriftInFeatureSpace) {
						//compute causal links
						//transpose the matrix
						RealMatrix granularitySpecificLookUp = sketch.getGranularitySpecificLookUp();
						double[][] data = granularitySpecificLookUp.transpose().getData();
						int dimension = data.length;
						// Keeps only the last 12 rows of the transpose, which are the last 12
						// columns of the lookup. For a lookup with 30 columns, rows 18 to 29 are
						// passed to PCMCI.
						double[][] finalData = Arrays.copyOfRange(data, dimension - 12, dimension);
						PCMCI pcmci = new PCMCI(finalData, PCMCI.CondTest.PAR_CORR, null);
						HashMap<String, List<SignificantLinks>> results = pcmci.runPCMCI(MatrixSketchingParameters.PCMCI_MIN_LAG, (parameters.getLag()), MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PX, MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PY, MatrixSketchingParameters.PCMCI_MAX_CONDITION_DIMENSION, MatrixSketchingParameters.PCMCI_MAX_COMBINATIONS,
								null, MatrixSketchingParameters.PCMCI_ALPHA, null, parameters.getCausalThreshold());
						sketch.setCausalLinks(results);
						sketch.setLastUpdatedWeekDay(7);
						sketch.setWeeklyUpdate(true);
					}

				}

			}

		}
		// Detection gets a second time instance built from 0 and the request's time zone, separate
		// from timeInstance, which is used only for granularity tracking below. Here no
		// seasonality handler is passed and the seasonal flag is false.
		matrixSketching.detect(transposedQueryData, parameters.isCausalExplain(),
				false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),
				parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(),
				parameters.getCausalThreshold(), parameters.getCriterion(), pastWeek,
				StreamingAnomalyDetector.getCurrentTimeInstance(0, parameters.getTimeZoneId()), currentGranularity, attributeOrder,
				parameters.getRpcaThreshold(), parameters.getRpcaFilterAnomaliesBelow(),
				parameters.getRpcaFilterUpperAnomaliesBelow(), parameters.getRpcaFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, false);

		// The measured time covers the causal-link step and detect, but not loading the model or
		// building the matrix.
		coreProcessTime = System.currentTimeMillis() - startTime;

		if (parameters.updateOnQuery()) {

			if (currentGranularity.equals(Granularity.STATIC)) {
				// The static sketch is written back to the same path it was read from.
				KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelKey.getModelId()),
						matrixSketching.getSketch());
			} else {
				// Only points that detect judged normal feed the granularity models; with no
				// normal points, nothing is tracked or saved.
				if (!matrixSketching.getNormalIndices().isEmpty()) {
					List<Integer> normalIndices = matrixSketching.getNormalIndices();
					int normalPoints = normalIndices.size();
					// Copies the normal columns in index order. For example, normal indices [0, 2]
					// of a three-point query give a two-column matrix holding query columns 0 and
					// 2.
					RealMatrix normalMatrix = MatrixUtils.createRealMatrix(queryFeatureSpace, normalPoints);
					for (int eachColumn = 0; eachColumn < normalPoints; eachColumn++) {
						normalMatrix.setColumnVector(eachColumn,
								transposedQueryData.getColumnVector(normalIndices.get(eachColumn)));
					}
					GranularityHandler currentGranularityHandler = sketch.getGranularityHandler();
					// The returned set names the granularities whose accumulated update matrix is
					// due to be applied.
					HashSet<Granularity> updatesTracked = currentGranularityHandler.trackForUpdates(timeInstance,
							normalMatrix, parameters.isQuerySyncWithGranularity());
					HashMap<Granularity, GranularityTracker> tracker = currentGranularityHandler.getTracker();
					if (updatesTracked.contains(currentGranularity)) {
						matrixSketching.addToSketch(
								currentGranularityHandler.getGranularityTracker(currentGranularity).getUpdateMatrix(),
								true);
						KryoWrapper.objectToFile(MLFiles
										.getMatrixSketchingModelPath(modelKey.getModelId() + "-" + currentGranularity.name()),
								matrixSketching.getSketch());

						// The current granularity has already been applied to the sketch in hand,
						// so it is removed to keep the loop below from loading and updating it a
						// second time.
						updatesTracked.remove(currentGranularity);
					}
					SketchMatrix updateModel = null;
					for (Granularity eachGranularity : updatesTracked) {
						updateModel = KryoWrapper.fileToObject(
								MLFiles.getMatrixSketchingModelPath(modelId + "-" + eachGranularity.name()),
								SketchMatrix.class);
						// Swapping the sketch lets addToSketch work on each other granularity's
						// model, so after the loop getSketch returns the last model updated here
						// rather than the queried one.
						matrixSketching.setSketch(updateModel);
						matrixSketching.addToSketch(
								currentGranularityHandler.getGranularityTracker(eachGranularity).getUpdateMatrix(),
								true);
						// Each other model is given the shared tracker map, so all granularity
						// sketches carry the same tracking state after this query.
						updateModel.setGranularityHandler(eachGranularity, tracker);
						KryoWrapper.objectToFile(
								MLFiles.getMatrixSketchingModelPath(modelKey.getModelId() + "-" + eachGranularity.name()),
								updateModel);
					}
				}
			}
		}

		LOGGER.log(Level.INFO, "MX {0}: [features: {1}; coreProcessTime: {2} ms]",
				new Object[]{modelId, trainFeatureSpace, coreProcessTime});

		return matrixSketching;
	}

	/**
	 * Storage-aware query path used through the Query framework; it returns a QueryResult built
	 * from the detector's output and supports seasonal models.
	 */
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
									   Storage storage) throws MLException {
		MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
		ModelKey modelKey = queryParameters.getModelKey();
		String modelId = modelKey.getModelId();
		Granularity currentGranularity = parameters.getCurrentGranularity();
		// Index 0 accumulates milliseconds and index 1 accumulates bytes, summed over every pull
		// or push in this call.
		long[] dataPullStats = new long[]{0, 0};
		long[] dataPushStats = new long[]{0, 0};
		// Redis storage reads the key for the requested granularity; any other storage reads the
		// model file under the bare model id.
		SketchMatrix sketch = (storage.equals(Storage.REDIS) ? //
				pullFromRedis(modelKey, currentGranularity, dataPullStats) : pullFromStratus(modelId));
		TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();
		JSONArray attributeOrder = sketch.getAttributeOrder();
		if (queryData.isQueryJSON() && ((null == attributeOrder || attributeOrder.isEmpty()))) {
			if (parameters.getAttributeOrder().isEmpty()) {
				throw new MLException(StatusCode.BAD_REQUEST, "Set attributeOrder ! ", null);
			}
			attributeOrder = parameters.getAttributeOrder();
			sketch.setAttributeOrder(attributeOrder);

		}

		boolean isDriftInFeatureSpace = parameters.isDriftInFeatureSpace();
		if (isDriftInFeatureSpace) {
			JSONObject jsonObject = queryData.getQueryJSON();
			if (jsonObject.length() > MatrixSketchingParameters.MAX_FEATURE_SPACE) {
				throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only 180 features !", null);
			}
			new DynamicFeatureSpaceAdaptation(sketch, queryData.getQueryJSON());
			attributeOrder = sketch.getAttributeOrder();
		}

		// A model trained as seasonal cannot be queried without the seasonality parameter, because
		// the query matrix has to be adjusted to match it.
		if (sketch.isSeasonalModel()) {
			if (parameters.getSeasonality() == null)
				throw new MLException(StatusCode.BAD_REQUEST, "If seasonal model, seasonality parameter is mandatory ! Available seasonality - HOURLY|DAILY|WEEKLY|MONTHLY ", null);
		}
		MatrixSketching matrixSketching = new MatrixSketching();
		matrixSketching.setSketch(sketch);
		matrixSketching.triggerIncrementalFeatureSpaceSketchUpdate(queryData.getQueryJSON());
		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
		// Timing starts before the matrix is built, so coreProcessTime here also covers matrix
		// building, seasonality removal and PCMCI.
		long startTime = System.currentTimeMillis();

		long coreProcessTime = 0;
		SeasonalityHandler seasonalityHandler = new SeasonalityHandler();
		RealMatrix transposedQueryData = StreamingAnomalyDetector.getMatrix(queryData, attributeOrder, sketch.getPendingDeletions(),
				pendingAdditions, sketch.getScalingRanges(), isDriftInFeatureSpace);
		// Making query match the seasonality based on configured seasonality
		transposedQueryData = sketch.isSeasonalModel() ? seasonalityHandler.removeSeasonalityInQueryJSONMatrix(transposedQueryData, parameters, sketch) : transposedQueryData;
		// Read after the seasonality step, so the check compares the adjusted matrix with the
		// trained feature count.
		int queryFeatureSpace = transposedQueryData.getRowDimension();
		int trainFeatureSpace = sketch.getNoOfFeatures();
		if (queryFeatureSpace != trainFeatureSpace) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Dimension mismatch in query feature space Q" + queryFeatureSpace + "!=S" + trainFeatureSpace,
					null);
		}

		Boolean customSplit = sketch.getCustomSplit();
		if (customSplit == null) {
			customSplit = parameters.isCustomSplit();
			sketch.setCustomSplit(customSplit);
			sketch.getConceptDriftTracker().updateCDIdentificationWindow(MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT);
		}

		if (parameters.restartConceptDriftTracking()) {
			sketch.getConceptDriftTracker().restartConceptDriftTracking();
		}
		RealMatrix pastWeek = null;
		if (Utils.hasValue(parameters.getPastWeek())) {
			pastWeek = MatrixUtils
					.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(parameters.getPastWeek()));
		}
		String timeZoneId = (currentGranularity.equals(Granularity.STATIC)) ? parameters.getTimeZoneId()
				: sketch.getTimeZoneId();
		Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(parameters.getTimestamp(), timeZoneId);

		if (null == sketch.getCausalExplain() || !sketch.getCausalExplain()) {
			if (parameters.isCausalExplain()) {
				sketch.setCausalExplain(true);
			}
		}
		if (parameters.updateOnQuery()) {
			//check for 7 days counter
			if (parameters.isCausalExplain() && 7 != sketch.getLastUpdatedWeekDay()) {
				sketch.setWeeklyUpdate(false);
			}
			if (parameters.isCausalExplain() && currentGranularity.equals(Granularity.STATIC)) {
				if (sketch.getGranularitySpecificLookUp().getColumnDimension() > parameters.getMinDataPointsForPCMCI()) {
					//Run PCMCI
					//check if weekly update to PCCMI is enabled
					if (sketch.getCausalLinks() == null || (sketch.getLastUpdatedWeekDay() == 7 && !sketch.getWeeklyUpdate()) || isDriftInFeatureSpace) {
						//compute causal links
						//transpose the matrix
						RealMatrix granularitySpecificLookUp = sketch.getGranularitySpecificLookUp();
						double[][] data = granularitySpecificLookUp.transpose().getData();
						int dimension = data.length;
						double[][] finalData = Arrays.copyOfRange(data, dimension - 12, dimension);
						PCMCI pcmci = new PCMCI(finalData, PCMCI.CondTest.PAR_CORR, null);
						HashMap<String, List<SignificantLinks>> results = pcmci.runPCMCI(MatrixSketchingParameters.PCMCI_MIN_LAG, (parameters.getLag()), MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PX, MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PY, MatrixSketchingParameters.PCMCI_MAX_CONDITION_DIMENSION, MatrixSketchingParameters.PCMCI_MAX_COMBINATIONS,
								null, MatrixSketchingParameters.PCMCI_ALPHA, null, parameters.getCausalThreshold());
						sketch.setCausalLinks(results);
						sketch.setLastUpdatedWeekDay(7);
						sketch.setWeeklyUpdate(true);
					}

				}

			}

		}
		// Unlike query, this call passes the seasonality handler and the model's seasonal flag,
		// and the handler's timestamps are read back afterwards.
		matrixSketching.detect(transposedQueryData, parameters.isCausalExplain(),
				false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),
				parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(),
				parameters.getCausalThreshold(), parameters.getCriterion(), pastWeek,
				StreamingAnomalyDetector.getCurrentTimeInstance(0, parameters.getTimeZoneId()), currentGranularity, attributeOrder,
				parameters.getRpcaThreshold(), parameters.getRpcaFilterAnomaliesBelow(),
				parameters.getRpcaFilterUpperAnomaliesBelow(), parameters.getRpcaFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), seasonalityHandler, sketch.isSeasonalModel());

		coreProcessTime = System.currentTimeMillis() - startTime;
		SketchMatrix model = matrixSketching.getSketch();
		// Copies the handler's timestamps, interval and last timestamp onto the model before any
		// push, so they are stored with it whenever updateOnQuery is set.
		model.setTimeStamps(seasonalityHandler.getTimeStamps());
		model.setInterval(seasonalityHandler.getInterval());
		model.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
		if (parameters.updateOnQuery()) {
			if (storage.equals(Storage.REDIS)) {
				if (currentGranularity.equals(Granularity.STATIC)) {
					// Static models go back to the key they were read from, with the request's
					// TTL.
					pushToRedis(modelKey.generateRedisKey(), model, parameters.getTTL(), dataPushStats);
				} else {
					if (!matrixSketching.getNormalIndices().isEmpty()) {
						List<Integer> normalIndices = matrixSketching.getNormalIndices();
						int normalPoints = normalIndices.size();
						RealMatrix normalMatrix = MatrixUtils.createRealMatrix(queryFeatureSpace, normalPoints);
						for (int eachColumn = 0; eachColumn < normalPoints; eachColumn++) {
							normalMatrix.setColumnVector(eachColumn,
									transposedQueryData.getColumnVector(normalIndices.get(eachColumn)));
						}
						GranularityHandler currentGranularityHandler = sketch.getGranularityHandler();
						HashSet<Granularity> updatesTracked = currentGranularityHandler.trackForUpdates(timeInstance,
								normalMatrix, parameters.isQuerySyncWithGranularity());
						HashMap<Granularity, GranularityTracker> tracker = currentGranularityHandler.getTracker();
						if (updatesTracked.contains(currentGranularity)) {
							matrixSketching.addToSketch(
									currentGranularityHandler.getGranularityTracker(currentGranularity)
											.getUpdateMatrix(),
									null,
									false);
							// The current granularity's model is pushed under the prefix plus its
							// name, the same key pullFromRedis builds for that granularity.
							pushToRedis(modelKey.generateRedisKeyPrefix() + currentGranularity.name(), model,
									parameters.getTTL(), dataPushStats);
							updatesTracked.remove(currentGranularity);
						}
						SketchMatrix updateModel = null;
						for (Granularity eachGranularity : updatesTracked) {
							// Each other due granularity is pulled, updated, given the shared
							// tracker map and pushed back. Its fetch time and size are added to
							// the same statistics that the log reports.
							updateModel = pullFromRedis(modelKey, eachGranularity, dataPullStats);
							matrixSketching.setSketch(updateModel);
							matrixSketching.addToSketch(
									currentGranularityHandler.getGranularityTracker(eachGranularity).getUpdateMatrix(),
									null,
									false);
							updateModel.setGranularityHandler(eachGranularity, tracker);
							pushToRedis(modelKey.generateRedisKeyPrefix() + eachGranularity.name(), updateModel,
									parameters.getTTL(), dataPushStats);
						}
					}
				}
			} else {
				// Non-Redis storage saves the whole model; there is no per-granularity handling on
				// this path.
				pushToStratus(modelId, modelKey.getZUID(), model);
			}
		}

		LOGGER.log(Level.INFO,
				"MX query : {0} : "
						+ "[queryPoints: {1}, features: {2};  deepExplain: {3}; "
						+ "causalExplain: {4}; updateOnQuery: {5}; anomalies: {6}; "
						+ "coreProcessTime: {7} ms; rpcaTime: {8} ms; modelFetch: {9} bytes, {10} ms; modelPush: {11} bytes, {12} ms]",
				new Object[]{modelId, transposedQueryData.getColumnDimension(), trainFeatureSpace, sketch.isDeepExplain(),

						parameters.isCausalExplain(),
						parameters.updateOnQuery(), matrixSketching.getAnomalyIndices().size(), coreProcessTime,
						matrixSketching.getRPCATime(), dataPullStats[1], dataPullStats[0], dataPushStats[1],
						dataPushStats[0]});

		// Bundles the drift flag, the normal and anomaly indices, both explanations, the attribute
		// order and the seasonality profile into the response.
		return new QueryResult(sketch.getConceptDriftTracker().isDriftIdentified(), matrixSketching.getNormalIndices(),
				matrixSketching.getAnomalyIndices(), matrixSketching.getExplanation(),
				matrixSketching.getDeepExplanation()).setAttributeOrder(attributeOrder)
				.setSeasonalityProfile(seasonalityHandler)
				.setSeasonalModel(sketch.isSeasonalModel());
	}

	/**
	 * Builds the same key layout as the push paths: the plain model key for STATIC, otherwise the
	 * prefix plus the granularity name.
	 */
	private SketchMatrix pullFromRedis(ModelKey modelKey, Granularity granularity, long[] dataPullStats)
			throws MLException {
		String redisKey = granularity.equals(Granularity.STATIC) ? modelKey.generateRedisKey()
				: (modelKey.generateRedisKeyPrefix() + granularity.name());
		long startTime = System.currentTimeMillis();
		byte[] modelFromRedis = Redis.getCluster().get(redisKey.getBytes());
		// A missing key fails with MODEL_NOT_FOUND before any statistics are recorded, so the
		// counters only reflect successful fetches.
		if (modelFromRedis == null) {
			throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not available in redis !", null);
		}
		dataPullStats[0] += (System.currentTimeMillis() - startTime);
		dataPullStats[1] += modelFromRedis.length;
		// Deserialization happens after the timer is read, so the recorded time covers only the
		// Redis round trip.
		return KryoWrapper.bytesToObject(modelFromRedis, SketchMatrix.class);
	}

	private SketchMatrix pullFromStratus(String modelId) throws MLException {
		// Reads the local model file at the same path pushToStratus writes to.
		return KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(modelId), SketchMatrix.class);
	}

	private void pushToRedis(String redisKey, SketchMatrix model, int ttl, long[] dataPushStats) throws MLException {
		// Serialization happens before the timer starts, so dataPushStats[0] counts only the Redis
		// write, while index 1 counts the serialized size.
		byte[] modelInBytes = KryoWrapper.objectToBytes(model);
		long startTime = System.currentTimeMillis();
		// SETEX stores the bytes with an expiry of ttl seconds, so each push also renews the
		// model's lifetime.
		Redis.getCluster().setex(redisKey.getBytes(), ttl, modelInBytes);
		dataPushStats[0] += (System.currentTimeMillis() - startTime);
		dataPushStats[1] += modelInBytes.length;
	}

	private void pushToStratus(String modelId, String zuId, SketchMatrix model) throws MLException {
		String path = MLFiles.getMatrixSketchingModelPath(modelId);
		// The model file is written before the folder is zipped, so the archive handed to
		// persistModel contains this query's update.
		KryoWrapper.objectToFile(path, model);
		String modelDirectory = MLFiles.getModelFolderPath(modelId) + File.separator + "model";
		FileUtils.zipFolder(modelDirectory, (modelDirectory + ".zip"));
		FileStorageHandler impl = FileStorageHandler.getImplementation();
		impl.persistModel(modelId, zuId);
	}

	@Override
	protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
		// Only STRATUS delegates to the base fetch; Redis models are read directly inside
		// queryModel by pullFromRedis.
		if (storage.equals(Storage.STRATUS)) {
			super.fetchModel(modelKey, storage);
		}
	}

	/**
	 * The empty body means no algorithm check runs for this query type.
	 */
	@Override
	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
	}

	/**
	 * Always reads the STATIC model from Redis, whatever storage the model was queried with; the
	 * statistics array is discarded.
	 */
	protected ModelExport exportModel(String modelId, String zuid) throws MLException {
		ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), zuid, modelId);
		SketchMatrix sketch = pullFromRedis(modelKey, Granularity.STATIC, new long[]{0, 0});
		return new ModelExport(sketch);
	}

	/**
	 * Maps row i of the matrix to the attribute name at position i of attributeOrder. For example,
	 * a 2x3 matrix with order ["a","b"] gives a -> row 0 and b -> row 1, each as a list of three
	 * values.
	 */
	public static Map<String, List<Double>> MatrixToMap(RealMatrix matrix, JSONArray attributeOrder) throws MLException {
		Map<String, List<Double>> currentLookUp = new HashMap<>();
		// An empty order is rejected up front; an order with fewer names than the matrix has rows
		// would fail inside getString partway through the loop.
		if (attributeOrder.isEmpty()) {
			throw new MLException(StatusCode.BAD_REQUEST, "attributeOrder is mandatory !", null);
		}
		//add data to the look up table - create a key for each variable, add new value at the end
		for (int eachAttribute = 0; eachAttribute < matrix.getRowDimension(); eachAttribute++) {
			double[] eachVariable = matrix.getRow(eachAttribute);
			List<Double> doubleList = Arrays.stream(eachVariable).mapToObj(Double::valueOf)
					.collect(Collectors.toCollection(ArrayList::new));
			// Keys go into a HashMap, so a repeated attribute name keeps only the later row's
			// values.
			currentLookUp.put(attributeOrder.getString(eachAttribute), doubleList);
		}
		return currentLookUp;
	}

}
