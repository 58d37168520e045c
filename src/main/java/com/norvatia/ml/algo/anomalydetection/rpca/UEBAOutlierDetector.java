/*
 * Keeps a numeric series for each model in a one-value-per-line file at
 * directory/modelId/modelId.csv, merges new query values into it, and flags anomalous query points
 * with robust PCA. runModel reads the stored points and joins the query to them, either by summing
 * integer parts or by truncating to integer parts, then calls detectOutlier. detectOutlier
 * optionally differences the series, z-normalizes it, and splits it into low-rank, sparse and
 * error parts. Points past the stored part whose sparse value passes the threshold and whose
 * deviation passes the filter go into the result maps, which the getters expose until the next
 * detection. runModel then writes the file back, trimmed to the configured window.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.StatUtils;

public class UEBAOutlierDetector {

  private static final Logger LOGGER = Logger.getLogger(OutlierDetector.class.getName());
  /**
   * Used on the first detection only: the low-rank penalty as given, and the sparse penalty
   * divided by the square root of the larger matrix dimension.
   */
  private final double lPENALTY_DEFAULT_NO_DIFF = 1.0;
  private final double sPENALTY_DEFAULT_NO_DIFF = 1.4;
    
  /**
   * Both stay zero until the first detection, which fills them only while spenalty is zero. Every
   * later run on this instance reuses the values derived from the first series length.
   */
  private double lpenalty = 0.0;
  private double spenalty = 0.0;
  private final RPCAParameters rpcaParameters;
  /**
   * These four result holders are null before the first detection, and each detection replaces
   * them with new objects. An index in explanation shares its inner map with the higher or lower
   * map that holds the same index.
   */
  private List<Integer> anomalies  = null;
  private Map<Integer, Map<String, Double>> explanation = null;
  private Map<Integer, Map<String, Double>> lowerAnomalies = null;
  private Map<Integer, Map<String, Double>> higherAnomalies = null;
  /**
   * Set only when findPreviousDayPoints is asked about the last point, which detectOutlier(List)
   * does after each detection. It may be null.
   */
  private List<Double> previousDayPoints;
  /**
   * The array last given to detectOutlier(double[]), kept by reference rather than copied.
   */
  private double[] data;
  /**
   * Count of stored points treated as training in the latest runModel call. It is one less than
   * the file length when the last stored point was merged into or dropped for the query.
   */
  private int noOfTrainingData=0;
  
  public List<Integer> getAnomalies() {
    return anomalies;
  }

  public Map<Integer, Map<String, Double>> getExplanation() {
    return explanation;
  }

  public Map<Integer, Map<String, Double>> getLowerAnomalies() {
    return lowerAnomalies;
  }

  public Map<Integer, Map<String, Double>> getHigherAnomalies() {
    return higherAnomalies;
  }
  
  public List<Double> getPreviousDayPoints() {
    return previousDayPoints;
  }
  
  public double[] getData() {
    return data;
  }
  
  public int getNoOfTrainingData() {
    return noOfTrainingData;
  }
  
  /**
   * Rejecting null here lets every other method read the window, flags and threshold without
   * checks.
   */
  public UEBAOutlierDetector(RPCAParameters rpcaParameters) throws Exception {
    if(rpcaParameters == null) {
      throw new Exception("RpcaParameters cannot be null. Specify the necessary parameters.");
    }
    this.rpcaParameters = rpcaParameters;
  }

  public String createModel(String modelDirectoryPath, List<Double> trainList) throws Exception {
    // The directory name returned here doubles as the model id and as the base name of its data
    // file.
    String modelId = FileUtils.createModelDirectory(modelDirectoryPath);
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
    writeTrainingData(modelPath, trainList);
    return modelId;
  }
  
  public void writeTrainingData(String path, List<Double> trainList) throws Exception {
    // Null and empty lists both throw, so this path never writes an empty model file.
    if(trainList != null && !trainList.isEmpty()) {
    	FileUtils.writeListAsFile(trainList, path);      
    } else {
      throw new MLException("No training data.", null);
    }  
  }
  
  public void updateModel(String modelId, String modelDirectoryPath, List<Double> updateList) throws Exception {
    String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
    updateDataFile(dataPath, updateList, modelId);
  }
  
  /**
   * Appends to the stored series and keeps only the newest window values. For example, window 5,
   * four stored points and three updates give seven, and the last five are written back.
   */
  public void updateDataFile(String dataPath, List<Double> updateList, String modelId) throws Exception {
    if(!Utils.hasValue(updateList)) {
      throw new Exception("No data to update the model.");
    }
  
    int window = rpcaParameters.getWindow();

    // The stored points must be read into memory before the file is deleted below. Reversing the
    // order would lose them.
    List<Double> data = FileUtils.convertFileToList(dataPath).stream()
        .map(Double::valueOf).collect(Collectors.toList());
    data.addAll(updateList);
    FileUtils.deleteFile(dataPath);
    if(data.size() <= window) {
      FileUtils.writeListAsFile(data, dataPath);
    } else {
      // subList is a view of the last window elements. It is written out before data goes out of
      // scope.
      List<Double> newData = data.subList(data.size()-window, data.size());
      FileUtils.writeListAsFile(newData, dataPath);        
    }
  }
  
  public void runModel(String modelId, String modelDirectoryPath, double queryValue) throws Exception {
    String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
    runModel(dataPath, queryValue, modelId);
  }
  
  public void runModel(String modelId, String modelDirectoryPath, List<Double> queryList) throws Exception {
    String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
    runModel(dataPath, queryList, modelId);
  }
  
  /**
   * The caller's query list is changed in place. It must support set, and in incremental mode also
   * remove.
   */
  public void runModel(String dataPath, List<Double> queryList, String modelId) throws Exception {
    int window = rpcaParameters.getWindow();
    boolean keyNotFound = false;
    String date = Paths.get(dataPath).getFileName().toString().replaceFirst(modelId, "");
    
    if(Utils.hasValue(queryList)) {
    	List<Double> data = null;
      data = FileUtils.convertFileToList(dataPath).stream().map(Double::valueOf)
                .collect(Collectors.toList());
      int trainingDataSize = data.size();
      int lastQueryIndex = queryList.size() - 1;
      boolean checkLastValue = rpcaParameters.isCheckLastValue();
      boolean incrementLastValue = rpcaParameters.isIncrementLastValue();
      // plain() always returns text with a point, so index 1 of each split array exists.
      String[] queryFirstValueArray = plain(queryList.get(0)).split("\\.");
      String[] queryLastValueArray = plain(queryList.get(lastQueryIndex)).split("\\.");
      double queryLastValue = queryList.get(lastQueryIndex);
      if(trainingDataSize!=0){
    	  Double lastTrainPoint = data.get(trainingDataSize - 1);
    	  String[] lastValueArray = plain(lastTrainPoint).split("\\.");
    	  // Incremental mode: if the last stored point and the first query value have the same
    	  // fraction text, their integer parts are summed and that fraction is kept. For example,
    	  // 120.5 and 30.5 give 150.5.
    	  if(incrementLastValue){
    		  // for incremental run
    		  if(lastValueArray[1].equals(queryFirstValueArray[1])){
    			  long last = Long.parseLong(lastValueArray[0]);
    			  long query = Long.parseLong(queryFirstValueArray[0]);
    			  String lastValue = (last+query) + "." + queryFirstValueArray[1];
    			  data.set(trainingDataSize-1, Double.parseDouble(lastValue));
    			  // Lowering the training size makes the merged point count as a query point.
    			  // Removing the first query value stops it from being appended twice.
    			  trainingDataSize -= 1;
    			  queryList.remove(0);
    		  }
    		  data.addAll(queryList);
    	  }else{
    		// for running with similar values (not increment)
    		if(checkLastValue){
		   		// Double.equals compares exact values. An identical first query value replaces the
		   		// last stored point rather than following it.
		   		if(lastTrainPoint.equals(queryList.get(0))){
		        	data.remove(trainingDataSize - 1);
		          	trainingDataSize -= 1;
		   		}else{
		   			// When the values differ, the last stored point stays in the series but loses
		   			// its fraction. The file keeps it that way.
		   			data.set(trainingDataSize - 1, Double.parseDouble(lastValueArray[0])); 
		   		}
    		}
    		// Detection runs on the integer parts of the first and last query values. The last
    		// position is reset to the last query value as given after detection, before the series
    		// is stored.
    		queryList.set(0, Double.parseDouble(queryFirstValueArray[0]));
    		data.addAll(queryList);
    		data.set(data.size() - 1, Double.parseDouble(queryLastValueArray[0]));
    	  }
      }else{ // model with 0 points
    	// With no stored points, every query point counts as new and detection sees the whole
    	// series. The first and last values are truncated to their integer parts as in the
    	// non-incremental case.
    	queryList.set(0, Double.parseDouble(queryFirstValueArray[0]));
    	data.addAll(queryList);
    	data.set(data.size() - 1, Double.parseDouble(queryLastValueArray[0]));
      }
      // Recorded before detection so the getter reports the split that detectOutlier used.
      this.noOfTrainingData = trainingDataSize;
      detectOutlier(data, trainingDataSize);
      
      if(!incrementLastValue){
    	  // In incremental mode the last element already holds a merged or as-given value, so it
    	  // is left unchanged.
    	  data.set(data.size() - 1, queryLastValue);
      }
      FileUtils.deleteFile(dataPath);
      // Same window trimming as updateDataFile, applied to the series including the query points.
      if(data.size() <= window) {
          FileUtils.writeListAsFile(data, dataPath);
        } else {
          List<Double> newData = data.subList(data.size()-window, data.size());
          FileUtils.writeListAsFile(newData, dataPath);        
        }
    }  else {
      throw new Exception("QuerySequences is null or empty!!");  
    }  
  }
  
  /**
   * For a single value, the series grows by one point, except when the value is merged into the
   * last stored point.
   */
  public void runModel(String dataPath, double queryValue, String modelId) throws Exception {
    int window = rpcaParameters.getWindow();
    List<Double> data = FileUtils.convertFileToList(dataPath).stream()
                                 .map(Double::valueOf).collect(Collectors.toList());
    int trainingDataSize = data.size();
    boolean checkLastValue = rpcaParameters.isCheckLastValue();
    boolean incrementLastValue = rpcaParameters.isIncrementLastValue();
    if(trainingDataSize!=0){
    	Double lastTrainPoint = data.get(trainingDataSize - 1);
    	String[] lastValueArray = plain(lastTrainPoint).split("\\.");
    	String[] queryValueArray = plain(queryValue).split("\\.");
    	if(incrementLastValue){
			// Matching fraction text: the last stored point becomes the sum of both integer parts
			// with the shared fraction. That sum is then the point under test.
			if(lastValueArray[1].equals(queryValueArray[1])){
			  data.remove(trainingDataSize - 1);
		        long last = Long.parseLong(lastValueArray[0]);
				long query = Long.parseLong(queryValueArray[0]);
				String lastValue = (last+query) + "." + queryValueArray[1];
				data.add(Double.parseDouble(lastValue));
		        trainingDataSize -= 1;
			}else{
				// Differing fraction text: the query value is appended as given, with no
				// truncation.
				data.add(queryValue);
			}
		}else{
			if(checkLastValue){
  	   			if(lastTrainPoint.equals(queryValue)){
  	   				// An identical repeat returns before detection and before any write. The
  	   				// result fields still hold the previous run's values.
  	   				return;
  	   			}
    	   }
    	   // The last stored point is replaced by its integer part and the query's integer part is
    	   // appended. Detection therefore sees whole numbers at both positions.
    	   data.remove(trainingDataSize - 1);
    	   data.add(Double.parseDouble(lastValueArray[0]));
    	   data.add(Double.parseDouble(queryValueArray[0]));
    	}
    }else{
    	data.add(queryValue);
    }
    this.noOfTrainingData = trainingDataSize;
    detectOutlier(data, trainingDataSize);
    // After detection, the truncated query point is swapped for the value as given before storing.
    // The previous point keeps its truncated form.
    if(!incrementLastValue){
    	  data.remove(data.size() - 1);
    	  data.add(queryValue);
    }
    FileUtils.deleteFile(dataPath);
    if(data.size() <= window) {
      FileUtils.writeListAsFile(data, dataPath);
    } else {
      List<Double> newData = data.subList(data.size()-window, data.size());
      FileUtils.writeListAsFile(newData, dataPath);        
    }  
  }
  
  /**
   * The value as plain decimal text with at least one fraction digit, as Double.toString writes
   * values from 0.001 up to 10^7, so that 1.2345678E7 reads 12345678.0 and splits at its point.
   */
  private static String plain(double value) {
    String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    return text.contains(".") ? text : text + ".0";
  }

  /**
   * Fills the matrix column by column. With rows 3, element 4 lands at row 1, column 1. Values
   * beyond rows*cols would overflow the array, so x.length must not exceed rows*cols.
   */
  public double[][] VectorToMatrix(double[] x, int rows, int cols) {
    final double[][] input2DArray = new double[rows][cols];
    for (int n=0; n<x.length; n++ ) {
        int i = n % rows;
        int j = (int)Math.floor(n / rows);
        input2DArray[i][j] = x[n];
    }
    return input2DArray;
}
  
  /**
   * Treats a drop, where a point is not above the one before it, as a boundary. The result is the
   * strictly rising run that ends just before the latest boundary at or before the given index.
   * For [1,2,3,1,2,3,1,2] and index 7, the drop at 6 sets toIndex 6 and the drop at 3 sets
   * fromIndex 3, giving [1,2,3].
   */
  public List<Double> findPreviousDayPoints(double[] datapoints, int currentPointIndex)
  {
    List<Double> result = null;
    int fromIndex = -1;
    int toIndex = -1;
    for (int i = currentPointIndex; i > 0; i--)//finding first end of previous day
    {
        if (datapoints[i-1]>=datapoints[i])
        {
            toIndex = i;
            break;
        }
    }  
    // A toIndex of -1 means no drop was found, and the result stays null. A toIndex of 1 means the
    // run is just the first point.
    if (toIndex > 1)
    {
        for (int i = toIndex-1; i > 0; i--)//finding start of previous day 
        {
            if (datapoints[i-1]>=datapoints[i])
            {
                fromIndex = i;
                break;
            }
        }  
        // previous day starts at the beginning of the data
        if(fromIndex == -1)
          fromIndex = 0;
        // limit then skip selects positions fromIndex through toIndex-1.
        result = Arrays.stream(datapoints).limit(toIndex).skip(fromIndex).boxed().collect(Collectors.toList());
    }
    else if (toIndex == 1)
    {
        result = new ArrayList<>();
        result.add(datapoints[0]);
    }
    
    // Only a query about the last index updates the shared field. That field is then overwritten
    // even when the result is null.
    if (currentPointIndex == datapoints.length-1) //only for latest datapoint
    {
        previousDayPoints = result;
    }
    
    return result;
  }
  
  /**
   * Reads one number per line. Any read or parse failure is logged and rethrown unchanged.
   */
  public void detectOutlier(String inputFile, int trainingDataSize) throws IOException {
      try (BufferedReader input = new BufferedReader(new FileReader(inputFile))) {
          ArrayList<Double> data = new ArrayList<>();
          String line;
          while ((line = input.readLine()) != null) {
              data.add(Double.parseDouble(line));		   
          }
          detectOutlier(data, trainingDataSize);
      } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception while detecting Outliers");
          LOGGER.log(Level.SEVERE, e.getMessage());
          throw e;
      }    
  }

  public void detectOutlier(List<Double> data, int trainingDataSize) {
    double[] inputArray = data.stream().mapToDouble(Double::doubleValue).toArray();
    detectOutlier(inputArray, trainingDataSize);
    // Runs after detection on the same array, so the previous-run points match the series just
    // analysed.
    findPreviousDayPoints(inputArray, data.size() - 1);
  }
  public void detectOutlier(double[] data, int trainingDataSize) {
    this.data = data;
    try {
        int nRows = data.length;
        int size = data.length;
        // nRows equals the length, so nCols is 1 for any non-empty series and the matrix is a
        // single column. An empty series divides by zero here; the exception is logged and
        // rethrown, so no result of the previous run passes for this one.
        int nCols = (size/nRows);
        if ((size % nRows) != 0)
            nCols++;
        int inputArraySize = (nRows * nCols);
        // Since nRows*nCols equals the length, the copy holds the same values. Differencing and
        // normalization then work on separate arrays, so inputArray keeps the raw values used for
        // actual values below.
        double[] inputArray = Arrays.copyOf(data, inputArraySize);
        //adding copy to ensure edit doesnt happen to original data
        double[] inputArrayTransformed  = new double[inputArraySize];
        System.arraycopy(inputArray, 0, inputArrayTransformed, 0, inputArraySize);

        // Example: on a first series of 100 points the matrix is 100 by 1, so the sparse penalty
        // is 1.4/sqrt(100) = 0.14. That value is then kept for later runs.
        if(spenalty == 0) {
          lpenalty = lPENALTY_DEFAULT_NO_DIFF;
          spenalty = sPENALTY_DEFAULT_NO_DIFF / Math.sqrt(Math.max(nCols, nRows)); 
        }

        boolean doADFT = rpcaParameters.doADFT();
        boolean forceDiff = rpcaParameters.isForceDiff();
        double threshold = rpcaParameters.getThreshold();

        // test for stationarity
        AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(inputArray);
        
        // forceDiff takes precedence and differences without testing. Otherwise differencing
        // happens only when the Dickey-Fuller test runs and reports a need for it.
        if(forceDiff) {
          dickeyFullerTest.computeDiff();
          inputArrayTransformed = dickeyFullerTest.getZeroPaddedDiff();
        } else if(doADFT) {
          dickeyFullerTest.AugmentedDickeyFullerTest();
          if (dickeyFullerTest.isNeedsDiff()){
            inputArrayTransformed = dickeyFullerTest.getZeroPaddedDiff();
          }
        }

        double mean=0;
        // StatUtils.variance with a given mean uses the n-1 denominator. The normalization is
        // therefore by the sample standard deviation.
        mean = StatUtils.mean(inputArrayTransformed);
        double stdev=0;
        stdev = Math.sqrt(StatUtils.variance(inputArrayTransformed,mean));

        //normalizing input
        int inputArrayTransformedSize = inputArrayTransformed.length;
        for (int n = 0; n<inputArrayTransformedSize; n++) {
          inputArrayTransformed[n] = (inputArrayTransformed[n]-mean)/stdev;
        }
        double[][] input2DArray = new double[nRows][nCols];
        input2DArray = VectorToMatrix(inputArrayTransformed, nRows, nCols);

        // Decomposes the normalized single-column matrix into low-rank, sparse and error parts
        // using the penalties fixed above.
        RPCA rSVD = new RPCA(input2DArray, lpenalty, spenalty);
        double[][] outputE = rSVD.getErrorMatrix().getData(); // Error Matrix
        double[][] outputS = rSVD.getSparseMatrix().getData(); // Sparse Matrix		
        double[][] outputL = rSVD.getLowRankMatrix().getData(); // Low Rank Matrix

        //scaling output back
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nCols; j++) {
                // Only the low-rank part gets the mean back. The sparse and error parts are
                // deviations, so they are only rescaled.
                outputL[i][j] = outputL[i][j]*stdev+mean;
                outputS[i][j] = outputS[i][j]*stdev;
                outputE[i][j] = outputE[i][j]*stdev;
            }
        }

        anomalies = new ArrayList<>();
        explanation = new LinkedHashMap<>();
        lowerAnomalies = new LinkedHashMap<>();
        higherAnomalies = new LinkedHashMap<>();
        List<Integer> falsePositives = new ArrayList();

        double expectedValue = 0;
        double actualValue = 0;
        int position = -1;
        int anomalyIndex = -1;
        double deviationPercentage=0;
        Map<String, Double> predictions;
        int previousIndex = -1;

        double filterBelow = rpcaParameters.getFilterAnomaliesBelow();

        for (int i = 0; i < nCols; i++) {
            for (int j = 0; j < nRows; j++) {
                if (Math.abs(outputS[j][i])> threshold) {
                    // index in the full series
                    position = ((i*nRows)+j);
                    // index relative to the end of the training data
                    anomalyIndex = position - trainingDataSize;

                    // only points after the training data
                    if (position < size && position >= trainingDataSize) {
                        // The position is the column-major index, equal to j for a single column.
                        // Subtracting the training size gives the reported index: with 10 stored
                        // points, position 11 is reported as 1.
                        predictions = new LinkedHashMap<>();
                        expectedValue = outputL[j][i]+outputE[j][i];
                        // On a differenced series, L+E predicts a change, so the previous raw
                        // value is added back. For example, a predicted change of 5 after a raw
                        // 100 gives an expected 105.
                        if(doADFT?(dickeyFullerTest.isNeedsDiff()||forceDiff):forceDiff){
                            if (position==0) // no previous point
                            {
                                expectedValue=expectedValue + inputArray[position];
                            }
                            else
                            {
                                expectedValue=expectedValue + inputArray[position-1];

                            }
                        }
                        actualValue = inputArray[position];
                        // Example: expected 105 and actual 130 give about 23.8 percent. With a
                        // filter of 0.2 that passes 20 and is kept. A point equal to its expected
                        // value enters neither the higher nor the lower map.
                        deviationPercentage=(Math.abs((expectedValue-actualValue)/expectedValue))*100;
                        if (deviationPercentage>(filterBelow*100)){
                                anomalies.add(anomalyIndex);
                                predictions.put("Expected", expectedValue);
                                predictions.put("Actual", actualValue);
                                predictions.put("Difference", Math.abs(expectedValue - actualValue));
                                predictions.put("DeviationPercentage", deviationPercentage);
                                explanation.put(anomalyIndex, predictions);                            
                            
                            if (actualValue > expectedValue) {
                                higherAnomalies.put(anomalyIndex, predictions);
                            }
                            else if (actualValue < expectedValue) {
                                lowerAnomalies.put(anomalyIndex, predictions);
                            }
                        }
                        // Runs for every point past the threshold, whether or not it passed the
                        // filter. In an ascending run of anomalies 3, 4 and 5, index 4 is marked
                        // and then replaced by 5. Only the last member of each run of two or more
                        // is removed at the end.
                        previousIndex = (anomalyIndex-1);
                        //confirming that anomaly on penultimate day was not a false positive
                        if (anomalies.contains(previousIndex))
                        {
                            //check if it was added in falsepositive
                            if (falsePositives.contains(previousIndex))
                            {
                                //remove from false positive
                                falsePositives.remove((Integer)previousIndex);
                            }
                            //add the current index in false positive
                            falsePositives.add(anomalyIndex);
                        }

                    } //end if for check of running after training
                } //end outer if for sparse>threshold
            }// end second for
        }// end first for		

        //removing false positives
        if (Utils.hasValue(falsePositives))
        {
            // The Integer element makes List.remove act by value rather than by position. The maps
            // drop the same key.
            for (Integer falsePositive : falsePositives) 
            {
                anomalies.remove(falsePositive);
                explanation.remove(falsePositive);
                higherAnomalies.remove(falsePositive);
                lowerAnomalies.remove(falsePositive);
            }
        }			
    } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while detecting Outliers");
        LOGGER.log(Level.SEVERE, e.getMessage());
        throw e;
    }
  }
}
