/*
 * Runs a single-person TensorFlow Lite pose model and returns at most one Person, whose 17
 * keypoints are scaled to the static input size (192 by 192 by default). The interpreter is
 * created lazily on the first detect call for the chosen Device and cached until close; if GPU
 * setup throws, it retries on CPU. Each detect builds output arrays from the tensor shapes, runs
 * inference and reads output 0 as rows of y, x and score. It returns an empty list when both
 * shoulders lie outside the input frame.
 */
package com.calvinia.muscle.editor.pose.movenet;

import android.content.Context;
import android.util.Log;

import com.calvinia.muscle.editor.pose.detector.Device;
import com.calvinia.muscle.editor.util.AssetLoader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Single-person pose model returning 17 keypoints in the order of {@link BodyPart}.
 * Keypoint coordinates are scaled to the input size.
 */
public class MoveNetRunner implements AutoCloseable {
    /**
     * Public mutable statics; detect and isValidPose read them on every call, so changing them
     * rescales all later keypoints and moves the validity bounds.
     */
    public static int inputWidth = 192;
    public static int inputHeight = 192;
    private Context context;
    private String modelPath;
    /**
     * Passed to the interpreter options only when the interpreter is first built.
     */
    private int numThreads = 4;
    private Device device;
    private Interpreter interpreter;
    private GpuDelegate gpuDelegate;

    public MoveNetRunner(Context context, String modelPath, Device device) {
        this.context = context;
        this.modelPath = modelPath;
        this.device = device;
    }

    // A pose is rejected once both shoulders lie outside the input frame
    private boolean isValidPose(Person person) {
        // Bounds are inclusive, so a shoulder at x = 192 is still inside; the early return fires
        // only once both shoulders have been seen out of range.
        boolean invalidLeft = false;
        boolean invalidRight = false;
        for (Keypoint keypoint : person.getKeypoints()) {
            if (keypoint.part == BodyPart.LEFT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > inputWidth
                        || keypoint.position.y < 0 || keypoint.position.y > inputHeight) {
                    invalidLeft = true;
                }
            }
            if (keypoint.part == BodyPart.RIGHT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > inputWidth
                        || keypoint.position.y < 0 || keypoint.position.y > inputHeight) {
                    invalidRight = true;
                }
            }
            if (invalidLeft && invalidRight) {
                return false;
            }
        }
        return true;
    }

    private Interpreter getInterpreter() {
        // Cached after the first successful build, so the second call in detect reuses it.
        if (this.interpreter != null) {
            return this.interpreter;
        }
        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(numThreads);

            if (this.device.equals(Device.GPU)) {
                this.gpuDelegate = new GpuDelegate();
                options.addDelegate(this.gpuDelegate);
            } else if (this.device.equals(Device.NNAPI)) {
                options.setUseNNAPI(true);
            }
            this.interpreter = new Interpreter(loadModelFile(modelPath, this.context), options);
        } catch (Throwable error) {
            Log.e("MoveNet4j", "getInterpreter: " + error.getMessage());
            // fall back to the CPU when the GPU delegate fails
            if (this.device.equals(Device.GPU)) {
                // Only the GPU branch recurses, so after the switch to CPU there is at most one
                // retry. A CPU or NNAPI failure leaves the field null and returns null. A delegate
                // made before the failure stays in gpuDelegate for close.
                this.device = Device.CPU;
                return getInterpreter();
            }
        }
        return this.interpreter;
    }

    private Map<Integer, Object> createOutputBuffers(Interpreter interpreter) {
        Map<Integer, Object> outputBuffers = new HashMap<>();
        for (int i = 0; i < interpreter.getOutputTensorCount(); i++) {
            int[] shape = interpreter.getOutputTensor(i).shape();
            // Every output tensor must have rank 4 or more, since shape[3] is read.
            int[] shapeArray = new int[]{shape[0], shape[1], shape[2], shape[3]};
            float[][][][] buffer = new float[shapeArray[0]][shapeArray[1]][shapeArray[2]][shapeArray[3]];
            outputBuffers.put(i, buffer);
        }
        return outputBuffers;
    }

    private ByteBuffer loadModelFile(String modelName, Context context) throws IOException {
        byte[] bytes = AssetLoader.instance.getBytes(modelName);
        // Copies the model into a direct, native-ordered buffer and rewinds it, so the interpreter
        // reads from position 0.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        ((Buffer) buffer).clear();
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    @Override
    public void close() throws Exception {
        // Closes the interpreter before the delegate it may run on, and nulls both so a later
        // detect rebuilds them and a second close is a no-op.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
    }

    public List<Person> detect(FloatBuffer buffer) {
        Object[] inputArray = {buffer};
        Map<Integer, Object> outputBuffers = createOutputBuffers(getInterpreter());

        getInterpreter().runForMultipleInputsOutputs(inputArray, outputBuffers);
        // each row holds [y, x, score] of one keypoint
        float[][] outputScores = (float[][]) (((float[][][][]) 
                (outputBuffers.get(0)))[0])[0];

        List<Person> personList = new ArrayList<>();
        Person personMap = new Person();
        List<Keypoint> keypointList = new ArrayList<>(BodyPart.values().length);
        for (int j = 0; j < BodyPart.values().length; j++) {
            Keypoint keypoint = new Keypoint();
            keypoint.part = BodyPart.values()[j];
            // x comes from column 1 and y from column 0, both truncated. For example, row [0.25,
            // 0.5, 0.9] with the default size gives x = 96, y = 48 and score 0.9.
            keypoint.position.x = (int) ((float) (outputScores[j][1]) * inputWidth);
            keypoint.position.y = (int) ((float) (outputScores[j][0]) * inputHeight);
            keypoint.score = outputScores[j][2];
            keypointList.add(keypoint);
        }
        personMap.keypoints = keypointList;
        // A rejected person yields an empty list rather than null.
        if (!isValidPose(personMap)) {
            return personList;
        }
        personList.add(personMap);

        return personList;
    }

    /**
     * enum classes of body parts
     */
    public enum BodyPart {
        NOSE,
        LEFT_EYE,
        RIGHT_EYE,
        LEFT_EAR,
        RIGHT_EAR,
        LEFT_SHOULDER,
        RIGHT_SHOULDER,
        LEFT_ELBOW,
        RIGHT_ELBOW,
        LEFT_WRIST,
        RIGHT_WRIST,
        LEFT_HIP,
        RIGHT_HIP,
        LEFT_KNEE,
        RIGHT_KNEE,
        LEFT_ANKLE,
        RIGHT_ANKLE
    }

    /**
     * pose class for movenet
     */
    public static class Person {
        /**
         * Filled by detect in BodyPart order, so callers can read entries by ordinal.
         */
        List<Keypoint> keypoints;

        public List<Keypoint> getKeypoints() {
            return keypoints;
        }
    }

    /**
     * a "key point" is a part of a person that we can reliably detect,
     * such as a nose/knee/foot
     */
    public static class Keypoint {
        /**
         * detect replaces all three defaults for every keypoint it creates.
         */
        BodyPart part = BodyPart.NOSE;
        Point2 position = new Point2(0, 0);
        float score = 0.0f;

        public Point2 getPosition() {
            return position;
        }
    }

    /**
     * POJO for a 2d point
     */
    public static class Point2 {
        int x;
        int y;

        public Point2(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}
