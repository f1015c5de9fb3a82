/*
 * Runs face and portrait detection on GL textures and bitmaps and packs the results into float
 * arrays, Portrait objects and mask files. initWithSize loads the models and records the texture
 * size; before it runs, or after release zeroes the size, the texture-based methods return null or
 * false. Each texture call builds its own LandmarkDetector from that size and releases it
 * afterwards. detectFaceCrops widens each known face rect, reads that region from the texture and
 * passes it to detectLandmarksVnn, which reorders the first face's VNN landmarks through
 * landmarkOrder and widens its box with expandBox. buildPortrait writes a segment mask, that mask
 * with filled face shapes from drawContours, and a skin mask to files.
 */
package com.calvinia.muscle.editor.detect2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import com.duowan.vnnlib.VNN;
import com.weltetec.moledetect.DetectedObj;
import com.weltetec.moledetect.YOLOXDetector;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.detect.vnn.VNNHelper;
import com.calvinia.muscle.editor.detectdata.DetectCache;
import com.calvinia.muscle.editor.geometry.FaceDetector;
import com.calvinia.muscle.editor.pose.detector.CpuDetector;
import com.calvinia.muscle.editor.bezier.CurveGenerator;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.SegmentManager;
import app.gl.GlUtil;

public class PortraitDetector {
    /**
     * Texture size set by initWithSize and zeroed by release; hasSize requires both to be
     * positive.
     */
    private int width, height;
    // VNN 点的下标，按输出顺序排列
    private final int[] landmarkOrder = new int[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 42, 43, 44, 45, 46, 51, 52, 53, 54, 58, 59, 60, 61, 62,
            66, 67, 69, 70, 71, 73, 74, 75, 77, 78, 79, 81, 41, 40, 39, 38, 50, 49, 48, 47, 68, 72, 102, 76, 80, 103,
            55, 65, 56, 64, 57, 63, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101,
            102, 103};

    private static class Holder {
        public static PortraitDetector instance = new PortraitDetector();
    }

    public static PortraitDetector getInstance() {
        return Holder.instance;
    }

    private PortraitDetector() {
    }

    /**
     * Returns a mutable ARGB_8888 copy of mask with one filled white shape per face, leaving mask
     * unchanged. contours[0] is the face count, and each face's 212 floats (106 x,y pairs in -1..1
     * with y pointing up) start at 5 + i*216, so face 1 starts at 221.
     */
    private Bitmap drawContours(Bitmap mask, float[] contours, int width, int height) {
        Bitmap bitmap = mask.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
        // Since width*scaleX is always 320, points land in a 320x320 space whatever width and
        // height are: x=0 maps to (0+1)/2*320=160, and y is negated so y=1 maps to row 0.
        float scaleX = 320.0f / width;
        float scaleY = 320.0f / height;

        for (int i = 0; i < contours[0]; i++) {
            path.reset();
            float[] predictContours = new float[212];   // 每组 212 加 4 = 216
            System.arraycopy(contours, (5 + i * 212) + (i * 4), predictContours, 0, 212);

            for (int j = 0; j < 106; j++) {
                int x = j * 2;
                int y = j * 2 + 1;
                predictContours[x] = (predictContours[x] + 1) / 2 * width * scaleX;
                predictContours[y] = (-predictContours[y] + 1) / 2 * height * scaleY;

                // Points 0..32 trace the outline forward, and the first of them also starts the
                // path.
                if (j <= 32) {
                    if (path.isEmpty()) {
                        path.moveTo(predictContours[x], predictContours[y]);
                    }
                    path.lineTo(predictContours[x], predictContours[y]);
                }
            }

            // The curve built from the converted points is appended back to front, then close
            // joins it to the first outline point before the fill.
            predictContours = CurveGenerator.createDefaultCurve(predictContours);

            for (int j = predictContours.length / 2 - 1; j >= 0; j--) {
                int x = j * 2;
                int y = j * 2 + 1;
                path.lineTo(predictContours[x], predictContours[y]);
            }

            path.close();
            canvas.drawPath(path, paint);
        }

        return bitmap;
    }

    private boolean hasSize() {
        return width > 0 && height > 0;
    }

