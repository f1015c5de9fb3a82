/*
 * Produces a person-segmentation mask for each frame. SegmentManager fills a reused 320×320 mask
 * and a bounding rect, contours are taken from the mask, and the mask is saved to a path derived
 * from the timestamp. A ModelData holding the path, the normalized rect and the contours is then
 * cached under DetectManager.timeToKey. detect and release share the object lock, so release waits
 * for a frame in progress, and later detect calls return at once.
 */
package com.calvinia.muscle.editor.landmark.detect;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.detectdata.DetectCache;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.landmark.detectdata.frame.FrameCallbacks;
import com.calvinia.muscle.editor.landmark.detectdata.frame.FrameDetector;
import com.calvinia.muscle.editor.landmark.model.ModelData;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.SegmentManager;

import image.pixel.PixelFormat;

import java.util.Set;

public class BodySegmentDetector implements FrameDetector {

    private boolean ready = false;
    private volatile boolean released = false;

    private Bitmap maskBitmap;

    private final FrameCache<Long, ModelData> cache;

    public BodySegmentDetector(FrameCache<Long, ModelData> cache) {
        this.cache = cache;
    }

    private void saveResult(long pts, ModelData result) {
        long timestamp = DetectManager.timeToKey(pts);
        cache.put(timestamp, result);
    }

    @Override
    public boolean checkCache(Set<Long> keys) {
        // Compares counts only: with 10 cached entries and 12 requested keys it returns false, and
        // any 12 entries would return true.
        ready = cache.size() >= keys.size();
        return ready;
    }

    @Override
    public synchronized void detect(byte[] data, int w, int h, long timestamp) {
        // 释放变量的时候不能进行操作
        if (released) {
            return;
        }

        try {
            if (maskBitmap == null) {
                // Allocated on the first frame and reused. After release it is null, but the
                // released flag stops detect from recreating it.
                maskBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            }
            // 直接读取帧格式数据
            int[] rect = new int[4];
            SegmentManager.segmentFrameWithFormat(data, w, h, maskBitmap, rect, PixelFormat.PIXEL_RGBA, false);

            // Room for 150 points stored as x,y pairs.
            float[] contours = new float[150 * 2];
            SegmentManager.getFaceContours(maskBitmap, maskBitmap.getWidth(), maskBitmap.getHeight(), contours);

            String name = DetectCache.humanSegmentPath(timestamp);
            // The same bitmap is overwritten on every frame, so it is written to disk before the
            // next frame; the ModelData keeps only the path.
            BitmapUtils.saveBitmap(maskBitmap, name);
            ModelData result = new ModelData();
            result.name = name;
            result.width = 320;
            result.height = 320;
            // Divides the rect by the 320-pixel mask size, giving values from 0 to 1; for example,
            // 80 becomes 0.25.
            result.points = new float[]{ rect[0] / 320f, rect[1] / 320f, rect[2] / 320f, rect[3] / 320f };
            result.extraPoints = contours;
            saveResult(timestamp, result);
        } catch (Exception e) {
            // Any exception leaves the frame uncached, so isCached stays false for it; the failure
            // is reported through DebugAssert.
            DebugAssert.checkConditionWithMessage(false, "人像分割异常");
        }
    }

    @Override
    public boolean isCached(long timestamp) {
        return cache.contains(DetectManager.timeToKey(timestamp));
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onFrameDropped(long timestamp) {
        FrameCallbacks.notifyDropped(this, timestamp);
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;

        // The model is released before the mask bitmap is recycled.
        SegmentManager.releaseModelB();

        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

}
