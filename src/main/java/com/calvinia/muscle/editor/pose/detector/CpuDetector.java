/*
 * Keeps one shared pose detector in static state and turns its raw multi-person output into a flat
 * float array. The init methods close any existing detector, pick CPU or GPU, and build a
 * MoveNetDetector from modelPath. The video path also times a trial run and moves to the sp1 model
 * when sp0 is too slow. detectPoses runs the detector, and selectPoses ranks the poses, drops weak
 * ones, suppresses overlaps, orders the rest left to right, caps them at maxPersons, fixes
 * left/right labels and writes their coordinates. Until an init method has run, detectPoses
 * returns an all-zero array.
 */
package com.calvinia.muscle.editor.pose.detector;

import android.content.Context;
import android.util.Log;

import com.calvinia.muscle.editor.util.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuDetector {
    /**
     * Device used when the next detector is built; once it is CPU, chooseAccelerator leaves it
     * there.
     */
    public static Device accelerator;

    /**
     * Shared detector instance, null until an init method builds it and again after closeDetector
     * succeeds.
     */
    public static MoveNetDetector detector;
    /**
     * Read only when a detector is built, so changing it affects the next detector, not the
     * current one.
     */
    public static String modelPath = "object3d/sp0.obb";
    //生成human的数量
    private static int maxPersons = 3;

    private static void chooseAccelerator() {
        // User prefers to run model on CPU
        if (accelerator == Device.CPU) {
            return;
        }

        // Memory above 2 GB selects GPU; 2 GB or less selects CPU.
        accelerator = (DeviceInfo.getTotalMemoryGb() > 2) ? Device.GPU : Device.CPU;
    }

    /**
     * 提供推理输出的接口
     * */
    public static float[] detectPoses(FloatBuffer inputBuffer, int srcWidth, int srcHeight) {
        // With no detector, the result is a zero-filled array whose count slot is 0, the same
        // shape as a real result.
        if (null != detector) {
            List<MoveNetDetector.Pose> poses = detector.detect(inputBuffer);
            // The source size is passed as the view size too, so selectPoses scales by 1 and only
            // applies its centring offset.
            return selectPoses(poses, srcWidth, srcHeight, srcWidth, srcHeight);
        }

        // Room for 34 floats per pose, that is 17 x,y pairs, plus slot 0 for the pose count.
        return new float[maxPersons * 34 + 1];
    }

    private static String getModelPath() {
        return modelPath;
    }

    private static boolean isGpuErrorMessage(final String message) {
        // Matches only these two substrings of an exception message.
        return message.contains("TfLiteGpuDelegate Invoke") || message.contains("not supported by GPU");
    }

    private static boolean isValidPose(MoveNetDetector.Pose pose) {
        List<MoveNetDetector.Keypoint> kps = pose.getKeypoints();

        Map<Integer, Float> minConfidence = new HashMap<>();
        minConfidence.put(MoveNetDetector.BodyPart.NOSE.ordinal(), 0.2f);
        minConfidence.put(MoveNetDetector.BodyPart.LEFT_SHOULDER.ordinal(), 0.6f);
        minConfidence.put(MoveNetDetector.BodyPart.RIGHT_SHOULDER.ordinal(), 0.6f);
        // hip thresholds are not checked below
        minConfidence.put(MoveNetDetector.BodyPart.LEFT_HIP.ordinal(), 0.6f);
        minConfidence.put(MoveNetDetector.BodyPart.RIGHT_HIP.ordinal(), 0.6f);

        // 鼻子
        boolean noseTooLow = kps.get(MoveNetDetector.BodyPart.NOSE.ordinal()).getScore() < minConfidence.get(MoveNetDetector.BodyPart.NOSE.ordinal());

        //判断肩膀的完全不可见
        float minScore = 0.45f;
        float leftShoulderSc = kps.get(MoveNetDetector.BodyPart.LEFT_SHOULDER.ordinal()).getScore();
        float rightShoulderSc = kps.get(MoveNetDetector.BodyPart.RIGHT_SHOULDER.ordinal()).getScore();
        // Shoulders fail only if at least one is under 0.6 and their average is also under 0.45;
        // left 0.5 and right 0.7 give an average of 0.6, so they pass.
        boolean shoulderSouldTooLow = (leftShoulderSc < minConfidence.get(MoveNetDetector.BodyPart.LEFT_SHOULDER.ordinal())
                || rightShoulderSc < minConfidence.get(MoveNetDetector.BodyPart.RIGHT_SHOULDER.ordinal()))
                && ((leftShoulderSc + rightShoulderSc) / 2.f < minScore);
        boolean personTooLow = pose.getScore() < minScore;

        // A pose is valid when the nose passes, the shoulders pass and the overall pose score is
        // at least 0.45.
        return !(shoulderSouldTooLow || personTooLow) && !noseTooLow;
    }

    private static float computePoseScore(MoveNetDetector.Pose pose) {
        // Ranking score is the pose score plus the four shoulder and hip scores, so scores of 0.8,
        // 0.9, 0.9, 0.7 and 0.7 give 4.0.
        float score = pose.getScore();

        score += pose.getKeypoints().get(MoveNetDetector.BodyPart.LEFT_SHOULDER.ordinal()).getScore();
        score += pose.getKeypoints().get(MoveNetDetector.BodyPart.RIGHT_SHOULDER.ordinal()).getScore();
        score += pose.getKeypoints().get(MoveNetDetector.BodyPart.LEFT_HIP.ordinal()).getScore();
        score += pose.getKeypoints().get(MoveNetDetector.BodyPart.RIGHT_HIP.ordinal()).getScore();

        // penalize poses whose left hip or shoulder lies left of the right one
        if (pose.getKeypoints().get(MoveNetDetector.BodyPart.LEFT_HIP.ordinal()).getPosition().x
                - pose.getKeypoints().get(MoveNetDetector.BodyPart.RIGHT_HIP.ordinal()).getPosition().x < 0
                || pose.getKeypoints().get(MoveNetDetector.BodyPart.LEFT_SHOULDER.ordinal()).getPosition().x
                - pose.getKeypoints().get(MoveNetDetector.BodyPart.RIGHT_SHOULDER.ordinal()).getPosition().x < 0) {
            // With the penalty the 4.0 example becomes -6.0, which sorts behind any unpenalized
            // pose whose sum is above that.
            score -= 10.f;
        }
        return score;
    }

    private static void swapKeyPoints(List<MoveNetDetector.Keypoint> kps, int left, int right) {
        // Swaps in place inside the list it is given, so the pose whose keypoints were passed in
        // sees the change.
        MoveNetDetector.Keypoint temp = kps.get(left);
        kps.set(left, kps.get(right));
        kps.set(right, temp);
    }

    // intersection over union of two boxes given by their corners
    private static float computeIou(float[] lt0, float[] rb0, float[] lt1, float[] rb1) {

        // Index 0 is x and index 1 is y. Boxes (0,0)-(2,2) and (1,1)-(3,3) have areas 4 and 4 and
        // overlap 1, giving 1/7, about 0.14.
        float area0 = (rb0[0] - lt0[0]) * (rb0[1] - lt0[1]);
        float area1 = (rb1[0] - lt1[0]) * (rb1[1] - lt1[1]);

        float overlapTop = Math.max(lt0[0], lt1[0]);
        float overlapLeft = Math.max(lt0[1], lt1[1]);
        float overlapRight = Math.min(rb0[0], rb1[0]);
        float overlapBottom = Math.min(rb0[1], rb1[1]);

        float width = overlapRight - overlapTop;
        float height = overlapBottom - overlapLeft;

        // Negative extents mean the boxes do not meet, so the overlap is clamped to 0; two
        // zero-area boxes give 0/0, which is NaN and fails any > test.
        float overlapArea = Math.max(0.f, width) * Math.max(0.f, height);
        return overlapArea / (area0 + area1 - overlapArea);
    }

    private static float[] selectPoses(List<MoveNetDetector.Pose> poses, int srcWidth, int srcHeight, int viewWidtht, int viewHeight) {
        // Returns the same zero-filled shape as detectPoses does without a detector.
        if (poses.isEmpty()) {
            return new float[maxPersons * 34 + 1];
        }

        List<MoveNetDetector.Pose> inputPoses = new ArrayList<>();
        inputPoses.addAll(poses);

        // Sorts in descending order of computePoseScore, so the best-ranked pose is picked first
        // below.
        Collections.sort(inputPoses, (pose0, pose1) -> {
            float score0 = computePoseScore(pose0);
            float score1 = computePoseScore(pose1);
            return Float.compare(score1, score0);
        });

        // Keeps the full sorted set for the fallback below, since inputPoses is emptied by the
        // loop.
        List<MoveNetDetector.Pose> allPoses = new ArrayList<>(inputPoses);

        List<MoveNetDetector.Pose> validPoses = new ArrayList<>();
        while (!inputPoses.isEmpty()) {
            MoveNetDetector.Pose persumePose = inputPoses.get(0);
            inputPoses.remove(0);

            // Invalid poses are dropped without suppressing any others.
            if (!isValidPose(persumePose)) {
                continue;
            }

            //NMS
            validPoses.add(persumePose);

            // Bounding box of every keypoint of the accepted pose, used for the overlap test.
            float[] lt0 = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
            float[] rb0 = new float[]{Float.MIN_VALUE, Float.MIN_VALUE};

            for (MoveNetDetector.Keypoint keypoint : persumePose.getKeypoints()) {
                lt0[0] = Math.min(lt0[0], keypoint.position.x);
                lt0[1] = Math.min(lt0[1], keypoint.position.y);
                rb0[0] = Math.max(rb0[0], keypoint.position.x);
                rb0[1] = Math.max(rb0[1], keypoint.position.y);
            }

            List<MoveNetDetector.Pose> nmsPoses = new ArrayList<>();
            for (MoveNetDetector.Pose nmsPose : inputPoses) {
                float[] lt1 = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
                float[] rb1 = new float[]{Float.MIN_VALUE, Float.MIN_VALUE};

                for (MoveNetDetector.Keypoint keypoint : nmsPose.getKeypoints()) {
                    lt1[0] = Math.min(lt1[0], keypoint.position.x);
                    lt1[1] = Math.min(lt1[1], keypoint.position.y);
                    rb1[0] = Math.max(rb1[0], keypoint.position.x);
                    rb1[1] = Math.max(rb1[1], keypoint.position.y);
                }

                // Any remaining pose whose box overlaps the accepted one by IoU above 0.4 is
                // discarded, so later picks come from separate regions.
                if (computeIou(lt0, rb0, lt1, rb1) > 0.4f) {
                    nmsPoses.add(nmsPose);
                }
            }
            inputPoses.removeAll(nmsPoses);

        }

        //left to right
        Collections.sort(validPoses, (pose0, pose1) -> {
            // Orders by the x of keypoint 0; position.x is an int here, hence Integer.compare.
            int score0 = pose0.getKeypoints().get(0).position.x;
            int score1 = pose1.getKeypoints().get(0).position.x;

            return Integer.compare(score0, score1);
        });

        float[] modelInput = new float[maxPersons * 34 + 1];

        if (validPoses.size() > maxPersons) {
            // The cap is applied after the left-to-right sort, so it keeps the leftmost poses
            // rather than the best-ranked ones.
            validPoses = validPoses.subList(0, maxPersons);
        }
        // Fallback when no pose passed the checks: take the pose with the highest raw score and
        // keep it only if that score is above 0.292.
        if (validPoses.isEmpty() && !allPoses.isEmpty()) {
            // choose the highest score pose
            int bestResultId = 0;
            for (int i = 0; i < allPoses.size(); ++i) {
                if (allPoses.get(i).getScore() > allPoses.get(bestResultId).getScore())
                    bestResultId = i;
            }
            if (allPoses.get(bestResultId).getScore() > 0.292)
                validPoses.add(allPoses.get(bestResultId));
        }

        // Maps each right-side body part to its left counterpart; the shoulder, hip, knee and
        // ankle pairs are checked.
        Map<Integer, Integer> swapIdx = new HashMap<>(5);

        swapIdx.put(MoveNetDetector.BodyPart.RIGHT_SHOULDER.ordinal(), MoveNetDetector.BodyPart.LEFT_SHOULDER.ordinal());
        swapIdx.put(MoveNetDetector.BodyPart.RIGHT_HIP.ordinal(), MoveNetDetector.BodyPart.LEFT_HIP.ordinal());
        swapIdx.put(MoveNetDetector.BodyPart.RIGHT_KNEE.ordinal(), MoveNetDetector.BodyPart.LEFT_KNEE.ordinal());
        swapIdx.put(MoveNetDetector.BodyPart.RIGHT_ANKLE.ordinal(), MoveNetDetector.BodyPart.LEFT_ANKLE.ordinal());

        // Adjust the 'left' and 'right' key points to fit the left-right sequence.
        for (MoveNetDetector.Pose pose : validPoses) {
            for (Map.Entry<Integer, Integer> entry : swapIdx.entrySet()) {
                int rightIdx = entry.getKey();
                int leftIdx = entry.getValue();

                // After this pass the left-labelled keypoint never has a smaller x than its
                // right-labelled partner.
                if (pose.getKeypoints().get(leftIdx).getPosition().x < pose.getKeypoints().get(rightIdx).getPosition().x) {
                    swapKeyPoints(pose.getKeypoints(), leftIdx, rightIdx);
                }
            }
        }

        // Coordinates are written as consecutive x,y pairs, pose after pose, starting at slot 1.
        int index = 1;  // modelInput[0] holds the number of selected poses

        // Map key point positions into the output array
        for (MoveNetDetector.Pose pose : validPoses) {
            List<Float> scores = new ArrayList<>();

            for (MoveNetDetector.Keypoint k : pose.getKeypoints()) {
                scores.add(k.getScore());

                // Offset that centres a source of this size inside 337: a width of 300 gives 18.5,
                // so x = 100 maps to 81.5 when the view width equals the source width.
                float dirWidth = (337 - srcWidth) / 2.f;

                float dirHeight = (337 - srcHeight) / 2.f;

                modelInput[index++] = (k.getPosition().getX() - dirWidth) * viewWidtht / srcWidth;
                modelInput[index++] = (k.getPosition().getY() - dirHeight) * viewHeight / srcHeight;
            }
        }

        // The count is written last, after any truncation and fallback, so it matches the number
        // of pose blocks written.
        modelInput[0] = (float) validPoses.size();

        return modelInput;
    }

    public static void initCpuDetector(Context context) {
        // Closing first means the forced CPU setting applies, since initDetector builds only when
        // detector is null.
        closeDetector();
        accelerator = Device.CPU;
        initDetector(context);
    }

    public static void initCpuVideoDetector(Context context) {
        closeDetector();
        accelerator = Device.CPU;
        initVideoDetector(context);
    }

    public static void closeDetector() {
        try {
            if (null != detector) {
                // If close throws, the exception is printed and detector keeps its old value.
                detector.close();
                detector = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void switchToSp1Model() {
        // Takes effect at the next detector build; isDeviceSlow and initVideoDetector compare
        // against the sp0 path and stop once it has changed.
        modelPath = "object3d/sp1.obb";
    }

    public static void setThreadCount(int threadCount) {
        if (null != detector) {
            // Has no effect without a detector and is not remembered for detectors built later.
            detector.setNumThreads(threadCount);
        }
    }

    public static void setMaxPersons(int maxPersons) {
        // Also changes the length of every array returned after this call.
        CpuDetector.maxPersons = maxPersons;
    }

    public static void initDetector(Context context) {
        // Does nothing if a detector already exists, even if modelPath or accelerator changed.
        if (null == detector) {
            Thread.currentThread().getId();
            chooseAccelerator();
            detector = new MoveNetDetector(context, getModelPath(), accelerator);
        }
    }

    public static void initVideoDetector(Context context) {
        if (null == detector) {
            Log.d("MultiPoseUtil", "initVideo: ");
            closeDetector();
            chooseAccelerator();
            detector = new MoveNetDetector(context, getModelPath(), accelerator);

            // Switch to the sp1 model when the sp0 model runs too slowly on this device
            if (isDeviceSlow() && getModelPath().equals("object3d/sp0.obb")) {
                closeDetector();
                switchToSp1Model();
                initVideoDetector(context);
            }
        }
    }

    /**
     * Runs one detection on an empty 337x337x3 float input and checks
     * whether it took longer than 500 ms with the sp0 model.
     *
     * @return true if this device is slow
     */
    private static boolean isDeviceSlow() {
        boolean result = false;
        FloatBuffer inputBuffer;
        // Byte count is 337 × 337 × 3 floats × 4 bytes = 1362828; a direct buffer starts
        // zero-filled.
        inputBuffer = ByteBuffer.allocateDirect(1362828).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 保证输入数据起始位置是正确的
        inputBuffer.position(0);
        inputBuffer.rewind();
        try {
            // detect pose
            long after, before = System.currentTimeMillis();
            // Runs the full detectPoses path, including selectPoses, so the timing covers
            // post-processing too.
            detectPoses(inputBuffer, 337, 337);
            after = System.currentTimeMillis();
            // Only reports slow while the sp0 model is in use, and only for a run over 500 ms.
            result = (after - before) > 500 && "object3d/sp0.obb".equals(modelPath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            inputBuffer.clear();
        }

        return result;
    }

    public static boolean isGpuFailure(Exception e) {
        if (null != e && null != e.getMessage()) {
            // True only when the message matches and the current detector runs on GPU; null
            // exceptions or messages give false.
            return isGpuErrorMessage(e.getMessage()) && null != detector && detector.getDevice() == Device.GPU;
        }

        return false;
    }
}
