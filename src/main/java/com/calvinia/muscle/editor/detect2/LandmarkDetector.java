/*
 * Renders an OpenGL texture, whole or cut to a rectangle, into an offscreen framebuffer and reads
 * it back as bitmaps, RGB or RGBA bytes, or a 337×337 letterboxed buffer for pose detection. For
 * pose landmarks, detectLandmarks goes through renderToBuffer or renderRegionBuffer, then
 * packImageToFloats and runDetection, and maps the raw points back to normalized source
 * coordinates. The source size, output size and offsets are shared fields that setSourceSize,
 * resizeOutput, setOutputSize and computeOffsets change and later render calls read, so each
 * call's sizes and offsets carry into the next. Every GLES20 call needs a current GL context on
 * the calling thread. release frees the framebuffer and filter, and setSourceSize creates them
 * again.
 */
package com.calvinia.muscle.editor.detect2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.geometry.FaceDetector;
import com.calvinia.muscle.editor.pose.detector.CpuDetector;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.gl.util.FrameBuffer;
import com.calvinia.muscle.editor.gl.filter.OffsetFilter;
import com.calvinia.muscle.editor.gl.filter.common.crop.CropFilter;
import app.media.bitmap.BitmapUtil;
import com.calvinia.muscle.editor.util.PixelUtil;
import com.calvinia.muscle.editor.util.SegmentManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 人体骨骼点识别接口
 */

public class LandmarkDetector {

    /**
     * Size of the framebuffer area that renderBuffer and renderToBitmap draw into and read back;
     * readPixelsRgb and readPixelsRgba size their arrays from it, so it must still match the
     * buffer they are given.
     */
    public int outputWidth, outputHeight;
    /**
     * Padding on each side, as a fraction of the 337-pixel square, that centres a non-square image
     * in it; computeOffsets sets it, and it is read both while rendering and while mapping
     * detected points back.
     */
    public float offsetX, offsetY;
    /**
     * Source texture size in pixels; region rectangles and normalized output points are scaled
     * against it.
     */
    private int sourceWidth, sourceHeight;
    private OffsetFilter renderer;
    private FrameBuffer filter;

    public LandmarkDetector(int width, int height) {
        setSourceSize(width, height);
    }

    /**
     * Only the converted bitmap is returned; the intermediate one from renderRectBitmap is
     * recycled here.
     */
    public Bitmap renderCroppedBitmap(int textureId, RectF boundingBox) {
        Bitmap bitmapMask = this.renderRectBitmap(textureId, boundingBox);
        Bitmap bitmapFace = PixelUtil.convertBitmap(bitmapMask);
        BitmapUtil.recycleBitmap(bitmapMask);
        return bitmapFace;
    }

    public Bitmap renderToBitmap(int textureId) {
        // Draws with whatever offsets computeOffsets stored last, so the result depends on the
        // previous call.
        renderer.setup(false, offsetX, offsetY);
        filter.bind(outputWidth, outputHeight);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);

        renderer.draw(textureId, GlUtils.identityMatrix, GlUtils.identityMatrix);

        Bitmap bitmap = GlUtils.readBitmap(0, 0, outputWidth, outputHeight);
        filter.unbind();

