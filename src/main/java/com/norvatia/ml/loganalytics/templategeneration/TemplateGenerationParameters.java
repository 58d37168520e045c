/*
 * Holds the fixed thresholds used by template generation and builds parameter objects from request
 * JSON. No parameter is read from that JSON, and toJSON always yields an empty object.
 */
package com.norvatia.ml.loganalytics.templategeneration;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TemplateGenerationParameters extends AlgorithmParameters
{

	public static final double TRAIN_SIMILARITY_THRESHOLD = 0.5;
	public static final double QUERY_SIMILARITY_THRESHOLD = 1.0;
	public static final double SIGMA_TOLERANCE_FACTOR = 2;
	/**
	 * LogCluster.updateStatistics folds a new proportion into a cluster's statistics only when its
	 * deviation percentage is below this value.
	 */
	public static final int DEVIATION_TOLERENCE = 20;

	/**
	 * Empty and unmodifiable, so getParametersName returns an empty set and the constructor passes
	 * no setters.
	 */
	public static final Map< String, BiConsumer<AlgorithmParameters, String> > PARAMS_SETTER_MAP = Collections .unmodifiableMap( Collections.emptyMap() );

	/**
	 * Constructor
	 * @param paramsJSONObject
	 * @throws MLException
	 */
	public TemplateGenerationParameters( JSONObject paramsJSONObject ) throws MLException
	{
		setCustomAlgorithmParamValues( paramsJSONObject, PARAMS_SETTER_MAP );
	}

	
	public static Set<String> getParametersName()
	{
		return PARAMS_SETTER_MAP.keySet();
	}


	@Override
	public JSONObject toJSON()
	{
		return new JSONObject();
	}

}
