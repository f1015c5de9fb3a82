package com.calvinia.muscle.editor.gl.filter;

import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;

/** Draws a texture over a list of triangles (positions in clip space, texture coordinates). */
public class GlTriangleDrawer extends FaceWarpParams {
}