        return bitmap;
    }

    /**
     * rect is given as fractions of the source size, so a width of 0.5 on a 1000-pixel-wide source
     * gives renderWidth 500 before computePreviewSize adjusts it; a null rect renders the whole
     * texture at the preview size.
     */
    public Bitmap renderRectBitmap(int textureId, RectF rect) {
        if (rect == null) {
            resizeOutput(sourceWidth, sourceHeight);
            return renderToBitmap(textureId);
        }

        int renderWidth = (int) (Math.abs(rect.width()) * sourceWidth);
        int renderHeight = (int) (Math.abs(rect.height()) * sourceHeight);
        resizeOutput(renderWidth, renderHeight);

        filter.bind(outputWidth, outputHeight);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);

        // A new CropFilter is created on every call.
        CropFilter textureRenderer = new CropFilter();
        float l = rect.left;
        // Top and bottom are passed as one minus the given fraction, so a top of 0.2 becomes 0.8,
        // while left and right pass unchanged.
        float t = 1 - rect.top;
        float r = rect.right;
        float b = 1 - rect.bottom;
        float[] vertices = new float[]{l, t, r, b};

        textureRenderer.setCropRect(vertices);
        textureRenderer.render(textureId);

        Bitmap bitmap = GlUtils.readBitmap(0, 0, outputWidth, outputHeight);
        filter.unbind();

        return bitmap;
    }

    public ByteBuffer renderToBuffer(int textureId) {
        renderer.setup(true, offsetX, offsetY);
        // The fixed 337×337 size matches the input that packImageToFloats and runDetection expect.
        filter.bind(337, 337);
        GLES20.glViewport(0, 0, 337, 337);
        renderer.draw(textureId, GlUtils.identityMatrix, GlUtils.identityMatrix);

        ByteBuffer buffer = GlUtils.readPixels(0, 0, 337, 337);
        filter.unbind();
        return buffer;
    }

    /**
     * 获取对应区域缩放到337x337后的像素buffer
     */
    public ByteBuffer renderRegionBuffer(int textureId, Rect boundingBox) {

        // The whole source is drawn at source size with zero offsets first, so the region can be
        // read back in source pixel coordinates.
        renderer.setup(true, 0, 0);
        filter.bind(sourceWidth, sourceHeight);
        GLES20.glViewport(0, 0, sourceWidth, sourceHeight);
        renderer.draw(textureId, GlUtils.identityMatrix, GlUtils.identityMatrix);

        Bitmap bitmap = GlUtils.readBitmapRegion(boundingBox.left, boundingBox.top,
                boundingBox.width(), boundingBox.height());
        filter.unbind();

        // The region becomes a temporary texture that is deleted after the 337 render.
        // computeOffsets must run before renderToBuffer, which reads offsetX and offsetY, and
        // detectLandmarks later reuses those same offsets to map points back.
        int maskTextureId = GlUtils.createTexture(bitmap);
        BitmapUtil.recycleBitmap(bitmap);
        computeOffsets(boundingBox.width(), boundingBox.height());

        ByteBuffer buffer = renderToBuffer(maskTextureId);
        GLES20.glDeleteTextures(1, new int[]{maskTextureId}, 0);
        return buffer;
    }

    /**
     * 检测全部或区域人体骨骼信息
     *
     * @param sourceTexture 要检测的纹理
     * @param region        要检测的区域，为空时检测全图
     * @return 第一位为检测到的人数，其后每人17个点，每个点先x后y；失败时返回null
     */
    public float[] detectLandmarks(int sourceTexture, Rect region) {
        float[] output;
        try {
            float[] poseIn;
            ByteBuffer imageBuffer;

            if (region == null) {
                computeOffsets(sourceWidth, sourceHeight);
                imageBuffer = renderToBuffer(sourceTexture);
            } else {
                imageBuffer = renderRegionBuffer(sourceTexture, region);
            }
            FloatBuffer mPosegetBuffer = packImageToFloats(imageBuffer);
            poseIn = runDetection(mPosegetBuffer);

            // Index 0 carries the person count unchanged.
            output = new float[poseIn.length];
            output[0] = poseIn[0];

            if (region == null) {
                // After the count, points are interleaved with x at 2i-1 and y at 2i, for count ×
                // 17 points. The padding is removed and the rest stretched: with offsetX 0.25, a
                // raw x of 168.5 gives (0.5 - 0.25) / 0.5 = 0.5, the source centre.
                for (int i = 1; i <= poseIn[0] * 17; ++i) {
                    output[2 * i] = (float) ((poseIn[2 * i] / 337f - offsetY) / (1.0 - 2 * offsetY));//y
                    output[2 * i - 1] = (float) ((poseIn[2 * i - 1] / 337f - offsetX) / (1.0 - 2 * offsetX));//x
                }
            } else {
                // For a 200×100 region at left 50, top 20: size 200, offsetY 0.25, and a raw y of
                // 168.5 gives (168.5 - 84.25) × 200/337 = 50, plus 20 = 70, divided by
                // sourceHeight.
                float size = region.width() > region.height() ? region.width() : region.height();
                float ratioW = size / 337f;
                for (int i = 1; i <= poseIn[0] * 17; ++i) {
                    output[2 * i] = ((poseIn[2 * i] - offsetY * 337f) * ratioW + region.top) / sourceHeight;//Y
                    output[2 * i - 1] = ((poseIn[2 * i - 1] - offsetX * 337f) * ratioW + region.left) / sourceWidth;//X
                }
            }
        } catch (Exception e) {
            // Any exception returns null, including a null detection result reaching
            // poseIn.length.
            e.printStackTrace();
            return null;
        }
        return output;
    }

    /**
     * Copies outputWidth × outputHeight × 4 bytes from the start; a shorter buffer makes get throw
     * BufferUnderflowException.
     */
    protected byte[] readPixelsRgba(ByteBuffer pixelBuffer) {
        pixelBuffer.position(0);
        byte[] pixelsBytes = new byte[outputWidth * outputHeight * 4];
        pixelBuffer.get(pixelsBytes);
        return pixelsBytes;
    }

    /**
     * ByteBuffer 转 RGB byte[]
     */
    protected byte[] readPixelsRgb(ByteBuffer pixelBuffer) {
        // Drops each pixel's alpha byte. The loop bound comes from the backing array, so the
        // buffer must be array-backed, and it stops after outputWidth × outputHeight pixels even
        // if the buffer holds more.
        pixelBuffer.position(0);
        int size = outputWidth * outputHeight * 3;
        byte[] pixelsBytes = new byte[size];

        int j = 0;
        for (int i = 0; i < pixelBuffer.array().length / 4; i++) {
            if (i >= outputWidth * outputHeight) {
                break;
            }
            short r = (short) (pixelBuffer.get(4 * i) & 0xFF);
            short g = (short) (pixelBuffer.get(4 * i + 1) & 0xFF);
            short b = (short) (pixelBuffer.get(4 * i + 2) & 0xFF);

            pixelsBytes[j++] = (byte) (r & 0xFF);
            pixelsBytes[j++] = (byte) (g & 0xFF);
            pixelsBytes[j++] = (byte) (b & 0xFF);
        }

        return pixelsBytes;
    }

    private FloatBuffer packImageToFloats(ByteBuffer renderRegionBuffer) {
        // The 337 × 337 × 3 layout matches renderToBuffer's output; reading stops at 337 × 337
        // pixels and alpha is skipped.
        float[] imageFloats = new float[337 * 337 * 3];
        renderRegionBuffer.position(0);
        byte[] pixelsBytes = renderRegionBuffer.array();
        int j = 0;
        for (int i = 0; i < pixelsBytes.length / 4; i++) {
            if (i >= 337 * 337) {
                break;
            }
            short r = (short) (renderRegionBuffer.get(4 * i) & 0xFF);
            short g = (short) (renderRegionBuffer.get(4 * i + 1) & 0xFF);
            short b = (short) (renderRegionBuffer.get(4 * i + 2) & 0xFF);

            // Each channel maps to (v - 125) / 125, so 0 becomes -1, 125 becomes 0 and 255 becomes
            // 1.04.
            imageFloats[j++] = (r - 125) / 125f;
            imageFloats[j++] = (g - 125) / 125f;
            imageFloats[j++] = (b - 125) / 125f;

        }

        // convert float array into ByteBuffer
        FloatBuffer mImgData = ByteBuffer.allocateDirect(imageFloats.length * 4)//
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Direct native-order buffer, rewound so the detector reads from the first float.
        mImgData.position(0);
        mImgData.put(imageFloats);
        mImgData.rewind();
        return mImgData;
    }

    /**
     * isRect true keeps the given size exactly; otherwise DetectPointUtils.computePreviewSize
     * chooses it, which is the only path resizeOutput takes.
     */
    private void setOutputSize(int width, int height, boolean isRect) {
        if (isRect) {
            this.outputWidth = width;
            this.outputHeight = height;
        } else {
            Size outputSize = DetectPointUtils.computePreviewSize(width, height, 0);
            this.outputWidth = outputSize.getWidth();
            this.outputHeight = outputSize.getHeight();
        }
    }

    /**
     * A null callback returns before detecting. If detection throws and CpuDetector.isGpuFailure
     * reports a GPU failure, the CPU detector is initialised and detection tried once more,
     * reporting null if that also throws; other exceptions reach no callback.
     */
    private void detectWithCallback(FloatBuffer imgData, ResultCallback callback) {
        if (null == callback) {
            return;
        }
        float[][] heatMatrix = new float[1][1];
        try {
            heatMatrix[0] = CpuDetector.detectPoses(
                    imgData, 337, 337);
            callback.onResult(heatMatrix[0]);
        } catch (Exception e) {
            if (CpuDetector.isGpuFailure(e)) {
                try {
                    CpuDetector.initCpuDetector(
                            App.appContext);

                    heatMatrix[0] = CpuDetector.detectPoses(
                            imgData, 337, 337);
                    callback.onResult(heatMatrix[0]);
                } catch (Exception poseException) {
                    callback.onResult(null);
                }
            }
        }
    }


    /**
     * Init, detection and close run on a new thread that is joined at once, so the caller blocks
     * until the lambda has written into the one-slot array; an interrupted join or other exception
     * returns null.
     */
    private float[] runDetection(FloatBuffer buffer) {
        try {
            final float[][] heatMatrix = new float[1][1];
            Thread mThread = new Thread(() -> {
                CpuDetector.initDetector(
                        App.appContext);

                detectWithCallback(buffer, result -> heatMatrix[0] = result);
                CpuDetector.closeDetector();
            });
            mThread.start();
            mThread.join();
            return heatMatrix[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Recomputes output size and offsets for the whole image, and creates the framebuffer and
     * filter only when absent, so calling it after release rebuilds them.
     */
    public void setSourceSize(int width, int height) {
        this.sourceWidth = width;
        this.sourceHeight = height;
        resizeOutput(width, height);
        computeOffsets(width, height);
        if (filter == null) {
            filter = new FrameBuffer();
        }
        if (renderer == null) {
            renderer = new OffsetFilter();
        }
    }

    private void computeOffsets(int width, int height) {
        this.offsetX = 0;
        this.offsetY = 0;
        // Padding goes on the shorter axis: 674×337 gives ratio 2 and offsetY (337 / 2) / 337 / 2
        // = 0.25, so the image fills the middle half of the square.
        float ratio = width > height ? width / 337f : height / 337f;
        if (width > height) {
            this.offsetY = (width - height) / ratio / 337 / 2;
        } else {
            this.offsetX = (height - width) / ratio / 337 / 2;
        }
    }

    /**
     * Both objects are nulled, so render calls need setSourceSize again before use.
     */
    public void release() {
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }
        if (filter != null) {
            filter.deleteFrameBuffer();
            filter = null;
        }
    }

    private void resizeOutput(int width, int height) {
        setOutputSize(width, height, false);
    }

    /**
     * 将纹理像素写入bitmap，并按bitmap尺寸映射点位
     */
    public void renderOverlay(int sourceTexture, Bitmap mBmpBrowRight, int[] mWidthHeight,
                              float[] points, boolean isPngType) {
        // Reads at the current output size, as RGBA for PNG type and RGB otherwise; the contours
        // are then taken from the filled bitmap at its own width and height.
        ByteBuffer renderRegionBuffer = renderBuffer(sourceTexture);
        byte[] pixelBytesMaskRegion;
        if (isPngType) {
            pixelBytesMaskRegion = readPixelsRgba(renderRegionBuffer);
        } else {
            pixelBytesMaskRegion = readPixelsRgb(renderRegionBuffer);
        }
        SegmentManager.segmentFrameByChannelOrder(pixelBytesMaskRegion, outputWidth, outputHeight, mBmpBrowRight,
                mWidthHeight, isPngType);

        SegmentManager.getFaceContours(mBmpBrowRight, mBmpBrowRight.getWidth(),
                mBmpBrowRight.getHeight(), points);
    }

    /**
     * 将纹理的RGB像素写入遮罩bitmap
     */
    public void drawMask(int sourceTexture, Bitmap mBmpBlushRight) {
        ByteBuffer renderRegionBuffer = renderBuffer(
                sourceTexture);
        byte[] pixelBytesMaskRegion = readPixelsRgb(renderRegionBuffer);


        SegmentManager.segmentFrameRgb(pixelBytesMaskRegion, outputWidth,
                outputHeight, mBmpBlushRight);
    }

    /**
     * Receives the detector's points, or null when the CPU retry also fails.
     */
    public interface ResultCallback {
        // 回调方法，用于传递处理结果
        void onResult(float[] result);
    }

    /**
     * 获取指定区域的像素buffer
     *
     * @param textureId   要区域检测的纹理
     * @param boundingBox 区域矩形信息，为空时取全图
     * @param isPngType   为true时按原尺寸输出
     * @return 区域的像素buffer
     */
    public ByteBuffer renderRegionToBuffer(int textureId, Rect boundingBox, boolean isPngType) {
        // With no box, the whole source renders at source size for PNG type, or at the
        // computePreviewSize size otherwise.
        if (boundingBox == null) {
            setOutputSize(sourceWidth, sourceHeight, isPngType);
            return renderBuffer(textureId);
        }
        renderer.setup(false, offsetX, offsetY);
        filter.bind(sourceWidth, sourceHeight);
        GLES20.glViewport(0, 0, sourceWidth, sourceHeight);
        // Unlike renderRegionBuffer, this pass uses the flip vertex and texture coordinates and
        // the current offsets before the region is read back.
        renderer.draw(textureId, GlUtils.flipVertices, GlUtils.flipTexCoords);

        Bitmap bitmap = GlUtils.readBitmapRegion(boundingBox.left, boundingBox.top,
                boundingBox.width(), boundingBox.height());
        filter.unbind();

        int textureMask = GlUtils.createTexture(bitmap);
        BitmapUtil.recycleBitmap(bitmap);

        // The region texture is rendered at the region's own size for PNG type or at the preview
        // size otherwise, and then deleted.
        setOutputSize(boundingBox.width(), boundingBox.height(), isPngType);
        ByteBuffer buffer = renderBuffer(textureMask);
        GLES20.glDeleteTextures(1, new int[]{textureMask}, 0);
        return buffer;
    }

    /**
     * Uses the current output size and offsets, so callers set the size first.
     */
    public ByteBuffer renderBuffer(int textureId) {
        renderer.setup(false, offsetX, offsetY);
        filter.bind(outputWidth, outputHeight);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        renderer.draw(textureId, GlUtils.identityMatrix, GlUtils.identityMatrix);

        ByteBuffer buffer = GlUtils.readPixels(0, 0, outputWidth, outputHeight);
        filter.unbind();
        return buffer;
    }

    /**
     * 检测全部人脸信息
     *
     * @param sourceTexture 要检测的纹理
     * @return 返回全部人脸信息
     */
    public float[] detectAll(int sourceTexture) {
        return detectInRegion(sourceTexture, null);
    }

    /**
     * 检测指定区域的人脸信息
     *
     * @param sourceTexture 要检测的纹理
     * @param boundingBox   要检测的区域，为空时检测全图
     * @return 返回的人脸信息
     */
    public float[] detectInRegion(int sourceTexture, Rect boundingBox) {
        // Always non-PNG, so the size comes from computePreviewSize and the pixels are read as
        // RGB; the face points are mapped from output size back to the source within the box, then
        // sorted.
        ByteBuffer byteBuffer = renderRegionToBuffer(sourceTexture,
                boundingBox, false);
        byte[] bytes = readPixelsRgb(byteBuffer);

        return DetectPointUtils.sortFacePoints(DetectPointUtils.mapPointsToRect(
                FaceDetector.detectFaces(bytes, outputWidth, outputHeight, 1),
                outputWidth, outputHeight,
                sourceWidth, sourceHeight, boundingBox));
    }
}
