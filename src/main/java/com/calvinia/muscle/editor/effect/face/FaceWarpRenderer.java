/*
 * Builds a processed face region and writes it back into a full frame on the GPU. applyFaceEffect
 * calls applyFaceWarp, which crops the face rectangle into face-sized textures, blurs and
 * recombines them with renderTexture, softens them at small scale, combines them with two masks
 * the listener draws and crops to the same rectangle, and has landmarkWarp write a full-size
 * result from the rect's center and size. faceBlend then mixes that result with the input by
 * strength. Every intermediate is taken from and returned to the shared RenderPipeline.
 * setTexturePool, setListener and setFaceRect must all be called before applyFaceEffect.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.render.effect.face.shader.BlendCompositor;
import com.calvinia.muscle.editor.render.effect.face.shader.FaceBlend;
import com.calvinia.muscle.editor.render.effect.face.shader.FaceLandmarkWarp;
import com.calvinia.muscle.editor.render.effect.face.shader.MaskCompositor;
import com.calvinia.muscle.editor.render.effect.face.shader.SoftBlur;
import com.calvinia.muscle.editor.render.effect.face.shader.WarpTransform;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.util.AssetLoader;

public class FaceWarpRenderer {
    private RectF faceRect;
    private int maskTexture = -1;
    private int maskTexture2 = -1;
    private RenderPipeline texturePool;
    private final GaussianBlurFilter gaussianPass = new GaussianBlurFilter();
    private final MaskCompositor maskCompositor = new MaskCompositor();
    private final SoftBlur softBlur = new SoftBlur();
    private final BlendCompositor blendCompositor = new BlendCompositor();
    private final WarpTransform warpTransform = new WarpTransform();
    private final GaussianBlurFilter linearBlur = new GaussianBlurFilter();
    private final FaceLandmarkWarp landmarkWarp = new FaceLandmarkWarp();
    private final FaceBlend faceBlend = new FaceBlend();
    private FaceWarpParams listener;

    public FaceWarpRenderer() {
        Bitmap b1 = AssetLoader.instance.getBitmap("shader/texture/face_mask_3.png");
        if (b1 != null) {
            maskTexture = GlUtils.uploadBitmap(b1);
            b1.recycle();
        }
        Bitmap b2 = AssetLoader.instance.getBitmap("shader/texture/face_mask_4.png");
        if (b2 != null) {
            maskTexture2 = GlUtils.uploadBitmap(b2);
            b2.recycle();
        }
    }

    /**
     * Separable blur at the given size: vertical step radius/h into tmpTarget, then horizontal
     * step radius/w into resultTarget; radius 1 at 640x800 gives steps of 1/800 and 1/640.
     */
    private GLTexture blurTwoPass(int textureId, int w, int h, float radius) {
        GLTexture tmpTarget = texturePool.createTexture(w, h);
        GLTexture resultTarget = texturePool.createTexture(w, h);

        texturePool.bindTarget(tmpTarget);
        gaussianPass.drawGaussian(textureId, 0f, radius / h);
        texturePool.unbindFramebuffer();

        texturePool.bindTarget(resultTarget);
        gaussianPass.drawGaussian(tmpTarget.getTextureId(), radius / w, 0f);
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(tmpTarget);
        return resultTarget;
    }

    // ==================== 人脸扭曲管道 ====================

    private GLTexture applyFaceWarp(int sourceTexture, int renderTexture, int width, int height) {
        // Face size in pixels from a normalized rect; abs keeps it positive when left > right or
        // top > bottom, e.g. a width of 0.4 at 1000 px gives w = 400. A zero-width rect makes w
        // zero, and the integer division for dh then throws ArithmeticException.
        int w = (int) (Math.abs(faceRect.width()) * width);
        int h = (int) (Math.abs(faceRect.height()) * height);

        // Passed as left, bottom, right, top; warpTransform keeps this rect and reuses it for both
        // mask crops below.
        float[] rect = {faceRect.left, faceRect.bottom, faceRect.right, faceRect.top};
        warpTransform.setRect(rect);
        GLTexture targetHigh = texturePool.createTexture(w, h);
        GLTexture targetLow = texturePool.createTexture(w, h);
        texturePool.bindTarget(targetLow);
        warpTransform.apply(sourceTexture);
        texturePool.unbindFramebuffer();

        // Width 640 with the face aspect in integer math: w 400, h 500 gives dh = 640 * 500 / 400
        // = 800.
        int dw = 640;
        int dh = 640 * h / w;
        GLTexture blurredWarp = blurTwoPass(targetLow.getTextureId(), dw, dh, 1.0f);
        GLTexture blurredRender = blurTwoPass(renderTexture, dw, dw, 1.0f);

        // targetLow and both blurs are recycled only after maskCompositor has read them;
        // targetHigh lives on until blendCompositor.
        texturePool.bindTarget(targetHigh);
        maskCompositor.apply(targetLow.getTextureId(), blurredWarp.getTextureId(), blurredRender.getTextureId());
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(targetLow);
        texturePool.recycleTexture(blurredWarp);
        texturePool.recycleTexture(blurredRender);


        // Width 320 with the face aspect, rounded up: w 400, h 500 gives 400, and w 300, h 500
        // gives 533.33, so 534.
        int sw = 320;
        int sh = (int) Math.ceil(1.0f * sw / w * h);
        GLTexture blendTarget0 = texturePool.createTexture(sw, sh);

        texturePool.bindTarget(blendTarget0);
        softBlur.apply(targetHigh.getTextureId(), 1.0f / 720, 1.0f / 1280, 100);
        texturePool.unbindFramebuffer();


        // The second soft pass reads blendTarget0, so blendTarget1 is softened twice; both stay
        // alive for blendCompositor.
        GLTexture blendTarget1 = texturePool.createTexture(sw, sh);
        texturePool.bindTarget(blendTarget1);
        softBlur.apply(blendTarget0.getTextureId(), 1.0f / 720, 1.0f / 1280, 70);
        texturePool.unbindFramebuffer();


        GLTexture blendTarget2 = texturePool.createTexture(w, h);
        GLTexture blendTarget3 = texturePool.createTexture(width, height);

        // The mask is drawn at full frame size and then cropped through warpTransform into the
        // same face space as targetHigh; the full-size copy is freed at once.
        texturePool.bindTarget(blendTarget3);
        listener.drawMask(maskTexture, GlUtils.defaultSampling);
        texturePool.unbindFramebuffer();

        texturePool.bindTarget(blendTarget2);
        warpTransform.apply(blendTarget3.getTextureId());
        texturePool.unbindFramebuffer();
        texturePool.recycleTexture(blendTarget3);


        GLTexture faceLarge = texturePool.createTexture(w, h);

        texturePool.bindTarget(faceLarge);
        blendCompositor.apply(targetHigh.getTextureId(), blendTarget0.getTextureId(), blendTarget1.getTextureId(), blendTarget2.getTextureId());
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(targetHigh);
        texturePool.recycleTexture(blendTarget0);
        texturePool.recycleTexture(blendTarget1);
        texturePool.recycleTexture(blendTarget2);


        // Chained blurs at a fixed 360x360, the second taking the first's output; blendTarget4 is
        // kept because landmarkWarp reads both levels.
        GLTexture blendTarget4 = blurTwoPassAlt(faceLarge.getTextureId(), 360, 360, 0.44f);
        GLTexture blendTarget5 = blurTwoPassAlt(blendTarget4.getTextureId(), 360, 360, 1.68f);

        GLTexture blendTarget6 = texturePool.createTexture(w, h);
        GLTexture blendTarget7 = texturePool.createTexture(width, height);
        texturePool.bindTarget(blendTarget7);
        listener.drawMask(maskTexture2, GlUtils.defaultSampling);
        texturePool.unbindFramebuffer();

        texturePool.bindTarget(blendTarget6);
        warpTransform.apply(blendTarget7.getTextureId());
        texturePool.unbindFramebuffer();
        texturePool.recycleTexture(blendTarget7);

        GLTexture resultTarget = texturePool.createTexture(width, height);
        texturePool.bindTarget(resultTarget);

        // landmarkWarp gets the rect's center and absolute size along with the face-sized and
        // 360x360 inputs, and writes into the full-frame resultTarget.
        landmarkWarp.setCenter(new float[]{faceRect.centerX(), faceRect.centerY()});
        landmarkWarp.setSize(new float[]{Math.abs(faceRect.width()), Math.abs(faceRect.height())});
        landmarkWarp.apply(faceLarge.getTextureId(), blendTarget4.getTextureId(), blendTarget5.getTextureId(), blendTarget6.getTextureId());

        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(faceLarge);
        texturePool.recycleTexture(blendTarget4);
        texturePool.recycleTexture(blendTarget5);
        texturePool.recycleTexture(blendTarget6);
        return resultTarget;
    }

    /**
     * 两次方向模糊（先竖直后水平）
     */
    private GLTexture blurTwoPassAlt(int textureId, int w, int h, float radius) {
        GLTexture tmpTarget = texturePool.createTexture(w, h);
        GLTexture altResult = texturePool.createTexture(w, h);

        texturePool.bindTarget(tmpTarget);
        linearBlur.drawGaussian(textureId, 0f, radius / h);
        texturePool.unbindFramebuffer();

        texturePool.bindTarget(altResult);
        linearBlur.drawGaussian(tmpTarget.getTextureId(), radius / w, 0f);
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(tmpTarget);
        return altResult;
    }

    // ==================== 公开 API ====================

    public GLTexture applyFaceEffect(GLTexture input, int renderTexture, int width, int height, float strength) {
        // input is read by the warp pipeline and again by faceBlend and is never recycled;
        // faceTexture is freed after faceBlend, and target goes to the caller.
        GLTexture faceTexture = applyFaceWarp(input.getTextureId(), renderTexture, width, height);

        GLTexture target = texturePool.createTexture(width, height);
        texturePool.bindTarget(target);

        faceBlend.apply(input.getTextureId(), faceTexture.getTextureId(), strength);
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(faceTexture);
        return target;
    }

    public void release() {
        gaussianPass.release();
        maskCompositor.release();
        softBlur.release();
        blendCompositor.release();
        warpTransform.release();
        linearBlur.release();
        landmarkWarp.release();
        faceBlend.release();
        GlUtils.releaseTexture(maskTexture);
        GlUtils.releaseTexture(maskTexture2);
    }

    public void onLandmarks(float[] landmarks, float[] textureCoordinates) {

    }

    public void setListener(FaceWarpParams listener) {
        this.listener = listener;
    }

    public void setFaceRect(RectF faceRect) {
        this.faceRect = faceRect;
    }

    public void setTexturePool(RenderPipeline texturePool) {
        this.texturePool = texturePool;
    }
}
