/*
 * Slims up to four arm segments by chaining LocalWarpFilter passes through textures taken from the
 * pipeline. The setters store per-segment intensities, per-side radii and the keypoints. render
 * draws each usable segment into a fresh texture that feeds the next pass. reset clears
 * intensities and keypoints, so render then only copies the image.
 */
package com.calvinia.muscle.editor.bodyshape;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

/**
 * Arm slimming: a slim warp along each upper arm and forearm, from the pose keypoints (COCO order, x/y pixel
 * pairs: 5/6 shoulders, 7/8 elbows, 9/10 wrists).
 */
public class ArmWarp {
    private final LocalWarpFilter warp = new LocalWarpFilter(LocalWarpFilter.MODE_SLIM);
    /**
     * Indexed like the segments in render: 0 left upper arm, 1 left forearm, 2 right upper arm, 3
     * right forearm.
     */
    private final float[] intensities = new float[4];
    /**
     * 0 is the left side and 1 the right; a value of 0 or less means a quarter of the segment
     * length.
     */
    private final float[] radius = new float[2];
    private float[] landmarks;
    private int width;
    private int height;

    public void reset() {
        java.util.Arrays.fill(intensities, 0f);
        landmarks = null;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setLeftArmRadius(int index, float r) {
        radius[0] = r;
    }

    public void setRightArmRadius(int index, float r) {
        radius[1] = r;
    }

    public void setLeftUpperarmIntensity(float v) {
        intensities[0] = v;
    }

    public void setLeftForearmIntensity(float v) {
        intensities[1] = v;
    }

    public void setRightUpperarmIntensity(float v) {
        intensities[2] = v;
    }

    public void setRightForearmIntensity(float v) {
        intensities[3] = v;
    }

    public void setLandmarks(float[] points) {
        landmarks = points;
    }

    /** Draws texture with the arm warps applied into a new texture of pipeline. */
    public GLTexture render(int texture, int width, int height, RenderPipeline pipeline) {
        int[][] segments = {{5, 7}, {7, 9}, {6, 8}, {8, 10}};
        GLTexture current = null;
        int input = texture;
        for (int s = 0; s < segments.length; s++) {
            // A segment is drawn only when both its keypoints exist and its intensity is non-zero;
            // segment {8, 10} needs at least 22 floats.
            boolean usable = landmarks != null && landmarks.length > segments[s][1] * 2 + 1 && intensities[s] != 0f;
            // If no earlier pass ran, the last segment still draws a zero-intensity copy, so
            // render returns a drawn texture even when no segment applies.
            if (!usable && !(s == segments.length - 1 && current == null)) {
                continue;
            }
            GLTexture output = pipeline.createTexture(width, height);
            pipeline.bindTarget(output);
            if (usable) {
                float x1 = landmarks[segments[s][0] * 2];
                float y1 = landmarks[segments[s][0] * 2 + 1];
                float x2 = landmarks[segments[s][1] * 2];
                float y2 = landmarks[segments[s][1] * 2 + 1];
                float length = (float) Math.hypot(x2 - x1, y2 - y1);
                // Shoulder (100, 200) to elbow (100, 400) gives length 200, default radius 50,
                // centre (100, 300) and angle 0, so the ellipse's long axis follows the limb.
                float r = radius[s / 2] > 0 ? radius[s / 2] : length / 4f;
                warp.setSize(width, height);
                warp.setEllipse((x1 + x2) / 2f, (y1 + y2) / 2f, r, length / 2f,
                        (float) (Math.atan2(y2 - y1, x2 - x1) - Math.PI / 2));
                warp.setIntensity(intensities[s]);
                warp.draw(input);
            } else {
                warp.setIntensity(0f);
                warp.draw(input);
            }
            pipeline.unbindFramebuffer();
            // Each intermediate texture is released once the next pass has drawn from it; the
            // caller's input is left alone, and the returned texture is the caller's to release.
            if (current != null) {
                current.release();
            }
            current = output;
            input = output.getTextureId();
        }
        return current;
    }

    public void destroy() {
        warp.release();
    }
}
