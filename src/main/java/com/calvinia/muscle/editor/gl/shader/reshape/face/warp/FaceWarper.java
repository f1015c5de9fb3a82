package com.calvinia.muscle.editor.gl.shader.reshape.face.warp;

public class FaceWarper {
}
