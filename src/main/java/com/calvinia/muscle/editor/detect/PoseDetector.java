/*
 * Static pose-detection front end shared across the process. The volatile backendType chooses the
 * model, the input size reported by getWidth and getHeight, and which library each detectFloats
 * call initialises and runs, so callers must set the backend before sizing their pixel buffers.
 * detectFloats is synchronized so that initialisation and inference never overlap. On a GPU
 * failure it reinitialises the current model on the CPU and retries once.
 */
package com.calvinia.muscle.editor.detect;

import android.util.Log;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.pose.movenet.MoveNetRunner;
import com.calvinia.muscle.editor.pose.movenet.PoseEstimator;
import com.calvinia.muscle.editor.pose.detector.CpuDetector;
import com.calvinia.muscle.editor.util.DebugAssert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PoseDetector {
    // 0 selects the 337x337 model, any other value the MoveNet model
    private static volatile int backendType;

    /**
     * Returns null for any other failure. An exception thrown by the retry is not caught here and
     * reaches the caller.
     */
    public synchronized static float[] detectFloats(final ByteBuffer buffer,
                                                    int width,
                                                    int height) {
        try {
            initModel();
            return dispatchDetect(buffer, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            if (CpuDetector.isGpuFailure(e)) {
                reinitModelOnCpu();
                return dispatchDetect(buffer, width, height);
            }
            return null;
        }
    }

    private synchronized static float[] dispatchDetect(final ByteBuffer buffer,
                                                       int width,
                                                       int height) {
        if (backendType == 0) {
            return detectOnCpu(buffer, width, height);
        }
        return detectOnGpu(buffer, width, height);
    }

    private static float[] detectOnCpu(final ByteBuffer buffer,
                                       int width,
                                       int height) {
        // Callers size their buffers through getWidth and getHeight, which match this check for
        // backend 0.
        DebugAssert.checkCondition(width == 337 && height == 337);
        FloatBuffer floatBuffer = toFloatBuffer(buffer, width, height);
        return CpuDetector.detectPoses(floatBuffer, width, height);
    }

    private static float[] detectOnGpu(final ByteBuffer buffer,
                                       int width,
                                       int height) {
        DebugAssert.checkCondition(width == MoveNetRunner.inputWidth && height == MoveNetRunner.inputHeight);
        return PoseEstimator.estimatePose(buffer, width, height);
    }

    // RGBA bytes to RGB floats normalized around 125
    private static FloatBuffer toFloatBuffer(final ByteBuffer buffer,
                                             int width,
                                             int height) {
        // For a 337x337 frame this holds 340,707 floats.
        float[] floatData = new float[width * height * 3];
        short r;
        short g;
        short b;
        buffer.position(0);
        // array() requires a heap-backed buffer. The loop stops at width*height pixels or at the
        // end of the buffer, whichever comes first, and skips the alpha bytes.
        int len = buffer.array().length / 4;
        int count = 0;
        for (int i = 0; i < len; i++) {
            if (i >= width * height) {
                break;
            }
            int index = i * 4;
            r = (short) ((short) buffer.get(index) & 0xff);
            g = (short) ((short) buffer.get(index + 1) & 0xff);
            b = (short) ((short) buffer.get(index + 2) & 0xff);

            // Example: 255 maps to 1.04, 125 maps to 0 and 0 maps to -1.0.
            float inputValR = (r - 125) / 125.0f;
            float inputValG = (g - 125) / 125.0f;
            float inputValB = (b - 125) / 125.0f;
            floatData[count++] = inputValR;
            floatData[count++] = inputValG;
            floatData[count++] = inputValB;
        }
        // A direct, native-order buffer, rewound so the detector reads from the first value.
        final FloatBuffer floatBuffer = ByteBuffer.allocateDirect(4 * width * height * 3)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        floatBuffer.position(0);
        floatBuffer.put(floatData);
        floatBuffer.rewind();
        return floatBuffer;
    }

    /**
     * Sizes follow the current backend, so a setBackend call changes what later callers allocate.
     */
    public static int getHeight() {
        return backendType == 0 ? 337 : MoveNetRunner.inputHeight;
    }

    public static int getWidth() {
        return backendType == 0 ? 337 : MoveNetRunner.inputWidth;
    }

    private static void initModel() {
        if (backendType == 0) {
            CpuDetector.initDetector(App.appContext);
        } else {
            PoseEstimator.initGpu(App.appContext);
        }
    }

    /**
     * Keeps the same model family as initModel but forces its CPU variant.
     */
    private static void reinitModelOnCpu() {
        Log.d("TAG", "reInitDetectModelWithCPU: ");
        if (backendType == 0) {
            CpuDetector.initCpuDetector(App.appContext);
        } else {
            PoseEstimator.initCpu(App.appContext);
        }
    }

    public static void setBackend(int mBackend) {
        backendType = mBackend;
    }

    /**
     * The thread count is forwarded to CpuDetector only.
     */
    public static void setCpuCount(int cpuCount) {
        CpuDetector.setThreadCount(cpuCount);
    }
}
