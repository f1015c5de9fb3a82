/*
 * Bitmap helpers that scale images and feed them to the detectors. computeTargetSize fits a size
 * to a 720-pixel longer side. detectBitmap stretches a bitmap to the pose model's input size and
 * wraps the result in BodyLandmarks. computeAreaRatio rotates and scales a bitmap, runs face
 * detection through extractKeypoints and returns the face box's share of the image.
 * extractKeypoints and computeAreaRatio recycle the bitmap they are given, so callers must not use
 * it afterwards.
 */
package com.calvinia.muscle.editor.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Size;

import com.calvinia.muscle.editor.detect.PoseDetector;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.geometry.FaceDetector;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.FaceArrays;

import java.nio.ByteBuffer;

public class BitmapUtils {

    // Scales the longer side to 720 and swaps width and height for 90/270 degree rotations
    public static Size computeTargetSize(int width, int height, int orientation) {
        int height2;
        int width2;
        int i;
        Size size;
        // Example: 1000x500 gives 720x360, or 360x720 for 90 or 270 degrees. A square takes the
        // else branch and becomes 720x720.
        if (width > height) {
            width2 = 720;
            height2 = (int) (720 / ((float) width / height));
        } else {
            width2 = (int) (720 * ((float) width / height));
            height2 = 720;
        }
        if (orientation == 90 || orientation == 270) {
            i = height2;
            size = new Size(i, width2);
        } else {
            i = width2;
            size = new Size(i, height2);
        }
        return size;
    }

    public static BodyLandmarks detectBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // Sets the shared backend to 0, so later PoseDetector calls elsewhere also use it
            // until it is changed.
            PoseDetector.setBackend(0);
            Size targetSize = new Size(PoseDetector.getWidth(), PoseDetector.getHeight());
            Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dstRect = new Rect(0, 0, targetSize.getWidth(), targetSize.getHeight());
            Bitmap resizeBitmap = Bitmap.createBitmap(targetSize.getWidth(), targetSize.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizeBitmap);
            // Stretches the bitmap to the model size without keeping its aspect ratio.
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            // A heap buffer from allocate is array-backed, which PoseDetector's conversion needs.
            ByteBuffer bitmapBuffer = ByteBuffer.allocate(targetSize.getWidth() * targetSize.getHeight() * 4);
            resizeBitmap.copyPixelsToBuffer(bitmapBuffer);
            if (!resizeBitmap.isRecycled()) {
                resizeBitmap.recycle();
            }

            float[] keyPoints = PoseDetector.detectFloats(bitmapBuffer, targetSize.getWidth(), targetSize.getHeight());
            if (keyPoints == null || keyPoints.length <= 0) {
                // An empty result becomes {0}, so BodyLandmarks always gets at least one value.
                keyPoints = new float[]{0};
            }
            // Index 0 is excluded; the remaining values are passed with the target size.
            FaceArrays.divideCoordinates(keyPoints, 1, keyPoints.length - 1, targetSize.getWidth(), targetSize.getHeight());
            return new BodyLandmarks(keyPoints);
        }
        // Null or recycled input still yields a landmarks object holding {0}.
        DebugAssert.checkCondition(false);
        return new BodyLandmarks(new float[]{0});
    }

    public static float[] extractKeypoints(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteBuffer bitmapBuffer = ByteBuffer.allocate(width * height * 4);
        bitmap.copyPixelsToBuffer(bitmapBuffer);
        // The input bitmap is recycled here once its pixels are copied.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        byte[] rgbBuffer = rgbaToRgb(bitmapBuffer, width, height);
        FaceDetector.loadFaceModels();
        float[] keyPoints = FaceDetector.detectFaces(rgbBuffer, width, height, 1);
        return keyPoints;
    }

    // Ratio of the detected face box area to the area of the scaled bitmap
    public static float computeAreaRatio(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }

        try {
            // targetSize is the rotated canvas size; scaledSize is the unrotated image size.
            Size targetSize = computeTargetSize(bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
            Size scaledSize = computeTargetSize(bitmap.getWidth(), bitmap.getHeight(), 0);
            Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dstRect = new Rect(0, 0, scaledSize.getWidth(), scaledSize.getHeight());
            Bitmap resizeBitmap = Bitmap.createBitmap(targetSize.getWidth(), targetSize.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizeBitmap);
            // Moves the origin to the canvas centre, rotates, then shifts back by half the
            // unrotated size, so the scaled image is drawn centred and turned. Example: 1000x500
            // at 90 degrees draws a 720x360 image into a 360x720 canvas and fills it.
            canvas.translate(targetSize.getWidth() / 2f, targetSize.getHeight() / 2f);
            canvas.rotate(rotationDegrees);
            canvas.translate(-scaledSize.getWidth() / 2f, -scaledSize.getHeight() / 2f);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // Read before extractKeypoints, which recycles resizeBitmap.
            int width = resizeBitmap.getWidth();
            int height = resizeBitmap.getHeight();
            float[] keypoints = BitmapUtils.extractKeypoints(resizeBitmap, rotationDegrees);
            // Returns zero when detection fails, when the first value is below 1, or when fewer
            // than 212 values come back.
            if (keypoints == null || keypoints[0] < 1 || keypoints.length < 212) {
                return 0;
            }
            // Indices 1 to 4 form the box corners. Example: a 180x240 box in a 360x720 image gives
            // 43200/259200, about 0.167.
            return (keypoints[3] - keypoints[1]) * (keypoints[4] - keypoints[2]) / (width * height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static byte[] rgbaToRgb(ByteBuffer rgbaBuffer, int width, int height) {
        rgbaBuffer.position(0);
        byte[] rgbByte = new byte[width * height * 3];
        int count = 0;
        // Copies R, G and B for each pixel and drops alpha. It needs an array-backed buffer and
        // stops at width*height pixels.
        for (int i = 0; i < rgbaBuffer.array().length / 4; i++) {
            if (i >= width * height) {
                break;
            }
            int index = i * 4;
            short r = (short) ((short) rgbaBuffer.get(index) & 0xff);
            short g = (short) ((short) rgbaBuffer.get(index + 1) & 0xff);
            short b = (short) ((short) rgbaBuffer.get(index + 2) & 0xff);

            rgbByte[count++] = (byte) (r & 0xff);
            rgbByte[count++] = (byte) (g & 0xff);
            rgbByte[count++] = (byte) (b & 0xff);
        }
        return rgbByte;
    }
}
