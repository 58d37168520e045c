/*
 * Checks SerializationUtils on three paths: through a file, through a string and through a byte
 * array. It also checks that reading refuses a class outside the allowed set, and that MathUtils
 * rounds to two decimals whatever the default locale. Each path writes with one call and reads
 * back with its partner call.
 */
package com.norvatia.ml.wrapper.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;

class SerializationUtilsTest {

    @Test
    void libraryObjectRoundTripsThroughFileAndText() throws MLException, IOException {
        BasicStatistics stats = new BasicStatistics(new double[] {1, 3, 5});
        String path = Files.createTempDirectory("ser").resolve("stats.ser").toString();
        SerializationUtils.serialize(stats, path);
        // Mean of 1, 3 and 5 is 9 / 3 = 3.0.
        assertEquals(3.0, ((BasicStatistics) SerializationUtils.deserialize(path)).getMean());

        // The array is wrapped in an ArrayList, which is the class the reading call is given.
        String text = SerializationUtils.serializeToString(new ArrayList<>(List.of(new double[] {1.5, 2.5})));
        assertArrayEquals(new double[] {1.5, 2.5}, (double[]) SerializationUtils.deserializeToObject(text, ArrayList.class).get(0));
        // A single value 4 has mean 4.0, which checks the raw byte-array pair.
        assertEquals(4.0, ((BasicStatistics) SerializationUtils.getDeserializedObject(SerializationUtils.getSerializedByteArray(new BasicStatistics(new double[] {4})))).getMean());
    }

    /** The reading stream resolves only JDK and library classes. */
    @Test
    void foreignClassIsRefused() throws IOException {
        // Writing the pair succeeds. Only the reading side refuses its class.
        byte[] foreign = SerializationUtils.getSerializedByteArray(ImmutablePair.of(1, 2));
        // The byte-array reader throws SerializationException directly.
        assertThrows(SerializationException.class, () -> SerializationUtils.getDeserializedObject(foreign));
        String path = Files.createTempDirectory("ser").resolve("pair.ser").toString();
        Files.write(Paths.get(path), foreign);
        // The same bytes read from a file come back as an MLException instead.
        assertThrows(MLException.class, () -> SerializationUtils.deserialize(path));
    }

    /** Rounding to two decimals does not depend on the default locale's decimal separator. */
    @Test
    void roundingWorksUnderACommaLocale() throws MLException {
        Locale before = Locale.getDefault();
        // The German locale uses a comma as its decimal separator.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 3.14159 rounds to 3.14.
            assertEquals(3.14, MathUtils.parseDouble(3.14159));
            // The cosine of (1,0) and (1,1) is 1 / √2 ≈ 0.7071, which rounds to 0.71.
            assertEquals(0.71, MathUtils.cosineSimilarity(new double[] {1, 0}, new double[] {1, 1}));
        } finally {
            // Restores the original locale so later tests in the same JVM are unaffected.
            Locale.setDefault(before);
        }
    }
}
