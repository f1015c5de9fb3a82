/*
 * Builds and saves body mask images and watermarked exports. makeMask decodes a photo and detects
 * body landmarks, then keeps only the segmentation inside a padded torso box. It blurs that mask,
 * writes it to the shared mask file and points the ProcessInput at it. The two save methods write
 * caller bitmaps to the same fixed paths, so each call overwrites the last. joinSideBySide and
 * drawWatermarked compose images on a canvas, may stamp a watermark, and save to fresh media
 * paths, returning null on any load or save failure.
 */
package app.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import ai.processor.ProcessInput;

import app.media.util.MathUtils;

import com.prilaren.utils.FileUtils;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.LanguageUtils;
import com.calvinia.muscle.editor.util.SegmentManager;

import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PhotoUtils {
    /**
     * Fixed output paths: makeMask and saveBlurredMask both overwrite maskPath, and
     * saveOriginalMask overwrites originalMaskPath.
     */
    private static final String maskPath = MediaFiles.getAimuscleMediaPath("mask.png");
    private static final String originalMaskPath = MediaFiles.getAimuscleMediaPath("ori_mask.png");

    /**
     * Returns true only when a mask was written. It returns false when the photo fails to load, no
     * body is found, the box holds too little segmented body, saving fails, or anything throws.
     */
    public static boolean makeMask(ProcessInput processInput) {
        try {
            Bitmap bitmap = BitmapUtils.decodeFileWithOptions(processInput.name, 512, 512, true, true);
            if (bitmap == null) {
                DebugAssert.checkConditionWithMessage(false, "加载图片失败！！！");
                return false;
            }
            BodyLandmarks landmarks = com.calvinia.muscle.editor.image.BitmapUtils.detectBitmap(bitmap);
            if (landmarks.pointCount <= 0) {
                bitmap.recycle();
                return false;
            }
            // Segmentation output is a fixed 320x320 bitmap, and every box coordinate below is
            // scaled to this size rather than to the decoded photo.
            Bitmap segmentBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            SegmentManager.segmentBitmapToMask(bitmap, segmentBitmap);
            bitmap.recycle();
            int width = segmentBitmap.getWidth();
            int height = segmentBitmap.getHeight();
            // maxArea starts below any real area, so the first body always sets the box. Areas
            // stay in the landmarks' normalized units: a box from 0.25 to 0.75 on both axes gives
            // 0.25.
            float maxArea = -1.0f;
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = 0;
            int bottom = 0;
            // Pick the body whose box around keypoints 5, 6, 11 and 12 is the largest.
            for (int index = 0; index < landmarks.pointCount; index++) {
                PointF point = landmarks.getPoint(index, 5);
                PointF point2 = landmarks.getPoint(index, 6);
                PointF point3 = landmarks.getPoint(index, 11);
                PointF point4 = landmarks.getPoint(index, 12);
                float minX = MathUtils.min(point.x, point2.x, point3.x, point4.x);
                float maxX = MathUtils.max(point.x, point2.x, point3.x, point4.x);
                float minY = MathUtils.min(point.y, point2.y, point3.y, point4.y);
                float maxY = MathUtils.max(point.y, point2.y, point3.y, point4.y);
                float area = (maxX - minX) * (maxY - minY);
                if (area > maxArea) {
                    // Normalized corners are scaled to segmentation pixels, so the 0.25..0.75 box
                    // becomes 80..240 on both axes.
                    right = (int) (maxX * height);
                    bottom = (int) (maxY * height);
                    top = (int) (minY * width);
                    left = (int) (minX * width);
                    maxArea = area;
                }
            }
            if (right > 0 && bottom > 0) {
                // Widens horizontally by 30% of the box width on each side: a 160-pixel box gives
                // padding 48, so 80..240 becomes 32..288.
                int padding = (int) (Math.abs(right - left) * 0.3f);
                left -= padding;
                right += padding;
            }
            // Clamps the box into the 320x320 segmentation so the submat calls below stay inside
            // the image.
            int clampedLeft = Math.max(left, 0);
            int clampedRight = Math.min(right, width - 1);
            int clampedTop = Math.max(top, 0);
            int clampedBottom = Math.min(bottom, height - 1);
            Mat mat = new Mat();
            Utils.bitmapToMat(segmentBitmap, mat);
            // Keeps only channel 0 of the RGBA segmentation as a single-channel mask.
            Core.extractChannel(mat, mat, 0);
            segmentBitmap.recycle();
            Mat thresholded = new Mat();
            // Counts pixels above 50 inside the box; threshold type 0 is binary thresholding.
            Imgproc.threshold(mat.submat(clampedTop, clampedBottom, clampedLeft, clampedRight), thresholded, 50.0d, 255.0d, 0);
            int countNonZero = Core.countNonZero(thresholded);
            thresholded.release();
            // Rejects when segmented pixels cover under 10% of the unpadded box area. For area
            // 0.25 on 320x320, that needs 2560 pixels.
            if (((double) countNonZero) < ((double) (maxArea * width * height)) * 0.1d) {
                return false;
            }
            // Builds a 0/255 box mask, converts both masks to float (type 5) and scales them to
            // 0..1. It then multiplies them, times 255, which zeroes all segmentation outside the
            // box.
            Mat boxMask = Mat.zeros(mat.size(), mat.type());
            boxMask.submat(clampedTop, clampedBottom, clampedLeft, clampedRight).setTo(Scalar.all(255.0d));
            mat.convertTo(mat, 5);
            Core.divide(mat, Scalar.all(255.0d), mat);
            boxMask.convertTo(boxMask, 5);
            Core.divide(boxMask, Scalar.all(255.0d), boxMask);
            Core.multiply(boxMask, mat, boxMask, 255.0d);
            // Returns to 8-bit and re-binarizes at 50 so soft edges become hard, then the upscale
            // to 512 and the 17x17 blur feather them.
            boxMask.convertTo(boxMask, 0);
            Imgproc.threshold(boxMask, boxMask, 50.0d, 255.0d, 0);
            Imgproc.resize(boxMask, boxMask, new Size(512.0d, 512.0d));
            Imgproc.GaussianBlur(boxMask, boxMask, new Size(17.0d, 17.0d), 0.0d);
            // Repeating the single channel four times gives an RGBA Mat that matToBitmap can copy
            // into an ARGB_8888 bitmap.
            Core.merge(Arrays.asList(boxMask, boxMask, boxMask, boxMask), boxMask);
            Bitmap maskBitmap = Bitmap.createBitmap(boxMask.width(), boxMask.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(boxMask, maskBitmap);
            mat.release();
            boxMask.release();
            boolean saved = BitmapUtils.saveBitmap(maskBitmap, maskPath);
            maskBitmap.recycle();
            if (!saved) {
                DebugAssert.checkConditionWithMessage(false, "保存图片失败！！！");
                return false;
            }
            processInput.path = maskPath;
            processInput.remark = maskPath;
            return true;
        } catch (Throwable e) {
            DebugAssert.reportInDebug(e);
            return false;
        }
    }

    /**
     * Places both images side by side, scaled to the taller height with each aspect ratio kept.
     * For example, 400x800 and 600x600 give an 800-high canvas with widths 400 and 800, 1200 in
     * total. Returns the saved path or null.
     */
    public static String joinSideBySide(String srcPath1, String srcPath2, boolean albumType) {
        Bitmap firstBitmap = BitmapUtils.decodeFileDefault(srcPath1);
        if (firstBitmap == null || firstBitmap.isRecycled()) {
            return null;
        }
        Bitmap secondBitmap = BitmapUtils.decodeFileDefault(srcPath2);
        if (secondBitmap == null || secondBitmap.isRecycled()) {
            firstBitmap.recycle();
            return null;
        }
        int height = Math.max(firstBitmap.getHeight(), secondBitmap.getHeight());
        int width = (int) ((height * ((firstBitmap.getWidth() * 1.0f) / firstBitmap.getHeight())) + (height * ((secondBitmap.getWidth() * 1.0f) / secondBitmap.getHeight())));
        Bitmap canvasBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBmp);
        Rect rect = new Rect();
        RectF rectF = new RectF();
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // splitX is the scaled width of the first image, 400 in the example, and is where the
        // second image starts.
        float splitX = (int) ((firstBitmap.getWidth() * 1.0f / firstBitmap.getHeight()) * height);
        rect.set(0, 0, firstBitmap.getWidth(), firstBitmap.getHeight());
        rectF.set(0.0f, 0.0f, splitX, height);
        canvas.drawBitmap(firstBitmap, rect, rectF, paint);
        firstBitmap.recycle();
        rect.set(0, 0, secondBitmap.getWidth(), secondBitmap.getHeight());
        rectF.set(splitX, 0.0f, width, height);
        canvas.drawBitmap(secondBitmap, rect, rectF, paint);
        secondBitmap.recycle();
        if (albumType) {
            // Album exports get a watermark 74 units wide on the 375-unit scale, smaller than the
            // 100 used by drawWatermarked.
            drawWatermark(canvas, 74.0f);
        }
        String dstPath = MediaFiles.newAimuscleMediaPath();
        boolean saved = BitmapUtils.saveBitmap(canvasBmp, dstPath);
        canvasBmp.recycle();
        if (saved) {
            return dstPath;
        }
        // Deletes whatever exists at the new path so a failed save leaves no file behind.
        FileUtils.deleteFile(dstPath);
        return null;
    }

    /**
     * Redraws originalPath stretched to a canvas at least as large, on each axis, as the image at
     * path after its stored rotation, then adds the watermark. Returns null when either image is
     * unusable or saving fails.
     */
    public static String drawWatermarked(String originalPath, String path) {
        android.util.Size size = BitmapUtils.getImageSizeFromPath(path);
        int rotation = BitmapUtils.readRotationFromPath(path);
        // A 90 or 270 rotation swaps displayed width and height, so 4000x3000 as stored is treated
        // as 3000x4000.
        if (90 == rotation || 270 == rotation) {
            size = new android.util.Size(size.getHeight(), size.getWidth());
        }
        if (size.getWidth() <= 0 || size.getHeight() <= 0) {
            return null;
        }
        Bitmap source = BitmapUtils.decodeFileDefault(originalPath);
        if (source == null || source.isRecycled()) {
            return null;
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // Taking the larger value on each axis can stretch the source unevenly when the aspect
        // ratios differ.
        int width = Math.max(size.getWidth(), source.getWidth());
        int height = Math.max(size.getHeight(), source.getHeight());
        Bitmap canvasBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBmp);
        Rect rect = new Rect();
        RectF rectF = new RectF();
        rect.set(0, 0, source.getWidth(), source.getHeight());
        rectF.set(0.0f, 0.0f, width, height);
        canvas.drawBitmap(source, rect, rectF, paint);
        drawWatermark(canvas, 100.0f);
        String dstPath = MediaFiles.newAimuscleMediaPath();
        boolean saved = BitmapUtils.saveBitmap(canvasBmp, dstPath);
        canvasBmp.recycle();
        if (saved) {
            return dstPath;
        }
        FileUtils.deleteFile(dstPath);
        return null;
    }

    // baseWidth is the watermark width on a 375-unit wide canvas.
    private static void drawWatermark(Canvas canvas, float baseWidth) {
        // Picks the Chinese or the default watermark asset, and returns without drawing if it
        // cannot be decoded.
        String filePath = "aimuscle/watermark/";
        filePath += LanguageUtils.isChinese() ? "save_watermask_2_zh.png" : "save_watermask_2.png";
        Bitmap watermark = BitmapUtils.decodeFileStream(filePath);
        if (watermark == null || watermark.isRecycled()) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int markWidth = watermark.getWidth();
        int markHeight = watermark.getHeight();
        // Scales to canvas width: base 74 on a 1200-wide canvas gives drawWidth 236, a height that
        // follows the watermark's aspect ratio, and margin 38.
        int drawWidth = (int) (baseWidth * width / 375.0f);
        int drawHeight = (int) (drawWidth * markHeight * 1.0f / markWidth);
        int margin = (int) (width * 12.0f / 375.0f);
        // When mark plus margin is taller than the canvas, as on a wide, short strip, the mark is
        // refit to half the canvas height with a margin of a third of that.
        if (height < drawHeight + margin) {
            drawHeight = (int) (height / 2.0f);
            drawWidth = (int) (markWidth * drawHeight * 1.0f / markHeight);
            margin = (int) (drawHeight / 3.0f);
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // Places the mark's bottom-right corner margin pixels in from the canvas's bottom-right
        // corner.
        float x = width - drawWidth - margin;
        float y = height - drawHeight - margin;
        RectF rectF = new RectF(x, y, drawWidth + x, drawHeight + y);
        Rect rect = new Rect();
        rect.set(0, 0, watermark.getWidth(), watermark.getHeight());
        canvas.drawBitmap(watermark, rect, rectF, paint);
        watermark.recycle();
    }

    /**
     * Resizes the mask to 512x512 with the same 17x17 blur as makeMask, then overwrites the shared
     * mask file. A null input writes a fully transparent 512x512 image instead. The input bitmap
     * is not recycled here.
     */
    public static String saveBlurredMask(Bitmap bitmap) {
        try {
            Bitmap maskBitmap;
            if (bitmap == null) {
                maskBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            } else {
                Mat mat = new Mat();
                Utils.bitmapToMat(bitmap, mat);
                Imgproc.resize(mat, mat, new Size(512.0d, 512.0d));
                Imgproc.GaussianBlur(mat, mat, new Size(17.0d, 17.0d), 0.0d);
                Bitmap blurred = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mat, blurred);
                mat.release();
                maskBitmap = blurred;
            }
            boolean saved = BitmapUtils.saveBitmap(maskBitmap, maskPath);
            maskBitmap.recycle();
            if (saved) {
                return maskPath;
            }
            DebugAssert.checkConditionWithMessage(false, "保存图片失败！！！");
            return null;
        } catch (Throwable e) {
            DebugAssert.reportInDebug(e);
            return null;
        }
    }

    /**
     * Saves the unblurred mask to its own fixed path; an invalid bitmap trips a debug check and
     * returns null.
     */
    public static String saveOriginalMask(Bitmap bitmap) {
        if (!BitmapUtils.isValidBitmap(bitmap)) {
            DebugAssert.checkCondition(false);
            return null;
        } else if (BitmapUtils.saveBitmap(bitmap, originalMaskPath)) {
            return originalMaskPath;
        } else {
            DebugAssert.checkConditionWithMessage(false, "保存图片失败！！！");
            return null;
        }
    }
}
