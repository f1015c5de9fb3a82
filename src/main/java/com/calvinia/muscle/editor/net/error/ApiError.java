/*
 * Error value passed to HttpHelper callbacks, exposing only an integer code.
 */
package com.calvinia.muscle.editor.net.error;

public class ApiError {
    private int code;

    public ApiError(int code, String message) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
