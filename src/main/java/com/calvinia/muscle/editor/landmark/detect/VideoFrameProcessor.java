/*
 * Decodes a video range once through GlPlayer and GlRenderer and writes final (isTemp false) face
 * and body landmarks into two shared caches. start prepares the renderer, whose surface is then
 * given to the player. Each decoded frame calls onFrameAvailable, which reads the region's pixels
 * for face detection, runs pose detection on key frames only, interpolates the frames between, and
 * requests the next frame. A source setter must run before start, and stop releases the player and
 * renderer once. Listener callbacks are posted through ThreadUtils rather than called directly.
 */
package com.calvinia.muscle.editor.landmark.detect;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.calvinia.muscle.editor.detect.PoseDetector;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.landmark.tracking.frame.GlPlayer;
import com.calvinia.muscle.editor.landmark.tracking.frame.GlRenderer;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.util.FaceArrays;
import com.calvinia.muscle.editor.util.ThreadUtils;

// 只跑一遍 不考虑暂停和跳转
public class VideoFrameProcessor {

    private GlPlayer source;
    private GlRenderer renderer;

    /**
     * Frame index of the last body key frame, or -1 before the first one.
     */
    private long lastFrameTime = -1L;

    /**
     * Fraction of the frame to read back, the full frame by default; setRegion copies into this
     * object, which start passes to the renderer.
     */
    private final RectF region = new RectF(0, 0, 1, 1);

    public long rangeStart = -1L;
    public long rangeEnd = -1L;

    private volatile boolean released = false;

    private Callback listener;

    private final FrameCache<Long, FaceLandmarks> faceData;
    private final FrameCache<Long, BodyLandmarks> bodyData;

    public VideoFrameProcessor(
            FrameCache<Long, FaceLandmarks> faceData,
            FrameCache<Long, BodyLandmarks> bodyData) {
        this.faceData = faceData;
        this.bodyData = bodyData;
    }

    /*RGBA 去掉 alpha 通道转为 RGB*/
    private byte[] packRgb(byte[] rgba, int w, int h) {
        byte[] ret = new byte[w * h * 3];
        int pos = 0;
        for (int i = 0; i < rgba.length / 4; i++) {
            if (i >= w * h) {
                continue;
            }
            ret[pos++] = rgba[4 * i];
            ret[pos++] = rgba[4 * i + 1];
            ret[pos++] = rgba[4 * i + 2];
        }
        return ret;
    }

    private void renderToSurface(Surface surface) {
        // The range fields are read here, once the renderer's surface is ready.
        source.setPlayRange(rangeStart, rangeEnd);
        source.setSurface(surface, null);
        source.setCallback(textureListener);
        source.play();
    }

    private final GlPlayer.Callback textureListener = new GlPlayer.Callback() {
        @Override
        public void onFinished() {
            source.finish();
            if (listener != null) {
                ThreadUtils.post(() -> listener.onFinished());
            }
        }

        // Every decoded frame is rendered.
        @Override
        public boolean shouldRender(long playTimeUs) {
            return true;
        }
    };

    /**
     * Called for each decoded frame. The read size is the source size scaled by the region
     * fraction; for example, 1920x1080 with a half-width region reads 960x1080.
     */
    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (released) return;

        int w = (int) (source.getWidth() * region.width());
        int h = (int) (source.getHeight() * region.height());
        long timeUs = source.getCurrentTime();
        try {
            // Latches the newest frame into the texture and stores its transform in the renderer
            // before any pixels are read.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(renderer.transformMatrix);

            detectFace(renderer.readPixels(w, h), w, h, timeUs);
            detectBody(timeUs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so that decoding continues, and the listener hears of the frame,
            // even when detection throws.
            source.requestNextFrame();
            if (listener != null) {
                ThreadUtils.post(() -> listener.onFrame(timeUs));
            }
        }
    }

    /**
     * Runs pose detection only when the gap since the last key frame reaches lastFrameInterval,
     * when the frame is earlier than that key frame, or when the frame is within a tenth of
     * frameInterval of the video's end, so the tail always gets a detected key frame. Example with
     * lastFrameInterval 5: key at 10, frame 12 is skipped, and frame 15 is detected with frames 11
     * to 14 interpolated.
     */
    private void detectBody(long timeUs) {
        long frameIndex = DetectManager.timeToKey(timeUs);
        if (lastFrameTime >= 0 && frameIndex - lastFrameTime < DetectManager.lastFrameInterval) {
            if (frameIndex >= lastFrameTime && frameIndex < DetectManager.timeToKey(source.getDuration()) - DetectManager.frameInterval * 0.1) {
                return;
            }
        }

        // Pose input size, with the width read from getHeight() and the height from getWidth(), as
        // in BodyDetector; pixels are read again at this size.
        int w = PoseDetector.getHeight();
        int h = PoseDetector.getWidth();
        float[] data = PoseDetector.detectFloats(renderer.readPixelBuffer(w, h), w, h);
        if (data == null || data.length <= 0) {
            data = new float[1];
        }
        FaceArrays.divideCoordinates(data, 1, data.length - 1, w, h);
        BodyLandmarks keyFrame = new BodyLandmarks(data);
        keyFrame.isTemp = false;
        keyFrame.isKeyFrame = true;
        bodyData.put(frameIndex, keyFrame);

        if (lastFrameTime >= 0) {
            BodyLandmarks lastKeyFrame = bodyData.get(lastFrameTime);
            // The ratio grows linearly from the last key frame; if that entry is missing,
            // interpolate returns a copy of the new key frame.
            for (long i = lastFrameTime + 1; i < frameIndex; i++) {
                float ratio = (float) (i - lastFrameTime) / (frameIndex - lastFrameTime);
                BodyLandmarks frameData = BodyLandmarks.interpolate(lastKeyFrame, keyFrame, ratio);
                if (frameData != null) {
                    frameData.isTemp = false;
                    frameData.isKeyFrame = false;
                    bodyData.put(i, frameData);
                }
            }
        }

        lastFrameTime = frameIndex;
    }

    /**
     * Same detection as FaceDetector.detectFace, but the result is stored as final and cached
     * frames are not skipped.
     */
    private void detectFace(byte[] rgba, int w, int h, long timeUs) {
        com.calvinia.muscle.editor.geometry.FaceDetector.loadFaceModels();
        float[] data = com.calvinia.muscle.editor.geometry.FaceDetector.detectFaces(packRgb(rgba, w, h), w, h, 1);

        if (data == null) {
            data = new float[1];
        }
        if (data.length > 10) {
            FaceArrays.divideAllCoordinates(data, w, h);
            FaceArrays.sortFacesByX(data);
        }
        FaceLandmarks faceData = new FaceLandmarks(data);
        faceData.isTemp = false;
        long frameIndex = DetectManager.timeToKey(timeUs);
        this.faceData.put(frameIndex, faceData);
    }

    public void setUriSource(Uri uri) {
        source = new GlPlayer(uri);
        renderer = new GlRenderer();
    }

    public void setPathSource(String path) {
        source = new GlPlayer(path);
        renderer = new GlRenderer();
    }

    public void start() {
        renderer.setRegion(region);
        renderer.prepare(this::onFrameAvailable, () -> renderToSurface(renderer.getSurface()));
    }

    public void stop() {
        if (released) return;
        released = true;

        source.release();
        renderer.release();
    }

    public void setRange(long min, long max) {
        this.rangeStart = min;
        this.rangeEnd = max;
    }

    public void setRegion(RectF region) {
        this.region.set(region);
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public interface Callback {
        void onFrame(long timeUs);
        void onFinished();
    }
}
