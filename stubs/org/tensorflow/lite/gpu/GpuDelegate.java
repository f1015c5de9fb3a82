// Stand-in for TensorFlow Lite GPU delegate (org.tensorflow:tensorflow-lite-gpu).
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate, AutoCloseable {

    /**
     * Nothing is freed here, while TensorFlow Lite's GpuDelegate releases its native delegate on
     * close.
     */
    @Override
    public void close() {
    }
}
