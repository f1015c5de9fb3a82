/*
 * App versions that select feedback behaviour; one constant is defined.
 */
package com.prilaren.feedback;

public enum AppVersion {
    VERSION_CN
}