    /**
     * Returns null below 104 landmarks, because landmarkOrder reads source points up to 103. The
     * output holds 106 reordered points (landmarkOrder lists 102 and 103 twice), then any source
     * points from 104 on, then the face box, which expandBox widens. For 104 landmarks the array
     * is 216 floats with the box at 212..215; for 106 it is 220 floats, with points 104 and 105 at
     * 212..215 and the box at 216..219.
     */
    private float[] convertFaceData(VNN.VNN_FaceFrameData vnn_faceFrameData) {
        if (vnn_faceFrameData.faceLandmarksNum < 104) return null;
        float[] faceData = new float[vnn_faceFrameData.faceLandmarksNum * 2 + 8];
        for (int i = 0; i < 106; i++) {
            faceData[i * 2] = vnn_faceFrameData.faceLandmarks[landmarkOrder[i] * 2];
            faceData[i * 2 + 1] = vnn_faceFrameData.faceLandmarks[landmarkOrder[i] * 2 + 1];
        }
        // 后面的点不变
        if (vnn_faceFrameData.faceLandmarksNum > 104) {
            // The offset of 4 skips the two extra reordered points, so source point i lands at 4 +
            // i*2.
            for (int i = 104; i < vnn_faceFrameData.faceLandmarksNum; i++) {
                faceData[4 + i * 2] = vnn_faceFrameData.faceLandmarks[i * 2];
                faceData[4 + i * 2 + 1] = vnn_faceFrameData.faceLandmarks[i * 2 + 1];
            }
        }
        faceData[vnn_faceFrameData.faceLandmarksNum * 2 + 4] = vnn_faceFrameData.faceRect[0];
        faceData[vnn_faceFrameData.faceLandmarksNum * 2 + 5] = vnn_faceFrameData.faceRect[1];
        faceData[vnn_faceFrameData.faceLandmarksNum * 2 + 6] = vnn_faceFrameData.faceRect[2];
        faceData[vnn_faceFrameData.faceLandmarksNum * 2 + 7] = vnn_faceFrameData.faceRect[3];
        expandBox(faceData, vnn_faceFrameData.faceLandmarksNum * 2 + 4);
        return faceData;
    }

