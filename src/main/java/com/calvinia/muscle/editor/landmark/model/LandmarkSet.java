/*
 * Groups body keypoint objects and face boxes as two public arrays.
 */
package com.calvinia.muscle.editor.landmark.model;

import com.calvinia.muscle.editor.feature.edit.face.box.FaceBox;

public class LandmarkSet {
    public BodyKeypoints[] bodies;
    public FaceBox[] others;
}
