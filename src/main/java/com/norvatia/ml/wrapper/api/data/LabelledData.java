/*
 * Parses comma-separated numeric rows into training features with targets, and parses query rows
 * into feature vectors. In a training row the first number is the target and the rest are
 * features, while query rows are all features. Input can come from file paths, string lists,
 * ready-built lists or a request JSON; the JSON constructor validates input keys and dispatches on
 * the method. When training and query rows are given together, each query row must match the
 * feature width of the first training row. toJSON returns an empty object, and persisting and
 * appending parent data do nothing.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelledData extends Data 
{
    /**
     * Training rows without their first column, one list per row, appended in input order and kept
     * aligned by index with target.
     */
    private ArrayList<ArrayList<Double>> features = new ArrayList<ArrayList<Double>>();

    /**
     * First column of each training row; target.get(i) belongs to features.get(i).
     */
    private ArrayList<Double> target = new ArrayList<Double>();

    /**
     * Parsed query rows; their width is checked against training only when both are loaded by the
     * two-input constructors.
     */
    private ArrayList<ArrayList<Double>> queryPoints = new ArrayList<ArrayList<Double>>();

    public LabelledData() 
    {

    }

    public LabelledData(String trainFilePath, String queryFilePath) throws MLException 
    {
        // Which path is null selects the input to parse. When both are given, training is parsed
        // first so that its first row's width can check the query rows.
        if (trainFilePath != null && queryFilePath == null) 
        {
            featuresTargetSplitter(trainFilePath);
        } 
        
        else if (trainFilePath == null && queryFilePath != null) 
        {
            queryFileSetter(queryFilePath);
        }
        
        else {
            featuresTargetSplitter(trainFilePath);
            // The width comes from the first feature row, so training must be non-empty here,
            // which featuresTargetSplitter has already enforced.
            queryFileSetter(queryFilePath, (getFeatures().get(0)).size());
        }

    }

    public LabelledData(List<String> trainPoints, List<String> queryPoints) throws MLException 
    {
        // Both lists must be non-null. When both are empty the last branch runs, and the training
        // check rejects the empty list.
        if (!trainPoints.isEmpty() && queryPoints.isEmpty()) 
        {
            featuresTargetSplitter(trainPoints);
        }
        
        else if (trainPoints.isEmpty() && !queryPoints.isEmpty())
        {
            queryFileSetter(queryPoints);
        }
        
        else {
            featuresTargetSplitter(trainPoints);
            queryFileSetter(queryPoints, (getFeatures().get(0)).size());
        }
    }

    public LabelledData(ArrayList<ArrayList<Double>> features, ArrayList<Double> target,
                    ArrayList<ArrayList<Double>> queryPoints) throws MLException 
    {
        this.features = features;
        this.target = target;
        // The lists are kept as given, not copied, so later changes by the caller show here.
        this.queryPoints = queryPoints;

        // Only features must be non-empty; target and queryPoints are not checked, so a query-only
        // object cannot be built this way.
        checkBasics();
    }

    private void featuresTargetSplitter(String filepath) throws MLException 
    {
        featuresTargetSplitter(FileUtils.convertFileToList(filepath));
    }

    private void featuresTargetSplitter(List<String> data) throws MLException 
    {
        checkBasics(data);

        // check for size
        int dataSize = data.size();
        // Every row must split into as many comma-separated fields as the first. Example: "5, 1.2,
        // 3.4" gives 3, and a row "5, 1.2" gives 2 and is rejected before any parsing.
        // String.split drops trailing empty fields, so "5,1.2," also counts 2.
        int nCols = data.get(0).split(",").length;
        
        for (int eachString = 0; eachString < dataSize; eachString++) 
        {
            if (nCols != data.get(eachString).split(",").length) {
                throw new MLException(StatusCode.BAD_REQUEST,
                                "Some feature values are empty or size does not match with 1st feature row.", null);
            }
        }

        int eachLine = 0;
        
        while (eachLine < dataSize) 
        {
            // Each field is trimmed and parsed with Double.valueOf, so "5, 1.2, 3.4" becomes [5.0,
            // 1.2, 3.4]. Any non-numeric field, including an empty middle field, throws and ends
            // in a BAD_REQUEST.
            try {
                // Converting to double
                ArrayList<Double> eachRow = (ArrayList<Double>) Arrays.stream(data.get(eachLine).split(",")).map(String::trim)
                                .mapToDouble(Double::valueOf).boxed().collect(Collectors.toList());

                // Adding target
                target.add(eachRow.remove(0));

                // adding features
                features.add(eachRow);
                // Removing index 0 leaves the features, so here target gains 5.0 and features
                // gains [1.2, 3.4]. Rows before a failing row stay added.
                eachLine++;
            } 
            
            catch (Exception e) {
                throw new MLException(StatusCode.BAD_REQUEST, "Cannot parse the data to double. ", e);
            }
        }
    }

    private void queryFileSetter(String queryFilePath) throws MLException 
    {
        queryFileSetter(FileUtils.convertFileToList(queryFilePath));
    }

    /**
     * Used when no training width is known, so query rows may differ in width; a null or empty
     * list is rejected first.
     */
    private void queryFileSetter(List<String> queryPoints) throws MLException 
    {
        queryCheckBasics(queryPoints);

        int querySize = queryPoints.size();
        int eachQueryPoint = 0;

        while (eachQueryPoint < querySize) 
        {
            try {
                // Converting to double
                ArrayList<Double> eachRow = (ArrayList<Double>) Arrays.stream(queryPoints.get(eachQueryPoint).split(",")).map(String::trim)
                                .mapToDouble(Double::valueOf).boxed().collect(Collectors.toList());

                // adding query points
                this.queryPoints.add(eachRow);
                eachQueryPoint++;
            } 
            
            catch (Exception e) {
                throw new MLException(StatusCode.BAD_REQUEST, "Cannot parse the query data points to double. ", e);
            }
        }

    }

    private void queryFileSetter(String queryFilePath, int trainFeatureSize) throws MLException 
    {
        queryFileSetter(FileUtils.convertFileToList(queryFilePath), trainFeatureSize);
    }

    /**
     * No emptiness check here, so an empty query list adds nothing. Each row must hold exactly
     * trainFeatureSize numbers, e.g. 2 when training rows held a target plus two features.
     */
    private void queryFileSetter(List<String> queryPoints, int trainFeatureSize) throws MLException 
    {
        int querySize = queryPoints.size();
        int eachQueryPoint = 0;

        while (eachQueryPoint < querySize) 
        {
            try {
                // Converting to double
                ArrayList<Double> eachRow = (ArrayList<Double>) Arrays.stream(queryPoints.get(eachQueryPoint).split(",")).map(String::trim)
                                .mapToDouble(Double::valueOf).boxed().collect(Collectors.toList());

                // This MLException is not caught below, since only NumberFormatException is, so it
                // reaches the caller unchanged.
                if (eachRow.size() != trainFeatureSize) {
                    throw new MLException(StatusCode.BAD_REQUEST,
                                    "Number of features in training does not match with Query Features.", null);
                }

                // adding query points
                this.queryPoints.add(eachRow);
                eachQueryPoint++;
            } 
            
            catch (NumberFormatException e) {
                throw new MLException(StatusCode.BAD_REQUEST, "Cannot parse the query data points to double. ", e);
            }
        }

    }

    public LabelledData(JSONObject dataJson) throws MLException 
    {
        Method method = dataJson.getEnum(Method.class, "method");

        checkMultipleDataInputs(method, dataJson.keySet());

        try {
            switch (method) {
            case TRAIN:
                getTrainData(dataJson);
                break;

            case QUERY:
                getQueryData(dataJson);
                break;

            case UPDATE:
                getUpdateData(dataJson);
                break;

            default:
                throw new MLException("Invalid method :" + method.name(), null);
            }
        }

        catch (JSONException jsone) {
            throw new MLException(StatusCode.BAD_REQUEST, "Input data is required", jsone);
        }
    }

    public void getTrainData(JSONObject dataJson) throws MLException 
    {
        // A file path takes precedence over an inline list, whose value is read as a string and
        // parsed as JSON array text. Any other case, trainEpisode alone included, is rejected.
        if (dataJson.has(Data.TRAIN_FILE)) {
            featuresTargetSplitter(dataJson.getString(Data.TRAIN_FILE));
        }

        else if (dataJson.has(Data.TRAIN_LIST)) {
            JSONArray array = new JSONArray(dataJson.getString(Data.TRAIN_LIST));
            featuresTargetSplitter(Utils.getListData(array));
        }

        else {
            throw new MLException(StatusCode.BAD_REQUEST, "Input data is required !", null);
        }
    }

    public void getUpdateData(JSONObject dataJson) throws MLException 
    {
        if (dataJson.has(Data.UPDATE_FILE)) {
            featuresTargetSplitter(dataJson.getString(Data.UPDATE_FILE));
        }

        else if (dataJson.has(Data.UPDATE_LIST)) {
            JSONArray array = new JSONArray(dataJson.getString(Data.UPDATE_LIST));
            featuresTargetSplitter(Utils.getListData(array));
        }

        else {
            throw new MLException(StatusCode.BAD_REQUEST, "Input data is required !", null);
        }
    }

    public void getQueryData(JSONObject dataJson) throws MLException 
    {
        // Only a query file or query list is accepted here, so queryValue or queryJSON requests
        // end in "Input data is required !". Rows are parsed without a width check because no
        // training data is loaded.
        if (dataJson.has(Data.QUERY_FILE)) {
            queryFileSetter(FileUtils.convertFileToList(dataJson.getString(Data.QUERY_FILE)));
        }

        else if (dataJson.has(Data.QUERY_LIST)) {
            JSONArray array = new JSONArray(dataJson.getString(Data.QUERY_LIST));
            queryFileSetter(Utils.getListData(array));
        }

        else {
            throw new MLException(StatusCode.BAD_REQUEST, "Input data is required !", null);
        }
    }

    /**
     * Checks the stored parsed features, whereas checkBasics(List) checks raw rows before parsing.
     */
    public void checkBasics() throws MLException 
    {
        if (this.getFeatures() == null || this.getFeatures().isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast one data point is mandatory ! ", null);
        }
    }

    public void queryCheckBasics() throws MLException 
    {
        if (this.getQueryPoints() == null || this.getQueryPoints().isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast one query point is mandatory ! ", null);
        }
    }

    public void checkBasics(List<String> trainList) throws MLException 
    {
        if (trainList == null || trainList.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast one data point is mandatory ! ", null);
        }
    }

    public void queryCheckBasics(List<String> queryList) throws MLException 
    {
        if (queryList == null || queryList.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast one query point is mandatory ! ", null);
        }
    }

    @Override
    public JSONObject toJSON() throws MLException 
    {
        return new JSONObject();
    }

    @Override
    public void persistInModelFolder(ModelKey modelKey) throws MLException 
    {
    }
    
    @Override
    public void appendParentData(ModelKey parentModelkey) throws MLException
    {
    }

    // Getters and Setters

    public ArrayList<ArrayList<Double>> getFeatures() 
    {
        return features;
    }

    public void setFeatures(ArrayList<ArrayList<Double>> features) 
    {
        this.features = features;
    }

    public ArrayList<Double> getTarget() 
    {
        return target;
    }

    public void setTarget(ArrayList<Double> target) 
    {
        this.target = target;
    }

    public ArrayList<ArrayList<Double>> getQueryPoints() 
    {
        return queryPoints;
    }

    public void setQueryPoints(ArrayList<ArrayList<Double>> queryPoints) 
    {
        this.queryPoints = queryPoints;
    }
}
