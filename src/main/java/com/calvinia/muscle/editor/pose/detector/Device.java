package com.calvinia.muscle.editor.pose.detector;

/**
 * chooseAccelerator only ever picks CPU or GPU, never NNAPI.
 */
public enum Device {
    /**
     * CPU: Use CPU execution
     * NNAPI: Use NN API delegate
     * GPU: Use TFLiteDelegate API delegate
     * */
    CPU,
    NNAPI,
    GPU
}
