package com.norvatia.ml.wrapper.api.algorithm;

/**
 * The ML tools of the library; none needs setting up.
 */
public class MLToolTypes {

    public static void initialize() {
        // no tool needs initialization
    }
}
