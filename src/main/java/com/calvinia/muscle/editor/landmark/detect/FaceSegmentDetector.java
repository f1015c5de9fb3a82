/*
 * Turns the per-frame face landmarks from a FaceProvider into face segmentation masks. For each
 * uncached frame, up to five faces are copied, reordered by LandmarkWarper into 278-point arrays,
 * and placed in a reused face array. That array and the frame go to VNNHelper.apply2, and each
 * output image becomes an RGBA mask saved under DetectCache.facePath. A LandmarkSet with one entry
 * per output image is cached under timeToKey. setProvider must be called before detect. release
 * shares the lock with detect and tears down the model, deletes the saved face images and recycles
 * the mask.
 */
package com.calvinia.muscle.editor.landmark.detect;

import android.graphics.Bitmap;
import android.util.Log;

import com.duowan.vnnlib.VNN;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.detect.vnn.VNNHelper;
import com.calvinia.muscle.editor.detectdata.DetectCache;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.landmark.detectdata.frame.FrameCallbacks;
import com.calvinia.muscle.editor.landmark.detectdata.frame.FrameDetector;
import com.calvinia.muscle.editor.landmark.model.BodyKeypoints;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.LandmarkSet;
import com.calvinia.muscle.editor.geometry.LandmarkWarper;
import com.calvinia.muscle.editor.feature.edit.face.box.FaceBox;
import com.calvinia.muscle.editor.util.BitmapUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

public class FaceSegmentDetector implements FrameDetector {

    private boolean cacheReady = false;
    private volatile boolean released = false;
    private FaceProvider faceProvider;

    /**
     * Grown together with maskBitmap and holds four bytes for each source byte.
     */
    private byte[] pixelBuffer = null;
    /**
     * Scratch space for one face's 106 x,y points from copyFace, before reordering.
     */
    private final float[] landmarks = new float[106 * 2];
    private static final int MAX_FACE_COUNT = 5;
    /**
     * Built once by createFaceArray and reused across frames together with its inner arrays.
     */
    private VNN.VNN_FaceFrameDataArr faceArray = null;

    private Bitmap maskBitmap;

    private VNNHelper vnnHelper;

    private final FrameCache<Long, LandmarkSet> cache;

    public FaceSegmentDetector(FrameCache<Long, LandmarkSet> cache) {
        this.cache = cache;
    }

    // 获取278个关键点的包围矩形（左、上、右、下）
    private static float[] getLorRect(float[] points) {
        //左上角
        float lorXMin = 100000.0F;
        float lorYMin = 100000.0F;
        //右下角
        float lorXMax = -100000.0F;
        float lorYMax = -100000.0F;
        // Scans exactly 278 x,y pairs, so the input needs at least 556 floats; the ±100000
        // starting values assume coordinates within that range. Example: for the points (0.2, 0.5)
        // and (0.6, 0.1), the result is {0.2, 0.1, 0.6, 0.5}.
        for (int i = 0; i < 278; i++) {
            //获取某个坐标的x,y坐标，因为一行数据是首先存的是这一个点的x坐标，然后是这个点的y坐标
            float x = points[2 * i];
            float y = points[2 * i + 1];
            lorXMin = Math.min(lorXMin, x);
            lorXMax = Math.max(lorXMax, x);
            lorYMin = Math.min(lorYMin, y);
            lorYMax = Math.max(lorYMax, y);
        }
        return new float[]{lorXMin, lorYMin, lorXMax, lorYMax};
    }

    private void saveResult(long pts, LandmarkSet landmarks) {
        long timestamp = DetectManager.timeToKey(pts);
        cache.put(timestamp, landmarks);
    }

