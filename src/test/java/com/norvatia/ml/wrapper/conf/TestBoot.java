package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Boots the framework once per test JVM on the repository's conf/, with models under a fresh
 * temporary folder, as a caller of the library does.
 */
public class TestBoot extends ConfManager {

    private static boolean booted = false;

    public static synchronized void boot() throws MLException {
        if (!booted) {
            try {
                String storage = Files.createTempDirectory("ml-models").toString();
                initialize(new File(".").getAbsoluteFile().getParent(), true, storage);
            } catch (IOException e) {
                throw new MLException(e.getMessage(), e);
            }
            booted = true;
        }
    }
}
