// Stand-in for TensorFlow Lite (org.tensorflow:tensorflow-lite): the native runtime is Android-only. The placeholder
// model file holds its output shape as text ("1,1,17,3"). Running finds one person standing over the middle of the input,
// a fixed 17-keypoint template as (y, x, score) in 0..1 of the input: in the multi-pose output [1][1][N][56] the first
// row (keypoints, box, person score), in the single-pose output [1][1][17][3] the 17 rows.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        /**
         * Ignored here, while TensorFlow Lite applies the thread count.
         */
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

    // (x, y) of nose, eyes, ears, shoulders, elbows, wrists, hips, knees, ankles; the person's left on the image's right
    private static final float[] PERSON = {
            0.5f, 0.28f, 0.51f, 0.27f, 0.49f, 0.27f, 0.52f, 0.28f, 0.48f, 0.28f,
            0.56f, 0.36f, 0.44f, 0.36f, 0.58f, 0.46f, 0.42f, 0.46f, 0.59f, 0.55f, 0.41f, 0.55f,
            0.54f, 0.55f, 0.46f, 0.55f, 0.54f, 0.65f, 0.46f, 0.65f, 0.54f, 0.75f, 0.46f, 0.75f};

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

    /**
     * The input contents are ignored and every output gets the same pose, unlike TensorFlow Lite,
     * which runs the model on them.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (inputs == null || inputs.length == 0 || outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Inputs and outputs must not be empty");
        }
        for (Object output : outputs.values()) {
            float[][] rows = ((float[][][][]) output)[0][0];
            for (int i = 0; i < 17; i++) {
                float[] point = rows[0].length == 56 ? rows[0] : rows[i];
                int at = rows[0].length == 56 ? i * 3 : 0;
                point[at] = PERSON[i * 2 + 1];
                point[at + 1] = PERSON[i * 2];
                point[at + 2] = 0.9f;
            }
            if (rows[0].length == 56) {
                System.arraycopy(new float[]{0.25f, 0.4f, 0.75f, 0.6f, 0.9f}, 0, rows[0], 51, 5);
            }
        }
    }

    @Override
    public void close() {
    }
}
