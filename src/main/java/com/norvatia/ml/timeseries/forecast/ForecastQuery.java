/*
 * Updates a stored forecasting model with newly arrived points and returns a fresh forecast, along
 * two paths. In query, a serialized ForecastCache is read and its last refined value is put in
 * front of the query points. The query is refined and joined to the stored history, then fitted
 * again in one of three ways: with new trend and seasonality detection when updateModel is set,
 * with fresh ARIMA search settings when the previous forecast has drifted, or with the stored
 * model and its kept fit settings. When retain is set, the result is trimmed to the window and
 * written back under the same path. In queryModel, comma-separated rows are appended to a stored
 * TimeSeriesData and ForecastHandler.forecast is run; a finally block trims the rows to the
 * window, writes them back, zips the model folder and persists it. validateModelQuality and the
 * two boundedRMSE overloads measure that drift with an RMSE normalized by the series range.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no instance state; every call reads its model by model id and, where it persists, writes
 * the result back to that same path.
 */
public class ForecastQuery extends Query{
	
    private final static Logger LOGGER = Logger.getLogger(ForecastQuery.class.getName());
    /**
     * A refit with model selection is triggered when the bounded RMSE including the new errors
     * differs from the model's own bounded RMSE by more than 10% of it. Values below RMSE_EPSILON
     * count as zero.
     */
    private final static double RMSE_DEVIATION_PERCENTAGE = 0.1, RMSE_EPSILON = 1E-8;

    /**
     * The caller's timestamps and timeSeries lists are modified, because one stored point is
     * inserted at index 0 of each. The stored model must already exist, and its refined series
     * must hold at least one value.
     */
    public Forecast query(ArrayList<Long> timestamps,
    		  			  ArrayList<Double> timeSeries, 
    		  			  ForecastParameters parameters, 
    		  			  boolean updateModel, 
    		  			  ModelKey modelKey) throws MLException {
        
        // Runs before the stored model is read, so an invalid query fails without loading or
        // rewriting anything.
        TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 1); 
                
        //Fetch Model
        final ForecastCache forecastCache         = fetchModel(modelKey);
        
        // The last element is read at historyDimension - 1, so an empty stored series would throw
        // here.
        final double[] oldRefinedSeries           = forecastCache.getRefinedSeries();
        final int forecastDimension               = parameters.getForecast();
        final int historyDimension                = oldRefinedSeries.length;
        // Taken before the anchor point is prepended, so this counts only the newly sent points.
        final int queryDimension                  = timeSeries.size();
        int modelSelectionCountTracker            = forecastCache.getModelSelectionCountTracker();
        long lastTimestamp                        = forecastCache.getLastTimestamp();
        final long interval                       = forecastCache.getInterval();
        
        //Prepend the last stored data point to the query arrays
        timestamps.add(0, lastTimestamp);
        // The last stored point becomes the anchor that the refiner fills gaps from. It is left
        // out of the history copy below so that it appears only once.
        timeSeries.add(0, oldRefinedSeries[ historyDimension - 1]);
        
        //Refine TimeSeries Data
        final RefineTimeSeries refine                   = new RefineTimeSeries(timestamps, timeSeries, interval, parameters.isSmoothenAnomalies(), parameters.getMissingDataInfo());
        // Replaced by the refined last timestamp, which is used for the forecast stamps and stored
        // with the model.
        lastTimestamp                                   = refine.getLastTimestamp();
        
        final double[] recentDummyTime                  = refine.getDummyTime();
        final double[] recentRefinedSeries              = refine.getSeries();
        // Only the length of the refined dummy time is used; the combined time index is rebuilt
        // below.
        final int recentDimension                       = recentDummyTime.length;
        
        // Example: a history of 100 values and 5 query points that refine to 6 values, anchor
        // included, give 99 + 6 = 105 points.
        final int currentDimension                      = (historyDimension - 1) + recentDimension;
        final double[] combinedDummyTime                = new double[currentDimension];
        final double[] combinedSeries                   = new double[currentDimension];
        
        // A continuous 1-based index (1, 2, …, n) covers the history and the new points, whatever
        // time values the refiner produced.
        for(int eachDummyTime = 0; eachDummyTime < currentDimension; eachDummyTime++){
            combinedDummyTime[ eachDummyTime ] = eachDummyTime + 1;
        }
        
        System.arraycopy(oldRefinedSeries, 0, combinedSeries, 0, historyDimension - 1);
        // The refined block starts with the anchor, so it takes the place of the history value
        // that was skipped.
        System.arraycopy(recentRefinedSeries, 0, combinedSeries, (historyDimension - 1), recentDimension);
        
