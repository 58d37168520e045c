/*
 * Scores a trained Smile model on a validation DataFrame, giving accuracy for classifiers and RMSE
 * and R squared for regressors. Each metric pulls the true labels through the formula and gets
 * predictions from getPredictedArray, which picks the prediction call from the model's runtime
 * type. Null test data yields a fixed value per metric instead of an exception.
 */
package com.norvatia.ml.wrapper.api.smile;

import java.util.Arrays;
import java.util.stream.IntStream;

import smile.classification.GradientTreeBoost;
import smile.classification.LogisticRegression;
import smile.classification.MLP;
import smile.classification.NaiveBayes;
import smile.classification.OneVersusRest;
import smile.classification.RandomForest;
import smile.data.DataFrame;
import smile.data.formula.Formula;
import smile.regression.LinearModel;

public class SmileMetric {

    /**
     * Example: labels {1,0,1,1} and predictions {1,0,0,1} give 3/4 = 0.75. An empty frame gives
     * 0/0 = NaN, which is returned as 0, and NaN predictions never equal a label.
     */
    public static double getAccuracy(Object model, DataFrame testData, Formula formula) {
        if(testData == null){
            return 0.0;
        }
        double[] yTrue = formula.y(testData).toDoubleArray();
        double[] yPred = getPredictedArray(model,testData);
        long correct = IntStream.range(0, yTrue.length).filter(i -> yTrue[i] == yPred[i]).count();
        double acc  = (double) correct / yTrue.length;
        return (Double.isNaN(acc))?0:acc;
    }

    /**
     * A result of -1 marks no score, either for null data or for a NaN result such as an empty
     * frame. Example: labels {1,3} and predictions {2,3} give sqrt(1/2), about 0.707.
     */
    public static double getRMSE(Object model, DataFrame testData, Formula formula){
        if (testData == null) {
            return -1.0;
        }
        double[] yTrue = formula.y(testData).toDoubleArray();
        double[] yPred = getPredictedArray(model, testData);
        double sumSquaredErrors = IntStream.range(0, yTrue.length)
                                           .mapToDouble(i -> Math.pow(yTrue[i] - yPred[i], 2))
                                           .sum();
        double rmse = Math.sqrt(sumSquaredErrors / yTrue.length);
        return Double.isNaN(rmse) ? -1.0 : rmse;
    }

    public static double getRSquared(Object model, DataFrame testData, Formula formula){
        if (testData == null) {
            return 0.0;
        }
        double[] yTrue = formula.y(testData).toDoubleArray();
        double[] yPred = getPredictedArray(model, testData);
        double yMean = Arrays.stream(yTrue).average().orElse(0.0);
        double ssRes = IntStream.range(0, yTrue.length)
                                .mapToDouble(i -> Math.pow(yTrue[i] - yPred[i], 2))
                                .sum();
        double ssTot = Arrays.stream(yTrue)
                             .map(y -> Math.pow(y - yMean, 2))
                             .sum();
        // When all labels are equal, ssTot is 0, and the score is 1 only for a perfect fit.
        if (ssTot == 0.0) {
            return ssRes == 0.0 ? 1.0 : 0.0;
        }
        // Example: labels {1,2,3} (mean 2, ssTot 2) and predictions {1,2,4} (ssRes 1) give 0.5;
        // results are clamped into [0,1], so a negative value becomes 0.
        double rSquared = 1 - (ssRes / ssTot);
        return Math.max(0.0, Math.min(1.0, rSquared));
    }
    
    /**
     * Classifiers that take a double vector get the row without index 0, which holds class in the
     * schema built by createTrainData, while tree, forest and linear models take the whole Tuple.
     * Example: a row [1.0, 2.5, 3.0] becomes [2.5, 3.0].
     */
    private static double[] getPredictedArray(Object model, DataFrame testData){
         return IntStream.range(0, testData.nrow())
                .mapToDouble(i ->{ 
                    double[] row  = testData.get(i).toArray(new String[0]);
                    if (model instanceof GradientTreeBoost) {
                        return ((GradientTreeBoost) model).predict(testData.get(i));
                    } else if (model instanceof LogisticRegression) {
                        return ((LogisticRegression) model).predict(Arrays.copyOfRange(row, 1, row.length));
                    } else if (model instanceof MLP) {
                        return ((MLP) model).predict(Arrays.copyOfRange(row, 1, row.length));
                    } else if (model instanceof NaiveBayes) {
                        return ((NaiveBayes) model).predict(Arrays.copyOfRange(row, 1, row.length));
                    } else if(model instanceof RandomForest){
                        return ((RandomForest) model).predict(testData.get(i));
                    } else if(model instanceof OneVersusRest){
                        return ((OneVersusRest)model).predict(Arrays.copyOfRange(row, 1, row.length));
                    } else if(model instanceof smile.regression.GradientTreeBoost){
                        return ((smile.regression.GradientTreeBoost)model).predict(testData.get(i));
                    } else if(model instanceof LinearModel){
                        return ((LinearModel)model).predict(testData.get(i));
                    } else if(model instanceof smile.regression.RandomForest){
                        return ((smile.regression.RandomForest)model).predict(testData.get(i));
                    } else {
                        return Double.NaN;
                    }
                })
                .toArray();
    }
}
