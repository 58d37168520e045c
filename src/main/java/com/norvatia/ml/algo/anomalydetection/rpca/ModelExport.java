package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored series of an RPCA model, oldest first, as exported by RPCATrainer.exportModel.
 */
public class ModelExport implements QueryResponse {

	private final List<String> data;

	public ModelExport(List<String> data) {
		this.data = data;
	}

	/**
	 * One object {"data": [points as stored]}.
	 */
	@Override
	public JSONArray toJSON() {
		return new JSONArray().put(new JSONObject().put("data", new JSONArray(data)));
	}
}
