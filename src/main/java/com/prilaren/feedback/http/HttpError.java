/*
 * Categories of failure that NetworkClient reports to its listeners.
 */
package com.prilaren.feedback.http;

public enum HttpError {
    NetwordError,
    ParameterConstructError,
    ResponseParseError
}
