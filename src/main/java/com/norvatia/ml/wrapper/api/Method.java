package com.norvatia.ml.wrapper.api;

/**
 * The request method a Data object is built for.
 */
public enum Method {
    TRAIN, UPDATE, QUERY
}