        //Prerequisites
        boolean hasTrend                                = forecastCache.hasTrend();
        boolean isSeasonal                              = forecastCache.isSeasonal(); 
        int frequency                                   = forecastCache.getFrequency();         
        
        // Stays false when updateModel is set. The refit branch still runs in that case, because
        // the test there also checks updateModel.
        boolean performModelSelection                   = false;
        
        //Validate Model Quality
        if(!updateModel){
            //Bounded RMS Forecast Error
            if(forecastCache.getForecastArray() != null){
                // Scores the previous forecast against the newest queryDimension refined values.
                // This call also widens the cache's min/max, and those widened bounds are what
                // an untrimmed model carries forward.
                performModelSelection = validateModelQuality(refine.getSeries(), forecastCache, queryDimension);
            } else {
                // No previous forecast exists to score, so model selection is forced.
                performModelSelection = true;
            }
        }
        
        // The tracker is reset when there is no stored forecast, raised once for each triggered
        // selection, and reset again on a full update. In this class it is only stored, never
        // read.
        if(forecastCache.getForecastArray() == null){
        	modelSelectionCountTracker = 0;
        }else{
        	if(performModelSelection){
        		modelSelectionCountTracker++;
        	}
        }
        
        ForecastParameters.ForecastModel forecastModel       = forecastCache.getForecastModel();
        // Created only on a full update; the handler receives null in every other branch.
        FrequencyDomainOperations fDomain                    = null;
        
        if(updateModel){
        	
            // Seasonality is searched on the detrended series when a trend is found, so the trend
            // does not swamp the frequency analysis.
            TrendHandler trendHandler = new TrendHandler(combinedSeries);
            hasTrend = trendHandler.isTrendDetected();

            fDomain = hasTrend ? 
            		new FrequencyDomainOperations(trendHandler.detrend(combinedSeries), false, parameters.getMinimumFrequency())
                    : new FrequencyDomainOperations(combinedSeries,false,parameters.getMinimumFrequency());

            isSeasonal 	= fDomain.isSeasonal();

            if(isSeasonal){
                // A minimum frequency of -1 selects
                // ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED when picking the top frequency.
                frequency = fDomain.getTopValidFrequency(parameters.getMinimumFrequency() == -1 ? ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED : parameters.getMinimumFrequency());
            }
            // Uses the first requested model, or BLEND_2 when the list is null or empty.
            forecastModel = parameters.getForecastModels() != null && parameters.getForecastModels().length != 0 ? parameters.getForecastModels()[0] : ForecastParameters.ForecastModel.BLEND_2;
            modelSelectionCountTracker = 0;
        }
        
        ForecastHandler handler = new ForecastHandler();
        // The timing covers fitting, forecast slicing and threshold framing, but not refinement or
        // model loading.
        long startTime = System.currentTimeMillis();
        Forecast forecastResult = null;
        
