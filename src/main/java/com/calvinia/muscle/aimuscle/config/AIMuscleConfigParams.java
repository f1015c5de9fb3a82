/*
 * Prompt with its textCfg and imgCfg values for one gender; the no-arg constructor lets the JSON
 * parser fill the public fields, and create wraps the full constructor.
 */
package com.calvinia.muscle.aimuscle.config;

public class AIMuscleConfigParams {

    public String prompt;
    public float textCfg;
    public float imgCfg;

    public static AIMuscleConfigParams create(String prompt, float textCfg, float imgCfg) {
        return new AIMuscleConfigParams(prompt, textCfg, imgCfg);
    }

    public AIMuscleConfigParams() {
    }

    public AIMuscleConfigParams(String prompt, float textCfg, float imgCfg) {
        this.prompt = prompt;
        this.textCfg = textCfg;
        this.imgCfg = imgCfg;
    }
}
