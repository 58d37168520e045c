/*
 * Tests ConfManager.initialize. It boots from the conf folder under the parent of the working
 * directory into a fresh storage folder. It creates the output folder and registers the
 * algorithms, which the Algorithm, Trainer, Executor, Query and Data registries then resolve to
 * concrete classes. A null or empty home path is refused without changing the storage path already
 * set.
 */
package com.norvatia.ml.wrapper.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.ema.EMAExecutor;
import com.norvatia.ml.algo.anomalydetection.ema.EMATrainer;
import com.norvatia.ml.loganalytics.templategeneration.TemplateGenerationQuery;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.EMAData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConfManagerTest {

    @Test
    void bootRegistersTheAlgorithmsOfConf() throws MLException, IOException {
        String storage = Files.createTempDirectory("ml-boot").toString();
        // The home path is the parent of the working directory, matching how TestBoot boots.
        ConfManager.initialize(new File(".").getAbsoluteFile().getParent(), true, storage);

        assertTrue(new File(storage, "output").isDirectory());
        Algorithm ema = Algorithm.getAlgorithm("ema");
        Algorithm templates = Algorithm.getAlgorithm("templategeneration");
        assertEquals("ema", ema.getName());
        assertInstanceOf(EMATrainer.class, Trainer.getTrainer(ema));
        assertInstanceOf(EMAExecutor.class, Executor.getExecutor(ema));
        // No query class is registered for ema, so the lookup returns null rather than throwing.
        assertNull(Query.getQuery(ema));
        assertInstanceOf(TemplateGenerationQuery.class, Query.getQuery(templates));
        // Data.getData picks the data class from the algorithm and the request.
        assertInstanceOf(EMAData.class, Data.getData(ema, new JSONObject().put("method", "QUERY").put("queryList", "[1,2]")));
        // An unknown algorithm name gives null, not an exception.
        assertNull(Algorithm.getAlgorithm("unknown"));
    }

    @Test
    void missingHomePathIsRefused() {
        // The current storage path is captured so the test can show that a refused initialize
        // leaves it as it was.
        String storage = ConfManager.getModelStoragePath();
        for (String home : new String[] {null, ""}) {
            // Both null and an empty string fail with INTERNAL_SERVER_ERROR.
            MLException refused = assertThrows(MLException.class, () -> ConfManager.initialize(home, false, "/tmp"));
            assertEquals(StatusCode.INTERNAL_SERVER_ERROR, refused.getStatusCode());
        }
        assertEquals(storage, ConfManager.getModelStoragePath());
    }
}
