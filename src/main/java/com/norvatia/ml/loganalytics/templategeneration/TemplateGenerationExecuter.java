/*
 * Runs template generation for one request. The incoming data is read as a list of log lines, and
 * a trainer is fetched for the template generation algorithm. The trainer clusters those lines
 * into a template, and the logged templates are returned as the response.
 */
package com.norvatia.ml.loganalytics.templategeneration;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;

public class TemplateGenerationExecuter extends Executor
{
	@SuppressWarnings( "unchecked" )
	@Override
	protected QueryResponse executeAlgorithm( Data data, AlgorithmParameters algorithmParameters, String modelType ) throws MLException
	{
		FormatFlexibleData logData = (FormatFlexibleData) data;
		List<String> logList = logData.getList();
		// A null list is rejected as a bad request before any trainer is fetched; an empty list is
		// not checked and goes on to training.
		if ( logList == null )
		{
			throw new MLException( StatusCode.BAD_REQUEST, "Query data is required!", null );
		}

		TemplateGenerationTrainer trainer = (TemplateGenerationTrainer) TemplateGenerationTrainer.getTrainer( Algorithm.getAlgorithm( "templategeneration" ) );
		Template template = trainer.train( logList );
		return TemplateGenerationTrainer.logTemplates( template );
	}

	/**
	 * Does no work before execution.
	 */
	@Override
	protected void preExecutorProcess( Data data, AlgorithmParameters algorithmParameters, String modelType ) throws MLException {
	}
}
