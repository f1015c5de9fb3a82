package com.calvinia.muscle.editor.gl.renderer.reshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.render.shader.BodyShaper;

import java.nio.ByteBuffer;

/**
 * Manual reshape (liquify) state: a GRID x GRID displacement map in texture units, edited by brush strokes in
 * view pixels and kept as RGBA bytes (128 = no displacement) so it can be saved, restored and drawn as a texture.
 */
public class FaceReshapeModel {
    public static final int GRID = 64;
    private static final float RANGE = 0.25f;

    private final float[] dx = new float[GRID * GRID];
    private final float[] dy = new float[GRID * GRID];
    private int width = 1;
    private int height = 1;
    private int texture;
    private BodyShaper drawer;

    public void setSize(int[] size) {
        width = Math.max(1, size[0]);
        height = Math.max(1, size[1]);
    }

    public byte[] getMask() {
        byte[] data = new byte[GRID * GRID * 4];
        for (int i = 0; i < dx.length; i++) {
            data[i * 4] = (byte) encode(dx[i]);
            data[i * 4 + 1] = (byte) encode(dy[i]);
            data[i * 4 + 3] = (byte) 255;
        }
        return data;
    }

    public void setMask(byte[] data) {
        for (int i = 0; i < dx.length && i * 4 + 1 < data.length; i++) {
            dx[i] = decode(data[i * 4] & 0xff);
            dy[i] = decode(data[i * 4 + 1] & 0xff);
        }
    }

    private static int encode(float v) {
        return Math.max(0, Math.min(255, Math.round(128 + v / RANGE * 127)));
    }

    private static float decode(int b) {
        return (b - 128) / 127f * RANGE;
    }

    /** Weight of grid node i, j for a brush at (x, y) with radius r (pixels): 1 at the centre, 0 at the edge. */
    private float falloff(int i, int j, float x, float y, float r) {
        float px = (i + 0.5f) / GRID * width;
        float py = (j + 0.5f) / GRID * height;
        float d = (float) Math.hypot(px - x, py - y) / Math.max(r, 1f);
        return d >= 1f ? 0f : (1f - d * d) * (1f - d * d);
    }

    private void push(PointF from, PointF to, float radius, float amount) {
        float mx = (to.x - from.x) / width * amount;
        float my = (to.y - from.y) / height * amount;
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                float w = falloff(i, j, from.x, from.y, radius);
                if (w > 0f) {
                    int k = j * GRID + i;
                    dx[k] = clamp(dx[k] - mx * w);
                    dy[k] = clamp(dy[k] - my * w);
                }
            }
        }
    }

    private static float clamp(float v) {
        return Math.max(-RANGE, Math.min(RANGE, v));
    }

    /** Pushes the image under the brush from p1 toward p2. */
    public void reshape(PointF p1, PointF p2, float radius) {
        push(p1, p2, radius, 1f);
    }

    /** A finer push (a third of the movement). */
    public void refine(PointF p1, PointF p2, float radius) {
        push(p1, p2, radius, 0.33f);
    }

    /** Takes the displacement under the brush back toward none. */
    public void restore(PointF p1, PointF p2, float radius) {
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                float w = falloff(i, j, p2.x, p2.y, radius);
                if (w > 0f) {
                    int k = j * GRID + i;
                    dx[k] *= 1f - w;
                    dy[k] *= 1f - w;
                }
            }
        }
    }

    /** Enlarges (intensity > 0) or shrinks the area under the brush. */
    public void warp(PointF center, float radius, float intensity) {
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                float w = falloff(i, j, center.x, center.y, radius);
                if (w > 0f) {
                    int k = j * GRID + i;
                    float ox = (i + 0.5f) / GRID - center.x / width;
                    float oy = (j + 0.5f) / GRID - center.y / height;
                    dx[k] = clamp(dx[k] - ox * intensity * 0.3f * w);
                    dy[k] = clamp(dy[k] - oy * intensity * 0.3f * w);
                }
            }
        }
    }

    /** Draws the displacement map (as a texture) into the bound framebuffer; the image itself is not needed. */
    public void render(int imageTexture) {
        if (texture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            drawer = new BodyShaper();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, GRID, GRID, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(getMask()));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        drawer.draw(texture, null, null);
    }

    public void release() {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = 0;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }
}
