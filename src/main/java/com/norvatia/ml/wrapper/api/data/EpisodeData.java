package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One episode as JSON text, read from trainEpisode, updateEpisode or queryEpisode by the method.
 */
public class EpisodeData extends Data {

    private String episode = null;

    public EpisodeData(JSONObject dataJson) throws MLException {
        Method method = dataJson.getEnum(Method.class, "method");

        checkMultipleDataInputs(method, dataJson.keySet());

        try {
            switch (method) {
                case TRAIN:
                    episode = dataJson.getString(Data.TRAIN_EPISODE);
                    break;

                case UPDATE:
                    episode = dataJson.getString(Data.UPDATE_EPISODE);
                    break;

                default:
                    episode = dataJson.getString(Data.QUERY_EPISODE);
                    break;
            }
        } catch (JSONException jsone) {
            throw new MLException(StatusCode.BAD_REQUEST, "Episode is required !", jsone);
        }
    }

    public String getEpisode() {
        return episode;
    }

    @Override
    public JSONObject toJSON() throws MLException {
        return new JSONObject().put("episode", episode);
    }

    @Override
    public void persistInModelFolder(ModelKey modelKey) throws MLException {
        // an episode is folded into the model; nothing is kept beside it
    }

    @Override
    public void appendParentData(ModelKey parentModelkey) throws MLException {
        // an episode has no parent data
    }
}
