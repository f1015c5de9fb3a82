// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite): the native runtime is Android-only. The placeholder
// model file holds its output shape as text ("1,1,17,3"); running leaves the output buffers zeroed (nothing detected).
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }

    private final int[] outputShape;

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null || model.remaining() == 0) {
            throw new IllegalArgumentException("Model ByteBuffer is empty");
        }
        byte[] bytes = new byte[model.remaining()];
        model.duplicate().get(bytes);
        String[] parts = new String(bytes, StandardCharsets.US_ASCII).trim().split(",");
        int[] shape = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                shape[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a valid model placeholder");
        }
        outputShape = shape;
    }

    public int getOutputTensorCount() {
        return 1;
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(outputShape);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (inputs == null || inputs.length == 0 || outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Inputs and outputs must not be empty");
        }
    }

    @Override
    public void close() {
    }
}
