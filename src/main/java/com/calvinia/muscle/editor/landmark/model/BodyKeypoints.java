/*
 * Declares no members; LandmarkSet uses it as the element type of its body array.
 */
package com.calvinia.muscle.editor.landmark.model;

public class BodyKeypoints {

}
