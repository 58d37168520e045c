/*
 * Runs one conditional independence test between lagged variable sets x and y given z.
 * DataProcessing aligns the samples into a lagged matrix, a subclass computes a dependence measure
 * on that matrix, and a p-value is attached according to the chosen significance mode. Subclasses
 * supply the measure and the analytic statistics, while runTest always builds the array, measures
 * and scores in that order.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class ConditionalIndependenceTest {

    public abstract double[] getSingleResiduals(double[][] arrays, boolean standardize, int targetVar);
    public abstract double[] getDependenceMeasure(double[][] laggedArray, int[] xyz) throws MLException;
    public abstract double getAnalyticSignificance(double value, int t, int dim);
    public abstract double[] getAnalyticsConfidence(double value, int dof, double conf);
    public abstract double getModelSelectionCriteria(ArrayList<ArrayList<Double>> dataList, int node, List<int[]> parents,
                                                            int tauMax) throws MLException;

    /**
     * Returns a map with keys Value (the first entry of the dependence measure) and PValue. It
     * returns null when the lagged array cannot be built, for example when too few samples remain
     * after the lag cut or when x or y is constant, so callers must handle null.
     */
    public Map<String, Double> runTest(PCMCI.CondTest condTestType, List<int[]> x, List<int[]> y, List<int[]> z, int tau,
                                       DataProcessing.CutOff cutoff, PCMCI.Significance significance, double sigThres,
                                       ArrayList<ArrayList<Double>> dataList) throws MLException {

        DataProcessing dataObj = getArray(condTestType, x, y, z, tau, cutoff, dataList);
        double[][] laggedArray = dataObj.getConstructedArray();

        if(laggedArray != null) {
            int[] xyz = dataObj.getXyz();
            int dim = laggedArray.length;
            // Rows are the x, y and z tuples in that order and columns are the aligned time steps,
            // so t is the sample count given to the analytic significance.
            int t = laggedArray[0].length;
            double[] values = getDependenceMeasure(laggedArray, xyz);
            double pVal = getSignificance(values[0], laggedArray, xyz, t, dim, significance, sigThres);
            Map<String, Double> result = new HashMap<>();
            result.put("Value", values[0]);
            result.put("PValue", pVal);
            return result;
        }
        return null;
    }

    private DataProcessing getArray(PCMCI.CondTest condTestType, List<int[]> x, List<int[]> y, List<int[]> z, int tau,
                                    DataProcessing.CutOff cutoff, ArrayList<ArrayList<Double>> dataList) throws MLException {

        // Partial correlation compares exactly one x tuple with one y tuple; other test types may
        // pass several.
        if(condTestType == PCMCI.CondTest.PAR_CORR && (x.size() != 1 || y.size() != 1)) {
            throw new MLException(StatusCode.BAD_REQUEST, "x and y must be of size one for PAR_CORR", null);
        }
        DataProcessing dataObj = new DataProcessing(dataList);
        dataObj.constructArray(new HashSet<>(x), new HashSet<>(y), new HashSet<>(z), tau, cutoff);
        return dataObj;
    }

    private double getSignificance(double value, double[][] laggedArray, int[] xyz, int t , int dim,
                                   PCMCI.Significance significance, double sigThres) {

        // A significance mode other than ANALYTIC or FIXED_THRESHOLD leaves the p-value at 0.
        double pVal = 0.;
        if(significance == PCMCI.Significance.ANALYTIC) {
            pVal = getAnalyticSignificance(value, t, dim);
        } else if(significance == PCMCI.Significance.FIXED_THRESHOLD) {
            pVal = getFixedSignificanceThreshold(value, sigThres);
        }
        return pVal;
    }

    private double getFixedSignificanceThreshold(double value, double sigThres) {

        // Returns 1 when the measure's magnitude is below the threshold's magnitude and 0
        // otherwise; for example, -0.05 against 0.1 gives 1, and 0.2 against 0.1 gives 0.
        if(Math.abs(value) < Math.abs(sigThres))
            return 1;
        return 0;
    }
}
