package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * A two-argument consumer whose accept may throw MLException, used for the parameter setters.
 */
@FunctionalInterface
public interface BiConsumer<T, U> {

    void accept(T t, U u) throws MLException;
}
