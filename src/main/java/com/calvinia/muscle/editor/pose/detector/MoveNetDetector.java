/*
 * Runs a TensorFlow Lite pose model over a caller-prepared float input and turns the result into
 * Pose objects, each with one Keypoint per BodyPart. The interpreter is built lazily on the first
 * detect call for the chosen Device and kept until close. If building it fails on GPU, it is
 * retried on CPU. Each detect allocates fresh output arrays from the output tensor shapes, runs
 * inference and hands the arrays to PoseDecoder. It then scales the normalised coordinates by 337
 * and drops poses whose two shoulders both fall outside 0..337.
 */
package com.calvinia.muscle.editor.pose.detector;

import android.content.Context;
import android.os.SystemClock;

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
 * Pose detector returning 17 keypoints per person, in the order of {@link BodyPart}.
 * Keypoint coordinates are scaled to [0, 337].
 */
public class MoveNetDetector implements AutoCloseable {

    private Context context;
    private String modelPath;
    /**
     * Read only when the interpreter is first built, so calling setNumThreads after the first
     * detect has no effect.
     */
    private int numThreads = 4;
    /**
     * getInterpreter may switch this from GPU to CPU when the delegate cannot be set up, so
     * getDevice reports the device actually in use.
     */
    private Device device;
    private Interpreter interpreter;
    /**
     * Non-null only when GPU was requested; kept so close can release it after the interpreter.
     */
    private GpuDelegate gpuDelegate;

    public MoveNetDetector(Context context, String modelPath, Device device) {
        this.context = context;
        this.modelPath = modelPath;
        this.device = device;
    }

    // A pose is rejected once both shoulders lie outside the frame
    private boolean isValidPose(Pose pose) {
        // Bounds are inclusive, so a shoulder at exactly 337 still counts as inside; the early
        // return fires only after both shoulders have been seen out of range.
        boolean invalidLeft = false;
        boolean invalidRight = false;
        for (Keypoint keypoint : pose.getKeypoints()) {
            if (keypoint.part == BodyPart.LEFT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > 337
                        || keypoint.position.y < 0 || keypoint.position.y > 337) {
                    invalidLeft = true;
                }
            }
            if (keypoint.part == BodyPart.RIGHT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > 337
                        || keypoint.position.y < 0 || keypoint.position.y > 337) {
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
        // The interpreter is cached, so later calls, including the second call inside detect,
        // reuse the same instance.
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
            error.printStackTrace();
            // fall back to the CPU when the GPU delegate fails
            if (this.device.equals(Device.GPU)) {
                // Switching to CPU before recursing stops the retry after one attempt, since only
                // the GPU branch recurses. A CPU or NNAPI failure leaves the field null and
                // returns null. A delegate created before the failure stays in gpuDelegate for
                // close.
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
            // Only the first four dimensions are read, so every output tensor must have rank 4 or
            // more; a lower rank throws ArrayIndexOutOfBoundsException.
            int[] shapeArray = new int[]{shape[0], shape[1], shape[2], shape[3]};
            float[][][][] buffer = new float[shapeArray[0]][shapeArray[1]][shapeArray[2]][shapeArray[3]];
            outputBuffers.put(i, buffer);
        }
        return outputBuffers;
    }

    private ByteBuffer loadModelFile(String modelName, Context context) throws IOException {
        byte[] bytes = AssetLoader.instance.getBytes(modelName);
        // The model bytes are copied into a direct buffer in native byte order and rewound to
        // position 0, the form the Interpreter constructor accepts for an in-memory model.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        ((Buffer) buffer).clear();
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    @Override
    public void close() throws Exception {
        // The interpreter is closed before the GPU delegate it may run on. Both fields are nulled,
        // so a repeated close does nothing and a later detect builds a new interpreter.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
    }

    public List<Pose> detect(FloatBuffer buffer) {
        Object[] inputArray = {buffer};
        // Output arrays are allocated on every call, so a result returned earlier is never
        // overwritten by a later inference.
        Map<Integer, Object> outputBuffers = createOutputBuffers(getInterpreter());

        long start_inference = SystemClock.elapsedRealtimeNanos();
        getInterpreter().runForMultipleInputsOutputs(inputArray, outputBuffers);
        long end_inference = SystemClock.elapsedRealtimeNanos();

        // decode must yield one map per person with a float "score" and a "keypoints" map keyed 0
        // to 16. Each entry needs float "x", "y" and "score"; a missing index makes positionMap
        // null and the lookups below throw.
        List<Map<String, Object>> person = new PoseDecoder().decode(outputBuffers);

        List<Pose> poseList = new ArrayList<>();
        for (Map<String, Object> poseMap : person) {
            HashMap<Integer, Map<String, Object>> position =
                    (HashMap<Integer, Map<String, Object>>) poseMap.get("keypoints");
            Pose pose = new Pose();
            List<Keypoint> keypointList = new ArrayList<>(position.size());
            float score = (float) poseMap.get("score");
            // Index j is the BodyPart ordinal, so keypoints are stored in enum order.
            for (int j = 0; j < BodyPart.values().length; j++) {
                Map<String, Object> positionMap = position.get(j);
                Keypoint keypoint = new Keypoint();
                keypoint.part = BodyPart.values()[j];
                // Normalised values are scaled by 337 and truncated toward zero, e.g. x = 0.5
                // gives 168.5 and then 168; values outside 0..1 land outside 0..337.
                keypoint.position.x = (int) ((float) (positionMap.get("x")) * 337.0F);
                keypoint.position.y = (int) ((float) (positionMap.get("y")) * 337.0F);
                keypoint.score = (float) positionMap.get("score");
                keypointList.add(keypoint);
            }
            pose.keypoints = keypointList;
            pose.score = score;
            // Rejected poses are skipped, so the returned list may be empty or shorter than the
            // decoder's result.
            if (!isValidPose(pose)) {
                continue;
            }
            poseList.add(pose);
        }

        return poseList;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public Device getDevice() {
        return device;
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
    public static class Pose {
        /**
         * Package-private so detect fills it directly; null until detect assigns it.
         */
        List<Keypoint> keypoints;
        float score = 0;

        public List<Keypoint> getKeypoints() {
            return keypoints;
        }

        public float getScore() {
            return score;
        }
    }

    /**
     * a "key point" is a part of a person that we can reliably detect,
     * such as a nose/knee/foot
     */
    public static class Keypoint {
        /**
         * Defaults to NOSE at (0, 0) with score 0 until detect overwrites all three fields.
         */
        BodyPart part = BodyPart.NOSE;
        Point2 position = new Point2(0, 0);
        float score = 0.0f;

        public Point2 getPosition() {
            return position;
        }

        public float getScore() {
            return score;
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
