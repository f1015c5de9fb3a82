// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite): tensor shape only.
package org.tensorflow.lite;

public final class Tensor {

    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
