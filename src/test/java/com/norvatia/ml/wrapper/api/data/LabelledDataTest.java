/*
 * Tests how LabelledData parses comma-separated lines. In each training line the first field is
 * the target and the rest are features. Query lines carry features only. Lines of unequal width,
 * non-numeric fields, a query width that differs from training, and empty training input all fail
 * with BAD_REQUEST.
 */
package com.norvatia.ml.wrapper.api.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;

import org.junit.jupiter.api.Test;

class LabelledDataTest {

    @Test
    void linesSplitIntoTargetFeaturesAndQueries() throws MLException {
        // Spaces after the commas are accepted, and each line's first field becomes its target.
        LabelledData data = new LabelledData(List.of("1, 0.5, 2", "0, 1.5, 3", "1, 2.5, 4"), List.of("3.5, 5"));
        assertEquals(List.of(1.0, 0.0, 1.0), data.getTarget());
        assertEquals(List.of(List.of(0.5, 2.0), List.of(1.5, 3.0), List.of(2.5, 4.0)), data.getFeatures());
        // The query line has two fields, which matches the feature width of three fields minus the
        // target.
        assertEquals(List.of(List.of(3.5, 5.0)), data.getQueryPoints());
    }

    @Test
    void malformedLinesAreRefused() {
        // Each case pairs training lines with query lines, and every case must throw BAD_REQUEST.
        for (List<List<String>> lists : List.of(
                List.of(List.of("1,2,3", "0,4"), List.<String>of()),        // rows of unequal width
                List.of(List.of("1,2,x"), List.<String>of()),               // not a number
                List.of(List.of("1,2,3"), List.of("4,5,6")),               // query width differs from training
                List.of(List.<String>of(), List.<String>of()))) {           // nothing to train on
            MLException refused = assertThrows(MLException.class, () -> new LabelledData(lists.get(0), lists.get(1)));
            assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
        }
    }
}
