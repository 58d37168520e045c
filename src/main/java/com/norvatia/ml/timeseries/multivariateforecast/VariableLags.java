package com.norvatia.ml.timeseries.multivariateforecast;

/**
 * The lag layout of one VAR equation: the lag of each regressor, their sum and maximum, and the
 * regressor indices when a relation map narrows the equation (null otherwise).
 */
public class VariableLags {

    private int variableIndex;
    private int[] lags;
    private int[] eachFeatureRelationIndices;
    private int sumOfLags;
    private int maxOfLags;

    public VariableLags setVariableIndex(int variableIndex) {
        this.variableIndex = variableIndex;
        return this;
    }

    public int[] getLags() {
        return lags;
    }

    public VariableLags setLags(int[] lags) {
        this.lags = lags;
        return this;
    }

    public VariableLags setEachFeatureRelationIndices(int[] eachFeatureRelationIndices) {
        this.eachFeatureRelationIndices = eachFeatureRelationIndices;
        return this;
    }

    public int getSumOfLags() {
        return sumOfLags;
    }

    public VariableLags setSumOfLags(int sumOfLags) {
        this.sumOfLags = sumOfLags;
        return this;
    }

    public int getMaxOfLags() {
        return maxOfLags;
    }

    public VariableLags setMaxOfLags(int maxOfLags) {
        this.maxOfLags = maxOfLags;
        return this;
    }
}
