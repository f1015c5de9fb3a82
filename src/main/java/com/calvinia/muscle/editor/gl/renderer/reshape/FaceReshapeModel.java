package com.calvinia.muscle.editor.gl.renderer.reshape;

public class FaceReshapeModel {
}
