package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.algo.causalinference.pcmci.PCMCI;
import com.norvatia.ml.algo.causalinference.pcmci.SignificantLinks;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Matrix Sketching is used to identify anomalies from huge data.
 * This is done by deploying deterministic or randomized sketch update to extract the principle components
 * of the data, and making use of the known principle components to project the incoming data points
 * on the found principle components. Anomalous points diverge from the known principle components, where as
 * normal points tend to converge.
 * <br>
 * An expected input in the case of Matrix Sketching, whether training or detection, is of the format
 * [Metrices x Time-Series matrix]. That is, the columns refer to data points from a particular instant of time,
 * while the rows refer to metrices. That way, the correlation between various metrices are preserved.
 * <br>
 * Also, this class provides the framework to provide deep explanation for an anomaly. An anomaly possibly results in
 * either of the three effects on the involved metrices, that will help explain the anomaly:-
 * <ul>
 * <li> A Rise behavior or a peak in data values.
 * <li> A fall behavior or a dip in data values.
 * <li> A combinatorial effect, where rise or fall in individual metric influences the rise or fall in another.
 * </ul>
 * This essentially explains how a metrics behaviour influenced the occurrence of an anomaly.
 *
 */

public class MatrixSketching implements Serializable {
	
	private static final long serialVersionUID = 1L;	
	/**
	 * One score per column of the last batch processed, replaced by each call to computeScores.
	 */
	private List<Double> scores = null;//Anomaly Scores
	private List<Integer> normalIndices = null;
	private List<Integer> anomalyIndices = null;
	private Map<Integer, Map<String, Double>> explanation = null;//used only when deepExplain=false
	private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;//used only when deepExplain=true
	
	protected SketchMatrix sketch = null;
	
	/**
	 * Normalized normal points of the last detect run with updateOnQuery, one column per normal
	 * index.
	 */
	private RealMatrix processedNormalPoints = null;
	
	/**
	 * Milliseconds spent in the outlier detector, summed over all detect calls. Nothing in this
	 * class resets it.
	 */
	private long rpcaTime;
	
	protected List<Double> getAnomalyScores() {
		return scores;
	}

	public List<Integer> getNormalIndices() {
		return normalIndices;
	}

	public List<Integer> getAnomalyIndices() {
		return anomalyIndices;
	}

	public Map<Integer, Map<String, Double>> getExplanation() {
		return explanation;
	}

