/*
 * Carries a StatusCode and an optional description along with the message and cause. The two- and
 * three-argument constructors leave description null and delegate to the four-argument one.
 */
package com.norvatia.ml.wrapper.exception;

/**
 * The checked exception of the library. An exception built without a status code carries
 * INTERNAL_SERVER_ERROR.
 */
public class MLException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set once; it is null only when a caller passes null explicitly.
     */
    private final StatusCode statusCode;

    private final String description;

    public MLException(StatusCode statusCode, String message, Throwable cause) {
        this(statusCode, message, null, cause);
    }

    public MLException(String message, Throwable cause) {
        this(StatusCode.INTERNAL_SERVER_ERROR, message, null, cause);
    }

    public MLException(StatusCode statusCode, String message, String description, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.description = description;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getDescription() {
        return description;
    }
}
