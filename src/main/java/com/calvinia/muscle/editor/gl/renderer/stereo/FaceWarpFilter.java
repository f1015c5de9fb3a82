package com.calvinia.muscle.editor.gl.renderer.stereo;

public class FaceWarpFilter {
}
