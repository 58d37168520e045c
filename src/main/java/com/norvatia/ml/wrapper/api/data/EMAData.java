package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EMA request data: the lines "timestamp<delimiter>value" of a train or update request (or the
 * plain values of a query), and under "users" the user of each line, as JSON-array text.
 */
public class EMAData extends TimeSeriesData {

    public static final String USERS = "users";

    private List<String> users = null;

    public EMAData(JSONObject dataJson) throws MLException {
        super(dataJson);
        try {
            if (dataJson.has(USERS)) {
                users = Utils.getListData(new JSONArray(dataJson.getString(USERS)));
            }
        } catch (JSONException jsone) {
            throw new MLException(StatusCode.BAD_REQUEST, "Users must be a JSON array !", jsone);
        }
    }

    public List<String> getTrainingPoints() {
        return getList();
    }

    public List<String> getUsers() {
        return users;
    }

    public double[] getDataPoints() {
        return getList().stream().mapToDouble(value -> Double.parseDouble(value.trim())).toArray();
    }
}
