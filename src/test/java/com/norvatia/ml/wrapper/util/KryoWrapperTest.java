/*
 * Checks that a trained template model and a plain array survive the KryoWrapper trip to bytes and
 * to files, and that an unregistered class is refused. The trained model's bytes serve as the
 * reference: reading and writing them again must give the same bytes.
 */
package com.norvatia.ml.wrapper.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.loganalytics.templategeneration.LogCluster;
import com.norvatia.ml.loganalytics.templategeneration.Template;
import com.norvatia.ml.loganalytics.templategeneration.TemplateGenerationTrainer;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.conf.TestBoot;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Models are written and read with the classes and ids conf/ registers. */
class KryoWrapperTest {

    @BeforeAll
    static void boot() throws MLException {
        // Runs once before any test, so the classes and ids are registered before the first
        // serialization.
        TestBoot.boot();
    }

    @Test
    void templateModelRoundTripsThroughBytesAndFile() throws MLException, IOException {
        TemplateGenerationTrainer trainer = (TemplateGenerationTrainer) Trainer.getTrainer(Algorithm.getAlgorithm("templategeneration"));
        Template template = trainer.train(List.of("Job 17 finished in 30 ms", "Job 18 finished in 41 ms", "Cache miss for key a1"));
        byte[] bytes = KryoWrapper.objectToBytes(template);

        Template fromBytes = KryoWrapper.bytesToObject(bytes, Template.class);
        // Writing the decoded copy again gives identical bytes, so decoding loses nothing and the
        // encoding is repeatable.
        assertArrayEquals(bytes, KryoWrapper.objectToBytes(fromBytes));
        // Key 6 is the token count of each job line, so both job lines fall into one cluster
        // there.
        LogCluster job = fromBytes.getTemplates().get(6).get(0);
        // The numbers that differ between the two job lines, 17/18 and 30/41, become "*" in the
        // merged template.
        assertArrayEquals(new String[] {"Job", "*", "finished", "in", "*", "ms"}, job.getTemplate());
        // The count is 2 because both job lines joined this cluster and the cache line did not.
        assertEquals(2, job.getTotalLogCount());

        String path = Files.createTempDirectory("kryo").resolve("template").toString();
        KryoWrapper.objectToFile(path, template);
        assertArrayEquals(bytes, KryoWrapper.objectToBytes(KryoWrapper.fileToObject(path, Template.class)));
    }

    @Test
    void bareFileNameIsWrittenInTheWorkingFolder() throws MLException {
        // Cleanup targets the bare name with the ".kryo.sz" ending added, in the working
        // directory.
        File written = new File("kryo-bare-name.kryo.sz");
        try {
            KryoWrapper.objectToFile("kryo-bare-name", new double[] {1.5, 2.5});
            assertArrayEquals(new double[] {1.5, 2.5}, KryoWrapper.fileToObject("kryo-bare-name", double[].class));
        } finally {
            written.delete();
        }
    }

    @Test
    void unregisteredClassIsRefused() {
        // java.util.Date has no registration, so writing it must throw instead of producing bytes.
        assertThrows(IllegalArgumentException.class, () -> KryoWrapper.objectToBytes(new java.util.Date()));
    }
}
