/*
 * Builds, updates and queries exponential-moving-average baselines over timestamped numeric
 * series, and flags values that fall outside them. Each input line is split on a delimiter: the
 * first field is a timestamp, read with a pattern or as epoch milliseconds when the pattern is
 * null, and the second field is the value. Three model shapes are handled. EMAModel is keyed by
 * month, by week-of-month weekday slot and by time-of-day interval. EMAIntervalModel keys
 * intervals by day, by week-of-month weekday slot and by weekday. The third shape is an EMAModel
 * fed with per-user totals averaged per interval. Every model keeps a last timestamp, so later
 * update and run calls continue from it, and each step missing between that timestamp and a new
 * line is fed as a zero value.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters.Period;
import com.norvatia.ml.wrapper.api.data.EMAData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods to access EMA algorithm.
 * 
 * The main entry points into the class are:
 * 1) getEMAValues
 * 2) createModel
 * 3) updateModel
 * 4) runModel
 * 5) getThresholds
 * 6) getThreshold
 * 
 * The building blocks used by createModel, updateModel and runModel are
 * processTimestamp and processTimestamps.
 */
public class EMAOutlierDetector {
    
    /**
     * Computes moving averages over the raw values of the data and ignores timestamps, aggregation
     * interval and any stored model. Only noOfPoints is used, as the window length given to a new
     * ExponentialMovingAverage.
     */
    public static QueryResult getEMAValues(EMAData data, EMAParameters parameters) {
        
        ExponentialMovingAverage ema = new ExponentialMovingAverage(parameters.getNoOfPoints());
        
        QueryResult result = new QueryResult();
        
        double[] input = data.getDataPoints();
        
        result.setEmaValues(ema.getMovingAveragesOnTheFly(input));
        
        return result;
    }
    
    /**
     * Trains an EMAModel with month, daily-slot and interval baselines from the training lines. It
     * then stamps the model with the last line's time in epoch milliseconds, truncated to whole
     * seconds. The list must be non-empty, because its last element is read for the stamp, and
     * that element becomes the stamp even if an earlier line holds a later time. runModel and
     * updateModel add one aggregation step to this stamp before they fill gaps.
     */
    public static EMAModel createModel(List<String> trainingPoints, EMAParameters parameters) throws MLException {
        
        //Extract parameters
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
        
        EMAModel model  = processTimestamps(trainingPoints, delimiter, aggregationInterval, noOfPoints, noOfStds, timestampPattern, zoneId);
        
        if (model == null)
            throw new MLException(StatusCode.BAD_REQUEST, "Model creation failed. EMA Model is null!", null);
        
        //Extract timestamp from last data point
        String[] values = trainingPoints.get(trainingPoints.size()-1).split(delimiter);
        
        LocalDateTime date = getDate(values[0], timestampPattern, zoneId);
        
        //Set last timestamp of model
        model.setLastTimestamp(date.atZone(zoneId).toEpochSecond()*1000);
        
        return model;
    }
    
    /**
     * Follows the same steps as the list-first overload but builds an EMAIntervalModel. The two
     * overloads differ only in argument order, so swapping the arguments selects the other model
     * type. The stamp is the last line's time in whole-second epoch milliseconds.
     */
    public static EMAIntervalModel createModel(EMAParameters parameters, List<String> trainingPoints) throws MLException {
        
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
        
        //Creating EMA model
        EMAIntervalModel emaIntervalModel  =  processTimestamps(delimiter, aggregationInterval, noOfPoints, noOfStds, timestampPattern, zoneId,trainingPoints);
            
        if (emaIntervalModel == null)
            throw new MLException(StatusCode.BAD_REQUEST, "Model creation failed. EMA Model is null!", null);
        
        //Extract timestamp from last data point
        String[] values = trainingPoints.get(trainingPoints.size()-1).split(delimiter);
        
        LocalDateTime date = getDate(values[0], timestampPattern, zoneId);
        
        //Set last timestamp of model
        emaIntervalModel.setLastTimestamp(date.atZone(zoneId).toEpochSecond()*1000);
        return emaIntervalModel;
    }
    
    /**
     * Trains an interval-only EMAModel from per-user counts. The points and users lists run in
     * parallel, and each line's count is added to its user's running total for the current bucket.
     * The stamp comes from the last raw line. The totals of the bucket that line falls in stay
     * open in the model's user aggregate for later calls.
     */
    public static EMAModel createModel(List<String> trainingPoints, List<String> users, 
            EMAParameters parameters) throws MLException {
        
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
        
        EMAModel model  = processTimestamps(trainingPoints, users, delimiter, aggregationInterval, noOfPoints, 
                noOfStds, timestampPattern, zoneId);
        
        if (model == null)
            throw new MLException(StatusCode.BAD_REQUEST, "Model creation failed. EMA Model is null!", null);
        
        //Extract timestamp from last data point
        String[] values = trainingPoints.get(trainingPoints.size()-1).split(delimiter);
        
        LocalDateTime date = getDate(values[0], timestampPattern, zoneId);
        
        //Set last timestamp of model
        model.setLastTimestamp(date.atZone(zoneId).toEpochSecond()*1000);
        
        return model;
    }
    
    /**
     * Scores query lines against an EMAModel and updates the model as it goes. The returned list
     * holds exactly one map per query line, in order. A map is empty when no level flagged the
     * line; otherwise it is keyed 1 for interval, 2 for daily and 3 for monthly, as built by
     * processTimestamp. Zero-value gap steps also change the model, but their anomalies are
     * discarded.
     */
    public static List<Map<Integer, Map<String, String>>> runModel(List<String> queryPoints, 
            EMAParameters parameters, EMAModel model) throws MLException {
        
        //Extract parameters
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
  
        //Extract last timestamp
        long lastTimestamp = model.getLastTimestamp();
        
        List<Map<Integer, Map<String,String>>> outliers = new ArrayList<>();
        
        LocalDateTime data;
        long dataTimestamp, aggregationStep;
        Map<Integer, Map<String,String>> anomalies;
        
        for (int i=0; i < queryPoints.size(); i++) {
            
            // String.split treats the delimiter as a regular expression, so characters such as |
            // or . must be escaped in the parameter. The value field must parse as a double.
            String[] values = queryPoints.get(i).split(delimiter);
            
            data = getDate(values[0], timestampPattern, zoneId);
            
            dataTimestamp = data.atZone(zoneId).toEpochSecond()*1000;
            // The step in milliseconds is computed in int arithmetic. For any divisor of 1440 it
            // is at most 1440*60000 = 86,400,000, which fits in an int.
            aggregationStep = aggregationInterval * 60*1000;
            lastTimestamp = lastTimestamp + aggregationStep;
            
            // Example with a 15-minute step and a stored stamp of 10:00: a line at 10:45 moves the
            // cursor to 10:15 and zero-fills 10:15 and 10:30. It then stops, because 10:45 is not
            // before 10:45. A line at 10:05 fills nothing, since the cursor at 10:15 is already
            // past it.
            while (lastTimestamp < dataTimestamp) {
                
                //Process non-occurring timestamp
                processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0, 
                        aggregationInterval, noOfPoints, noOfStds, model);
                
                lastTimestamp = lastTimestamp + aggregationStep;
            }
            
            //Process actual data point
            anomalies = processTimestamp(data, Double.parseDouble(values[1]), aggregationInterval, 
                        noOfPoints, noOfStds, model);
            
            // Null means no level flagged the point. An empty map keeps the output aligned
            // one-to-one with the query lines.
            if (anomalies == null)
                anomalies = new HashMap<>();
            
            outliers.add(anomalies);
            // The next line's gap is measured from this line's own time. A line earlier than the
            // cursor is therefore scored without any zero-fill, and it pulls the cursor back.
            lastTimestamp = dataTimestamp;
        }
        
