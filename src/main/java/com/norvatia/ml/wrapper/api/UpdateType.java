package com.norvatia.ml.wrapper.api;

/**
 * How an update is requested; the trainers read none of the values.
 */
public enum UpdateType {
    APPEND, RETRAIN
}
