/*
 * Builds a processed eye region on the GPU and blends it back into the image, returning a new
 * texture. applyEyeBags runs a fixed chain: a separable blur at 60% scale, a composite pass that
 * reads the input and that blur under landmarkTransform, three chained layout passes driven by eye
 * positions and radii, and a final blend of the input with that result through a mask the listener
 * draws, weighted by strength. Every intermediate comes from the shared RenderPipeline and goes
 * back to it. setTexturePool and setListener must be called before applyEyeBags.
 */
package com.calvinia.muscle.editor.effect.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.render.effect.face.EyeBagPass;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.util.AssetLoader;

public class EyeBagFilter {
    private RenderPipeline texturePool;
    private FaceWarpParams listener;
    private int maskTexture;
    // 眼部坐标（像素）
    private float[] leftEyePos;
    private float[] rightEyePos;
    /**
     * Per-eye radii in pixels, both scaled by image height; these eye arrays stay null until
     * updateEyePoints sees non-null landmarks, and keep their last values when later landmarks are
     * null.
     */
    private float[] eyeBagRadius;
    private final GaussianBlurFilter gaussianBlur = new GaussianBlurFilter();
    private final EyeBagPass compositePass = new EyeBagPass(1);
    private final EyeBagPass layoutPass = new EyeBagPass(2);
    private final BlurFilter blurFilter = new BlurFilter();

    public EyeBagFilter() {
        // 眼袋遮罩
        Bitmap eyeBagMask = AssetLoader.instance.getBitmap("shader/texture/eyebag_mask.png");
        if (eyeBagMask != null) {
            maskTexture = GlUtils.uploadBitmap(eyeBagMask);
            eyeBagMask.recycle();
        }
    }

    /**
     * 缩小到 60% 做高斯模糊，返回模糊纹理
     */
    private GLTexture blurSource(GLTexture input, int width, int height) {
        // Reduced size truncates, e.g. 1000x801 gives 600x480; the 1.5-texel steps below are
        // measured in this small target, so the vertical step is 1.5/480 ≈ 0.0031.
        int blurW = (int) (width * 0.6f);
        int blurH = (int) (height * 0.6f);

        GLTexture tmpTarget = texturePool.createTexture(blurW, blurH);
        GLTexture blurTarget = texturePool.createTexture(blurW, blurH);

        texturePool.bindTarget(tmpTarget);
        gaussianBlur.drawGaussian(input.getTextureId(), 0f, 1.5f / blurH);
        texturePool.unbindFramebuffer();

        texturePool.bindTarget(blurTarget);
        gaussianBlur.drawGaussian(tmpTarget.getTextureId(), 1.5f / blurW, 0f);
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(tmpTarget);
        return blurTarget;
    }

    /**
     * Returns a new width x height texture the caller owns; input is only read, never recycled.
     * When non-null, landmarks holds normalized x,y pairs and must reach index 77, so at least 156
     * floats.
     */
    public GLTexture applyEyeBags(GLTexture input, int width, int height, float strength,
                                  float[] landmarks, float[] landmarkTransform) {
        // 1. 模糊 source
        GLTexture blurSrc = blurSource(input, width, height);

        // 2. 第一次绘制：EyeBagPass(1) 使用 source 与模糊后的 source
        GLTexture firstPass = texturePool.createTexture(width, height);
        texturePool.bindTarget(firstPass);
        compositePass.setSize(width, height);
        compositePass.setEyeTransform(landmarkTransform);
        compositePass.setSource(input.getTextureId());
        compositePass.setBlurredSource(blurSrc.getTextureId());
        compositePass.draw();
        texturePool.unbindFramebuffer();
        texturePool.recycleTexture(blurSrc);

        // 3. 计算双眼位置与半径
        updateEyePoints(landmarks, width, height);

        // 4. 用 EyeBagPass(2) 迭代渲染三次
        layoutPass.setSize(width, height);
        layoutPass.setEyeLayout(leftEyePos, rightEyePos, eyeBagRadius);
        GLTexture current = firstPass;
        // Ping-pong loop: each pass reads current, writes a fresh texture, then recycles current,
        // so firstPass is freed on the first iteration and only the third output survives.
        for (int i = 0; i < 3; i++) {
            GLTexture next = texturePool.createTexture(width, height);
            texturePool.bindTarget(next);
            layoutPass.setSource(current.getTextureId());
            layoutPass.draw();
            texturePool.unbindFramebuffer();
            texturePool.recycleTexture(current);
            current = next;
        }

        // 5. 绘制遮罩，再与原始输入做 blurFilter 混合
        GLTexture maskTarget = texturePool.createTexture(width, height);
        texturePool.bindTarget(maskTarget);
        listener.drawMask(maskTexture, GlUtils.defaultSampling);
        texturePool.unbindFramebuffer();

        GLTexture blendTarget = texturePool.createTexture(width, height);
        texturePool.bindTarget(blendTarget);
        blurFilter.apply(input.getTextureId(), current.getTextureId(),
                maskTarget.getTextureId(), strength, false);
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(current);
        texturePool.recycleTexture(maskTarget);

        return blendTarget;
    }

    /**
     * Centers come from landmarks 74 and 77 scaled to pixels; each radius is half the normalized
     * distance to landmark 73 or 76, times height. Example at 1000x800: landmark 74 at (0.2, -0.1)
     * maps to (0.6, 0.45), giving (600, 360), and a distance of 0.05 gives 0.025 * 800 = 20 px.
     */
    private void updateEyePoints(float[] landmarks, int width, int height) {
        if(landmarks != null){
            PointF p73 = getLandmarkPoint(landmarks, 74);
            PointF p76 = getLandmarkPoint(landmarks, 77);

            float eyeDist1 = GeometryUtil.distance(
                    p73,
                    getLandmarkPoint(landmarks, 73));
            float eyeDist2 = GeometryUtil.distance(
                    p76,
                    getLandmarkPoint(landmarks, 76));

            leftEyePos = new float[]{p73.x * width, p73.y * height};
            rightEyePos = new float[]{p76.x * width, p76.y * height};
            eyeBagRadius = new float[]{
                    (float) (eyeDist1 * 0.5) * height,
                    (float) (eyeDist2 * 0.5) * height
            };
        }
    }

    /**
     * Maps a pair from [-1,1] into [0,1] texture space by reading elements 2*index and 2*index+1;
     * -1, 0 and 1 become 0, 0.5 and 1.
     */
    public PointF getLandmarkPoint(float[] landmarks, int index) {
        float x = 0.5f + 0.5f * landmarks[index * 2];
        float y = 0.5f + 0.5f * landmarks[index * 2 + 1];
        return new PointF(x, y);
    }

    public void release() {
        gaussianBlur.release();
        compositePass.release();
        layoutPass.release();
        blurFilter.release();
        GlUtils.deleteTexture(maskTexture);
    }

    public void setListener(FaceWarpParams listener) {
        this.listener = listener;
    }

    public void setTexturePool(RenderPipeline texturePool) {
        this.texturePool = texturePool;
    }

    public void setMatrices(float[] mvpMatrix, float[] texMatrix) {
        gaussianBlur.setMatrices(mvpMatrix, texMatrix);
        compositePass.setMatrices(mvpMatrix, texMatrix);
        layoutPass.setMatrices(mvpMatrix, texMatrix);
    }
}
