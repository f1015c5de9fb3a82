/*
 * Computes the warped image size without building a mesh, using the same formulas as
 * MeshWarpFilter, so both agree on the output dimensions. setShape must come before setStrength,
 * and update must run after the inputs are set and before getOutputSize.
 */
package com.calvinia.muscle.editor.freestretch;

import org.opencv.core.Size;

public class WarpSizer {
    private Size inputSize;
    private Size outputSize;
    private MeshShape shape;
    private float strength;

    private void computeHorizontalSize() {
        float left = shape.left;
        float right = shape.right;
        float width = (float) inputSize.width;
        float height = (float) inputSize.height;

        // Example: left 0.3, right 0.7, width 1000 and strength 0.9 give newWidth 1000 − 40 = 960.
        float delta = (right - left) * width * (1 - strength);
        float newWidth = width - delta;
        outputSize = new Size(newWidth, height);
    }

    private void computeVerticalSize() {
        float top = shape.top;
        float bottom = shape.bottom;
        float width = (float) inputSize.width;
        float height = (float) inputSize.height;

        float delta = (bottom - top) * height * (1 - strength);
        float newHeight = height - delta;
        outputSize = new Size(width, newHeight);
    }

    public android.util.Size getOutputSize() {
        // Truncates to int, so 959.6 becomes 959.
        return new android.util.Size((int) outputSize.width, (int) outputSize.height);
    }

    public void update() {
        if (shape.vertical) {
            computeVerticalSize();
        }
        else {
            computeHorizontalSize();
        }
    }

    public void setInputSize(int width, int height) {
        inputSize = new Size(width, height);
    }

    public void setShape(MeshShape shape) {
        this.shape = shape;
    }

    public void setStrength(float strength) {
        // Same mapping as MeshWarpFilter.setStrength, so setShape must be called first.
        if (shape.vertical) this.strength = 1.0f + strength * 0.1f;
        else this.strength = 1.0f - strength * 0.1f;
    }
}
