/*
 * Shared error constants; HttpHelper reports every failure with serverError's code, -101.
 */
package com.calvinia.muscle.editor.net.error;

public final class ErrorConstants {

    public static final ApiError serverError = new ApiError(-101,"SERVER_ERROR");

}
