/*
 * Holds request data as a list of strings, filled from a file, from JSON array text or from a
 * single query value, depending on the request method. The JSON constructor first rejects
 * competing input keys through checkMultipleDataInputs, then dispatches to the train, update or
 * query reader. It turns any JSONException into a BAD_REQUEST error. persistInModelFolder writes
 * the list to the model's data file, while toJSON and appendParentData add nothing.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatFlexibleData extends Data 
{

    /**
     * Stays null when no recognised train or update key is present; checkBasics is what rejects a
     * null or empty list.
     */
    protected List<String> list = null;

    public FormatFlexibleData() 
    {
        
    }

    public FormatFlexibleData(String filePath) throws MLException 
    {
        setList(FileUtils.convertFileToList(filePath));
    }

    public FormatFlexibleData(List<String> list) 
    {
        setList(list);
    }

    public FormatFlexibleData(JSONObject dataJson) throws MLException
    {
        Method method = dataJson.getEnum(Method.class, "method");

        // Runs after method is read, because checkMultipleDataInputs removes "method" from the key
        // set it is given.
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
                // Reached only for Method values other than TRAIN, QUERY and UPDATE; this error
                // carries no BAD_REQUEST status.
                throw new MLException("Invalid method :" + method.name(), null);
            }
        }
        catch (JSONException jsone) {
            // A JSONException from reading or parsing a key's value, such as list text that is not
            // a JSON array, becomes a BAD_REQUEST.
            throw new MLException(StatusCode.BAD_REQUEST, "Input data is required", jsone);
        }

    }

    public void getTrainData(JSONObject dataJson) throws MLException
    {
        // A file path wins over an inline list. With neither key present the list is left
        // unchanged, so trainEpisode alone yields no data here.
        if (dataJson.has(Data.TRAIN_FILE)) {
            setList(FileUtils.convertFileToList(dataJson.getString(Data.TRAIN_FILE)));
        }

        else if (dataJson.has(Data.TRAIN_LIST)) {
            // The value is read with getString and parsed as JSON array text, so the request
            // carries the array as a string.
            JSONArray array = new JSONArray(dataJson.getString(Data.TRAIN_LIST));
            setList(Utils.getListData(array));
        }
    }

    public void getUpdateData(JSONObject dataJson) throws MLException
    {
        if (dataJson.has(Data.UPDATE_FILE)) {
            setList(FileUtils.convertFileToList(dataJson.getString(Data.UPDATE_FILE)));
        }

        else if (dataJson.has(Data.UPDATE_LIST)) {
            JSONArray array = new JSONArray(dataJson.getString(Data.UPDATE_LIST));
            setList(Utils.getListData(array));
        }
    }

    public void getQueryData(JSONObject dataJson) throws MLException 
    {
        // Unlike the train and update readers, a query must name exactly one of file, list or
        // value. queryJSON and queryEpisode are not counted, so a request with only those fails as
        // missing input.
        int validKeyCount = 0;

        if (dataJson.has(Data.QUERY_FILE)) {
            validKeyCount++;
        }

        if (dataJson.has(Data.QUERY_LIST)) {
            validKeyCount++;
        }

        if (dataJson.has(Data.QUERY_VALUE)) {
            validKeyCount++;
        }

        if (validKeyCount == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Input data is required !", null);
        }

        if (validKeyCount > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "Check input data rules", null);
        }

        if (dataJson.has(Data.QUERY_FILE)) {
            setList(FileUtils.convertFileToList(dataJson.getString(Data.QUERY_FILE)));
        }

        else if (dataJson.has(Data.QUERY_LIST)) {
            JSONArray array = new JSONArray(dataJson.getString(Data.QUERY_LIST));
            setList(Utils.getListData(array));
        }

        else if (dataJson.has(Data.QUERY_VALUE)) {
            // A single query value becomes a one-element fixed-size list.
            setList(Arrays.asList(dataJson.getString(QUERY_VALUE)));
        }

    }

    public void checkBasics() throws MLException
    {
        if (list == null || list.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast one data point is mandatory ! ", null);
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
        // Writes only when Utils.hasValue accepts the list, to the path MLFiles derives from the
        // model id.
        if (Utils.hasValue(list)) 
        {
            FileUtils.writeListAsFile(list, MLFiles.getModelDataFilePath(modelKey.getModelId()));
        }
    }
    
    @Override
    public void appendParentData(ModelKey parentModelkey) throws MLException
    {
    }

    public List<String> getList() 
    {
        return list;
    }

    public void setList(List<String> list)
    {
        this.list = list;
    }
    
    
}