        if(performModelSelection || updateModel){
        	// The first attempt uses HK_Algorithm ARIMA search without trend differencing. On an
        	// MLException it retries once with BLEND_2 and default ARIMA parameters, and a second
        	// failure propagates to the caller.
        	try{
            forecastResult = handler.model(combinedDummyTime, 
            							   combinedSeries, 
            							   hasTrend, 
            							   isSeasonal, 
            							   forecastDimension, 
            							   true, 
            							   frequency, 
            							   lastTimestamp, 
            							   interval
            							   , forecastModel, 
            							   ForecastParameters.STLModel.COMPETE,  
            							   new OLSRegressionParameters(),
            							   new ETSParameters(), 
            							   new ARIMAParameters()
            							   .setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm)
            							   .setTrendDifferencing(false), 
            							   fDomain)
                    .setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval).setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
        	}catch(MLException mlException){
        		// The same time index, series, trend, seasonality and fDomain are reused; only the
        		// model and the ARIMA settings change.
        		forecastResult = handler.model(combinedDummyTime, 
 							            	   combinedSeries, 
						            		   hasTrend, 
						            		   isSeasonal, 
						            		   forecastDimension, 
						            		   true, 
						            		   frequency, 
						            		   lastTimestamp, 
						            		   interval,
						            		   ForecastParameters.ForecastModel.BLEND_2, 
						            		   ForecastParameters.STLModel.COMPETE, 
						            		   new OLSRegressionParameters(), 
						            		   new ETSParameters(), 
						            		   new ARIMAParameters(), 
												   fDomain)
				     .setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval).setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
           }
        }else{
            // The stored simple and seasonal ARIMA controls are reused, so the ARIMA orders are
            // not searched again.
            if(forecastModel.equals(ForecastParameters.ForecastModel.ARIMA_MODELS)) {
                forecastResult 	= handler.model(combinedDummyTime, 
                							    combinedSeries, 
                							    hasTrend, 
                							    isSeasonal, 
                							    forecastDimension, 
                							    true, 
                							    frequency,
                							    lastTimestamp, 
                							    interval, 
                							    forecastModel, 
                							    ForecastParameters.STLModel.COMPETE, 
                							    new OLSRegressionParameters(), 
                							    new ETSParameters(), 
                							    new ARIMAParameters()
                                                .setSimpleARIMAControls(forecastCache.getSimpleARIMAControls())
                                                .setSeasonalARIMAControls(forecastCache.getSeasonalARIMAControls()), 
                                                fDomain)
                                  .setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval).setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
            } else if(forecastModel.equals(ForecastParameters.ForecastModel.STL_MODELS)) {
                // The stored STL model is passed in place of COMPETE, which fixes the STL variant
                // chosen earlier.
                forecastResult 	= handler.model(combinedDummyTime, 
                							    combinedSeries, 
                							    hasTrend, 
                							    isSeasonal, 
                							    forecastDimension, 
                							    true,  
                							    frequency, 
                							    lastTimestamp, 
                							    interval, 
                							    ForecastParameters.ForecastModel.STL_MODELS, 
                							    forecastCache.getStlModel(), 
                							    new OLSRegressionParameters(), 
                							    new ETSParameters(), 
                							    new ARIMAParameters() , 
                							    fDomain)
                     				  .setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval).setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
            } else {
                // The other models keep no fit details, so the stored model is fitted again.
                forecastResult 	= handler.model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal, forecastDimension, true, frequency, lastTimestamp, interval,
                							    forecastModel, ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters(), fDomain)
                     				  .setHasTrend(hasTrend).setIsSeasonal(isSeasonal).setLastTimestamp(lastTimestamp).setInterval(interval).setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
            }
        }
        
        // The estimates end with the forecast steps. Example: 115 estimates and a forecast of 10
        // give indices 105 to 114. The array must hold at least getForecast() values.
        final double[] estimates  =  forecastResult.getEstimates();
        final double[] forecasts  =  Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(), estimates.length); 
        
        forecastResult.setForecast(parameters, forecasts);
        // Runs on the result after its forecast values have been set.
        handler.frameAdaptiveThresholds(forecastResult, parameters);
        
        long coreQueryTime = System.currentTimeMillis() - startTime;
	      
        // Without retain nothing is written back. Changes made to the cache in memory, such as
        // widened bounds, are then discarded.
        if(parameters.isRetain()){
        	// The forecast values are stored so that the next query can score them against its
        	// actual points in validateModelQuality.
        	final ForecastCache model = new ForecastCache(forecastResult)
                		    						  .setForecastArray(forecasts).setModelSelectionCountTracker(modelSelectionCountTracker);
            
            // The last-update timestamp moves forward only on a full update; otherwise the earlier
            // one is carried over.
            if(updateModel){
                model.setLastModelUpdatedTimestamp(lastTimestamp);
            }else{
                model.setLastModelUpdatedTimestamp(forecastCache.getLastModelUpdatedTimestamp());
            }
            
            double[] trimRefinedSeries = model.getRefinedSeries();
            final int window             = parameters.getWindow();
            final int dimension          = trimRefinedSeries.length;
            
            // Example: with window 500 and 520 refined values, only the last 500 are kept, and min
            // and max are recomputed from those 500 values.
            if(window < dimension){
                trimRefinedSeries = Arrays.copyOfRange(trimRefinedSeries, dimension - window, dimension);
                model.setRefinedSeries(trimRefinedSeries);
                
                double minValue = Double.POSITIVE_INFINITY;
                double maxValue = Double.NEGATIVE_INFINITY;
                
                for(int eachIndex = 0; eachIndex < trimRefinedSeries.length; eachIndex++){
                    if(trimRefinedSeries[eachIndex] < minValue){
                        minValue = trimRefinedSeries[eachIndex];
                    }
                    if(trimRefinedSeries[eachIndex] > maxValue){
                        maxValue = trimRefinedSeries[eachIndex];
                    }
                }
                model.setMinValue(minValue).setMaxValue(maxValue);
            } else {
                // With no trim, the bounds are copied from the fetched cache.
                model.setMinValue(forecastCache.getMinValue()).setMaxValue(forecastCache.getMaxValue());
            }
            
            LOGGER.log(Level.INFO, "ForecastQuery {0} : dataPoints in model: {1}; QueryPoints: {2}; TotalPoints given for forecast: {3}; "
            		+ "IsSeasonal: {4}; HasTrend: {5}; Frequency: {6}; ForecastModel: {7}; Last model updated TimeStamp: {8}; Core Query Time: {9} ms; "
            		+ "dataPoints in model after Query: {10}; Is model selection performed: {11};Model update(Frequency): {12}", new Object[]{
            		modelKey.getModelId(), 
            		historyDimension, 
            		queryDimension, 
            		combinedSeries.length, 
            		forecastResult.isSeasonalGivenModel(), 
            		forecastResult.hasTrendGivenModel(), 
            		forecastResult.getFrequency(), 
            		forecastResult.getForecastModel(),
                    model.getLastModelUpdatedTimestamp(),
                    coreQueryTime,
                    trimRefinedSeries.length,
                    performModelSelection,
                    updateModel
            });
            
            // Overwrites the same file that fetchModel reads, so the next query starts from this
            // trimmed state.
            KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()),model);  //Update Model
            
        }
        return forecastResult;
    }
    /**
     * Return ForecastCache Object
     * @param modelKey
     * @return  ForecastCache object
     * @throws MLException
     */
    
    
    public ForecastCache fetchCache(ModelKey modelKey) throws MLException{
        // Public access to the same lookup and null check as fetchModel.
        return fetchModel(modelKey);
    }
    
    /**
     * Returns ForecastCache model.
     * @param modelKey
     * @return  ForecastCache Object
     * @throws MLException
     */
    private ForecastCache fetchModel(ModelKey modelKey) throws MLException {
        
        // A null result from the reader is turned into a BAD_REQUEST error with code 4018.
        final ForecastCache forecastCache = KryoWrapper.fileToObject(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), ForecastCache.class);
        
        if(forecastCache == null){
            throw new MLException(StatusCode.BAD_REQUEST, "4018, Model not available !", null);
        }
        return forecastCache;
    }
    
    
    /** Fetches TimeseriesCache from Model 
     * 
     * @param modelKey
     * @return TimeSeriesData
     * @throws MLException
     */
    private TimeSeriesData fetchModelMultivariate(ModelKey modelKey) throws MLException {
        
        // Same lookup as fetchModel, but reads the multivariate row cache from its own path.
        final TimeSeriesData forecastCache = KryoWrapper.fileToObject(MLFiles.getForecastMultivariateCacheModelPath(modelKey.getModelId()), TimeSeriesData.class);
        
        if(forecastCache == null){
            throw new MLException(StatusCode.BAD_REQUEST, "4018, Model not available !", null);
        }
        return forecastCache;
    }

	/**
	 * The stored rows and the query rows are strings of the form "timestamp,value1,value2,…". Both
	 * lists must be non-empty, because their first and last rows are read directly.
	 */
	@Override
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameter,
			Storage storage) throws MLException {
		
		//Fetch Model
		TimeSeriesData timeCache = fetchModelMultivariate(queryParameters.getModelKey());
		// Cast without a check: any other parameter type throws ClassCastException here.
		ForecastParameters forecastParameters = (ForecastParameters) algorithmParameter;
        
        // This copy holds only the pre-query rows. timeCache's own list is extended with the query
        // rows after the pre-checks below.
        List<String> trainData = new ArrayList<>(timeCache.getList());
        List<String> queryData = ((TimeSeriesData)queryParameters.getData()).getList();
		
		int trainDataSize    =   trainData.size();
        int queryDataSize    =   queryData.size();
		
		// Only the first row of each list is compared. Example: "1000,3.2,4.1" has two value
		// columns, so the query rows must have two as well.
		if((trainData.get(0).split(",").length - 1) != (queryData.get(0).split(",").length - 1)){
        	throw new MLException(StatusCode.BAD_REQUEST, "4074, Dimention mismatch ! - train data and query data is not in same dimension !", null);
        }
		
		// The first query timestamp must be strictly later than the last stored one; ordering
		// inside the query is checked on the next line.
		long currentStamp = Long.parseLong(queryData.get(0).split(",")[0]);
        long previousStamp = Long.parseLong(trainData.get(trainData.size()-1).split(",")[0]);
        if(currentStamp <= previousStamp){
            throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ", null);
        }
        
        RefineTimeSeries.preCheckChronologicalOrder(queryData);
        
        // In an anomaly profile the forecast horizon equals the number of query rows, so every
        // query row is covered.
        if(forecastParameters.isAnomalyProfile()){
        	forecastParameters.setForecast(queryDataSize);
        }
        
		// Extends timeCache's own list in place, so from here on it holds both the stored rows and
		// the query rows.
		timeCache.getList().addAll(queryData);
		
		String zuid           = queryParameters.getModelKey().getZUID();
        String modelId        = queryParameters.getModelKey().getModelId();
        
        // The stored model and its property are fetched from storage before any write or persist
        // below.
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.fetchModel(modelId, zuid);
        impl.fetchProperty(modelId, zuid);
        
        // Below MIN_LEARNING_SIZE the grown history is saved and persisted before forecasting, and
        // execution continues. The rows therefore survive even when the forecast then fails in a
        // way that skips the finally-block write.
        if(timeCache.getList().size() < ForecastParameters.MIN_LEARNING_SIZE){
        	KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), timeCache);
        	
        	FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", 
            		MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
        	impl.persistModel(modelId, zuid);
        }
        
        LOGGER.log(Level.INFO, "ForecastQuery {0}: dataPoints already in model: {1}; QueryPoints: {2}; TotalPoints given for forecast: {3}", new Object[]{
    			queryParameters.getModelKey().getModelId(), 
        		trainDataSize, 
        		queryDataSize, 
        		timeCache.getList().size()
        });
        
        long startTime           = System.currentTimeMillis();
        QueryResult result = null;
        MLException exception = null;
		
        try{
        	// The MLException is rethrown as BAD_REQUEST with the original message, whatever its
        	// original status was.
        	result = new ForecastHandler().forecast(timeCache, forecastParameters);
        }catch(MLException e){
        		exception = e;
        		throw new MLException(StatusCode.BAD_REQUEST, e.getMessage(), null);
        } finally {
        	// Persistence is skipped only for an MLException whose status is not BAD_REQUEST. For
        	// success, a BAD_REQUEST failure, or an unchecked exception (which leaves exception
        	// null), the rows are written back.
        	if(exception == null || exception.getStatusCode().equals(StatusCode.BAD_REQUEST)){
        		long coreQueryTime = System.currentTimeMillis() - startTime;
        		// Starts as the full list of stored plus query rows; the branches below replace it
        		// when trimming applies.
        		TimeSeriesData updatedModel = new TimeSeriesData(timeCache.getList());
        		int dataSize = 0;
        		// In an anomaly profile, the stored history is the training rows plus the
        		// anomaly-replaced query rows instead of the raw query rows. A profile that did not
        		// run (the forecast failed first) has no replaced rows, and the raw rows are kept.
        		if(forecastParameters.isAnomalyProfile() && forecastParameters.getanomalyReplacedQueryPoints() != null){
            		TimeSeriesData copyOfTrainData = new TimeSeriesData(trainData);
            		copyOfTrainData.getList().addAll(forecastParameters.getanomalyReplacedQueryPoints());
            		dataSize = copyOfTrainData.getList().size();
            		// Example: 480 stored rows, 40 replaced rows and a window of 500 give 520
            		// rows; startIndex is 20, so rows 20 to 519 are kept.
            		if(dataSize > forecastParameters.getWindow()) {
                        int startIndex = (dataSize) - (forecastParameters.getWindow());
                        trainData = new ArrayList<>(copyOfTrainData.getList().subList(startIndex,dataSize));
                        updatedModel.setList(trainData);
                    } else {
                    	updatedModel.setList(copyOfTrainData.getList());
                    }
            	} else {
            		//Update the model and cache
                    dataSize = (timeCache.getList().size());
                    // When the row count is within the window, updatedModel keeps the full list
                    // set above.
                    if(dataSize > forecastParameters.getWindow()) {
                        int startIndex = (dataSize) - (forecastParameters.getWindow());
                        trainData = new ArrayList<>(timeCache.getList().subList(startIndex,dataSize));
                        updatedModel.setList(trainData);
                    } 
            	}
                // Overwrites the cache that fetchModelMultivariate reads. The folder is zipped
                // before persisting, so the zip contains this write.
                KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updatedModel);
                
                LOGGER.log(Level.INFO, "ForecastQuery {0}: Core Query Time: {1} ms; dataPoints in model after Query: {2}", new Object[]{
                		modelId,
                		coreQueryTime,
                		updatedModel.getList().size()
                });
                
                FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", 
                		MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
                impl.persistModel(modelId, zuid);
        	}
        }
		return result;
	}
	
	/**
	 * The series is the refined query including the anchor. Only its last queryDimension values
	 * are taken as the actual points, so queryDimension must not exceed its length.
	 */
	private boolean validateModelQuality(double[] series, ForecastCache forecastCache, int queryDimension) throws MLException {
        boolean performModelSelection = false;
        double[] groundTruthSeries = Arrays.copyOfRange(series, series.length-queryDimension, series.length);
        double[] forecastSeries    = forecastCache.getForecastArray();
        
        // Both arrays are cut to the shorter length. Example: a stored forecast of 10 and 4 actual
        // points compare the first 4 forecasts with the 4 actuals.
        if(groundTruthSeries.length < forecastSeries.length){
            forecastSeries = Arrays.copyOfRange(forecastSeries, 0, groundTruthSeries.length);
        }else if(groundTruthSeries.length > forecastSeries.length){
            groundTruthSeries = Arrays.copyOfRange(groundTruthSeries, 0, forecastSeries.length);
        }
        // Widens the min and max of the cache object held in memory, so both RMSE values below are
        // normalized by the widened range.
        for(int eachIndex=0;eachIndex<groundTruthSeries.length;eachIndex++){
            if(groundTruthSeries[eachIndex] < forecastCache.getMinValue()){
                forecastCache.setMinValue(groundTruthSeries[eachIndex]);
            }
            if(groundTruthSeries[eachIndex] > forecastCache.getMaxValue()){
                forecastCache.setMaxValue(groundTruthSeries[eachIndex]);
            }
        }
        double modelSSE = forecastCache.getSSE();
        // The model's SSE plus the squared errors on the new points, averaged over the stored
        // point count plus the compared points.
        double forecastBoundedRMSE = boundedRMSE(modelSSE, forecastCache.getRefinedSeries().length, groundTruthSeries, forecastSeries, forecastCache.getMinValue(), forecastCache.getMaxValue());
        double modelBoundedRMSE    = boundedRMSE(modelSSE, forecastCache.getRefinedSeries().length, forecastCache.getMinValue(), forecastCache.getMaxValue());
        
        // When the model's own error is effectively zero, any real error on the new points
        // triggers selection.
        if(modelBoundedRMSE < RMSE_EPSILON) {
            performModelSelection = forecastBoundedRMSE > RMSE_EPSILON;
        }
        else{
            // Two-sided: an error far below the model's also triggers selection. Example: model
            // 0.05, forecast 0.056 gives deviation 0.12, which exceeds 0.1, so selection is
            // performed.
            double deviation = Math.abs(forecastBoundedRMSE-modelBoundedRMSE)/modelBoundedRMSE;
            performModelSelection = deviation > RMSE_DEVIATION_PERCENTAGE;
        }
        
        return performModelSelection;
    }
    
    /**
     * modelSSE is a local copy, so the cached SSE is not changed. predictedSeries must be at least
     * as long as actualSeries. Example: SSE 2.0 over 100 points with errors 1 and -1 gives SSE 4.0
     * over 102 points, RMSE about 0.198, which is about 0.0198 with a range of 10.
     */
    private double boundedRMSE(double modelSSE, int modelPoints, double[] actualSeries, double[] predictedSeries, double minValue, double maxValue) {
        for(int eachInstant = 0; eachInstant < actualSeries.length; eachInstant++){
            double difference   = predictedSeries[ eachInstant ] - actualSeries[ eachInstant ];
            modelSSE += ( difference * difference );
        }
        return boundedRMSE(modelSSE, modelPoints+actualSeries.length, minValue, maxValue);
    }
    
    private double boundedRMSE(double modelSSE, int modelPoints, double minValue, double maxValue) {
        double range   = (maxValue-minValue);
        // Example: SSE 25 over 100 points gives an RMSE of 0.5; with min 0 and max 10 the range is
        // 10 and the result is 0.05.
        double rmse    =  Math.sqrt( modelSSE / modelPoints );
        
        double boundedRMSE;
        
        if(range <= 0){
            boundedRMSE = (rmse == 0) ? MathUtils.fourDecimalFormat(0.0) : MathUtils.fourDecimalFormat(1.0);// No range to normalize by: zero error maps to 0, any error maps to 1
        }
        else{
            boundedRMSE = MathUtils.fourDecimalFormat( rmse / range );//Normalization
        }
        return boundedRMSE;
    }


}