    /**
     * Returns false without a size or on any exception; otherwise renders the rect region of the
     * texture, saves it to outPath and recycles the bitmap.
     */
    public boolean saveCroppedImage(int textureId, RectF rect, String outPath) {
        try {
            if (!hasSize()) return false;
            LandmarkDetector detector = new LandmarkDetector(width, height);
            Bitmap bitmap = detector.renderCroppedBitmap(textureId, rect);
            BitmapUtils.saveBitmap(bitmap, outPath);
            BitmapUtils.recycleBitmap(bitmap);
            detector.release();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null without a size or on any exception; otherwise returns what LandmarkDetector
     * finds inside rect.
     */
    public float[] detectLandmarksInRect(int textureId, Rect rect) {
        if (!hasSize()) return null;
        try {
            LandmarkDetector detector = new LandmarkDetector(width, height);
            float[] landmarks = detector.detectLandmarks(textureId, rect);
            detector.release();
            return landmarks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same pattern as detectLandmarksInRect, but returns the region data from detectInRegion.
     */
    public float[] detectMask(int textureId, Rect rect) {
        if (!hasSize()) return null;
        float[] data = null;
        try {
            LandmarkDetector detector = new LandmarkDetector(width, height);
            data = detector.detectInRegion(textureId, rect);
            detector.release();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a bitmap BitmapUtils rejects and throws IllegalArgumentException for any
     * config other than ARGB_8888.
     */
    public float[] detectFaceLandmarks(Bitmap bitmap) {
        if (!BitmapUtils.isValidBitmap(bitmap)) return null;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("bitmap config must argb8888");
        }
        return com.calvinia.muscle.editor.image.BitmapUtils.extractKeypoints(bitmap, 0);
    }

    /**
     * Exceptions from the mole detector are swallowed, so null means either no result or a
     * failure.
     */
    public DetectedObj[] detectMoles(Bitmap bitmap) {
        DetectedObj[] detectedObjs = null;
        try {
            detectedObjs = YOLOXDetector.detectMole(bitmap);
        }catch (Exception e){

        }
        return detectedObjs;
    }

    /**
     * Returns null without a size, on any exception, or when any of the three saves fails; the
     * returned Portrait keeps the segment rect and the 300-float contour buffer that renderOverlay
     * fills.
     */
    public Portrait buildPortrait(int textureId) {
        if (!hasSize()) return null;
        Bitmap maskBitmap = null;
        LandmarkDetector detector = null;
        try {
            detector = new LandmarkDetector(width, height);
            maskBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            Portrait portrait = new Portrait();
            int[] rect = new int[4];
            portrait.segmentRect = rect;
            float[] contours = new float[300];
            portrait.contours = contours;
            detector.renderOverlay(textureId, maskBitmap, rect, contours, false);
            String maskPath = DetectCache.segmentPath();
            String skinPath = DetectCache.skinPath();
            // The segment mask must be saved here because drawMask later overwrites the same
            // bitmap.
            boolean isSaveMask = BitmapUtils.saveBitmap(maskBitmap, maskPath);
            String mixMaskPath = DetectCache.mixedSegmentPath();
            float[] contour2 = detector.detectAll(textureId);
            // drawContours works in a 320x320 space, matching maskBitmap, and draws on its own
            // copy.
            Bitmap txtBitmap = this.drawContours(maskBitmap, contour2, detector.outputWidth, detector.outputHeight);
            boolean isSaveTxt = BitmapUtils.saveBitmap(txtBitmap, mixMaskPath);
            BitmapUtils.recycleBitmap(txtBitmap);   //已存到文件了，提前recycle

            // maskBitmap is reused for the skin mask, which is why the segment mask was saved
            // first.
            detector.drawMask(textureId, maskBitmap);
            boolean isSaveBeauty = BitmapUtils.saveBitmap(maskBitmap, skinPath);
            if (isSaveMask && isSaveBeauty && isSaveTxt) {
                portrait.segmentPath = maskPath;
                portrait.skinPath = skinPath;
                portrait.mixedSegmentPath = mixMaskPath;
                return portrait;
            } else return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the successful return, so the mask and detector are
            // freed once the files are written.
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
            }
            if (detector != null) {
                detector.release();
            }
        }
        return null;
    }

    /**
     * Widens the box stored as l,t,r,b at data[index..index+3] and clamps it to 0..1. Each side
     * moves out by 5.5% of the width, the top moves up by 20.625% of the height (0.375*0.55), and
     * the bottom moves down by 3.75%. Example: 0.4,0.3,0.6,0.6 becomes
     * 0.389,0.238125,0.611,0.61125.
     */
    private void expandBox(float[] data, int index) {
        float l = data[index];
        float t = data[index + 1];
        float r = data[index + 2];
        float b = data[index + 3];
        float dh = (b - t) * 0.375f;
        float dw = (r - l) * 0.110f * 0.5f;
        l = Math.max(l - dw, 0f);
        r = Math.min(r + dw, 1f);
        t = Math.max(t - dh * 0.55f, 0f);
        b = Math.min(b + dh * 0.1f, 1f);
        data[index] = l;
        data[index + 1] = t;
        data[index + 2] = r;
        data[index + 3] = b;
    }

    /**
     * floats[0] is the face count, and a null array or negative count returns null. The result
     * pairs floats, minus faces whose crop gave no landmarks, with cropsFloats: element 0 counts
     * the successes, followed by one 568-float slot per success. Slots are packed without gaps, so
     * with three faces where the second fails, the third fills slot 1 and cropsFloats[0] ends at
     * 2.
     */
    public float[][] detectFaceCrops(int textureId, Size size, float[] floats) {
        if (floats == null || floats[0] < 0) return null;
        int totalFacesVNN = (int) floats[0];
        float[] cropsFloats = new float[totalFacesVNN * 568 + 1];
        VNNHelper vnnHelper = new VNNHelper(App.appContext);
        vnnHelper.createModels(0);
        RectF[] rects = FaceLandmarks.getScaledRects(floats);
        int iOldVNN = 0;
        // iVNN - iOldVNN is the face's position after earlier failures were removed; it serves as
        // the output slot and as the index passed to removeFace.
        for (int iVNN = 0; iVNN < totalFacesVNN; iVNN++) {
            // Stops early when getScaledRects yields fewer rects than the count.
            if (iVNN >= rects.length) {
                break;
            }
            RectF rect = rects[iVNN];
            // The crop extends the rect in pixels by 25% of its width on each side, 80% of its
            // height above and 25% below; for example, left 0.4 and width 0.2 on a 1000-pixel-wide
            // image give 350.
            int left = (int) ((rect.left - rect.width() * 0.25f) * size.getWidth());
            int top = (int) ((rect.top - rect.height() * 0.8f) * size.getHeight());
            int right = (int) ((rect.right + rect.width() * 0.25f) * size.getWidth());
            int bottom = (int) ((rect.bottom + rect.height() * 0.25f) * size.getHeight());
            // Clamps to the image, and r and b are pushed at least one pixel past l and t before
            // the final clamp to the image edge.
            int l = Math.min(size.getWidth(), Math.max(0, left));
            int t = Math.min(size.getHeight(), Math.max(0, top));
            int r = Math.min(size.getWidth(), Math.max(l + 1, right));
            int b = Math.min(size.getHeight(), Math.max(t + 1, bottom));
            Bitmap cropBitmap = GlUtil.readTextureBitmap(textureId, l, t, r - l, b - t);
            // The crop bitmap is recycled inside detectLandmarksVnn.
            float[] expandRectFloats = PortraitDetector.getInstance().detectLandmarksVnn(vnnHelper, cropBitmap, true);

            if (expandRectFloats!=null) {
                // A slot's landmark data starts at 1 + slot*568, and its last four floats, at
                // slot*568+565..568, hold the crop box normalized by the image size.
                System.arraycopy(expandRectFloats, 0, cropsFloats, 1 + (iVNN-iOldVNN) * 568, expandRectFloats.length); //copy 点点坐标
                cropsFloats[0] += 1;                //每有一个脸被检测到 ，数字加1
                cropsFloats[(iVNN-iOldVNN)  * 568 + 565] = l/(float)size.getWidth();
                cropsFloats[(iVNN-iOldVNN)  * 568 + 566] = t/(float)size.getHeight();
                cropsFloats[(iVNN-iOldVNN)  * 568 + 567] = r/(float)size.getWidth();
                cropsFloats[(iVNN-iOldVNN)  * 568 + 568] = b/(float)size.getHeight();
            }else{
                floats = FaceLandmarks.removeFace(floats, iVNN - iOldVNN);
                iOldVNN++;
            }
        }
        vnnHelper.destroyVNN(0);
        return new float[][]{floats, cropsFloats};
    }

    /**
     * Models load before the size is stored, so hasSize becomes true only after loading returns.
     */
    public void initWithSize(int width, int height) {
        FaceDetector.loadFaceModels();
        CpuDetector.initDetector(App.appContext);
        this.width = width;
        this.height = height;
    }

    /**
     * Zeroing the size makes later texture-based calls return null or false until initWithSize
     * runs again.
     */
    public void release() {
        CpuDetector.closeDetector();
        SegmentManager.releaseAllModels();
        this.width = 0;
        this.height = 0;
    }

    /**
     * Feeds the bitmap's RGBA bytes to VNN model 0 and converts only the first detected face with
     * convertFaceData. The result is null when no face is found or that face has fewer than 104
     * landmarks. Only Error is caught here, so exceptions reach the caller.
     */
    public float[] detectLandmarksVnn(VNNHelper vnnHelper, Bitmap bitmap, boolean isRecycle) {
        try {
            VNN.VNN_Image vnn_image = new VNN.VNN_Image();
            vnn_image.width = bitmap.getWidth();
            vnn_image.height = bitmap.getHeight();
            vnn_image.data = BitmapUtils.toRgbaBytes(bitmap);
            vnn_image.ori_fmt = 0;
            vnn_image.pix_fmt = 6;
            vnn_image.mode_fmt = 1;
            vnnHelper.apply(0, vnn_image, null);
            VNN.VNN_FaceFrameDataArr faceFrameDataArr = vnnHelper.faceDetectionFrameData;
            // Recycling happens after apply has taken the bytes and before results are read, so
            // with isRecycle true the caller must not use the bitmap again.
            if (isRecycle) {
                BitmapUtils.recycleBitmap(bitmap);
            }

            if (faceFrameDataArr.facesNum == 0) return null;
            return convertFaceData(faceFrameDataArr.facesArr[0]);
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;

    }
}
