package com.norvatia.ml.wrapper.api;

/**
 * Where a model is kept: REDIS holds it under its model key, STRATUS as files sent to the object store.
 */
public enum Storage {
    REDIS, STRATUS
}