        //Update last timestamp of the model
        model.setLastTimestamp(lastTimestamp);
        return outliers;
    }
    
    /**
     * Scores query lines against an EMAIntervalModel. Unlike the EMAModel overload, it also
     * returns anomalies from gap steps and skips null results, so the output list is not aligned
     * with the query lines. Each map carries INTERVAL and DAY entries naming the interval that was
     * closed, which is the one before the processed step.
     */
    public static List<Map<Integer, Map<String, String>>> runModel(List<String> queryPoints, 
            EMAParameters parameters, EMAIntervalModel emaIntervalModel) throws MLException {
        
        //Extract parameters
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
            
        //Extract last timestamp
        long lastTimestamp = -1 ;
        lastTimestamp = emaIntervalModel.getLastTimestamp();
        
        List<Map<Integer, Map<String,String>>> outliers = new ArrayList<>();
        
        LocalDateTime data;
        long dataTimestamp, aggregationStep;
        Map<Integer, Map<String,String>> anomalies = null ;
        
        for (int i=0; i < queryPoints.size(); i++) {
                
            String[] values = queryPoints.get(i).split(delimiter);
            
            data = getDate(values[0], timestampPattern, zoneId);
            
            dataTimestamp = data.atZone(zoneId).toEpochSecond()*1000;
            aggregationStep = aggregationInterval * 60*1000;
            lastTimestamp = lastTimestamp + aggregationStep;
            
            while (lastTimestamp < dataTimestamp) {
                
                //Process non-occurring timestamp
                anomalies = processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0,
                        aggregationInterval, noOfPoints, noOfStds, emaIntervalModel);
                
                // A gap step can close the interval that held the previous real line, so its
                // anomalies are kept as well.
                if(anomalies!=null)
                outliers.add(anomalies);
                
                lastTimestamp = lastTimestamp + aggregationStep;
            }
                        
            //Process actual data point
            anomalies = processTimestamp(data, Double.parseDouble(values[1]), aggregationInterval,
                        noOfPoints, noOfStds, emaIntervalModel);
            
            if (anomalies != null)
                outliers.add(anomalies);
            
            lastTimestamp = dataTimestamp;
        }
    
        //Update last timestamp of the model 
        emaIntervalModel.setLastTimestamp(lastTimestamp);
        return outliers;
    }
    
    /**
     * Scores query lines against a per-user EMAModel. Each line's count is added to its user's
     * total for the open bucket, and that running total, not the single value, is compared with
     * the interval threshold. Crossing a bucket boundary first closes the bucket: the integer mean
     * of the per-user totals, or zero when no user was seen, goes into the interval baseline, and
     * the totals are cleared. One map per line is returned, empty unless the line is flagged.
     */
    public static List<Map<String, String>> runModel(List<String> queryPoints, 
            List<String> users, EMAParameters parameters, EMAModel model) throws MLException {
        
        //Fetching the parameters
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
        
        //Fetching the last timestamp from model
        long lastTimestamp = model.getLastTimestamp();
        
        // Get user hash map from model
        Map<String, Integer> userAggregatedCount = model.getUserAggregate();

        LocalDateTime firstDate=null;
        LocalDateTime date=null;
        String currentUser = null;
        int sum = 0;
        int avg = 0;
        int count = 0;
        // The stored stamp is in epoch milliseconds, so it is read with a null pattern. The first
        // boundary after it ends the bucket that is still open in the model.
        date = getDate(String.valueOf(lastTimestamp), null, zoneId);
        firstDate = getFirstDateOfNextInterval(date, aggregationInterval);

        String[] values;
        List<Map<String,String>> outliers = new ArrayList<>();
        Map<String,String> anomaly;
        for (int i=0; i < queryPoints.size(); i++) {
            values = queryPoints.get(i).split(delimiter);
            // Get timestamp
            date = getDate(values[0], timestampPattern, zoneId);
            //Process non-occurring timestamp
            while (!date.isBefore(firstDate)) {
                
                // A line on or after the boundary closes the bucket. Example with 15-minute
                // buckets: totals {a=6, b=3} give sum 9 and integer mean 9/2 = 4. That mean is fed
                // at the boundary minus one minute, so it lands in the closed bucket's interval.
                // The loop repeats for every further boundary the line has passed, feeding zero
                // for each.
                if (userAggregatedCount.size() != 0) {
                    sum = 0;
                    for (String user : userAggregatedCount.keySet()) {
                        sum += userAggregatedCount.get(user);
                    }

                    avg = sum / userAggregatedCount.size();
                    processTimestamp(model, firstDate.minusMinutes(1), avg,
                            aggregationInterval,noOfPoints, noOfStds);
                    userAggregatedCount.clear();
                    
                }
                else {
                    processTimestamp(model, firstDate.minusMinutes(1), 0,
                            aggregationInterval,noOfPoints, noOfStds);
                }
                
                // firstDate sits on a boundary, so the helper returns the boundary one full
                // interval later.
                firstDate = getFirstDateOfNextInterval(firstDate, aggregationInterval);
            }
            // users is read by the same index as queryPoints, so it needs at least as many
            // elements.
            currentUser = users.get(i);
                
            count = Integer.parseInt(values[1]);
            if (userAggregatedCount.containsKey(currentUser)) {
                count += userAggregatedCount.get(currentUser);
            }
            userAggregatedCount.put(currentUser, count);
            
            // The interval index is minutes since midnight divided by the interval; for example,
            // 14:37 with 15-minute buckets gives 877/15 = 58. The threshold uses the baseline as
            // it stands, before the open bucket is fed into it.
            int interval = (date.getHour()*60 + date.getMinute())/aggregationInterval; //it is given interval number
            double average = model.getIntervalEMA()[interval];
            double variance = model.getIntervalVariance()[interval];
            double threshold = average + noOfStds*Math.sqrt(variance);
            
            // Check for anomaly
            double score = (count-threshold)/threshold;
            // The score is the relative excess over the threshold, capped at 1. A threshold of 10
            // with a total of 15 gives 0.5, and a total of 30 gives 2.0, capped to 1.0. An
            // interval never fed has variance -1, so sqrt gives NaN, the score is NaN and it never
            // passes the test below. A zero threshold with a positive total gives +Infinity, which
            // is capped to 1.
            if(score>1.0) score=1.0;
            // Form anomaly map
            anomaly = new HashMap<>();
            // Totals at or below the threshold, or less than about 1% above it, leave the map
            // empty.
            if(score > 0.00999) {
                anomaly.put("THRESHOLD",String.valueOf(threshold));
                anomaly.put("ACTUAL",String.valueOf(count));
                anomaly.put("SCORE",String.valueOf(score));
                anomaly.put("PERIODTYPE",Period.INTERVAL.toString());
            }
            
            outliers.add(anomaly);
        }
        
        // With no query lines, date is still the one built from the stored stamp. The stamp is
        // then rewritten unchanged, apart from truncation to whole seconds.
        lastTimestamp = date.atZone(zoneId).toEpochSecond()*1000;
        //Update last timestamp of the model 
        model.setLastTimestamp(lastTimestamp);
        return outliers;
    }
    
    /**
     * Feeds new lines into an EMAModel the same way runModel does, zero-filling each full step
     * missing since the stored stamp. Every anomaly result is discarded. The stamp ends at the
     * last line's time.
     */
    public static void updateModel(List<String> updatePoints, EMAParameters parameters, EMAModel model) throws MLException {
        
        //Extract parameters
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
        
        //Fetching last timestamp from model
        long lastTimestamp = model.getLastTimestamp();
        
        LocalDateTime data;
        long dataTimestamp, aggregationStep;
        
        for (String point : updatePoints) {
            
            String[] values = point.split(delimiter);
            
            data = getDate(values[0], timestampPattern, zoneId);
            
            dataTimestamp = data.atZone(zoneId).toEpochSecond()*1000;
            aggregationStep = aggregationInterval * 60*1000;
            lastTimestamp = lastTimestamp + aggregationStep;
            
            while (lastTimestamp < dataTimestamp) {
                
                //Process non-occurring timestamp
                processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0, 
                        aggregationInterval, noOfPoints, noOfStds, model);
                
                lastTimestamp = lastTimestamp + aggregationStep;
            }
            
            //Process actual data point
            processTimestamp(data, Double.parseDouble(values[1]), aggregationInterval, 
                        noOfPoints, noOfStds, model);
            
            lastTimestamp = dataTimestamp;
        }
        
        //Update last timestamp of the model
        model.setLastTimestamp(lastTimestamp);
    }
    
    /**
     * Applies the same gap filling and stamp handling to an EMAIntervalModel. Results from closing
     * previous intervals are discarded.
     */
    public static void updateModel(List<String> updatePoints, EMAParameters parameters, 
            EMAIntervalModel emaIntervalModel) throws MLException {
        
        //Extract parameters
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
            
        //Extract last timestamp
        long lastTimestamp = emaIntervalModel.getLastTimestamp();
        
        LocalDateTime data;
        long dataTimestamp, aggregationStep;
        
        for (String point : updatePoints) {
                
            String[] values = point.split(delimiter);
            
            data = getDate(values[0], timestampPattern, zoneId);
            
            dataTimestamp = data.atZone(zoneId).toEpochSecond()*1000;
            aggregationStep = aggregationInterval * 60*1000;
            lastTimestamp = lastTimestamp + aggregationStep;
            
            while (lastTimestamp < dataTimestamp) {
                
                //Process non-occurring timestamp
                processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0,
                        aggregationInterval, noOfPoints, noOfStds, emaIntervalModel);
                
                lastTimestamp = lastTimestamp + aggregationStep;
            }
                        
            //Process actual data point
            processTimestamp(data, Double.parseDouble(values[1]), aggregationInterval,
                        noOfPoints, noOfStds, emaIntervalModel);
            
            lastTimestamp = dataTimestamp;
        }
        
        //Update last timestamp of the model 
        emaIntervalModel.setLastTimestamp(lastTimestamp);
    }
    
    /**
     * Advances a per-user model without scoring. Each bucket boundary a line passes feeds the mean
     * of per-user totals, or zero, into the interval baseline, and then the line's count joins its
     * user's total. The map obtained from the model is added to and cleared here, and it holds the
     * open bucket's totals.
     */
    public static void updateModel(List<String> updatePoints, List<String> users, 
            EMAParameters parameters, EMAModel model) throws MLException {
        
        //Fetching the parameters         
        int aggregationInterval = parameters.getAggregationInterval();
        String timestampPattern = parameters.getTimestampPattern();
        int noOfPoints = parameters.getNoOfPoints();
        int noOfStds = parameters.getNoOfStds();
        ZoneId zoneId = parameters.getZoneId();
        String delimiter = parameters.getDelimiter();
        
        //Fetching the last timestamp from model
        long lastTimestamp = model.getLastTimestamp();
        
        // Get user hash map from model
        Map<String, Integer> userAggregatedCount = model.getUserAggregate();

        LocalDateTime firstDate = null;
        LocalDateTime date = null;
        String currentUser = null;
        int sum=0;
        int avg=0;
        int count=0;
        // Rebuilds the open bucket from the stored epoch-millisecond stamp. The first boundary
        // after it is where the next mean or zero feed happens.
        date = getDate(String.valueOf(lastTimestamp), null, zoneId);
        firstDate = getFirstDateOfNextInterval(date, aggregationInterval);

        String[] values;
        for (int i=0; i<updatePoints.size(); i++) {
            values = updatePoints.get(i).split(delimiter);
            // Get timestamp
            date = getDate(values[0], timestampPattern, zoneId);
            //Process non-occurring timestamp
            while (!date.isBefore(firstDate)) {
                
                if (userAggregatedCount.size() != 0) {
                    sum = 0;
                    
                    for (String user : userAggregatedCount.keySet()) {
                        sum += userAggregatedCount.get(user);
                    }

                    avg = sum / userAggregatedCount.size();
                    processTimestamp(model, firstDate.minusMinutes(1), avg,
                            aggregationInterval,noOfPoints, noOfStds);
                    
                    userAggregatedCount.clear();
                }
                else {
                    processTimestamp(model, firstDate.minusMinutes(1), 0,
                            aggregationInterval,noOfPoints, noOfStds);
                }
                
                firstDate = getFirstDateOfNextInterval(firstDate, aggregationInterval);
            }
            currentUser = users.get(i);
                
            count = Integer.parseInt(values[1]);
            if (userAggregatedCount.containsKey(currentUser)) {
                count += userAggregatedCount.get(currentUser);
            }
            userAggregatedCount.put(currentUser, count);
        }
        
        lastTimestamp = date.atZone(zoneId).toEpochSecond()*1000;
        //Update last timestamp of the model 
        model.setLastTimestamp(lastTimestamp);
        
    }
    
    /**
     * Trains EMAModel baselines in one pass. For each point, zero values are fed for every
     * aggregation step between the previous point and this one, and then the point's value goes to
     * its month, daily slot and interval. Each slot's ExponentialMovingAverage is created on its
     * first value and updated after that. At the end their state is copied into plain arrays on a
     * new model. The method throws for a null list or for an interval that is not a positive
     * divisor of 1440.
     */
    public static EMAModel processTimestamps(List<String> points, String delimiter, int aggregationInterval, 
            int noOfPoints, int noOfStds, String timestampPattern, ZoneId zoneId) throws MLException {
        
        //Throwing exceptions if necessary
        if (points == null)
            throw new MLException(StatusCode.BAD_REQUEST, "DataList is null!!", null);

        if (aggregationInterval <= 0)
            throw new MLException(StatusCode.BAD_REQUEST, "Aggregation Interval must be > 0", null);
        
        // A divisor of 1440 makes buckets tile each day exactly. Interval indexes then run from 0
        // to 1440/aggregationInterval - 1 and line up across midnight.
        if (1440%aggregationInterval != 0)
            throw new MLException(StatusCode.BAD_REQUEST, "Aggregation Interval must be a proper divisor of 1440", null);
        
        EMAModel model = new EMAModel();
        
        //Initializing data structures for monthly emaverage demand
        double[] monthlyEMA = new double[12];
        double[] monthlyVariance = new double[12];
        double[] monthlyAggregate = new double[12];
        int[] monthlyLatestPeriod = new int[12];
        ExponentialMovingAverage[] monthlyEM = new ExponentialMovingAverage[12];
        
        //Initializing data structures for daily emaverage demand
        double[] dailyEMA = new double[35];
        double[] dailyVariance = new double[35];
        double[] dailyAggregate = new double[35];
        int[] dailyLatestPeriod = new int[35];
        ExponentialMovingAverage[] dailyEM = new ExponentialMovingAverage[35];
        
        //Initializing data structures for interval based emaverage demand
        int noOfInterval = 1440/aggregationInterval;
        double[] intervalEMA = new double[noOfInterval];
        double[] intervalVariance = new double[noOfInterval];
        double[] intervalAggregate = new double[noOfInterval];
        int[] intervalLatestPeriod = new int[noOfInterval];
        ExponentialMovingAverage[] intervalEM = new ExponentialMovingAverage[noOfInterval];
        
        //Declaring variables
        LocalDateTime date = null;
        
        int year = -1;
        int month = -1;
        int day = -1;
        int hour = -1;
        int minute = -1;
        
        int dayIndex = -1;
        DayOfWeek dayOfWeek = null;
        
        // The cursor is set to the first point's time on the first pass, so nothing is zero-filled
        // before the first point.
        long lastTimestamp = 0;
        long aggregationStep = aggregationInterval * 60*1000;
        String[] values;
        long currentTimestamp;
        LocalDateTime currentDate;
        int interval;
        
        for(int i=0; i < points.size(); i++) {
            
            //Getting Date from the data point
            values = points.get(i).split(delimiter);
            date = getDate(values[0], timestampPattern, zoneId);
            
            //First iteration
            if (i == 0) {
                
                currentTimestamp = date.atZone(zoneId).toEpochSecond()*1000;
                lastTimestamp = currentTimestamp;
            }
            else {
                currentTimestamp = date.atZone(zoneId).toEpochSecond()*1000;
            }
            
            // Gap steps advance from the previous point's time plus one step, in exact multiples
            // of the step, so they line up with bucket boundaries only when the points do. A point
            // at or before the cursor, whether a duplicate or out of order, gets no gap fill and
            // is fed as it is.
            while (lastTimestamp < currentTimestamp) {
                
                //process this non-occurring timestamp for all the data structures with demand = 0
                currentDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId);
                
                day = currentDate.getDayOfMonth()-1;
                hour = currentDate.getHour();
                minute = currentDate.getMinute();
                month = currentDate.getMonthValue()-1;
                dayOfWeek = currentDate.getDayOfWeek();
                year = currentDate.getYear();
                
                // Each level is tagged with a period value passed to the averager: the year for
                // months, the month number for daily slots and the day of month for intervals.
                if (monthlyEM[month] == null)
                    monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, noOfStds,0, 
                            Period.MONTHLY, year);
                
                else
                    monthlyEM[month].updateEMA(0, year);
                
                
                // The daily slot is the week-of-month block times 7 plus the weekday, giving 0 to
                // 34. For the 16th (day 15) on a Wednesday (value 3): (15/7)*7 + 3 - 1 = 14 + 2 =
                // 16. The 31st on a Sunday gives 28 + 6 = 34, the top slot.
                dayIndex = ((day/7)*7) + dayOfWeek.getValue() - 1;
                
                if (dailyEM[dayIndex] == null)
                    dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, noOfStds, 0, 
                            Period.DAILY, month+1);
                
                else
                    dailyEM[dayIndex].updateEMA(0, month+1);
                
                interval = (hour * 60 + minute)/aggregationInterval;
                
                // Interval baselines use a window of twice noOfPoints, as the other interval
                // averagers in this class do.
                if (intervalEM[interval] == null)
                    intervalEM[interval] = new ExponentialMovingAverage(2*noOfPoints, noOfStds, 0, 
                            Period.INTERVAL, day+1);
                
                else
                    intervalEM[interval].updateEMA(0, day+1);
                
                lastTimestamp = lastTimestamp + aggregationStep;
            }
            
            //Processing actual points
            day = date.getDayOfMonth()-1;
            hour = date.getHour();
            minute = date.getMinute();
            month = date.getMonthValue()-1;
            dayOfWeek = date.getDayOfWeek();
            year = date.getYear();
            
            // A slot's first value goes to the constructor. Training discards every updateEMA
            // result.
            if (monthlyEM[month] == null)
                monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, noOfStds, 
                        Double.parseDouble(values[1]), Period.MONTHLY, year);
            else
                monthlyEM[month].updateEMA(Double.parseDouble(values[1]), year);
            
            dayIndex = ((day/7)*7) + dayOfWeek.getValue() - 1;
            
            if (dailyEM[dayIndex] == null)
                dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, noOfStds, 
                        Double.parseDouble(values[1]), Period.DAILY, month+1);
            else
                dailyEM[dayIndex].updateEMA(Double.parseDouble(values[1]), month+1);
            
            interval = (hour * 60 + minute)/aggregationInterval;
            
            if (intervalEM[interval] == null)
                intervalEM[interval] = new ExponentialMovingAverage(2*noOfPoints, noOfStds,  
                        Double.parseDouble(values[1]), Period.INTERVAL, day+1);
            else
                intervalEM[interval].updateEMA(Double.parseDouble(values[1]), day+1);
            
            // The next expected step is one step after this point. The while loop zero-fills from
            // there up to the next point.
            lastTimestamp = currentTimestamp + aggregationStep;
        }
        
        //Creating arrays for the data structures in the model
        for (int i=0; i < monthlyEM.length; i++) {
            
            // Slots never fed get average 0 and variance -1. The -1 marks "no data", and the
            // threshold methods test for it. The aggregate and latest period of such slots stay 0.
            if (monthlyEM[i] != null) {
                
                monthlyEMA[i] = monthlyEM[i].getExpMovingAverage();
                monthlyVariance[i] = monthlyEM[i].getExpMovingVariance();
                monthlyAggregate[i] = monthlyEM[i].getAggregate();
                monthlyLatestPeriod[i] = monthlyEM[i].getLatestPeriod();
            }
            else {
                monthlyEMA[i] = 0;
                monthlyVariance[i] = -1;
            }
        }

        for (int i=0; i < dailyEM.length; i++) {
            
            if (dailyEM[i] != null) {
                
                dailyEMA[i] = dailyEM[i].getExpMovingAverage();
                dailyVariance[i] = dailyEM[i].getExpMovingVariance();
                dailyAggregate[i] = dailyEM[i].getAggregate();
                dailyLatestPeriod[i] = dailyEM[i].getLatestPeriod();
            }
            else {
                dailyEMA[i] = 0;
                dailyVariance[i] = -1;
            }
        }

        for (int i=0; i < intervalEM.length; i++) {
            
            if (intervalEM[i] != null) {
                
                intervalEMA[i] = intervalEM[i].getExpMovingAverage();
                intervalVariance[i] = intervalEM[i].getExpMovingVariance();
                intervalAggregate[i] = intervalEM[i].getAggregate();
                intervalLatestPeriod[i] = intervalEM[i].getLatestPeriod();
            }           
            else {
                intervalEMA[i] = 0;
                intervalVariance[i] = -1;
            }
        }
        
        //Creating EMA model
        model.setMonthlyEMA(monthlyEMA);
        model.setMonthlyVariance(monthlyVariance);
        model.setMonthlyAggregate(monthlyAggregate);
        model.setMonthlyLatestPeriod(monthlyLatestPeriod);
        
        model.setDailyEMA(dailyEMA);
        model.setDailyVariance(dailyVariance);
        model.setDailyAggregate(dailyAggregate);
        model.setDailyLatestPeriod(dailyLatestPeriod);
        
        model.setIntervalEMA(intervalEMA);
        model.setIntervalVariance(intervalVariance);
        model.setIntervalAggregate(intervalAggregate);
        model.setIntervalLatestPeriod(intervalLatestPeriod);
        
        return model;
    }
    
    /**
     * Feeds one value at one time into the month, daily-slot and interval baselines of the model.
     * For each level an ExponentialMovingAverage is rebuilt from the stored average, variance,
     * latest period and aggregate, then updated. Its state is written back into the arrays
     * obtained from the model's getters; no setter is called. Returns null when no level flagged
     * the value. Otherwise it returns a map keyed 1 for interval, 2 for daily and 3 for monthly.
     */
    private static Map<Integer,Map<String,String>> processTimestamp(LocalDateTime point, double value, int aggregationInterval, 
            int noOfPoints, int noOfStds, EMAModel model) throws MLException {
        
        //Model consists of EMA values, variance, aggregate, latest timestamp
        double[] monthlyEMA = model.getMonthlyEMA();
        double[] monthlyVariance = model.getMonthlyVariance();
        double[] monthlyAggregate = model.getMonthlyAggregate();
        int[] monthlyLatestPeriod = model.getMonthlyLatestPeriod();
        
        double[] dailyEMA = model.getDailyEMA();
        double[] dailyVariance = model.getDailyVariance();
        double[] dailyAggregate = model.getDailyAggregate();
        int[] dailyLatestPeriod = model.getDailyLatestPeriod();
        
        double[] intervalEMA = model.getIntervalEMA();
        double[] intervalVariance = model.getIntervalVariance();
        double[] intervalAggregate = model.getIntervalAggregate();
        int[] intervalLatestPeriod = model.getIntervalLatestPeriod();
        
        //Throwing exceptions
        if (point == null)
            throw new MLException(StatusCode.BAD_REQUEST, "Data Point is null!!", null);
        
        if (aggregationInterval <= 0)
            throw new MLException(StatusCode.BAD_REQUEST, "Aggregation Interval must be > 0", null);
        
        int month = -1;
        int day = -1;
        int hour = -1;
        int minute = -1;
        
        int dayIndex = -1;
        DayOfWeek dayOfWeek = null;
        
        day = point.getDayOfMonth()-1;
        hour = point.getHour();
        minute = point.getMinute();
        month = point.getMonthValue()-1;
        dayOfWeek = point.getDayOfWeek();
        
        ExponentialMovingAverage monthlyEM = new ExponentialMovingAverage(noOfPoints, noOfStds, 
                monthlyEMA[month], monthlyVariance[month], EMAParameters.Period.MONTHLY, 
                monthlyLatestPeriod[month], monthlyAggregate[month]);
        
        // The null test below treats a null updateEMA result as "no anomaly". The second argument
        // is the same period tag used in training, here the year.
        Map<String,String> monthlyAnomaly = monthlyEM.updateEMA(value, point.getYear());
        
        dayIndex =  ((day/7)*7) + dayOfWeek.getValue() - 1;
        
        ExponentialMovingAverage dailyEM = new ExponentialMovingAverage(noOfPoints, noOfStds, 
                dailyEMA[dayIndex], dailyVariance[dayIndex], EMAParameters.Period.DAILY, 
                dailyLatestPeriod[dayIndex], dailyAggregate[dayIndex]);
        
        Map<String,String> dailyAnomaly = dailyEM.updateEMA(value, month+1);
        
        int interval = (hour * 60 + minute)/aggregationInterval;
        
        ExponentialMovingAverage intervalEM = new ExponentialMovingAverage(2*noOfPoints, noOfStds,
                intervalEMA[interval], intervalVariance[interval], EMAParameters.Period.INTERVAL, 
                intervalLatestPeriod[interval], intervalAggregate[interval]);
        
        Map<String,String> intervalAnomaly = intervalEM.updateEMA(value, day+1);
        
        //Updating the model
        monthlyEMA[month] = monthlyEM.getExpMovingAverage();
        monthlyVariance[month] = monthlyEM.getExpMovingVariance();
        monthlyAggregate[month] = monthlyEM.getAggregate();
        monthlyLatestPeriod[month] = monthlyEM.getLatestPeriod();
        
        dailyEMA[dayIndex] = dailyEM.getExpMovingAverage();
        dailyVariance[dayIndex] = dailyEM.getExpMovingVariance();
        dailyAggregate[dayIndex] = dailyEM.getAggregate();
        dailyLatestPeriod[dayIndex] = dailyEM.getLatestPeriod();
        
        intervalEMA[interval] = intervalEM.getExpMovingAverage();
        intervalVariance[interval] = intervalEM.getExpMovingVariance();
        intervalAggregate[interval] = intervalEM.getAggregate();
        intervalLatestPeriod[interval] = intervalEM.getLatestPeriod();
        
        // Creating the anomalies map
        Map<Integer,Map<String,String>> anomalies = null;
		
        //Checking for anomaly
        if (monthlyAnomaly != null || dailyAnomaly!=null || intervalAnomaly!=null) {
            
            // Entries for levels that did not flag stay null inside the returned map.
            anomalies = new HashMap<>();
            anomalies.put(1, intervalAnomaly);
            anomalies.put(2, dailyAnomaly);
            anomalies.put(3,monthlyAnomaly);
        }
	return anomalies;
        
    }
    
    /**
     * Trains EMAIntervalModel baselines with EMAverage objects at three levels. The levels are the
     * interval of the day, the interval within a week-of-month weekday slot (35 × intervals) and
     * the interval per weekday (7 × intervals). For every step, real or zero-filled, the slot one
     * interval earlier at each level is closed with a no-argument updateEMA() if its isUpdated()
     * is false. The current slot then receives the value. Final state, including the isUpdated
     * flags, is copied into arrays on a new model.
     */
    public static EMAIntervalModel processTimestamps(String delimiter, int aggregationInterval, int noOfPoints, int noOfStds, 
            String timestampPattern, ZoneId zoneId, List<String> points) throws MLException {
        
        if (points == null)
            throw new MLException(StatusCode.BAD_REQUEST,"DataList is null!!", null);
        
        if (aggregationInterval <= 0) 
            throw new MLException(StatusCode.BAD_REQUEST, "Aggregation Interval must be > 0", null);
        
        if (1440%aggregationInterval != 0)
            throw new MLException(StatusCode.BAD_REQUEST, "Aggregation Interval must be a proper divisor of 1440", null);
        
        EMAIntervalModel model = new EMAIntervalModel();
        
        //Initializing data structures for daily emaverage demand
        int noOfInterval = 1440/aggregationInterval;
        // Daily index = dayIndex * noOfInterval + interval. With 96 intervals the top index is
        // 34*96 + 95 = 3359, the last of 3360 slots.
        double[] dailyEMA = new double[35*noOfInterval];
        double[] dailyVariance = new double[35*noOfInterval];
        double[] dailyAggregate = new double[35*noOfInterval];
        boolean[] dailyIsUpdated = new boolean[35*noOfInterval];
        EMAverage[] dailyEM = new EMAverage[35*noOfInterval];
        
        //Initializing data structures for interval based emaverage demand
        double[] intervalEMA = new double[noOfInterval];
        double[] intervalVariance = new double[noOfInterval];
        double[] intervalAggregate = new double[noOfInterval];
        boolean[] intervalIsUpdated = new boolean[noOfInterval];
        EMAverage[] intervalEM = new EMAverage[noOfInterval];
        
        //Initializing data structures for day based emaverage demand
        double[] dayOfWeekEMA = new double[7*noOfInterval];
        double[] dayOfWeekVariance = new double[7*noOfInterval];
        double[] dayOfWeekAggregate = new double[7*noOfInterval];
        boolean[] dayOfWeekIsUpdated = new boolean[7*noOfInterval];
        EMAverage[] dayOfWeekEM = new EMAverage[7*noOfInterval];
        
        LocalDateTime date = null; //current date
        
        int day = -1;
        int prevDay = -1;
        int hour = -1;
        int prevHour = -1;
        int minute = -1;
        int prevMinute = -1;
        
        int dayIndex = -1;
        int prevDayIndex = -1;
        int intervalOfDayIndex = -1;
        int prevIntervalOfDayIndex = -1;
        
        int intervalOfDayOfWeek = -1;
        int prevIntervalOfDayOfWeek = -1;
        
        
        DayOfWeek dayOfWeek = null;
        DayOfWeek prevDayOfWeek = null;
        
        long lastTimestamp = 0;
        LocalDateTime prevDate = null;
        long aggregationStep = aggregationInterval * 60 * 1000;
        String[] values;
        long currentTimestamp ;
        LocalDateTime currentDate;
        
        int interval ;
        int prevInterval ;
        for(int i=0; i < points.size(); i++) {
            
            //Getting Date from the data point
            values = points.get(i).split(delimiter);
            
            date = getDate(values[0], timestampPattern, zoneId);
            prevDate=null;
            
            //First iteration
            if (i == 0) {
                
                currentTimestamp = date.atZone(zoneId).toEpochSecond()*1000;
                lastTimestamp = currentTimestamp;
            }
            else {
                currentTimestamp = date.atZone(zoneId).toEpochSecond()*1000;
            }
            
            while (lastTimestamp < currentTimestamp) {
                
                //process this non-occurring timestamp for all the data structures with demand = 0
                currentDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId);
                // The previous slot is found by stepping back one interval, which crosses midnight
                // correctly. For example, 00:00 on a Thursday gives 23:45 on Wednesday:
                // prevInterval is 95 with 15-minute buckets, and the previous day's daily slot is
                // used.
                prevDate = currentDate.minusMinutes(aggregationInterval);
                
                day = currentDate.getDayOfMonth()-1;
                prevDay = prevDate.getDayOfMonth()-1;
                hour = currentDate.getHour();
                prevHour = prevDate.getHour();
                minute = currentDate.getMinute();
                prevMinute = prevDate.getMinute();
                dayOfWeek = currentDate.getDayOfWeek();
                prevDayOfWeek = prevDate.getDayOfWeek();
                
                interval = (hour * 60 + minute)/aggregationInterval;
                prevInterval = (prevHour * 60 + prevMinute)/aggregationInterval;
                
                
                // Closing happens before the current slot's update. With a 1440-minute interval,
                // prevInterval and interval are both 0, so the same averager is closed and then
                // updated.
                if (intervalEM[prevInterval]!=null)
                    if (intervalEM[prevInterval].isUpdated() == false)
                        intervalEM[prevInterval].updateEMA();
                if (intervalEM[interval] == null)
                    intervalEM[interval] = new EMAverage(2*noOfPoints, noOfStds, 0, 
                            Period.INTERVAL);
                
                else
                    intervalEM[interval].updateEMA(0);
                
                
                dayIndex = ((day/7)*7) + dayOfWeek.getValue() - 1;
                // Example with 15-minute buckets: daily slot 16 at 14:37 (interval 58) gives 16*96
                // + 58 = 1594.
                intervalOfDayIndex = dayIndex*noOfInterval + interval ;
                prevDayIndex = ((prevDay/7)*7) + prevDayOfWeek.getValue() - 1;
                prevIntervalOfDayIndex = prevDayIndex*noOfInterval + prevInterval ;
                
                
                if (dailyEM[prevIntervalOfDayIndex]!=null)
                    if (dailyEM[prevIntervalOfDayIndex].isUpdated() == false)
                        dailyEM[prevIntervalOfDayIndex].updateEMA();
                if (dailyEM[intervalOfDayIndex] == null)
                    dailyEM[intervalOfDayIndex] = new EMAverage(noOfPoints, noOfStds, 0, 
                            Period.DAILY);
                
                else
                    dailyEM[intervalOfDayIndex].updateEMA(0);
                
                // The weekday index runs from Monday 0 to Sunday 6. Wednesday at interval 58 gives
                // 2*96 + 58 = 250.
                intervalOfDayOfWeek = (dayOfWeek.getValue()-1)*noOfInterval + interval ;
                prevIntervalOfDayOfWeek = (prevDayOfWeek.getValue()-1)*noOfInterval + prevInterval ;
                
                
                if (dayOfWeekEM[prevIntervalOfDayOfWeek]!=null)
                    if (dayOfWeekEM[prevIntervalOfDayOfWeek].isUpdated() == false)
                        dayOfWeekEM[prevIntervalOfDayOfWeek].updateEMA();
                if (dayOfWeekEM[intervalOfDayOfWeek] == null)
                    dayOfWeekEM[intervalOfDayOfWeek] = new EMAverage(noOfPoints, noOfStds, 0, 
                            Period.DAYOFWEEK);
                
                else
                    dayOfWeekEM[intervalOfDayOfWeek].updateEMA(0);
                
                
                lastTimestamp = lastTimestamp + aggregationStep;
            }
            
            //Processing actual points
            prevDate = date.minusMinutes(aggregationInterval);
            
            day = date.getDayOfMonth()-1;
            prevDay = prevDate.getDayOfMonth()-1;
            hour = date.getHour();
            prevHour=prevDate.getHour();
            minute = date.getMinute();
            prevMinute=prevDate.getMinute();
            dayOfWeek = date.getDayOfWeek();
            prevDayOfWeek = prevDate.getDayOfWeek();
         
            interval = (hour * 60 + minute)/aggregationInterval;
            prevInterval = (prevHour*60 + prevMinute)/aggregationInterval;
            
            
            // Real points follow the gap-step sequence with the parsed value: close the previous
            // slot, then create or update the current one.
            if (intervalEM[prevInterval]!=null)
                if (intervalEM[prevInterval].isUpdated() == false)
                    intervalEM[prevInterval].updateEMA();
            
            if (intervalEM[interval] == null)
                intervalEM[interval] = new EMAverage(2*noOfPoints, noOfStds,  
                        Double.parseDouble(values[1]), Period.INTERVAL);
            else
                intervalEM[interval].updateEMA(Double.parseDouble(values[1]));
            
            
            dayIndex = ((day/7)*7) + dayOfWeek.getValue() - 1;
            intervalOfDayIndex = dayIndex*noOfInterval + interval ;
            prevDayIndex = ((prevDay/7)*7) + prevDayOfWeek.getValue() - 1;
            prevIntervalOfDayIndex = prevDayIndex*noOfInterval + prevInterval ;
            
            
            if (dailyEM[prevIntervalOfDayIndex]!=null)
                if (dailyEM[prevIntervalOfDayIndex].isUpdated() == false)
                    dailyEM[prevIntervalOfDayIndex].updateEMA();
            
            if (dailyEM[intervalOfDayIndex] == null)
                dailyEM[intervalOfDayIndex] = new EMAverage(noOfPoints, noOfStds, 
                        Double.parseDouble(values[1]), Period.DAILY);
            else
                dailyEM[intervalOfDayIndex].updateEMA(Double.parseDouble(values[1]));
            
            
            intervalOfDayOfWeek = (dayOfWeek.getValue()-1)*noOfInterval + interval ;
            prevIntervalOfDayOfWeek = (prevDayOfWeek.getValue()-1)*noOfInterval + prevInterval ;
            
            
            if (dayOfWeekEM[prevIntervalOfDayOfWeek]!=null)
                if (dayOfWeekEM[prevIntervalOfDayOfWeek].isUpdated() == false)
                    dayOfWeekEM[prevIntervalOfDayOfWeek].updateEMA();
            
            if (dayOfWeekEM[intervalOfDayOfWeek] == null)
                dayOfWeekEM[intervalOfDayOfWeek] = new EMAverage(noOfPoints, noOfStds, 
                        Double.parseDouble(values[1]), Period.DAYOFWEEK);
            else
                dayOfWeekEM[intervalOfDayOfWeek].updateEMA(Double.parseDouble(values[1]));
            
            lastTimestamp = currentTimestamp + aggregationStep;
            
        }
        
        //Creating arrays for the data structures in the model

        for (int i=0; i < dailyEM.length; i++) {
            
            // Unfed slots get average 0, variance -1 and isUpdated true. The true flag stops
            // processTimestamp from trying to close a slot that never held data.
            if (dailyEM[i] != null) {
                
                dailyEMA[i] = dailyEM[i].getExpMovingAverage();
                dailyVariance[i] = dailyEM[i].getExpMovingVariance();
                dailyAggregate[i] = dailyEM[i].getAggregate();
                dailyIsUpdated[i] = dailyEM[i].isUpdated();
            }
            else {
                dailyEMA[i] = 0;
                dailyVariance[i] = -1;
                dailyIsUpdated[i] = true;
            }
        }

        for (int i=0; i < intervalEM.length; i++) {
            
            if (intervalEM[i] != null) {
                
                intervalEMA[i] = intervalEM[i].getExpMovingAverage();
                intervalVariance[i] = intervalEM[i].getExpMovingVariance();
                intervalAggregate[i] = intervalEM[i].getAggregate();
                intervalIsUpdated[i] = intervalEM[i].isUpdated();
            }
            else {
                intervalEMA[i] = 0;
                intervalVariance[i] = -1;
                intervalIsUpdated[i] = true;
            }
        }
        
        
        for (int i=0; i < dayOfWeekEM.length; i++) {
            
            if (dayOfWeekEM[i] != null) {
                
                dayOfWeekEMA[i] = dayOfWeekEM[i].getExpMovingAverage();
                dayOfWeekVariance[i] = dayOfWeekEM[i].getExpMovingVariance();
                dayOfWeekAggregate[i] = dayOfWeekEM[i].getAggregate();
                dayOfWeekIsUpdated[i] = dayOfWeekEM[i].isUpdated();
            }
            else {
                dayOfWeekEMA[i] = 0;
                dayOfWeekVariance[i] = -1;
                dayOfWeekIsUpdated[i] = true;
            }
        }
        
        //Creating EMA model
        model.setDailyEMA(dailyEMA);
        model.setDailyVariance(dailyVariance);
        model.setDailyAggregate(dailyAggregate);
        model.setDailyIsUpdated(dailyIsUpdated);
        
        model.setIntervalEMA(intervalEMA);
        model.setIntervalVariance(intervalVariance);
        model.setIntervalAggregate(intervalAggregate);
        model.setIntervalIsUpdated(intervalIsUpdated);
        
        model.setDayOfWeekEMA(dayOfWeekEMA);
        model.setDayOfWeekVariance(dayOfWeekVariance);
        model.setDayOfWeekAggregate(dayOfWeekAggregate);
        model.setDayOfWeekIsUpdated(dayOfWeekIsUpdated);
        return model;
    }
    
    /**
     * Feeds one value into an EMAIntervalModel and returns the anomalies found by closing the
     * previous interval. At each level, the slot one interval before the point is rebuilt and
     * closed with updateEMA() if its stored isUpdated flag is false. Only those calls yield
     * anomalies; updateEMA(value) on the current slot has its result ignored. State is written
     * back into the arrays obtained from the model's getters.
     */
    private static Map<Integer,Map<String,String>> processTimestamp(LocalDateTime point, double value, int aggregationInterval, 
            int noOfPoints, int noOfStds, EMAIntervalModel model) throws MLException {
        
        //Model consists of EMA values, variance, aggregate and isUpdated
        double[] dailyEMA = model.getDailyEMA();
        double[] dailyVariance = model.getDailyVariance();
        double[] dailyAggregate = model.getDailyAggregate();
        boolean[] dailyIsUpdated = model.getDailyIsUpdated();
        
        double[] intervalEMA = model.getIntervalEMA();
        double[] intervalVariance = model.getIntervalVariance();
        double[] intervalAggregate = model.getIntervalAggregate();
        boolean[] intervalIsUpdated = model.getIntervalIsUpdated();
        
        double[] dayOfWeekEMA = model.getDayOfWeekEMA();
        double[] dayOfWeekVariance = model.getDayOfWeekVariance();
        double[] dayOfWeekAggregate = model.getDayOfWeekAggregate();
        boolean[] dayOfWeekIsUpdated = model.getDayOfWeekIsUpdated();
        //Exceptions
        if (point == null)
            throw new MLException(StatusCode.BAD_REQUEST,"Data Point is null!!", null);
        
        if (aggregationInterval <= 0)
            throw new MLException(StatusCode.BAD_REQUEST,"Aggregation Interval must be > 0", null);
        
        // This value must equal the one used when the model's arrays were sized, so
        // aggregationInterval must be the training value. Otherwise daily and weekday indexes land
        // on other slots.
        int noOfInterval = 1440/aggregationInterval;
        
        int day = -1;
        int prevDay = -1;
        int hour = -1;
        int prevHour = -1;
        int minute = -1;
        int prevMinute = -1;
        
        int dayIndex = -1;
        int prevDayIndex = -1;
        int intervalOfDayIndex = -1;
        int prevIntervalOfDayIndex = -1;
        
        int intervalOfDayOfWeek = -1;
        int prevIntervalOfDayOfWeek = -1;
        
        DayOfWeek dayOfWeek = null;
        DayOfWeek prevDayOfWeek = null;
        
        LocalDateTime prevDate = point.minusMinutes(aggregationInterval);
        day = point.getDayOfMonth()-1;
        prevDay = prevDate.getDayOfMonth()-1;
        hour = point.getHour();
        prevHour = prevDate.getHour();
        minute = point.getMinute();
        prevMinute = prevDate.getMinute();
        dayOfWeek = point.getDayOfWeek();
        prevDayOfWeek = prevDate.getDayOfWeek();
        
        int interval = (hour * 60 + minute)/aggregationInterval;
        int prevInterval = (prevHour * 60 + prevMinute)/aggregationInterval;
        
        Map<String,String> intervalAnomaly=null;
        
        // The closed slot's state is written back before the current slot is rebuilt. This matters
        // when both indexes coincide, as with a single 1440-minute interval.
        if(intervalIsUpdated[prevInterval] == false) {
            EMAverage prevIntervalEM = new EMAverage(2*noOfPoints, noOfStds, 
                intervalEMA[prevInterval], intervalVariance[prevInterval], Period.INTERVAL, 
                intervalIsUpdated[prevInterval], intervalAggregate[prevInterval]);
            intervalAnomaly = prevIntervalEM.updateEMA();
            intervalEMA[prevInterval] = prevIntervalEM.getExpMovingAverage();
            intervalVariance[prevInterval] = prevIntervalEM.getExpMovingVariance();
            intervalAggregate[prevInterval] = prevIntervalEM.getAggregate();
            intervalIsUpdated[prevInterval] = prevIntervalEM.isUpdated();
        }
        
        EMAverage currIntervalEM = new EMAverage(2*noOfPoints, noOfStds,
                intervalEMA[interval], intervalVariance[interval], EMAParameters.Period.INTERVAL, 
                intervalIsUpdated[interval], intervalAggregate[interval]);
        
        // The return value is ignored, because anomalies are reported only when a slot is closed.
        currIntervalEM.updateEMA(value);
        
        dayIndex = ((day/7)*7) + dayOfWeek.getValue() - 1;
        intervalOfDayIndex = dayIndex*noOfInterval + interval;
        prevDayIndex = ((prevDay/7)*7) + prevDayOfWeek.getValue() - 1;
        prevIntervalOfDayIndex = prevDayIndex*noOfInterval + prevInterval;
        
        Map<String,String> dailyAnomaly=null;
        
        // The daily level follows the same close-then-update order. prevDayIndex comes from
        // prevDate, so at a midnight crossing it is the previous day's slot.
        if(dailyIsUpdated[prevIntervalOfDayIndex] == false) {
            EMAverage prevDailyEM = new EMAverage(noOfPoints, noOfStds, 
                dailyEMA[prevIntervalOfDayIndex], dailyVariance[prevIntervalOfDayIndex], Period.DAILY, 
                dailyIsUpdated[prevIntervalOfDayIndex], dailyAggregate[prevIntervalOfDayIndex]);
            dailyAnomaly = prevDailyEM.updateEMA();
            dailyEMA[prevIntervalOfDayIndex] = prevDailyEM.getExpMovingAverage();
            dailyVariance[prevIntervalOfDayIndex] = prevDailyEM.getExpMovingVariance();
            dailyAggregate[prevIntervalOfDayIndex] = prevDailyEM.getAggregate();
            dailyIsUpdated[prevIntervalOfDayIndex] = prevDailyEM.isUpdated();
        }
        
        
        EMAverage currDailyEM = new EMAverage(noOfPoints, noOfStds,
                dailyEMA[intervalOfDayIndex], dailyVariance[intervalOfDayIndex], EMAParameters.Period.DAILY, 
                dailyIsUpdated[intervalOfDayIndex], dailyAggregate[intervalOfDayIndex]);
        
        currDailyEM.updateEMA(value);
        
        intervalOfDayOfWeek = (dayOfWeek.getValue()-1)*noOfInterval + interval;
        prevIntervalOfDayOfWeek = (prevDayOfWeek.getValue()-1)*noOfInterval + prevInterval;
        
        Map<String,String> dayOfWeekAnomaly=null;
        
        if(dayOfWeekIsUpdated[prevIntervalOfDayOfWeek] == false) {
            EMAverage prevDayOfWeekEM = new EMAverage(noOfPoints, noOfStds, 
                dayOfWeekEMA[prevIntervalOfDayOfWeek], dayOfWeekVariance[prevIntervalOfDayOfWeek], Period.DAYOFWEEK, 
                dayOfWeekIsUpdated[prevIntervalOfDayOfWeek], dayOfWeekAggregate[prevIntervalOfDayOfWeek]);
            dayOfWeekAnomaly = prevDayOfWeekEM.updateEMA();
            dayOfWeekEMA[prevIntervalOfDayOfWeek] = prevDayOfWeekEM.getExpMovingAverage();
            dayOfWeekVariance[prevIntervalOfDayOfWeek] = prevDayOfWeekEM.getExpMovingVariance();
            dayOfWeekAggregate[prevIntervalOfDayOfWeek] = prevDayOfWeekEM.getAggregate();
            dayOfWeekIsUpdated[prevIntervalOfDayOfWeek] = prevDayOfWeekEM.isUpdated();
        }
        
        EMAverage dayOfWeekEM = new EMAverage(noOfPoints, noOfStds,
                dayOfWeekEMA[intervalOfDayOfWeek], dayOfWeekVariance[intervalOfDayOfWeek], EMAParameters.Period.DAYOFWEEK, 
                dayOfWeekIsUpdated[intervalOfDayOfWeek], dayOfWeekAggregate[intervalOfDayOfWeek]);
        dayOfWeekEM.updateEMA(value);
        
        //Updating the model
        dailyEMA[intervalOfDayIndex] = currDailyEM.getExpMovingAverage();
        dailyVariance[intervalOfDayIndex] = currDailyEM.getExpMovingVariance();
        dailyAggregate[intervalOfDayIndex] = currDailyEM.getAggregate();
        dailyIsUpdated[intervalOfDayIndex] = currDailyEM.isUpdated();
        
        intervalEMA[interval] = currIntervalEM.getExpMovingAverage();
        intervalVariance[interval] = currIntervalEM.getExpMovingVariance();
        intervalAggregate[interval] = currIntervalEM.getAggregate();
        intervalIsUpdated[interval] = currIntervalEM.isUpdated();
        
        dayOfWeekEMA[intervalOfDayOfWeek] = dayOfWeekEM.getExpMovingAverage();
        dayOfWeekVariance[intervalOfDayOfWeek] = dayOfWeekEM.getExpMovingVariance();
        dayOfWeekAggregate[intervalOfDayOfWeek] = dayOfWeekEM.getAggregate();
        dayOfWeekIsUpdated[intervalOfDayOfWeek] = dayOfWeekEM.isUpdated();
        // Each anomaly is labelled with the closed interval and the calendar date of prevDate. For
        // a point at 00:00 with 15-minute buckets, INTERVAL is "95" and DAY is the previous day's
        // date. Daily labels add the slot index, and weekday labels add the weekday name.
        if(intervalAnomaly!=null) {
            intervalAnomaly.put("INTERVAL", Integer.toString(prevInterval));
            intervalAnomaly.put("DAY", prevDate.toLocalDate().toString());
        }
        if(dailyAnomaly!=null) {
            dailyAnomaly.put("INTERVAL", prevInterval + "," + prevDayIndex);
            dailyAnomaly.put("DAY", prevDate.toLocalDate().toString());
        }
        if(dayOfWeekAnomaly!=null) {
            dayOfWeekAnomaly.put("INTERVAL", prevInterval + "," + prevDayOfWeek.toString());
            dayOfWeekAnomaly.put("DAY", prevDate.toLocalDate().toString());
        }
        // Creating the anomalies map
        Map<Integer,Map<String,String>> anomalies = null;
		
        //Checking for anomaly
        if (dailyAnomaly!=null || intervalAnomaly!=null || dayOfWeekAnomaly!=null) {
            
            // Keys 1, 2 and 3 hold the interval, daily and weekday anomalies; entries for levels
            // that did not flag are null.
            anomalies = new HashMap<>();
            anomalies.put(1, intervalAnomaly);
            anomalies.put(2, dailyAnomaly);
            anomalies.put(3, dayOfWeekAnomaly);
        }
        
        return anomalies;
        
    }
    
    /**
     * Turns per-user lines into one averaged value per bucket, then trains an EMAModel on those
     * values. Lines are grouped into buckets that end at aggregation boundaries, and within a
     * bucket each user's counts are summed. When a line reaches the next boundary, the integer
     * mean of those sums becomes a synthetic line. The last, still-open bucket is not emitted; its
     * totals are stored as the model's user aggregate.
     */
    public static EMAModel processTimestamps(List<String> points, List<String> users,
            String delimiter, int aggregationInterval, int noOfPoints, int noOfStds, 
            String timestampPattern, ZoneId zoneId) throws MLException {
        
        //Exceptions
        if (points == null)
            throw new MLException(StatusCode.BAD_REQUEST, "Data List is null!!", null);
        
        if (users == null)
            throw new MLException(StatusCode.BAD_REQUEST, "User List is null!!", null);
        
        // The two lists are read in parallel by index.
        if (points.size() != users.size())
            throw new MLException(StatusCode.BAD_REQUEST, "User List is not equal in size to data list!!", null);
        
        if (aggregationInterval <= 0)
            throw new MLException(StatusCode.BAD_REQUEST, "Aggregation Interval must be > 0", null);

        if (1440%aggregationInterval != 0)
            throw new MLException(StatusCode.BAD_REQUEST, "Aggregation Interval must be a proper divisor of 1440", null);
        
        // Creates aggregated list from points and usernames
        List<String> aggregatedPoints = new ArrayList<>();
        Map<String, Integer> userAggregatedCount = new HashMap<>();
        
        long lastTimestamp = 0;
        LocalDateTime firstDate=null;
        LocalDateTime date=null;
        String currentUser = null;
        int sum=0;
        int avg=0;
        int count=0;
        String[] values;

        for (int i=0; i<points.size();i++) {
            values = points.get(i).split(delimiter);
            // Get timestamp
            date = getDate(values[0], timestampPattern, zoneId);
            if (i==0 || !date.isBefore(firstDate)) {
                if (i!=0) {
                    sum = 0;
                    for (String user : userAggregatedCount.keySet()) {
                        sum += userAggregatedCount.get(user);
                    }
                    // A line that skips several boundaries still emits one synthetic line. The
                    // buckets in between are zero-filled later by the gap steps of
                    // processTimestamps.
                    avg = sum / userAggregatedCount.size();
                    // The synthetic point sits one minute before the boundary and is written as
                    // epoch milliseconds, so it falls into the closed bucket. It is written with a
                    // plain comma, since the delimiter is a regex that may hold escapes.
                    lastTimestamp = firstDate.minusMinutes(1).atZone(zoneId).toEpochSecond()*1000;
                    aggregatedPoints.add(lastTimestamp+","+avg);
                }
                
                firstDate = getFirstDateOfNextInterval(date, aggregationInterval);
                userAggregatedCount.clear();
            }
            currentUser = users.get(i);
                
            // Counts must be integer text: Integer.parseInt throws NumberFormatException
            // otherwise, whereas the other model types parse doubles.
            count = Integer.parseInt(values[1]);
            if (userAggregatedCount.containsKey(currentUser)) {
                count += userAggregatedCount.get(currentUser);
            }
            userAggregatedCount.put(currentUser, count);
        }

        // The synthetic points hold epoch milliseconds and a comma, so they are read with a null
        // pattern and a comma delimiter.
        EMAModel model  = processTimestamps(aggregatedPoints, ",", aggregationInterval,
                noOfPoints, noOfStds, null, zoneId);
        // The open bucket's totals are kept so that runModel and updateModel with users can
        // continue that bucket.
        model.setUserAggregate(userAggregatedCount);
        return model;
    }
    
    /**
     * Feeds one value into the interval baseline of an EMAModel only. It rebuilds the averager
     * from stored state and writes the result back into the model's arrays. Returns that level's
     * anomaly map or null; the user-based callers above ignore it.
     */
    private static Map<String,String> processTimestamp(EMAModel model, LocalDateTime point, double value, int aggregationInterval, 
            int noOfPoints, int noOfStds) throws MLException {
        
        double[] intervalEMA = model.getIntervalEMA();
        double[] intervalVariance = model.getIntervalVariance();
        double[] intervalAggregate = model.getIntervalAggregate();
        int[] intervalLatestPeriod = model.getIntervalLatestPeriod();
                
        if (point == null)
            throw new MLException(StatusCode.BAD_REQUEST,"Data Point is null!!", null);
        
        if (aggregationInterval <= 0)
            throw new MLException(StatusCode.BAD_REQUEST,"Aggregation Interval must be > 0", null);
        
        int day = -1;
        int hour = -1;
        int minute = -1;
        
        day = point.getDayOfMonth()-1;
        hour = point.getHour();
        minute = point.getMinute();
        
        // Callers pass the boundary minus one minute, so the index resolves to the bucket just
        // closed. For example, 10:14 with 15-minute buckets gives 614/15 = 40.
        int interval = (hour * 60 + minute)/aggregationInterval;
        
        ExponentialMovingAverage intervalEM = new ExponentialMovingAverage(2*noOfPoints, noOfStds,
                intervalEMA[interval], intervalVariance[interval], EMAParameters.Period.INTERVAL, 
                intervalLatestPeriod[interval], intervalAggregate[interval]);
        
        Map<String,String> intervalAnomaly = intervalEM.updateEMA(value, day+1);
        
        intervalEMA[interval] = intervalEM.getExpMovingAverage();
        intervalVariance[interval] = intervalEM.getExpMovingVariance();
        intervalAggregate[interval] = intervalEM.getAggregate();
        intervalLatestPeriod[interval] = intervalEM.getLatestPeriod();
        
        return intervalAnomaly;
    }
    
    /**
     * Returns AVERAGE, VARIANCE and THRESHOLD for one slot of one level: a month 0-11, a daily
     * slot 0-34 or an interval index. THRESHOLD is the average plus noOfStds standard deviations;
     * average 10, variance 4 and noOfStds 3 give 10 + 3*2 = 16. A slot never fed (variance -1)
     * gives NaN. DAYOFWEEK throws, and an index outside the level's array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Map<String, Double> getThreshold(Period periodType, int period, int noOfStds, 
            EMAModel model) throws MLException {
        
        double average = 0;
        double variance = 0;
        double threshold = 0;
        
        //Getting average and variance for the period type and period
        switch(periodType) {
            
            case MONTHLY:
                average = model.getMonthlyEMA()[period];
                variance = model.getMonthlyVariance()[period];
                break;
                
            case DAILY:
                average = model.getDailyEMA()[period];
                variance = model.getDailyVariance()[period];
                break;
                
            case INTERVAL:
                average = model.getIntervalEMA()[period];
                variance = model.getIntervalVariance()[period];
                break;
                
            default:
                throw new MLException(StatusCode.BAD_REQUEST, "Period Type is not valid", null);
        }
        
        Map<String, Double> map = new HashMap<>();
        map.put("AVERAGE", average);
        map.put("VARIANCE", variance);
        
        if (variance != -1)
            threshold = average + noOfStds*Math.sqrt(variance) ;
        else
            threshold = Double.NaN;
        
        map.put("THRESHOLD", threshold);
        
        return map;
    }
    
    /**
     * Computes per-slot thresholds for a whole level. Unlike getThreshold, it gives -1 rather than
     * NaN for unfed slots. The AVERAGE and VARIANCE entries are the arrays obtained from the
     * model, placed in the map as they are.
     */
    public static Map<String, double[]> getThresholds(Period periodType, int noOfStds, EMAModel model) throws MLException {
        
        double[] average;
        double[] variance;
        
        //Getting average and variance for the period type 
        switch (periodType) {
            
            case MONTHLY:
                average =  model.getMonthlyEMA();
                variance = model.getMonthlyVariance();
                break;
                
            case DAILY:
                average = model.getDailyEMA();
                variance = model.getDailyVariance();
                break;
                
            case INTERVAL:
                average = model.getIntervalEMA();
                variance = model.getIntervalVariance();
                break;
                
            default:
                throw new MLException(StatusCode.BAD_REQUEST, "Period Type is not valid", null);
        }
        
        Map<String, double[]> map = new HashMap<>();
        map.put("AVERAGE", average);
        map.put("VARIANCE", variance);
        
        double[] threshold = new double[average.length];
        
        for (int i=0; i < threshold.length; i++) {
            
            if (variance[i] != -1)
                threshold[i] = average[i] + noOfStds*Math.sqrt(variance[i]);
            else
                threshold[i] = -1;
        }
        map.put("THRESHOLD", threshold);
        
        return map;
    }
    
    /**
     * Single-slot lookup for the interval model, returning UPPERTHRESHOLD and LOWERTHRESHOLD at
     * average ± noOfStds standard deviations; 10 ± 3*2 gives 16 and 4. Both are NaN for an unfed
     * slot. Daily indexes are dayIndex*noOfInterval + interval, and weekday indexes are
     * weekday*noOfInterval + interval. MONTHLY throws.
     */
    public  static Map<String, Double> getThreshold(Period periodType, int period, int noOfStds, 
            EMAIntervalModel emaIntervalModel) throws Exception {
        
        double average = 0;
        double variance = 0;
        double lowerThreshold = 0;
        switch(periodType) {
            case DAILY:
                average = emaIntervalModel.getDailyEMA()[period];
                variance = emaIntervalModel.getDailyVariance()[period];
                break;
            case INTERVAL:
                average = emaIntervalModel.getIntervalEMA()[period];
                variance = emaIntervalModel.getIntervalVariance()[period];
                break;
            case DAYOFWEEK:
                average = emaIntervalModel.getDayOfWeekEMA()[period];
                variance = emaIntervalModel.getDayOfWeekVariance()[period];
                break;
            default:
                throw new MLException(StatusCode.BAD_REQUEST, "Period Type is not valid", null);
        }
        
        Map<String, Double> map = new HashMap<>();
        map.put("AVERAGE", average);
        map.put("VARIANCE", variance);
        double threshold;
        if (variance != -1) {
            threshold = average + noOfStds*Math.sqrt(variance) ;
            lowerThreshold = average - noOfStds*Math.sqrt(variance);
        }
        else {
            threshold = Double.NaN;
            lowerThreshold = Double.NaN;
        }
        
        map.put("UPPERTHRESHOLD", threshold);
        map.put("LOWERTHRESHOLD", lowerThreshold);
        return map;
    }
    
    /**
     * Whole-level version of the lookup above; unfed slots get NaN in both arrays. The lower
     * threshold is negative whenever the spread exceeds the average.
     */
    public static Map<String, double[]> getThresholds(Period periodType, int noOfStds, 
            EMAIntervalModel emaIntervalModel) throws MLException {
        
        double[] average;
        double[] variance;
        switch (periodType) {
            case DAILY:
                average = emaIntervalModel.getDailyEMA();
                variance = emaIntervalModel.getDailyVariance();
                break;
            case INTERVAL:
                average = emaIntervalModel.getIntervalEMA();
                variance = emaIntervalModel.getIntervalVariance();
                break;
            case DAYOFWEEK:
                average = emaIntervalModel.getDayOfWeekEMA();
                variance = emaIntervalModel.getDayOfWeekVariance();
                break;
            default:
                throw new MLException(StatusCode.BAD_REQUEST, "Period Type is not valid", null);
        }
        
        Map<String, double[]> map = new HashMap<>();
        map.put("AVERAGE", average);
        map.put("VARIANCE", variance);
        
        double[] threshold = new double[average.length];
        
        for (int i=0; i < threshold.length; i++) {
            if (variance[i] != -1)
                threshold[i] = average[i] + noOfStds*Math.sqrt(variance[i]);
            else
                threshold[i] = Double.NaN;
        }
        
        double[] lowerThreshold = new double[average.length];
        
        for (int i=0; i < lowerThreshold.length; i++) {
            if (variance[i] != -1)
                lowerThreshold[i] = average[i] - noOfStds*Math.sqrt(variance[i]);
            else
                lowerThreshold[i] = Double.NaN;
        }
        map.put("UPPERTHRESHOLD", threshold);
        map.put("LOWERTHRESHOLD", lowerThreshold);
        return map;
    }
    
    /**
     * Parses a timestamp field. With a pattern, the field is parsed as local date-time text that
     * must carry both date and time fields, and zoneId is not used. With a null pattern, the field
     * must be epoch milliseconds, which are converted to local time in zoneId. Parse failures
     * surface as the unchecked DateTimeParseException or NumberFormatException, not as
     * MLException.
     */
    public static LocalDateTime getDate(String point, String timestampPattern, ZoneId zoneId) throws MLException {
        
        //Throwing exception if data point == null
        if (point == null)
            throw new MLException(StatusCode.BAD_REQUEST, "Data point is null!!", null);
        
        //Checking timestamp pattern
        DateTimeFormatter formatter = null;
        
        if (timestampPattern != null) {
            formatter = DateTimeFormatter.ofPattern(timestampPattern);
        }
        
        LocalDateTime date = null;
        
        if (formatter != null) {
            date = LocalDateTime.parse(point, formatter);
        }
        else {
            date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(point)), zoneId);
        }
        
        return date;
    }

    /**
     * Returns the next bucket boundary strictly after date, with seconds and nanos cleared.
     * Example with 15-minute buckets: 10:07:30 gives 607 % 15 = 7, so 8 minutes are left, giving
     * 10:15:30 and then 10:15:00. A date exactly on 10:15:00 has 15 minutes left and gives 10:30.
     * Boundaries repeat at the same times each day only when the interval divides 1440, and
     * plusMinutes carries across midnight.
     */
    private static LocalDateTime getFirstDateOfNextInterval(LocalDateTime date, int aggregationInterval) 
            throws MLException {
        
        LocalDateTime firstDate = null;
        
        int minute = -1, hour = -1, second = -1, nano = -1, minutesLeft = -1;
        minute = date.getMinute();
        hour = date.getHour();
        second = date.getSecond();
        nano = date.getNano();
        minutesLeft = aggregationInterval - 
                ((hour*60 + minute)%aggregationInterval);
        firstDate = date.plusMinutes(minutesLeft);
        return firstDate.minusSeconds(second).minusNanos(nano);
    }
}
