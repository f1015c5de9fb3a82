/*
 * Holds one shared MoveNetRunner and turns an RGBA frame into a flat float array of keypoint
 * coordinates. initCpu or initGpu must run first to create the runner. estimatePose then converts
 * the frame to RGB floats, runs detection and flattens the first person's keypoints. GPU is used
 * only on devices reporting more than 2 GB of total memory.
 */
package com.calvinia.muscle.editor.pose.movenet;

import android.content.Context;

import com.calvinia.muscle.editor.pose.detector.Device;
import com.calvinia.muscle.editor.util.DeviceInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

public class PoseEstimator {
    public static String MODEL_PATH = "object3d/36999883aea7aae3.dat";
    public static MoveNetRunner runner;
    /**
     * Hold the size passed to the latest estimatePose call; they are separate from MoveNetRunner's
     * own size fields.
     */
    public static int inputWidth = 0;
    public static int inputHeight = 0;

    /**
     * @return [1 if a person was found else 0, then x and y of each of the 17 keypoints]
     */
    public static float[] estimatePose(ByteBuffer rgba, int width, int height) {
        inputWidth = width;
        inputHeight = height;
        // default output
        float[] info = new float[35];

        // runner is read without a null check, so a NullPointerException is thrown if neither
        // initCpu nor initGpu has run.
        List<MoveNetRunner.Person> person = runner.detect(
                preprocess(rgba, width, height));

        if (person.isEmpty()) {
            return info;
        }

        List<MoveNetRunner.Keypoint> keypoints = (person.get(0)).getKeypoints();
        // Indices are BodyPart ordinals: 15 and 16 are the ankles, 11 and 12 the hips.
        MoveNetRunner.Keypoint leftAnkle = keypoints.get(15);
        MoveNetRunner.Keypoint rightAnkle = keypoints.get(16);
        MoveNetRunner.Keypoint leftHip = keypoints.get(11);
        MoveNetRunner.Keypoint rightHip = keypoints.get(12);

        // low-confidence ankles and hips are moved to the bottom edge
        if (leftAnkle.score < 0.05f) {
            leftAnkle.position.y = height;
        }
        if (rightAnkle.score < 0.05f) {
            rightAnkle.position.y = height;
        }
        // Each ankle is judged on its own score, but the hips move together only when their mean
        // is low. For example, scores 0.04 and 0.05 average 0.045, so both hips move.
        float avg = (leftHip.score + rightHip.score) / 2.0f;
        if (avg < 0.05f) {
            leftHip.position.y = height;
            rightHip.position.y = height;
        }

        int i = 1;
        // Pairs follow BodyPart order, so info[1] and info[2] are the nose and info[33] and
        // info[34] the right ankle.
        for (MoveNetRunner.Keypoint keypoint : keypoints) {
            info[i++] = keypoint.getPosition().getX();
            info[i++] = keypoint.getPosition().getY();
        }
        info[0] = 1.0f;

        return info;
    }

    private static void initRunner(Context context, Device device) {
        try {
            // Any exception from closing the old runner is printed, and the finally block still
            // creates the new runner.
            if (runner != null) {
                runner.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // A GPU request is downgraded to CPU when canUseGpu fails, before the runner is built.
            if (!canUseGpu()) {
                device = Device.CPU;
            }
            runner = new MoveNetRunner(context, MODEL_PATH, device);
        }
    }

    public static void initCpu(Context context) {
        // A runner is created only when none exists, so a later call asking for another device
        // keeps the first runner.
        if (runner == null) {
            initRunner(context, Device.CPU);
        }
    }

    public static void initGpu(Context context) {
        if (runner == null) {
            initRunner(context, Device.GPU);
        }
    }

    private static FloatBuffer preprocess(ByteBuffer rgba, int width, int height) {
        float mean = 0.0f;
        float std = 1.0f;
        float[] inputs = new float[height * width * 3];
        ((Buffer) rgba).position(0);
        // The loop spans rgba.array(), so rgba must be backed by an accessible array. Each pixel
        // takes 4 bytes with alpha at offset 3 dropped, and pixels beyond width*height are
        // skipped.
        for (int i = 0, ptr = 0; i < rgba.array().length / 4; i++) {
            if (i < width * height) { // remove alpha
                // Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 becomes 255.
                short r = (short) ((short) rgba.get(i * 4) & 0xff);
                short g = (short) ((short) rgba.get(i * 4 + 1) & 0xff);
                short b = (short) ((short) rgba.get(i * 4 + 2) & 0xff);
                // With mean 0 and std 1 the channels stay as raw 0 to 255 floats.
                inputs[ptr++] = (r - mean) / std;
                inputs[ptr++] = (g - mean) / std;
                inputs[ptr++] = (b - mean) / std;
            }
        }
        // Uses 4 bytes per float times width*height*3 channels in native order, and is rewound so
        // the interpreter reads from the start.
        FloatBuffer inputBuffer = ByteBuffer.allocateDirect(
                4 * height * width * 3).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) inputBuffer).position(0);
        inputBuffer.put(inputs);
        ((Buffer) inputBuffer).rewind();
        return inputBuffer;
    }

    private static boolean canUseGpu() {
        long totalMemory = DeviceInfo.getTotalMemoryGb();
        // The comparison is strict, so a device reporting exactly 2 GB runs on CPU.
        return totalMemory > 2;
    }
}
