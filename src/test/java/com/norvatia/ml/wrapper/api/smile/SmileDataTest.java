/*
 * Tests how SmileData turns a JSON request of delimited lines (a header row when colName is true,
 * label first) into train and validation DataFrames for smile models. Each test calls
 * persistInModelFolder(key) before createTrainData(key, ratio, label type), then fits a model. The
 * fitted model is scored through SmileMetric. Further tests cover a '|' delimiter, query parsing,
 * and separate instances keeping separate frames.
 */
package com.norvatia.ml.wrapper.api.smile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import smile.classification.RandomForest;
import smile.data.DataFrame;
import smile.data.type.DataTypes;
import smile.regression.LinearModel;
import smile.regression.OLS;

/** A CSV with a header, the label first: SmileData splits it into train and validation frames for a smile model. */
class SmileDataTest {

    @BeforeAll
    static void boot() throws MLException {
        // Configuration and model storage must be set up before persistInModelFolder can write to
        // a model folder.
        TestBoot.boot();
    }

    private static SmileData csv(boolean classes) throws MLException {
        List<String> lines = new ArrayList<>(List.of("class,x1,x2"));
        for (int i = 0; i < 60; i++) {
            // x1 cycles through 0 to 11.
            int x1 = i % 12;
            // 7i mod 5 cycles through 0 to 4.
            int x2 = i * 7 % 5;
            // The class label is 1 exactly when x1 >= 6, so one split on x1 separates the classes.
            // The regression label is exactly 2*x1 + 3*x2 + 1, so a linear fit has no residual.
            lines.add((classes ? (x1 >= 6 ? "1" : "0") : String.valueOf(2 * x1 + 3 * x2 + 1)) + "," + x1 + "," + x2);
        }
        // trainList carries the lines as a JSON array rendered to a string, not as a nested array.
        return new SmileData(new JSONObject().put("method", "TRAIN").put("trainList", new JSONArray(lines).toString()).put("colName", true));
    }

    /** 20 rows, label first, fields separated by '|'. */
    private static SmileData pipes() throws MLException {
        List<String> lines = new ArrayList<>(List.of("class|x1|x2"));
        for (int i = 0; i < 20; i++) {
            // Label i % 2, x1 = i, x2 = 3i mod 7.
            lines.add(i % 2 + "|" + i + "|" + i * 3 % 7);
        }
        return new SmileData(new JSONObject().put("method", "TRAIN").put("trainList", new JSONArray(lines).toString()).put("colName", true).put("delimiter", "|"));
    }

    @Test
    void randomForestAccuracyOnValidation() throws MLException {
        SmileData data = csv(true);
        ModelKey key = new ModelKey(null, "user1", "smile-core-rf");
        data.persistInModelFolder(key);
        // With a ratio of 0.8, the 60 rows split into 49 train and 11 validation rows, as asserted
        // below.
        data.createTrainData(key, 0.8, DataTypes.IntegerType);
        Map<String, DataFrame> frames = data.getData();
        assertEquals(60, data.getRecordCount());
        assertEquals(49, frames.get(SmileData.TRAIN).nrow());
        assertEquals(11, frames.get(SmileData.VALIDATION).nrow());

        RandomForest forest = RandomForest.fit(data.getFormula(), frames.get(SmileData.TRAIN));
        // Because x1 alone separates the classes, every validation row is expected to be
        // classified correctly.
        assertEquals(1.0, SmileMetric.getAccuracy(forest, frames.get(SmileData.VALIDATION), data.getFormula()));
    }

    @Test
    void linearModelErrorsOnValidation() throws MLException {
        SmileData data = csv(false);
        ModelKey key = new ModelKey(null, "user1", "smile-core-ols");
        data.persistInModelFolder(key);
        data.createTrainData(key, 0.8, DataTypes.DoubleType);
        LinearModel ols = OLS.fit(data.getFormula(), data.getData().get(SmileData.TRAIN));
        DataFrame validation = data.getData().get(SmileData.VALIDATION);
        // With exactly linear labels, OLS is expected to give an RMSE of 0 and an R-squared of 1
        // on validation, within 1e-9.
        assertEquals(0.0, SmileMetric.getRMSE(ols, validation, data.getFormula()), 1e-9);
        assertEquals(1.0, SmileMetric.getRSquared(ols, validation, data.getFormula()), 1e-9);
    }

    @Test
    void pipeDelimiterIsTakenLiterally() throws MLException {
        SmileData data = pipes();
        // String.split with "|" as a regex would break between every character. Three columns
        // shows the delimiter is matched as a plain character.
        assertEquals(3, data.getColCount());
        ModelKey key = new ModelKey(null, "user1", "smile-core-pipe");
        data.persistInModelFolder(key);
        // A ratio of 1 puts every row in the training frame.
        data.createTrainData(key, 1, DataTypes.IntegerType);
        assertEquals(3, data.getData().get(SmileData.TRAIN).ncol());

        // A QUERY request needs only the value line and the delimiter. createTestData parses that
        // line into doubles.
        SmileData query = new SmileData(new JSONObject().put("method", "QUERY").put("queryValue", "1.5|2").put("delimiter", "|"));
        query.createTestData();
        assertArrayEquals(new double[] {1.5, 2}, query.getTestData()[0]);
    }

    @Test
    void eachInstanceKeepsItsOwnFrames() throws MLException {
        SmileData first = csv(true);
        ModelKey firstKey = new ModelKey(null, "user1", "smile-core-first");
        first.persistInModelFolder(firstKey);
        first.createTrainData(firstKey, 0.8, DataTypes.IntegerType);
        SmileData second = csv(false);
        ModelKey secondKey = new ModelKey(null, "user1", "smile-core-second");
        second.persistInModelFolder(secondKey);
        // The second instance uses a ratio of 0.5 and a double label. Its split is 31 train rows.
        second.createTrainData(secondKey, 0.5, DataTypes.DoubleType);
        // The first instance still has 49 rows after the second is built, so the frames are kept
        // per instance.
        assertEquals(49, first.getData().get(SmileData.TRAIN).nrow());
        assertEquals(31, second.getData().get(SmileData.TRAIN).nrow());
    }
}
