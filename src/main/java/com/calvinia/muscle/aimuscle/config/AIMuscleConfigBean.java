/*
 * Per-gender config parsed from the JSON; either entry may be null.
 */
package com.calvinia.muscle.aimuscle.config;

public class AIMuscleConfigBean {

    public AIMuscleConfigParams man;
    public AIMuscleConfigParams woman;
}
