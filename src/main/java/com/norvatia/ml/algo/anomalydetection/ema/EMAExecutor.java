/*
 * Hooks EMA outlier detection into the Executor framework by casting the generic inputs to EMA
 * types and handing them straight to EMAOutlierDetector.getEMAValues, with no pre-processing.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.EMAData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

public class EMAExecutor extends Executor {

	/**
	 * modelType is ignored, and algorithmParameters must be an EMAParameters or the cast throws.
	 */
	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters,
			String modelType) throws MLException {
		// Data that is not an EMAData fails here with ClassCastException.
		return EMAOutlierDetector.getEMAValues((EMAData) data, (EMAParameters) algorithmParameters);
	}

	/**
	 * Deliberately empty, so there is no preparation step for this algorithm.
	 */
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {}

}
