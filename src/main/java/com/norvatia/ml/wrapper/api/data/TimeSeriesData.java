/*
 * Holds time-series request data as raw string rows or as a JSON query object, and can split
 * two-column rows into timestamps and values. The JSON constructor checks input keys, then reads
 * train, update or query data by method, mapping any JSONException to BAD_REQUEST.
 * appendParentData prepends the rows persisted for a parent model. persistInModelFolder writes the
 * current rows under the model's data file path, so a child model's file can hold the parent's
 * rows followed by its own.
 */
package com.norvatia.ml.wrapper.api.data;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSeriesData extends Data 
{
    /**
     * trainListSize and queryListSize are set and read only through their accessors in this class.
     */
    private int trainListSize = 0;

    private int queryListSize = 0;

    private List<String> list = null;

    /**
     * Values parsed by univariateExtraction, aligned by index with time.
     */
    private List<Double> doubleList = null;

    private JSONObject queryJSON = null;

    /**
     * Kryo's VersionFieldSerializer treats this field as added in version 1, so data written at an
     * earlier version carries no times and leaves it null.
     */
    @VersionFieldSerializer.Since(1)
    private List<Long> time = null;

    public TimeSeriesData() 
    {
        
    }

    public TimeSeriesData(String filePath) throws MLException 
    {
        setList(FileUtils.convertFileToList(filePath));
    }

    public TimeSeriesData(List<String> list) 
    {
        setList(list);
    }

    public TimeSeriesData(JSONObject dataJson) throws MLException 
    {
        Method method = dataJson.getEnum(Method.class, "method");

        checkMultipleDataInputs(method, dataJson.keySet());

        try {

            switch (method) 
            {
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
            throw new MLException(StatusCode.BAD_REQUEST, "Input data is required !", jsone);
        }

    }

    /**
     * Each record must hold exactly two strings, a whole-number time and a numeric value, so
     * ["1000", "3.5"] adds 1000 to time and 3.5 to doubleList. Fewer than minLimit records are
     * rejected before any parsing.
     */
    public void univariateExtraction(List<String[]> timeseries, int minLimit) throws MLException 
    {
        if (timeseries == null || timeseries.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, "Null/Empty list !", null);
        }

        int instants = timeseries.size();

        if (instants < minLimit) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast " + minLimit + " records required !", null);
        }

        // Each call creates fresh lists, replacing earlier results; a failing record leaves the
        // lists holding only the records before it.
        this.time = new ArrayList<Long>();
        this.doubleList = new ArrayList<Double>();
        
        String[] eachRecord = null;
        int eachInstant = 0;
        
        while (eachInstant < instants) 
        {
            eachRecord = timeseries.get(eachInstant);
            
            if (eachRecord.length != 2) {
                // Record positions in these messages count from zero.
                throw new MLException(StatusCode.BAD_REQUEST, "Invalid univariate format at record " + eachInstant + " !", null);
            }

            try {
                // Long.parseLong does not trim or accept decimals, so " 1000" or "1000.0" is
                // reported as not parsable.
                time.add(Long.parseLong(eachRecord[0]));
                doubleList.add(Double.parseDouble(eachRecord[1]));
                eachInstant++;
            }

            catch (NumberFormatException nFE) {
                throw new MLException(StatusCode.BAD_REQUEST, "Record  " + eachInstant + " not parsable !", null);
            }

        }

    }

    public void getTrainData(JSONObject dataJson) throws MLException 
    {
        if (dataJson.has(Data.TRAIN_FILE)) {
            setList(FileUtils.convertFileToList(dataJson.getString(Data.TRAIN_FILE)));
        }
        
        else {
            // Without trainFile the list key is assumed. If trainList is also absent, getString
            // throws a JSONException, which the JSON constructor reports as a BAD_REQUEST;
            // trainEpisode alone ends the same way.
            JSONArray array = new JSONArray(dataJson.getString(Data.TRAIN_LIST));
            setList(Utils.getListData(array));
        }
    }

    public void getUpdateData(JSONObject dataJson) throws MLException 
    {
        if (dataJson.has(Data.UPDATE_FILE)) {
            setList(FileUtils.convertFileToList(dataJson.getString(Data.UPDATE_FILE)));
        }
        
        else {
            JSONArray array = new JSONArray(dataJson.getString(Data.UPDATE_LIST));
            setList(Utils.getListData(array));
        }
    }

    public void getQueryData(JSONObject dataJson) throws MLException 
    {
        if (dataJson.has(Data.QUERY_FILE)) {
            setList(FileUtils.convertFileToList(dataJson.getString(Data.QUERY_FILE)));
        }

        else if (dataJson.has(Data.QUERY_LIST)) {
            JSONArray array = new JSONArray(dataJson.getString(Data.QUERY_LIST));
            setList(Utils.getListData(array));
        }

        else if (dataJson.has(Data.QUERY_VALUE)) {
            // A single query value becomes a one-element fixed-size list.
            setList(Arrays.asList(dataJson.getString(Data.QUERY_VALUE)));
        }

        else {
            // The last option parses the queryJSON text as an object. With none of the four query
            // keys, or only queryEpisode, getString throws a JSONException.
            setQueryJSON(new JSONObject(dataJson.getString(Data.QUERY_JSON)));
        }
    }

    public boolean isQueryJSON() 
    {
        // True once a queryJSON request has been read or setQueryJSON was given a non-null object.
        return this.queryJSON != null;
    }

    @Override
    public void appendParentData(ModelKey parentModelkey) throws MLException
    {
        // Reads the same path that persistInModelFolder writes, derived from the parent's model
        // id, so the parent's rows come first and the child's rows follow.
        String parentDataPath = MLFiles.getModelDataFilePath(parentModelkey.getModelId());
        List<String> parentData = FileUtils.convertFileToList(parentDataPath);

        // appending the parent data at the head of child timeseries
        list.addAll(0, parentData);
    }

    @Override
    public JSONObject toJSON() 
    {
        return new JSONObject();
    }

    @Override
    public void persistInModelFolder(ModelKey modelKey) throws MLException 
    {
        if (Utils.hasValue(list)) {
            FileUtils.writeListAsFile(list, MLFiles.getModelDataFilePath(modelKey.getModelId()));
        }
    }

    public List<String> getList() 
    {
        return list;
    }

    public void setList(List<String> list) 
    {
        this.list = list;
    }

    public List<Double> getDoubleList() 
    {
        return doubleList;
    }

    public void setDoubleList(List<Double> doubleList) 
    {
        this.doubleList = doubleList;
    }

    public JSONObject getQueryJSON() 
    {
        return queryJSON;
    }

    public void setQueryJSON(JSONObject queryJSON) 
    {
        this.queryJSON = queryJSON;
    }

    public int getTrainListSize() 
    {
        return trainListSize;
    }

    public void setTrainListSize(int trainListSize)
    {
        this.trainListSize = trainListSize;
    }

    public int getQueryListSize()
    {
        return queryListSize;
    }

    public void setQueryListSize(int queryListSize) 
    {
        this.queryListSize = queryListSize;
    }

    public List<Long> getTime() 
    {
        return time;
    }

}