    /**
     * Destroys the model under the same id used to create it, then deletes the saved face-segment
     * images. Exceptions are only logged, so release still goes on to recycle the mask.
     */
    private synchronized void releaseVnn() {
        try {
            if (vnnHelper != null) {
                vnnHelper.destroyVNN(10001);
                vnnHelper = null;
            }
            DetectCache.deleteFaceSegmentImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Five slots, each with 556 floats (278 points) and scores preset to 1.0. facesNum starts at
     * 5, and detect overwrites it with the real count each frame.
     */
    private VNN.VNN_FaceFrameDataArr createFaceArray() {
        if (this.faceArray != null)
            return this.faceArray;

        VNN.VNN_FaceFrameDataArr faces = new VNN.VNN_FaceFrameDataArr();
        faces.facesNum = MAX_FACE_COUNT;
        faces.facesArr = new VNN.VNN_FaceFrameData[MAX_FACE_COUNT];
        for (int i = 0; i < MAX_FACE_COUNT; ++i) {
            VNN.VNN_FaceFrameData face = new VNN.VNN_FaceFrameData();
            face.faceLandmarks = new float[556];
            face.faceLandmarkScores = new float[278];
            Arrays.fill(face.faceLandmarkScores, 1.0F);
            faces.facesArr[i] = face;
        }
        this.faceArray = faces;
        return this.faceArray;
    }

    /**
     * Converts (left, top, right, bottom) to (left, top, width, height); for example, {10, 20, 50,
     * 80} becomes {10, 20, 40, 60}.
     */
    private static float[] toRect(float[] rect) {
        return new float[] {
                rect[0], rect[1],
                rect[2] - rect[0],
                rect[3] - rect[1]
        };
    }

    /**
     * Treats each source byte as one pixel. The byte goes into the first (red) byte of the
     * ARGB_8888 pixel and alpha is set to 255, while the two channels in between stay zero. The
     * bitmap and buffer are rebuilt only when the size changes or the bitmap was recycled.
     * copyPixelsFromBuffer needs w*h*4 bytes, so data is expected to hold one byte per pixel.
     */
    private Bitmap toBitmap(VNN.VNN_Image image) {
        final int w = image.width;
        final int h = image.height;
        if (maskBitmap == null || maskBitmap.getWidth() != w || maskBitmap.getHeight() != h || maskBitmap.isRecycled()) {
            if (maskBitmap != null) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
            pixelBuffer = new byte[image.data.length * 4];
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        for (int i = 0; i < image.data.length; i++) {
            pixelBuffer[i * 4] = image.data[i];
            pixelBuffer[i * 4 + 3] = (byte) 0xFF;
        }
        maskBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelBuffer));
        return maskBitmap;
    }

    public void setProvider(FaceProvider provider) {
        this.faceProvider = provider;
    }

    public interface FaceProvider {
        FaceLandmarks provide(byte[] data, int w, int h, long timestamp);
    }

    @Override
    public boolean checkCache(Set<Long> keys) {
        // Compares counts only, the same way as in the body detector.
        cacheReady = cache.size() >= keys.size();
        return cacheReady;
    }

    @Override
    public synchronized void detect(byte[] data, int w, int h, long timestamp) {
        // 已经释放的检测器不能执行检测
        if (released) {
            return;
        }
        // 缓存过的就不再检测了
        if (isCached(timestamp)) {
            return;
        }

        try {
            // Without setProvider this throws; the catch below swallows it and nothing is cached.
            FaceLandmarks faces = this.faceProvider.provide(data, w, h, timestamp);
            // A null result means no face data exists for this frame; nothing is cached, so the
            // frame stays unprocessed.
            if (faces == null) {
                // 没有缓存人脸数据，直接返回
                Log.d("FaceSegmentDetector", "detect: 未缓存人脸数据");
                return;
            }
            // Clamped to the slot count: seven faces give the first five.
            int faceCount = Math.min(faces.faceCount, MAX_FACE_COUNT);
            // A frame with no faces is still cached, as an empty result, so it counts as done.
            if (faceCount <= 0) {
                LandmarkSet singleResult = new LandmarkSet();
                singleResult.bodies = new BodyKeypoints[0];
                singleResult.others = new FaceBox[0];
                this.saveResult(timestamp, singleResult);
                return;
            }

            VNN.VNN_FaceFrameDataArr fdfArr = createFaceArray();
            // Only the first faceCount slots are refilled this frame, and facesNum records that
            // count.
            fdfArr.facesNum = faceCount;
            for (int i = 0; i < faceCount; ++i) {
                VNN.VNN_FaceFrameData fdf = fdfArr.facesArr[i];
                float[] mqLandmarks = fdf.faceLandmarks;
                // copyFace fills the 106-point scratch array, and reorderLandmarks then writes the
                // 278-point layout into the slot's own array.
                faces.copyFace(i, this.landmarks, null);
                LandmarkWarper.reorderLandmarks(this.landmarks, mqLandmarks);
                fdf.faceScore = 1.0F;
                // The rect is computed from the reordered 278 points, so it uses the same
                // coordinates as the landmarks.
                fdf.faceRect = getLorRect(mqLandmarks);
                fdf.inputWidth = 1;
                fdf.inputHeight = 1;
                fdf.faceLandmarksNum = 278;
                fdf.faceLandmarks = mqLandmarks;
            }

            VNN.VNN_Image image = new VNN.VNN_Image();
            image.width = w;
            image.height = h;
            image.data = data;
            image.ori_fmt = 0;
            image.pix_fmt = 6;
            image.mode_fmt = 1;

            // The model is created on the first frame that has faces and reused afterwards;
            // releaseVnn sets it back to null.
            if (vnnHelper == null) {
                vnnHelper = new VNNHelper(App.appContext);
                vnnHelper.createModels(10001);
            }

            vnnHelper.apply2(10001, image, fdfArr);

            // The output is read from the helper's field after apply2, so the result size follows
            // imgsNum rather than faceCount.
            VNN.VNN_ImageArr imageArr = vnnHelper.imageArr;
            LandmarkSet result = new LandmarkSet();
            result.bodies = new BodyKeypoints[imageArr.imgsNum];
            result.others = new FaceBox[imageArr.imgsNum];
            for (int i = 0; i < imageArr.imgsNum; ++i) {
                VNN.VNN_Image vi = imageArr.imgsArr[i];
                // save mask
                Bitmap bitmap = toBitmap(vi);
                BitmapUtils.saveBitmap(bitmap, DetectCache.facePath(timestamp, i));

                BodyKeypoints bodyKeypoints = new BodyKeypoints();
                int bw = vi.width;
                int bh = vi.height;
                toRect(vi.rect);
                result.bodies[i] = bodyKeypoints;

                VNN.VNN_FaceFrameData face = fdfArr.facesArr[i];
                FaceBox fb = new FaceBox();
                toRect(face.faceRect);
                float[] keypoints = face.faceLandmarks.clone();
                result.others[i] = fb;
            }
            this.saveResult(timestamp, result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCached(long timestamp) {
        return cache.contains(DetectManager.timeToKey(timestamp));
    }

    public boolean isCacheReady() {
        return cacheReady;
    }

    @Override
    public void onFrameDropped(long timestamp) {
        FrameCallbacks.notifyDropped(this, timestamp);
    }

    /**
     * The flag is set under the lock, so a detect call already running finishes before teardown.
     */
    public synchronized void release() {
        if (released) {
            // 已经释放过，直接返回
            return;
        }
        // 标志此对象已经释放了，不能再检测
        released = true;

        releaseVnn();

        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

}
