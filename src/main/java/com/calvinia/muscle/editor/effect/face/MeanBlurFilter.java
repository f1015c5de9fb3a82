package com.calvinia.muscle.editor.effect.face;

/** Mean blur along one direction (the first pass of the guided blur). */
public class MeanBlurFilter extends BoxBlurFilter {
}
