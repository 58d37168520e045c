package com.norvatia.ml.wrapper.util;

import java.util.function.Consumer;

/**
 * Lets a lambda that throws a checked exception serve as a Consumer; the exception passes through
 * unchanged.
 */
public class CustomLambdaUtils {

    private CustomLambdaUtils() {
    }

    @FunctionalInterface
    public interface ConsumerWithExceptions<T, E extends Exception> {
        void accept(T t) throws E;
    }

    public static <T, E extends Exception> Consumer<T> rethrowConsumer(ConsumerWithExceptions<T, E> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception exception) {
                CustomLambdaUtils.<RuntimeException>throwAsUnchecked(exception);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAsUnchecked(Exception exception) throws E {
        throw (E) exception;
    }
}
