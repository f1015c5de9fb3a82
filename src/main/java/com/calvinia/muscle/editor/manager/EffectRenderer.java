/*
 * Draws a bitmap into an offscreen OpenGL frame that is sized and placed to match an
 * ImageTransformer view, optionally reducing its intensity by an alpha first. init() must run
 * before rendering: it creates the maps and the shader and filter objects, and holds the target
 * weakly. release() frees every texture and frame and clears them, so isReady() is false until
 * init() runs again. Each source key owns one uploaded texture in textureIds and one frame in
 * renderers, so rendering again with a key replaces its texture and reuses its frame.
 */
package com.calvinia.muscle.editor.manager;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.program.FilterProcessor;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ImageTransformer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 效果渲染器
 */
public class EffectRenderer {
    private static Map<Integer, GlOffscreenFrame> renderers;  // 帧缓冲的列表
    public static Map<Integer, Integer> textureIds;           // 原始纹理引用列表
    private static FilterProcessor filterProcessor;
    private static BodyShaper glProgram;
    private static WeakReference<ImageTransformer> renderTarget;
    private static int viewWidth, viewHeight;
    private static float offsetX, offsetY;            // 相对于视图偏移的位置

    // 渲染器是否就绪
    public static boolean isReady() {
        // The target is held weakly, so once the transformer is collected this turns false and
        // rendering returns -1.
        return textureIds != null
                && renderers != null
                && renderTarget != null && renderTarget.get() != null;
    }

    public static GlOffscreenFrame getRenderer(int key) {
        // Creates a frame on the first use of a key; renderers must already exist, so init() has
        // to have run.
        if (!renderers.containsKey(key)) {
            renderers.put(key, new GlOffscreenFrame());
        }
        return renderers.get(key);
    }

    /**
     * 渲染图片
     *
     * @param bitmap 当前的图片
     * @param alpha  滤镜透明度
     */
    public static int render(Bitmap bitmap, float alpha) {
        // Uses source key 0, so successive calls share and replace the same texture and frame.
        return renderBitmap(bitmap, 0, alpha, null);
    }

    /**
     * 渲染图片
     *
     * @param bitmap    当前的图片
     * @param sourceKey 原图的纹理引用名称
     */
    public static int render(Bitmap bitmap, int sourceKey) {
        return renderBitmap(bitmap, sourceKey, 1f, null);
    }

    /**
     * 基于位图渲染
     *
     * @param sourceKey 原始纹理引用的缓存KEY
     * @param bitmap    位图
     * @param alpha     滤镜透明度
     * @return 渲染后的纹理名称
     */
    public static int renderBitmap(final Bitmap bitmap,
                                   final int sourceKey, final float alpha,
                                   Size inputSize) {
        if (!isReady() || !BitmapUtils.isValidBitmap(bitmap)) {
            return -1;
        }
        int sourceTex;      // 作为效果渲染输入源的纹理
        // 纹理更新到缓存
        if (textureIds.containsKey(sourceKey)) {
            // The previous texture for this key is deleted before the new upload, so repeated
            // renders do not keep old textures alive.
            GlUtils.deleteTexture(textureIds.get(sourceKey));
        }
        sourceTex = GlUtils.createTexture(bitmap);
        textureIds.put(sourceKey, sourceTex);

        ImageTransformer transformer = renderTarget.get();

        // 取得渲染目标的尺寸与偏移
        viewWidth = transformer.getScaledWidth();
        viewHeight = transformer.getScaledHeight();
        offsetX = transformer.getCenteredX();
        offsetY = transformer.getCenteredY();

        // With an input size, the drawing area is fitted to its aspect inside the full view and
        // centred; for example, if fitRect gives 1080x540 in a 1080x1920 view, offsetX is 0 and
        // offsetY is (1920 - 540) / 2 = 690.
        if (inputSize != null) {
            float aspect = (float) inputSize.getWidth() / inputSize.getHeight();
            // 以视图大小为基准
            Rect fitRect = FloatUtils.fitRect(transformer.viewWidth, transformer.viewHeight, aspect);
            viewWidth = fitRect.width();
            viewHeight = fitRect.height();
            offsetX = (transformer.viewWidth - viewWidth) / 2f;
            offsetY = (transformer.viewHeight - viewHeight) / 2f;
        }
        return renderPass(sourceKey, alpha);
    }

    public static int getTexture(int sourceKey) {
        if (!textureIds.containsKey(sourceKey)) {
            // An unknown key is stored as -1, the same marker release() skips when it deletes
            // textures.
            textureIds.put(sourceKey, -1);
        }
        return textureIds.get(sourceKey);
    }

    /*** 按偏移计算顶点坐标 ***/
    private static float[] getVertexCoords() {
        // Maps the offsets into clip space: with offsetX 0 and width 800, l is 1 and r is -1; with
        // offsetX 100, l becomes 100 / 400 + 1 = 1.25 and r becomes -1.25. The four pairs run
        // (r,b), (l,b), (r,t), (l,t).
        float l = offsetX / (viewWidth / 2f) + 1f;
        float r = -offsetX / (viewWidth / 2f) - 1f;
        float t = offsetY / (viewHeight / 2f) + 1f;
        float b = -offsetY / (viewHeight / 2f) - 1f;

        return new float[]{
                r, b,
                l, b,
                r, t,
                l, t,
        };
    }

    public static void init(ImageTransformer transformer) {
        if (transformer == null) {
            return;
        }
        renderTarget = new WeakReference<>(transformer);
        if (renderers == null) {
            renderers = new HashMap<>();
        }
        if (textureIds == null) {
            textureIds = new HashMap<>();
        }
        if (glProgram == null) {
            glProgram = new BodyShaper();
        }
        if (filterProcessor == null) {
            filterProcessor = new FilterProcessor();
        }
    }

    public static void release() {
        if (renderers != null) {
            for (GlOffscreenFrame renderer : renderers.values()) {
                renderer.release();
            }
            renderers = null;
        }
        if (glProgram != null) {
            glProgram.release();
            glProgram = null;
        }
        if (filterProcessor != null) {
            filterProcessor.release();
            filterProcessor = null;
        }
        if (textureIds != null) {
            for (int tex : textureIds.values()) {
                if (tex != -1) {
                    GlUtils.deleteTexture(tex);
                }
            }
            textureIds = null;
        }
        renderTarget = null;
    }

    private static int renderPass(int sourceKey, float alpha) {
        if (filterProcessor == null || glProgram == null) {
            return -1;
        }

        int sourceTex = getTexture(sourceKey);

        // 效果处理
        int effectTex = sourceTex;
        // The intensity pass is skipped when alpha is exactly 1, so the uploaded texture is drawn
        // as it is.
        if (alpha != 1f) {
            effectTex = filterProcessor.applyIntensity(effectTex, viewWidth, viewHeight, alpha);
        }

        final GlOffscreenFrame targetRenderer = getRenderer(sourceKey);
        targetRenderer.setSize(viewWidth, viewHeight);

        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        float[] vertexCoords = getVertexCoords();

        glProgram.setVertexCoords(vertexCoords);
        glProgram.draw(effectTex, null, GlUtils.texCoords);

        targetRenderer.unbind();

        // Returns the frame's texture rather than the source, so callers get the drawn result; -1
        // comes back only from the earlier checks.
        return targetRenderer.getTextureId();
    }
}