	public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
		return deepExplanation;
	}

	public SketchMatrix getSketch() {
		return sketch;
	}

	public void setSketch(SketchMatrix sketch) {		
		this.sketch = sketch;
	}

	protected RealMatrix getProcessedNormalPoints() {
		return processedNormalPoints;
	}	
	
	protected long getRPCATime(){
		return rpcaTime;
	}

	/**
	 * 
	 * Invokes the training processes by the MatrixSketching class.<br>
	 * This performs the following operations :
	 * 	<br>
	 * 	1) Validate the feature space dimension
	 * 	2) Configure the MatrixSketch object.
	 * 	3) If Causal explanation is enabled, the PCMCI algorithm is used to get signficant causal links. 
	 * 	4) The training data given is used to formulate the Sketch matrix.
	 * 
	 * @throws MLException
	 */
	public void train(final double[][] trainingData, final MatrixSketchingType sketchingAlgorithm, final boolean deepExplain, 
			final boolean causalExplain, final boolean customSplit, final boolean preNormalize,
			final int cdIdentificationWindow, final int minDataPointsForPCMCI, final int lag, final double conceptDriftTolerance, final Granularity granularity, JSONArray attributeOrder, SeasonalityHandler seasonalityHandler, final boolean isSeasonal) throws MLException{
		
		// trainingData is sample-major, with one row per time point and one column per feature. It
		// is transposed before sketching. An empty array fails here.
		int featureSpace = trainingData[0].length;
		final int sampleSize = trainingData.length;
		
		if(featureSpace>MatrixSketchingParameters.MAX_FEATURE_SPACE)
			throw new MLException(StatusCode.BAD_REQUEST, "Currently supports only 180 features !", null);
		
		sketch = new SketchMatrix();
		sketch.setDeepExplain(deepExplain);	
		sketch.setCausalExplain(causalExplain);
		sketch.setCustomSplit(customSplit);
		sketch.setNoOfFeatures(featureSpace);		
		sketch.setSketchingAlgorithm(sketchingAlgorithm);
		sketch.setConceptDriftTracker(new ConceptDriftTracker(cdIdentificationWindow, conceptDriftTolerance));
		
		// An empty attributeOrder is allowed, and attributes are then named by row index.
		if(!attributeOrder.isEmpty() && (attributeOrder.length() != featureSpace))
			throw new MLException(StatusCode.BAD_REQUEST," Dimension mismatch ! Feature space with attribute order. ", null);
		
		sketch.setAttributeOrder(attributeOrder);
		sketch.setWeeklyUpdate(false);
		
		if(causalExplain && granularity.equals(Granularity.STATIC) && sampleSize>minDataPointsForPCMCI) {
			// Only the last 12 samples go to PCMCI, so the slice needs sampleSize of at least 12.
			PCMCI pcmci = new PCMCI(Arrays.copyOfRange(trainingData, sampleSize-12, sampleSize),PCMCI.CondTest.PAR_CORR, null);
			HashMap<String, List<SignificantLinks>> results = pcmci.runPCMCI(MatrixSketchingParameters.PCMCI_MIN_LAG,lag, MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PX,
            		MatrixSketchingParameters.PCMCI_MAX_CONDITIONS_PY, MatrixSketchingParameters.PCMCI_MAX_CONDITION_DIMENSION, MatrixSketchingParameters.PCMCI_MAX_COMBINATIONS, null, MatrixSketchingParameters.PCMCI_ALPHA, null, 0.5);
			sketch.setCausalLinks(results);
			// Setting weeklyUpdate here also makes the first training batch normalized.
			sketch.setLastUpdatedWeekDay(7);
			sketch.setWeeklyUpdate(true);
		}		
		
		double[][] rawTrainMatrix = null;
		double[][] rawbatchTrainMatrix = null;
		
		if(isSeasonal) {
			rawTrainMatrix = seasonalityHandler.getRawtrainingData();
		}		
		
		// Example: 10 features and 1000 samples give 10000 >= 4096, so batches hold 409 samples: 2
		// full batches and 182 leftover. The 180-feature limit keeps every batch at 22 samples or
		// more.
		final boolean batchTrain = ((featureSpace * sampleSize) >= MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND) ? true : false;
		final int batchSize = batchTrain ? (MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND/featureSpace) : sampleSize;//number of data points in each batch
		
		double[][] batchTrainMatrix = new double[batchSize][featureSpace];
		
		// This copies row references, not values, so batchTrainMatrix shares row arrays with
		// trainingData. The loop below reuses it by overwriting those references.
		System.arraycopy(trainingData, 0, batchTrainMatrix, 0, batchSize);
		
		if(isSeasonal) {
			rawbatchTrainMatrix = new double[batchSize][featureSpace];
			System.arraycopy(rawTrainMatrix, 0, rawbatchTrainMatrix, 0, batchSize);
		}
		
		// The first batch builds the sketch from scratch, and the rest are folded in through
		// addToSketch.
		train(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(batchTrainMatrix)),isSeasonal? MatrixUtils.createRealMatrix(rawbatchTrainMatrix).transpose():null, deepExplain, customSplit, preNormalize, granularity, isSeasonal);
		
		if(batchTrain) {//If batch mode is enabled, the remaining training data is added to the sketch batch by batch
			
			int numberOfBatches = sampleSize/batchSize;
			int leftoverPoints = sampleSize%batchSize;
			
			// Batch 0 already built the sketch, so the loop starts at 1.
			for(int eachbatch=1;eachbatch<numberOfBatches;eachbatch++){
				System.arraycopy(trainingData, batchSize*eachbatch, batchTrainMatrix, 0, batchSize);
				if(isSeasonal) {
					System.arraycopy(rawTrainMatrix, batchSize*eachbatch, rawbatchTrainMatrix, 0, batchSize);
				}
				addToSketch(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(batchTrainMatrix)),isSeasonal? MatrixUtils.createRealMatrix(rawbatchTrainMatrix).transpose():null, isSeasonal);
			}	
			
			if(leftoverPoints>0){
				batchTrainMatrix = new double[leftoverPoints][featureSpace];
				System.arraycopy(trainingData, batchSize*numberOfBatches, batchTrainMatrix, 0, leftoverPoints);
				if(isSeasonal) {
					rawbatchTrainMatrix = new double[leftoverPoints][featureSpace];
					System.arraycopy(rawTrainMatrix, batchSize*numberOfBatches, rawbatchTrainMatrix, 0, leftoverPoints);
				}
				addToSketch(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getMatrixTranspose(batchTrainMatrix)),isSeasonal? MatrixUtils.createRealMatrix(rawbatchTrainMatrix).transpose():null,  isSeasonal);
			}
			
		}
	}
	
	/**
	 * A Sketch Matrix is generated using the provided training data matrix, using either the sketch update
	 * or the randomized sketch update configured in the sketch object.
	 * <br>
	 * After the sketch is built, the training points are projected and their anomaly scores are used to
	 * set the initial thresholds.
	 *    
	 * @throws MLException
	 */
	private void train(RealMatrix trainingMatrix, RealMatrix rawData, final boolean deepExplain, final boolean customSplit, boolean preNormalize,Granularity granularity, boolean isSeasonal) throws MLException{

		int featureSpace = trainingMatrix.getRowDimension();
		
		// Example: 10 features give reducedDimension 3 and ell 3. With 3 or fewer features, 1
		// component is kept.
		int reducedDimension;
		if(featureSpace>3){
			reducedDimension = featureSpace/3;
		}
		else
			reducedDimension=1;

		int ell = (int)Math.sqrt(featureSpace);

		sketch.setReducedDimension(
				reducedDimension);		
		sketch.setEll(ell);

		//The training data is used as reference lookup for deep explanation, if deepExplain is set to true

		if(deepExplain && granularity.equals(Granularity.STATIC)){
			if(customSplit){
				//The training data is split day wise for easy look up.
				frameLookUp(trainingMatrix);					
			}
			else if(isSeasonal) {
				sketch.setGranularitySpecificLookUp(rawData);
			}
			else{
				sketch.setGranularitySpecificLookUp(trainingMatrix.copy());
			}
		}

		if(preNormalize){
			//Each row (metric) of the training data is min-max scaled: the row minimum is subtracted and the result is divided by the row range.
			//Inorder to use this normalization on new incoming data during anomaly detection, the minimum and ranges are stored in the sketch object.
			//When, new data comes in, each value of the data matrix is subtracted by the corresponding min value and divided by the corresponding range.

			double[] scalingRanges = new double[featureSpace];
			double[] mins = new double[featureSpace];

			double min=0;
			double range=0;

			RealVector eachRowVector = null;

			for(int eachRow=0;eachRow<featureSpace;eachRow++){

				eachRowVector = trainingMatrix.getRowVector(eachRow);	

				min = eachRowVector.getMinValue();
				range = (eachRowVector.getMaxValue()-min);

				// Rows with zero range are left unscaled, but their range of 0 is still stored.
				if(range!=0){
					trainingMatrix.setRowVector(eachRow, eachRowVector.mapSubtractToSelf(min).mapDivideToSelf(range));
				}

				mins[eachRow] = min;
				scalingRanges[eachRow] = range;

			}

			sketch.setMinRanges(mins);
			sketch.setScalingRanges(scalingRanges);

		}
		
		if(sketch.getWeeklyUpdate()) {
			StreamingAnomalyDetector.normalize(trainingMatrix);
		}

		if(sketch.getSketchingAlgorithm() == MatrixSketchingType.SKETCH_UPDATE)//sketch_update
		{
			sketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);		
		}
		else{//Randomized Sketch Update
			randomizedSketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);		
		}		

		//After the sketch matrix is generated from the training data, the training points are projected onto the residual
		//of the reduced principal components. The norm of each projected data point is considered as its anomaly score.
		RealMatrix projection = projection(trainingMatrix);		
		computeScores(projection);

		// Collections.max throws on an empty list, so training needs at least one point.
		sketch.setCurrentThreshold(Collections.max(scores));//The maximum anomaly score is taken as the threshold from training. 
		//Any data points with anomaly score higher than this will be considered as an anomaly in future.

		double[] anomalyScoresArray = scores.stream().mapToDouble(x->x).toArray();
		double mean = StatUtils.mean(anomalyScoresArray);
		double variance = StatUtils.variance(anomalyScoresArray, mean);
		// StatUtils.variance with a mean is the bias-corrected sample variance. A single score
		// gives 0, which makes the threshold equal that score.
		double threshold = mean + Math.sqrt(variance);

		sketch.setCurrentSize(anomalyScoresArray.length);
		sketch.setCurrentMean(mean);
		sketch.setCurrentVariance(variance);
		sketch.setCurrentCustomThreshold(threshold);

	}

	/**
	 * 
	 * Invokes the detection process by the MatrixSketching class.<br>
	 * This performs the following operations :
	 * 	<br>
	 * 	1) The new incoming data points are optionally pre-normalized and normalized.
	 *     Then, the projection is made using the extracted principal components and the anomaly scores are derived.
	 *  2) Anomalies (if any) are evaluated based on the criterion.
	 *  3) If any anomalies are detected, then an explanation is provided to understand the behavior of the corresponding metrics.
	 *  4) If updateOnQuery is set, then the MatrixSketch and the corresponding threshold(s)
	 *     are updated with the normal points, so as to adapt to the newer possible patterns of data.
	 * 
	 * @throws MLException
	 */
	public void detect(final RealMatrix currentPoints, final boolean causalExplain, final boolean doADFT, final boolean forceDiff, final boolean isCount, final boolean isPercentage, final boolean reportAsInteger, final boolean suppressNegatives, final boolean updateOnQuery, final int leastSeason, final double criterionValue, final double causalThreshold, final MatrixSketchingCriterion criterion, RealMatrix pastWeek,final Calendar timeInstance, final Granularity currentGranularity,JSONArray attributeOrder,final double rpcaThreshold, final double rpcaFilterAnomaliesBelow, final double rpcaFilterUpperAnomaliesBelow, final double rpcaFilterLowerAnomaliesBelow,final int rpcaRecentPoints,SeasonalityHandler seasonalityHandler, boolean isSeasonal) throws MLException{

		// A value of 0 means the filter is unset. The combined filter excludes both the upper and
		// the lower filter.
		if(rpcaFilterAnomaliesBelow != 0){
			if(rpcaFilterLowerAnomaliesBelow != 0)
				throw new MLException(StatusCode.BAD_REQUEST, "4916, Cannot specify filterLowerAnomaliesBelow when filterAnomaliesBelow is specified ! ", null);
			else if(rpcaFilterUpperAnomaliesBelow != 0)
				throw new MLException(StatusCode.BAD_REQUEST, "4917, Cannot specify filterUpperAnomaliesBelow when filterAnomaliesBelow is specified ! ", null);
		}

		CurrentTime currentTime = null;

		Boolean deepExplain = sketch.isDeepExplain();
		Boolean customSplit = sketch.getCustomSplit();

		if(deepExplain){

			currentTime = new CurrentTime(timeInstance);

			//If no granularity specific lookup is available, the day-wise lookup is merged into one.
			if(!customSplit && (sketch.getGranularitySpecificLookUp()==null))
				mergeLookUp(currentTime.getDayOFWeek());


		}

		int n = currentPoints.getColumnDimension();

		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();
		

		double threshold;

		MatrixSketchingType sketchingAlgorithm =  sketch.getSketchingAlgorithm();
		// Scaling works on this copy, so currentPoints keeps the raw values used in explanations
		// and the lookup.
		RealMatrix normalizedLatestInput = currentPoints.copy();

		double[] scalingRanges = sketch.getScalingRanges();

		if(scalingRanges!=null)
			StreamingAnomalyDetector.preNormalize(normalizedLatestInput, scalingRanges, sketch.getMinRanges());

		Boolean weeklyUpdate = sketch.getWeeklyUpdate();		

		if(weeklyUpdate!=null && weeklyUpdate){
			StreamingAnomalyDetector.normalize(normalizedLatestInput);
		}

		RealMatrix projection = projection(normalizedLatestInput);

		computeScores(projection);

		normalIndices = new ArrayList<Integer>();
		anomalyIndices = new ArrayList<Integer>();

		int netAnomalyCount;//for percentage based criterion
		ArrayList<Double> sortedList;
		ArrayList<Double> anomalyScoresCopy;
		double value;
		int index;

		if(criterion!=MatrixSketchingCriterion.PERCENTAGE){
			switch (criterion){
			case AUTO_SET_THRESHOLD:
				threshold = sketch.getCurrentThreshold();
				break;
			case CUSTOM_AUTO_SET_THRESHOLD:
				threshold = sketch.getCurrentCustomThreshold();				
				break;
			case MANUALLY_SET_THRESHOLD:
				threshold = criterionValue;
				break;		
			default:
				threshold = sketch.getCurrentThreshold();
				break;
			}

			// The comparison is strictly greater, so a score equal to the threshold counts as
			// normal. Under AUTO_SET_THRESHOLD the training maximum itself is therefore never
			// flagged.
			for(int eachScore=0;eachScore<scores.size();eachScore++){			
				if(scores.get(eachScore) > threshold)
					anomalyIndices.add(eachScore);
				else
					normalIndices.add(eachScore);
			}
		}
		else{//The anomaly points are evaluated based on percentage criterion

			// criterionValue is a fraction of the batch and the count is truncated. Example: 0.05
			// of 30 points gives 1 anomaly, and any fraction below 1/n gives none.
			netAnomalyCount = (int) (n*criterionValue);			

			sortedList = new ArrayList<Double> (scores);
			anomalyScoresCopy = new ArrayList<Double> (scores);

			Collections.sort(sortedList, Collections.reverseOrder());


			for(int eachScore=0;eachScore<sortedList.size();eachScore++){

				value = sortedList.get(eachScore);
				index = anomalyScoresCopy.indexOf(value);

				if(eachScore<netAnomalyCount)
					anomalyIndices.add(index);
				else				
					normalIndices.add(index);

				//The taken score is changed, so that an equal score later resolves to its own index
				anomalyScoresCopy.set(index, value+1);
			}

		}	

		// Sorted so that the explanation maps, which keep insertion order, list anomalies by
		// column position. normalIndices is not sorted, so under PERCENTAGE it stays in descending
		// score order.
		Collections.sort(anomalyIndices);

		int anomalyIndex = 0;
		int precisionScale = 0;
		double eachElement=0;
		String attributeName = null;

		JSONArray pendingDeletions = sketch.getPendingDeletions();
		HashSet<Object> pendingDeletionsSet = new HashSet<Object>();
		if(pendingDeletions!=null && !pendingDeletions.isEmpty())
			pendingDeletionsSet.addAll(pendingDeletions.toList());

		//AttributeName -> {Rise, Fall, CombinatorialEffect, CausingAttributes}
		Map<String,Double> identifiedAttributes = null;
		Map<String,Map<String ,Map<String,Double>>> contributingAttributes = null;
		Map<String,Map<String,Double>> riseOrFall = null;		
		RealVector columnProjection = null;

		Map<String, List<SignificantLinks>> causalLinks = null;
		Map<String, Double> causalParents = null;

		if(causalExplain){
			causalLinks = sketch.getCausalLinks();
		}


		ConceptDriftTracker conceptDriftTracker = sketch.getConceptDriftTracker();
		if(conceptDriftTracker == null) {
			conceptDriftTracker = new ConceptDriftTracker();
			sketch.setConceptDriftTracker(conceptDriftTracker);
		}

		// The tracker is updated before the causal lookups below, which read its chronology from
		// the newest entry backwards.
		conceptDriftTracker.update(anomalyIndices,n);

		if(anomalyIndices!=null){		

			if(deepExplain)
				deepExplanation = new LinkedHashMap<Integer, Map<String ,Map<String,Map<String,Double>>>>();//Preserving order
			else
				explanation = new LinkedHashMap<Integer, Map<String, Double>>();//Preserving order

			boolean hasOrder=false;

			if(attributeOrder!=null)
				hasOrder = !attributeOrder.isEmpty();			

			for(int eachAnomaly=0;eachAnomaly<anomalyIndices.size();eachAnomaly++){

				if(deepExplain)
					contributingAttributes = new LinkedHashMap<String ,Map<String,Map<String,Double>>>();//Preserving correct order
				else
					identifiedAttributes = new HashMap<String, Double>();

				anomalyIndex = anomalyIndices.get(eachAnomaly);				
				columnProjection = projection.getColumnVector(anomalyIndex);
				precisionScale = precisionScale(columnProjection.copy());

				for(int eachAttribute=0;eachAttribute<columnProjection.getDimension();eachAttribute++){
					// Without an attribute order, attributes are named by their row index as a
					// string.
					attributeName = hasOrder? attributeOrder.getString(eachAttribute):String.valueOf(eachAttribute);
					eachElement = columnProjection.getEntry(eachAttribute);
					// Only attributes with a non-zero residual entry are reported for the anomaly.
					if(eachElement != 0){
						if(deepExplain){

							// Attributes queued for deletion get no deep explanation entry.
							if(!pendingDeletionsSet.contains(attributeName)){
								riseOrFall = new HashMap<String,Map<String,Double>>();

								// currentTime is set whenever deepExplain holds, and this branch
								// requires deepExplain.
								List<Double> lookUp = getDataForRPCA(currentGranularity,currentTime.getDayOFWeek(),eachAttribute,customSplit);
								int trainingPoints = lookUp.size();

								// The current raw value is appended last. trainingPoints counts
								// the lookup before this add, so the outlier detector judges only
								// this one point against the history.
								lookUp.add(isSeasonal? seasonalityHandler.getRawQueryDataMatrix().getEntry(eachAttribute, anomalyIndex):currentPoints.getEntry(eachAttribute, anomalyIndex));

								try {																	

									// This local shadows the field of the same name. The elapsed
									// time is added to the field below.
									long rpcaTime = System.currentTimeMillis();

									com.norvatia.ml.algo.anomalydetection.rpca.QueryResult result = new OutlierDetector().detectOutlier(lookUp, doADFT, forceDiff, isCount, isPercentage, reportAsInteger, suppressNegatives, trainingPoints, 1, rpcaRecentPoints, leastSeason, rpcaThreshold, rpcaFilterAnomaliesBelow, rpcaFilterLowerAnomaliesBelow, rpcaFilterUpperAnomaliesBelow);												

									this.rpcaTime += (System.currentTimeMillis()-rpcaTime);

									if(causalExplain){
										causalParents = new HashMap<String,Double>();

										if(causalLinks!=null && causalLinks.containsKey(String.valueOf(eachAttribute))){
											for(SignificantLinks eachLinks:causalLinks.get(String.valueOf(eachAttribute))){

												//Self links or autocorrelation are redundant to find those anomalies that have occurred before-hand in the...
												//same attribute. So ignoring such links.												

												if(!eachLinks.getParents().equals(String.valueOf(eachAttribute)) && (conceptDriftTracker.getDetectedAttributesChronology().size()>eachLinks.getLag())){

													// The entry lag steps back from the newest one.
													// Example: with 5 entries and lag 2 this is index 2.
													// The size check above keeps the index at 0 or more.
													HashSet<String> pastAnomalies = conceptDriftTracker.getDetectedAttributesChronology().get(conceptDriftTracker.getDetectedAttributesChronology().size()-1-eachLinks.getLag());													
													// getParents holds a feature index as a string. With
													// an attribute order it is mapped to that name,
													// matching the attributeName keys.
													if(pastAnomalies.contains(hasOrder?attributeOrder.getString(Integer.parseInt(eachLinks.getParents())):eachLinks.getParents()) && (eachLinks.getVal() > causalThreshold)){
														causalParents.put(hasOrder?attributeOrder.getString(Integer.parseInt(eachLinks.getParents())):eachLinks.getParents(), (double) eachLinks.getLag());
													}
												}										
											}
										}
									}



									// Rise and Fall can both be set for one point.
									// CausingAttributes is only attached at STATIC granularity.
									if(Utils.hasValue(result.getAnomalies())){

										if(!result.getLowerAnomalies().isEmpty()){
											riseOrFall.put("Fall", result.getLowerAnomalies().get(0));//0th index is the current index, since lookData=1 was taken
											if(causalExplain && currentGranularity.equals(Granularity.STATIC) && (!causalParents.isEmpty()))
												riseOrFall.put("CausingAttributes", causalParents);
										}
										if(!result.getUpperAnomalies().isEmpty()){
											riseOrFall.put("Rise", result.getUpperAnomalies().get(0));//0th index is the current index, since lookData=1 was taken
											if(causalExplain && currentGranularity.equals(Granularity.STATIC) && (!causalParents.isEmpty()))
												riseOrFall.put("CausingAttributes", causalParents);
										}
									}
									else{
										//Under assumption that only <Rise and Fall> can lead to anomalies.
										riseOrFall.put("CombinatorialEffect", new HashMap<String,Double>());
									}
								} catch (MLException rpcaExceptions) {
									riseOrFall.put("Insufficient lookUp data",new HashMap<String,Double>());
								}
								
								contributingAttributes.put(attributeName, riseOrFall);
							}
						}
						else
						{
							identifiedAttributes.put(attributeName,isSeasonal? seasonalityHandler.getRawQueryDataMatrix().getEntry(eachAttribute, anomalyIndex):currentPoints.getEntry(eachAttribute, anomalyIndex));
						}
					}
				}

				if(deepExplain)
					deepExplanation.put(anomalyIndex, contributingAttributes);
				else
					explanation.put(anomalyIndex, identifiedAttributes);			
			}

		}

		//The custom threshold is optionally updated, as well as the sketch matrix.

		if(updateOnQuery){

			// Every point of the batch goes into the lookup here as a raw value, anomalies
			// included. This step runs even when no point is normal.
			if(deepExplain && customSplit==false){//Updating the granularity specific lookup.
				if(currentGranularity.equals(Granularity.STATIC)){
					if(isSeasonal) {
						updateLookUp(seasonalityHandler.getRawQueryDataMatrix());
					}else {
						updateLookUp(currentPoints);
					}
				}
			}

			if(normalIndices.size()>0){
				// getSubMatrix only supplies a featureSpace x normalCount matrix. Every column is
				// overwritten below with the normalized column of the matching normal index, in
				// normalIndices order.
				processedNormalPoints = normalizedLatestInput.getSubMatrix(0, featureSpace-1, 0, normalIndices.size()-1);

				// The stream is sequential, so column i and score i always come from the same
				// normal index.
				List<Double> normalPointScores = IntStream.range(0,normalIndices.size()).mapToDouble(i->{							
					processedNormalPoints.setColumnMatrix(i, normalizedLatestInput.getColumnMatrix(normalIndices.get(i)));
					return scores.get(normalIndices.get(i));}	).boxed()
						.collect(Collectors.toList());

				// Only the custom threshold learns from queries. In this class the
				// AUTO_SET_THRESHOLD value is set only in training, as the training maximum.
				if(criterion.equals(MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD))
					updateThreshold(normalPointScores);			

				// At non-STATIC granularity the sketch and the day-wise lookup stay unchanged, and
				// only the threshold above can move.
				if(currentGranularity.equals(Granularity.STATIC)){

					if(deepExplain && customSplit){
						updateLookUp(currentPoints, normalIndices, currentTime);
					}

					if(sketchingAlgorithm.equals(MatrixSketchingType.SKETCH_UPDATE)){//sketch_update					
						sketchUpdate(sketch.getSketchUpdateMatrix(), processedNormalPoints, featureSpace, ell, reducedDimension);						
					}
					else{	//Randomized Sketch Update						
						randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), processedNormalPoints, featureSpace, ell, reducedDimension);						
					}					
				}
			}
		}
	}

	protected void addToSketch(RealMatrix updateMatrix, RealMatrix rawTrainData, Boolean isSeasonal) throws MLException
	{
		MatrixSketchingType sketchingAlgorithm =  sketch.getSketchingAlgorithm();
		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();

		// Runs before scaling and normalization are applied to updateMatrix, so the lookup gets
		// the batch as passed in.
		if(sketch.isDeepExplain() && sketch.getCustomSplit()==false){//Updating the granularity specific lookup.
			if(isSeasonal) {
				updateLookUp(rawTrainData);
			}else {
				updateLookUp(updateMatrix);
			}
		}

		double[] scalingRanges = sketch.getScalingRanges();

		if(scalingRanges!=null){
			// Each stored range only grows, to at least this batch's row maximum less the stored
			// minimum. The stored minimums are left as they are.
			scalingRanges = updateScalingRanges(updateMatrix);
			StreamingAnomalyDetector.preNormalize(updateMatrix, scalingRanges, sketch.getMinRanges());
		}

		// Normalized only when training and detection normalize too, so all points share one scale.
		if(Boolean.TRUE.equals(sketch.getWeeklyUpdate())) {
			StreamingAnomalyDetector.normalize(updateMatrix);
		}

		if(sketchingAlgorithm == MatrixSketchingType.SKETCH_UPDATE){//sketch_update
			sketchUpdate(sketch.getSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
		}
		else{//Randomized Sketch Update			
			randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);			
		}

		RealMatrix projection = projection(updateMatrix);
		computeScores(projection);

		// Unlike detect, every batch added here moves the custom threshold, whatever the
		// criterion.
		updateThreshold(scores);
	}

	protected void addToSketch(RealMatrix updateMatrix, boolean updateLookUpTable) throws MLException{

		MatrixSketchingType sketchingAlgorithm =  sketch.getSketchingAlgorithm();
		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();

		if(updateLookUpTable){//Updating the granularity specific lookup.
			updateLookUp(updateMatrix);
		}

		double[] scalingRanges = sketch.getScalingRanges();

		if(scalingRanges!=null){
			scalingRanges = updateScalingRanges(updateMatrix);
			StreamingAnomalyDetector.preNormalize(updateMatrix, scalingRanges, sketch.getMinRanges());
		}

		// Normalized only when training and detection normalize too, so all points share one scale.
		if(Boolean.TRUE.equals(sketch.getWeeklyUpdate())) {
			StreamingAnomalyDetector.normalize(updateMatrix);
		}

		if(sketchingAlgorithm==MatrixSketchingType.SKETCH_UPDATE){//sketch_update
			sketchUpdate(sketch.getSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
		}
		else{//Randomized Sketch Update
			randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
		}

		RealMatrix projection = projection(updateMatrix);
		computeScores(projection);

		updateThreshold(scores);
	}

	/**
	 * The sketch matrix is updated with the new points contained in <b>currentPoints</b>.
	 *  <br>
	 *   The sketch update is as follows:-
	 *   
	 *     1) The new points (columns) are appended to the previous sketch matrix, if any (denoted as [B,A]).
	 *     2) Singular Value Decomposition (SVD) of the concatenated matrix :-
	 *     
	 *  		<b>[B,A] = U S V<sup>T</sup></b>
	 *     	
	 *     3) The singular values are shrunk by the last retained singular value:
	 *        
	 *        &delta; = S<sup>2</sup><sub>l</sub>, where l is the number of columns of U.
	 *        
	 *        &Sigma;<sup>'</sup><sub>i,i</sub> = Sqrt( &Sigma;<sup>2</sup><sub>i,i</sub> - &delta; )
	 *        
	 *     4) The first reducedDimension columns of U are kept as the principal components and
	 *        U&Sigma;<sup>'</sup> is saved as the new sketch matrix.
	 */
	private void sketchUpdate(RealMatrix sketchUpdateMatrix, RealMatrix currentPoints, int featureSpace, int ell, int reducedDimension){

		RealMatrix sketchMatrix = frameSketch(sketchUpdateMatrix, currentPoints, featureSpace, ell);

		SingularValueDecomposition svd = new SingularValueDecomposition(sketchMatrix);

		//Using the sketch matrix and its SVD, principal components are obtained from U matrix 
		RealMatrix U = svd.getU();

		// With fewer framed columns than reducedDimension, U is narrower. The stored
		// reducedDimension then shrinks to match and stays shrunk for later updates.
		if(U.getColumnDimension()<reducedDimension){
			reducedDimension = U.getColumnDimension();
			sketch.setReducedDimension(reducedDimension);
		}		 

		RealMatrix U_Reduced_Dimension = U.getSubMatrix(0, featureSpace-1, 0, reducedDimension-1);		
		sketch.setUReducedDimension(U_Reduced_Dimension);

		// From here ell is the column count of U, which is min(featureSpace, framed columns). It
		// is saved so the next frameSketch sizes its buffer to this sketch's width.
		ell=U.getColumnDimension();
		sketch.setEll(ell);
		RealMatrix U_Ell = U.getSubMatrix(0, featureSpace-1, 0, ell-1);
		double[] singularValues = svd.getSingularValues();
		double[] singularValues_Ell = new double[ell];

		for(int eachValue=0;eachValue<ell;eachValue++){//The singular values are shrunk by the last retained singular value.
			// Singular values are sorted in descending order, so the argument is never negative
			// and the last entry always becomes 0. Example: 5, 3 and 2 give about 4.58, 2.24 and
			// 0.
			singularValues_Ell[eachValue] = Math.sqrt(singularValues[eachValue]*singularValues[eachValue] - singularValues[ell-1]*singularValues[ell-1]);
		}

		DiagonalMatrix S_Ell = new DiagonalMatrix(singularValues_Ell);
		sketchUpdateMatrix = S_Ell.preMultiply(U_Ell);	//Updated Sketch Matrix <sup>'</sup>S = U<sup>'</sup>&Sigma;<sup>'</sup>
		sketch.setSketchUpdateMatrix(sketchUpdateMatrix);
	}


	/**
	 * The sketch matrix is updated with the new points contained in <b>currentPoints</b>, using a randomized sketch update.
	 * <br>
	 *   The update is as follows:-
	 *   
	 *     1) The new points (columns) are appended to the previous sketch matrix, if any (denoted as B=[Bc,A]).
	 *     2) A gaussian random matrix R of featureSpace x (100*l) is generated.
	 *     3) Q is obtained from the QR decomposition of B.B<sup>T</sup>.R
	 *     4) Eigen decomposition is done for Q<sup>T</sup>.B.B<sup>T</sup>.Q; the eigen vectors are sorted in descending order
	 *        of the eigen values, and u = Q.V.
	 *     5) The first reducedDimension columns of u are kept as the principal components, and the sketch matrix is
	 *        u<sub>l</sub>&Sigma;<sup>'</sup>, where &Sigma;<sup>'</sup><sub>i,i</sub> = Sqrt( &lambda;<sub>i</sub> - &lambda;<sub>l</sub> ).
	 */
	private void randomizedSketchUpdate(RealMatrix randomizedSketchUpdateMatrix, RealMatrix currentPoints, int featureSpace, int ell, int reducedDimension){

		RealMatrix sketchMatrix = frameSketch(randomizedSketchUpdateMatrix, currentPoints, featureSpace, ell);

		// Entries are Gaussian with standard deviation 0.1. For ell = 3 the matrix has 300
		// columns. The Random has no seed, so two runs on the same data can give slightly
		// different components.
		RealMatrix random = MatrixUtils.createRealMatrix(featureSpace, 100*ell);
		Random r = new Random();

		for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
			for(int eachPoint=0;eachPoint<(100*ell);eachPoint++){
				random.setEntry(eachFeature, eachPoint, r.nextGaussian()*0.1);
			}
		}

		RealMatrix matrixT = sketchMatrix.multiply(sketchMatrix.transpose());			
		RealMatrix matrixTRandom = matrixT.multiply(random);

		QRDecomposition qrd = new QRDecomposition(matrixTRandom);
		// QRDecomposition gives a square Q of featureSpace x featureSpace, so u has featureSpace
		// columns and both cuts below stay in range.
		RealMatrix Q = qrd.getQ();			

		RealMatrix QTMatrixT = Q.transpose().multiply(matrixT);					
		RealMatrix QTMatrixTQ = QTMatrixT.multiply(Q);


		EigenDecomposition ed = new EigenDecomposition(QTMatrixTQ);

		Double[] eigenValuesArray = ArrayUtils.toObject(ed.getRealEigenvalues());
		ArrayList<Double> eigenValues = new ArrayList<Double> (Arrays.asList(eigenValuesArray));
		ArrayList<Double> eigenValuesCopy = new ArrayList<Double> (eigenValues);
		ArrayList<Double> sortedList = new ArrayList<Double> (eigenValues);

		Collections.sort(sortedList, Collections.reverseOrder());		

		RealMatrix v = ed.getV();
		RealMatrix vSort = v.copy();//the vectors are shuffled, in order to sort them in descending order of eigen values. i.e., aligning the eigen vector with respect to eigen value.


		double value=0;
		int index=0;

		// Each sorted eigenvalue is matched back to its original column. The copy is bumped by 1
		// after use, so an equal eigenvalue later resolves to its own column.
		for(int i=0;i<sortedList.size();i++){

			value = sortedList.get(i);
			index = eigenValuesCopy.indexOf(value);
			vSort.setColumnMatrix(i, v.getColumnMatrix(index));
			eigenValuesCopy.set(index, value+1);

		}

		RealMatrix u = Q.multiply(vSort);

		RealMatrix U_Reduced_Dimension = u.getSubMatrix(0, featureSpace-1, 0, reducedDimension-1);		
		sketch.setUReducedDimension(U_Reduced_Dimension);

		RealMatrix U_Ell = u.getSubMatrix(0, featureSpace-1, 0, ell-1);

		double[] sve = new double[ell];

		for(int i=0;i<ell;i++){
			// Eigenvalues of B.B^T are squared singular values, so this is the same shrink as in
			// sketchUpdate. sortedList is descending, so each argument is at least 0 and the
			// ell-th entry becomes 0.
			sve[i]= Math.sqrt(sortedList.get(i)-sortedList.get(ell-1));	
		}

		DiagonalMatrix S_Ell = new DiagonalMatrix(sve);
		randomizedSketchUpdateMatrix = S_Ell.preMultiply(U_Ell);							
		sketch.setRandomizedSketchUpdateMatrix(randomizedSketchUpdateMatrix);


	}

	private RealMatrix frameSketch(RealMatrix pastSketch, RealMatrix currentPoints, int featureSpace, int ell){

		RealMatrix currentSketch = null;

		if(pastSketch==null){//if no sketch update is there, the combination of initial training points are considered here
			currentSketch = currentPoints.copy();		
		}
		else{
			// The width assumes the past sketch has exactly ell columns. Each row becomes the past
			// row followed by the new row, so any other past width makes setRowVector reject the
			// appended vector.
			currentSketch = MatrixUtils.createRealMatrix(featureSpace, currentPoints.getColumnDimension() + ell);

			RealVector vector = null;

			for(int eachRow=0;eachRow<pastSketch.getRowDimension();eachRow++){
				vector = pastSketch.getRowVector(eachRow);
				vector = vector.append(currentPoints.getRowVector(eachRow));
				currentSketch.setRowVector(eachRow, vector);
			}		

		}

		return currentSketch;
	}

	/**
	 * Projects the given points onto the residual of the reduced principal components,
	 * i.e. (I - U.U<sup>T</sup>) x points, and resets the anomaly scores.
	 * 
	 * @param normalizedNewPoints
	 * @return the projection of the points
	 * @throws MLException if the sketch is missing or the dimensions do not match
	 */
	private RealMatrix projection(RealMatrix normalizedNewPoints) throws MLException{

		if(sketch==null){
			throw new MLException("Sketch Matrix is null!",null);
		}

		scores = new ArrayList<Double>();
		int featureSpace = sketch.getNoOfFeatures();

		RealMatrix identityMatrix = MatrixUtils.createRealIdentityMatrix(featureSpace);
		RealMatrix U_RD = sketch.getUReducedDimension();

		try{
			RealMatrix product = U_RD.multiply(U_RD.transpose());
			RealMatrix identityProductDiff = identityMatrix.subtract(product);
			return identityProductDiff.multiply(normalizedNewPoints);
		}
		catch(DimensionMismatchException dMException)
		{
			throw new MLException("Incompatible data dimensions", dMException);
		}

	}

	/**
	 * Running update of size, mean and variance from the stored statistics, one score at a time.
	 * The custom threshold becomes mean plus standard deviation. An empty list keeps the size but
	 * stores a mean and variance of 0.
	 */
	private void updateThreshold(List<Double> scores){

		double previousSize = sketch.getCurrentSize();
		double previousMean = sketch.getCurrentMean();
		double previousVariance = sketch.getCurrentVariance();
		double newPoint;
		double currentSize = previousSize;
		double currentMean = 0;
		double currentVariance = 0;

		for(int eachScore=0;eachScore<scores.size();eachScore++){
			newPoint = scores.get(eachScore);			
			currentSize++;
			currentMean = (previousMean*previousSize + newPoint)/currentSize;					
			currentVariance = (((currentSize-2)*previousVariance) + ((newPoint-currentMean)*(newPoint-previousMean)))/(currentSize-1);				
			previousSize = currentSize;
			previousMean = currentMean;
			previousVariance = currentVariance;
			
		}

		sketch.setCurrentSize(currentSize);	
		sketch.setCurrentMean(currentMean);
		sketch.setCurrentVariance(currentVariance);
		sketch.setCurrentCustomThreshold((currentMean + Math.sqrt(currentVariance)));				

	}

	private void computeScores(RealMatrix projection){

		// Each score is the Euclidean norm of a residual column. NaN norms become 0, so such
		// points score as normal.
		scores = IntStream.range(0, projection.getColumnDimension())
                .mapToObj(projection::getColumnVector)                
                .mapToDouble(RealVector::getNorm)
                .map(score-> Double.isNaN(score)?0.0:score)
                .boxed()
                .collect(Collectors.toList());
	}

	/**
	 * Returns minus the decimal exponent of the largest absolute entry. Example: 0.0025 gives 3
	 * and 250 gives -2. The vector is changed in place, so callers pass a copy.
	 */
	private int precisionScale(RealVector vector){
		vector.mapToSelf(Math::abs);//returns absolute vector
		BigDecimal maxValue = new BigDecimal(vector.getMaxValue(),MathContext.UNLIMITED);		
		return maxValue.scale() - maxValue.precision() + 1;
	}


	private List<Double> getDataForRPCA(Granularity granularity, int dayOfWeek, int eachAttribute,boolean customSplit){		

		// Custom split at STATIC granularity reads a copy of the current weekday's list, so the
		// caller's appended value stays out of the stored lookup. Otherwise it reads the feature's
		// row of the merged lookup, or an empty list when there is none.
		if(granularity.equals(Granularity.STATIC) && customSplit)
			return new ArrayList<Double>(sketch.getLookUp().get(dayOfWeek).get(eachAttribute));
		else{
			RealMatrix granularitySpecificLookUp = sketch.getGranularitySpecificLookUp();

			if(granularitySpecificLookUp==null)
				return new ArrayList<Double>();

			double[] lookUpArray = granularitySpecificLookUp.getRow(eachAttribute);
			return DoubleStream.of(lookUpArray).boxed().collect(Collectors.toList());
		}
	}

	private void mergeLookUp(int currentDay){
		//The day-wise lookup is merged feature wise into the granularity specific lookup, ending with the current day

		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = sketch.getLookUp();
		if(lookUp==null)
			return;

		HashMap<Integer, ArrayList<Double>> featureWiseMerge = new HashMap<Integer,ArrayList<Double>>();
		HashMap<Integer, ArrayList<Double>> dayWiseLookUp = null;

		int featureSpace = sketch.getNoOfFeatures();

		for(int eachFeature=0;eachFeature<featureSpace;eachFeature++)
			featureWiseMerge.put(eachFeature, new ArrayList<Double>());

		// Days run from the day after today up to 7, then from 1 to today, so today's points end
		// up last. For Tuesday (3) the order is 4, 5, 6, 7, 1, 2, 3.
		for(int eachDay=(currentDay+1);eachDay<=7;eachDay++){
			dayWiseLookUp = lookUp.get(eachDay);

			for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
				featureWiseMerge.get(eachFeature)
				.addAll(dayWiseLookUp.get(eachFeature));
			}
		}

		for(int eachDay=1;eachDay<=currentDay;eachDay++){
			dayWiseLookUp = lookUp.get(eachDay);

			for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
				featureWiseMerge.get(eachFeature)
				.addAll(dayWiseLookUp.get(eachFeature));
			}
		}

		int[] lookUpAvailabilityFeatureWise = new int[featureSpace];

		for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
			lookUpAvailabilityFeatureWise[eachFeature] = featureWiseMerge.get(eachFeature).size();
		}

		// The shortest feature list sets the width, which getCompatibleDimension may cap further.
		int lookUpDimension = IntStream.of(lookUpAvailabilityFeatureWise).min().getAsInt();//maximum data points available for every feature
		int compatibleDimension = getCompatibleDimension(featureSpace, lookUpDimension);

		if(compatibleDimension==0){//there are no points in at least one of the features
			sketch.setLookUp(null);
			return;
		}

		double[][] mergedLookUp = new double[featureSpace][compatibleDimension];

		ArrayList<Double> eachFeatureLookUp = null;
		double[] eachFeatureLookUpTrimmed = null;
		int eachSampleSize = 0;

		for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
			eachFeatureLookUp = featureWiseMerge.get(eachFeature);				
			if(!eachFeatureLookUp.isEmpty()){
				eachFeatureLookUpTrimmed = eachFeatureLookUp.stream().mapToDouble(Double::doubleValue).toArray();
				eachSampleSize = eachFeatureLookUpTrimmed.length;
				// Each feature keeps its last compatibleDimension values, the newest ones.
				mergedLookUp[eachFeature] = Arrays.copyOfRange(eachFeatureLookUpTrimmed, eachSampleSize-compatibleDimension, eachSampleSize);					
			}
		} 

		sketch.setGranularitySpecificLookUp(MatrixUtils.createRealMatrix(mergedLookUp));
		sketch.setLookUp(null);
	}

	protected RealMatrix trimLookUp(RealMatrix trainingPoints, int retainDimension){
		int totalPoints = trainingPoints.getColumnDimension();

		if(totalPoints<retainDimension)
			return trainingPoints;

		// Keeps the newest retainDimension columns. A matrix with fewer columns is returned as is.
		return trainingPoints.getSubMatrix(0, trainingPoints.getRowDimension()-1, totalPoints-retainDimension, totalPoints-1);	
	}

	protected void triggerIncrementalFeatureSpaceSketchUpdate(JSONObject queryJSON){

		if(queryJSON==null)
			return;

		if(!sketch.anyPendingAdditions())
			return;

		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();		
		HashMap<String,double[]> eligibleAdditions = new HashMap<String, double[]>();
		ArrayList<Double> metrics=null;

		Set<String> pendingAdditionsSet = new HashSet<String>(pendingAdditions.keySet());//snapshot of pending metrices that needs to be updated in the sketch matrix

		for(String eachNewFeature:pendingAdditionsSet){
			metrics = pendingAdditions.get(eachNewFeature);	
			// org.json getDouble throws when the query lacks a pending feature.
			metrics.add(queryJSON.getDouble(eachNewFeature));
			// A feature becomes eligible after exactly 672 values, one per call, and is then
			// dropped from the pending map.
			if(metrics.size()==MatrixSketchingParameters.RETAIN){
				eligibleAdditions.put(eachNewFeature, metrics.stream().mapToDouble(Double::doubleValue).toArray());
				pendingAdditions.remove(eachNewFeature);
			}
		}

		if(!eligibleAdditions.isEmpty())
			new DynamicFeatureSpaceAdaptation().incrementalFeatureSpaceSketchUpdate(sketch, eligibleAdditions);


	}

	private void frameLookUp(RealMatrix trainingPoints) throws MLException{
		//Each day of the week's metrics are captured separately, 24 points per day, from the latest points backwards.
		int reverseIndex = trainingPoints.getColumnDimension();

		if (reverseIndex<MatrixSketchingParameters.MIN_LOOKUP_POINTS)//All seven days data needs to be present in training points
			throw new MLException("Insufficient training data", null);

		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = new HashMap<Integer, HashMap<Integer, ArrayList<Double>>>();		
		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = null;

		int featureSpace = trainingPoints.getRowDimension();
		double[] dailyLookUp = null;//lookUp specific to each day of the week

		// Keys follow Calendar.DAY_OF_WEEK. Day 7 gets the newest 24 columns and day 1 gets the 24
		// columns that sit 168 back from the end, and older columns are ignored. Example: with 200
		// columns, day 7 is 176..199 and day 1 is 32..55.
		for(int dayOfWeek=7;dayOfWeek>0;dayOfWeek--){

			featureWiseLookUp = new HashMap<Integer, ArrayList<Double>>();

			for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
				dailyLookUp = Arrays.copyOfRange(trainingPoints.getRow(eachFeature), reverseIndex-24, reverseIndex);
				featureWiseLookUp.put(eachFeature, new ArrayList<Double>(DoubleStream.of(dailyLookUp).boxed().collect(Collectors.toList())));
			}			
			reverseIndex-=24;
			lookUp.put(dayOfWeek, featureWiseLookUp);
		}

		sketch.setLookUp(lookUp);
	}

	protected void updateLookUp(RealMatrix updateLookUpMatrix){

		RealMatrix previousLookUp = sketch.getGranularitySpecificLookUp();

		int featureSpace = updateLookUpMatrix.getRowDimension();
		int updatePoints = updateLookUpMatrix.getColumnDimension();
		int previousPoints = previousLookUp==null?0:previousLookUp.getColumnDimension();
		int totalPoints = updatePoints + previousPoints;		
		// Example: 10 features, 400 previous points and 20 new points give 420, capped to 409. The
		// 20 new points fill the last columns and the newest 389 previous points fill the rest.
		int compatibleDimension = getCompatibleDimension(featureSpace, totalPoints);		
		int eachUpdateColumn = compatibleDimension-1;

		RealMatrix updatedMatrix = MatrixUtils.createRealMatrix(featureSpace, compatibleDimension);

		//The latest points are kept at the end; the oldest points are dropped when the dimension is exceeded
		for(int eachcolumn=updatePoints-1;eachcolumn>=0 && eachUpdateColumn>=0;eachcolumn--,eachUpdateColumn--){
			updatedMatrix.setColumn(eachUpdateColumn, updateLookUpMatrix.getColumn(eachcolumn));
		}

		if(previousLookUp!=null)
			for(int eachColumn=previousPoints-1;eachColumn>=0 && eachUpdateColumn>=0;eachColumn--,eachUpdateColumn--){
				updatedMatrix.setColumn(eachUpdateColumn, previousLookUp.getColumn(eachColumn));
			}				

		sketch.setGranularitySpecificLookUp(updatedMatrix);
	}

	private void updateLookUp(RealMatrix currentPoints, List<Integer> normalIndices, CurrentTime currentTime) throws MLException{

		int weekDay = currentTime.getDayOFWeek();
		int hourOfDay = currentTime.getHourOfDay();
		int featureSpace = sketch.getNoOfFeatures();
		int currentHour = sketch.getCurrentHour();
		// One normal point, chosen at random, is appended per feature. normalIndices must be
		// non-empty, which detect ensures before calling.
		int normalSampleIndex = normalIndices.get((int)Math.floor(Math.random()*normalIndices.size()));
		int dailyCleanWindow = MatrixSketchingParameters.DAY_CLEAN_WINDOW;
		HashMap<Integer, HashMap<Integer,ArrayList<Double>>> previousPoints = sketch.getLookUp();
		HashMap<Integer, ArrayList<Double>> currentDayPoints = previousPoints.get(weekDay);

		// At most one point is added per hour, so repeated calls within the same hour add nothing.
		if(hourOfDay!=currentHour){

			for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
				if(Utils.hasValue(currentDayPoints.get(eachFeature))){
					currentDayPoints.get(eachFeature).add(currentPoints.getEntry(eachFeature, normalSampleIndex));

					// When the stored hour is 0, the first 48 values of the day list are dropped,
					// or none if it holds fewer.
					if(currentHour==0){//the oldest points of the day are dropped
						ArrayList<Double> weekDaySplit = new ArrayList<Double>(currentDayPoints.get(eachFeature));
						if(weekDaySplit.size()<dailyCleanWindow)
							dailyCleanWindow=0;
						currentDayPoints.put(eachFeature, new ArrayList<Double>(weekDaySplit.subList(dailyCleanWindow, weekDaySplit.size())));
					}
				}
			}

			sketch.setCurrentHour(hourOfDay);
			previousPoints.put(weekDay, currentDayPoints);
		}
	}

	private void addToLookUp(RealMatrix updatePoints, CurrentTime currentTime) throws MLException{

		int addPointIndex = (int) Math.floor(Math.random()*updatePoints.getColumnDimension());			
		HashMap<Integer, ArrayList<Double>> weekDayLookUp = sketch.getLookUp().get(currentTime.getDayOFWeek());
		int lookUpPointsCollected = weekDayLookUp.get(0).size();
		int replaceAtIndex = currentTime.getHourOfDay();		

		if(lookUpPointsCollected>24)
			replaceAtIndex+=24;

		if(replaceAtIndex>=lookUpPointsCollected)//the provided training points should contain first 24 points of the day
			throw new MLException("Inappropriate update timestamp", null);

		for(int eachFeature=0;eachFeature<sketch.getNoOfFeatures();eachFeature++){
			weekDayLookUp.get(eachFeature).add(replaceAtIndex, updatePoints.getEntry(eachFeature, addPointIndex));
		}
	}

	private void populateDay(int dayOfWeek, RealMatrix pastWeek) throws MLException{

		int featureSpace = sketch.getNoOfFeatures();

		if(pastWeek.getRowDimension()!=featureSpace)
			throw new MLException("Dimension mismatch in feature space", null);		

		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = new HashMap<Integer,ArrayList<Double>>();
		ArrayList<Double> points = null;

		for(int eachFeature=0;eachFeature<featureSpace;eachFeature++){
			points = new ArrayList<Double>(DoubleStream.of(pastWeek.getRow(eachFeature)).boxed().collect(Collectors.toList()));
			featureWiseLookUp.put(eachFeature, points);
		}

		HashMap<Integer,HashMap<Integer,ArrayList<Double>>> lookUp;

		if(sketch.getLookUp()==null)
			lookUp = new HashMap<Integer,HashMap<Integer,ArrayList<Double>>>();
		else
			lookUp = sketch.getLookUp();

		lookUp.put(dayOfWeek, featureWiseLookUp);
		sketch.setLookUp(lookUp);
	}

	private double[] updateScalingRanges(RealMatrix updatePoints){

		double[] scalingRanges = sketch.getScalingRanges();
		double currentMaxValue = 0;

		for(int eachRow=0;eachRow<sketch.getNoOfFeatures();eachRow++){
			currentMaxValue = updatePoints.getRowVector(eachRow).getMaxValue() - (sketch.getMinRanges()==null ? 0 : sketch.getMinRanges()[eachRow]);
			if(scalingRanges[eachRow]<currentMaxValue)
				scalingRanges[eachRow] = currentMaxValue;
		}

		sketch.setScalingRanges(scalingRanges);

		return scalingRanges;
	}

	private void updateScalingRangesWithNormalPoints(RealMatrix currentPoints){
		int normalPoints = normalIndices.size();
		double[] scalingRanges = sketch.getScalingRanges();	

		for(int eachFeature=0;eachFeature<sketch.getNoOfFeatures();eachFeature++){
			for(int eachNormalIndex=0;eachNormalIndex<normalPoints;eachNormalIndex++){
				if(scalingRanges[eachFeature]<currentPoints.getEntry(eachFeature, eachNormalIndex))
					scalingRanges[eachFeature] = currentPoints.getEntry(eachFeature, eachNormalIndex);
			}
		}

		sketch.setScalingRanges(scalingRanges);
	}

	private int getCompatibleDimension(int featureSpace, int dimension){
		// Caps the point count so that featureSpace times points stays within 4096. Example: 10
		// features allow 409 points. Below the cap the dimension is returned unchanged.
		if(featureSpace*dimension>=MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND)
			return MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND/featureSpace;
		else
			return dimension;
	}

	/**
	 * Day and hour as read from the Calendar at construction: DAY_OF_WEEK runs 1 to 7 with Sunday
	 * as 1, and HOUR_OF_DAY runs 0 to 23.
	 */
	class CurrentTime{

		private int dayOfWeek=-1;
		private int hourOfDay=-1;

		public CurrentTime(Calendar timeInstance){
			dayOfWeek = timeInstance.get(Calendar.DAY_OF_WEEK);
			hourOfDay = timeInstance.get(Calendar.HOUR_OF_DAY);
		}

		public int getDayOFWeek() throws MLException{
			if(dayOfWeek==-1)
				throw new MLException("Could not get current time instance.", null);
			return dayOfWeek;
		}

		public int getHourOfDay() throws MLException {
			if(hourOfDay==-1)
				throw new MLException("Could not get current time instance.", null);
			return hourOfDay;
		}		
	}	
}
