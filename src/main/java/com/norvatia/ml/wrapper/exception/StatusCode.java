/*
 * Maps each status name to an HTTP-style numeric code, read through getCode.
 */
package com.norvatia.ml.wrapper.exception;

public enum StatusCode {
    OK(200),
    BAD_REQUEST(400),
    FORBIDDEN(403),
    MODEL_NOT_FOUND(404),
    INTERNAL_SERVER_ERROR(500);

    int code;

    StatusCode(int value) {
        code = value;
    }

    public int getCode() {
        return code;
    }
}
