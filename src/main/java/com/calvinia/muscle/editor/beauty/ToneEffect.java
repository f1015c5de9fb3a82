/*
 * Applies a chain of color-adjustment passes to the frame, followed by an optional mask blend and
 * LUT overlay. The adjustment values come from the ToneEditInfo progress map, looked up by integer
 * key. A pass runs only when its value differs from its neutral point, and it renders into a new
 * pooled texture that becomes the next pass's input. Every setter queues its work, creating
 * filters, textures and the pool reference inside the queued task. process therefore depends on
 * setToneInfo for the adjustment filters and on the mask and overlay setters for the overlay
 * stage. Each intermediate is recycled as soon as a later pass replaces it.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.prilaren.utils.EncryptShaderUtil;
import com.calvinia.muscle.editor.model.ToneEditInfo;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.gl.filter.effect.LutFilter;
import com.calvinia.muscle.editor.gl.lut.LutTexture;
import com.calvinia.muscle.editor.render.effect.tone.ArmTone;
import com.calvinia.muscle.editor.render.effect.tone.BodyTone;
import com.calvinia.muscle.editor.render.effect.tone.BrightnessFilter;
import com.calvinia.muscle.editor.render.effect.tone.BustTone;
import com.calvinia.muscle.editor.render.effect.tone.CalfTone;
import com.calvinia.muscle.editor.render.effect.tone.ChestTone;
import com.calvinia.muscle.editor.render.effect.tone.ContrastFilter;
import com.calvinia.muscle.editor.render.effect.tone.FaceTone;
import com.calvinia.muscle.editor.render.effect.tone.LegTone;
import com.calvinia.muscle.editor.render.effect.tone.NeckTone;
import com.calvinia.muscle.editor.render.effect.tone.ShoulderTone;
import com.calvinia.muscle.editor.render.effect.tone.WaistTone;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;

/**
 * 调色效果处理
 */
public class ToneEffect extends FboAdapter {
    
    /**
     * While null, or while toneBypassed is set, the whole adjustment chain is skipped.
     */
    private ToneEditInfo toneInfo;
    private ChestTone exposureFilter;
    private ContrastFilter contrastFilter;
    private BrightnessFilter saturationFilter;
    private CalfTone hueFilter;
    private WaistTone blurFilter;
    private ShoulderTone curveFilter;
    private NeckTone levelsFilter;
    private BustTone vignetteFilter;
    private LegTone legTone;
    private FaceTone grainFilter;
    private ArmTone sharpenFilter;
    private BlurFilter lutFilter;
    private LutTexture lutTexture;
    private BodyTone warmthFilter;
    private LutFilter maskFilter;
    private float overlayIntensity;
    private float blendStrength;
    /**
     * -1 means no texture is loaded. applyOverlay checks both ids before using maskFilter and
     * lutTexture.
     */
    private int maskTextureId = -1;
    private int overlayTextureId = -1;
    
    private boolean overlayBypassed;
    private boolean toneBypassed;
    /**
     * Obtained from the pipeline context by ensureFilters, ensureMaskFilter and prepareLut. It is
     * null until one of them has run.
     */
    private RenderPipeline frameBufferPool;
    
    public ToneEffect(PipelineContext context) {
        super(context);
    }
    
    private GLTexture applyToneAdjustments(GLTexture source, int width, int height) {
        // Returning source itself tells process that no pass ran.
        if (toneBypassed || toneInfo == null) {
            return source;
        }
        
        // 当前输出纹理
        var current = source;
        var params = toneInfo.toneProgress;
        
        Float value = params.get(1701);
        // Most keys are neutral at 0.5, so a value within 0.00001 of 0.5 costs no pass.
        if (value != null && isSignificant(value, 0.5f)) {
            exposureFilter.setProgress(value);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            exposureFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1602);
        if (value != null && isSignificant(value, 0.5f)) {
            contrastFilter.setProgress(value);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            contrastFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1601);
        if (value != null && isSignificant(value, 0.5f)) {
            saturationFilter.setProgress(value);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            saturationFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1700);
        // This key and 1705 are neutral at 0 rather than 0.5.
        if (value != null && isSignificant(value, 0.0f)) {
            hueFilter.setProgress(value);
            hueFilter.setSize(width, height);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            hueFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1605);
        if (value != null && isSignificant(value, 0.5f)) {
            blurFilter.setProgress(value);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            blurFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1606);
        if (value != null && isSignificant(value, 0.5f)) {
            // Each curve pass writes both channels and resets the other one to 0.5. Otherwise,
            // when 1606 and 1607 are both set, the second pass would apply the first pass's value
            // a second time.
            curveFilter.setChannelProgress(0, value);
            curveFilter.setChannelProgress(1, 0.5f);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            curveFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1607);
        if (value != null && isSignificant(value, 0.5f)) {
            curveFilter.setChannelProgress(0, 0.5f);
            curveFilter.setChannelProgress(1, value);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            curveFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        var val1 = params.get(1609);
        var val2 = params.get(1702);
        var hasLevel1 = val1 != null && isSignificant(val1, 0.5f);
        var hasLevel2 = val2 != null && isSignificant(val2, 0.5f);
        // Both channels are written on every call, even when neither key is active, so old values
        // do not carry over, and the two keys share a single pass. For example, 1609 = 0.7 with
        // 1702 missing gives channel 1 = 0.7 and channel 0 = 0.5.
        levelsFilter.setChannelProgress(1, hasLevel1 ? val1 : 0.5f);
        levelsFilter.setChannelProgress(0, hasLevel2 ? val2 : 0.5f);
        if (hasLevel1 || hasLevel2) {
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            levelsFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1604);
        if (value != null && isSignificant(value, 0.5f)) {
            // A value above neutral goes through vignetteFilter in one pass. A value below neutral
            // goes through legTone in several passes.
            if (value > 0.5f) {
                vignetteFilter.setProgress(value);
                vignetteFilter.setSize(width, height);
                var output = frameBufferPool.createTexture(width, height);
                frameBufferPool.bindTarget(output);
                vignetteFilter.apply(current.getTextureId());
                frameBufferPool.unbindFramebuffer();
                if (!current.equals(source)) frameBufferPool.recycleTexture(current);
                current = output;
            } else {
                legTone.setSize(width, height);
                // Strength grows as the value falls below neutral: 0.25 gives (0.5 - 0.25) * 1.6 =
                // 0.4, and 0 gives 0.8.
                legTone.setStrength((0.5f - value) * 1.6f);
                var maxSteps = (int) legTone.getSteps();
                // There is one pass per step, from 0 up to getSteps inclusive, and each pass reads
                // the previous output. With 2 steps that is three passes, at steps 0, 1 and 2.
                var iterationCount = maxSteps + 1;
                for (var m = 0; m < iterationCount; m++) {
                    legTone.setStep(Math.min(m, maxSteps));
                    var output = frameBufferPool.createTexture(width, height);
                    frameBufferPool.bindTarget(output);
                    legTone.apply(current.getTextureId());
                    frameBufferPool.unbindFramebuffer();
                    if (!current.equals(source)) frameBufferPool.recycleTexture(current);
                    current = output;
                }
            }
        }
        
        value = params.get(1600);
        if (value != null && isSignificant(value, 0.5f)) {
            grainFilter.setProgress(value);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            grainFilter.apply(current.getTextureId());
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        value = params.get(1603);
        if (value != null && isSignificant(value, 0.5f)) {
            // The blur runs at 60% of the frame size, so 1000 x 800 becomes 600 x 480. The sharpen
            // pass then combines the full-size current texture with this blurred copy.
            var blurredTexture = applyBlur(current, (int) (width * 0.6f), (int) (height * 0.6f), 1);
            sharpenFilter.setProgress(value);
            var output = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(output);
            sharpenFilter.apply(current.getTextureId(), blurredTexture.getTextureId(),
                    GlUtils.vertexCoords, GlUtils.textureCoords);
            frameBufferPool.unbindFramebuffer();
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            // applyBlur returns a pooled texture that this method owns, so it is recycled once the
            // sharpen pass has read it.
            frameBufferPool.recycleTexture(blurredTexture);
            current = output;
        }
        
        value = params.get(1705);
        if (value != null && isSignificant(value, 0.0f)) {
            warmthFilter.setProgress(value);
            warmthFilter.setSize(width, height);
            // Unlike the passes above, this filter binds its own target through the pool and
            // returns the texture it rendered into.
            var output = warmthFilter.apply(frameBufferPool,
                    current.getTextureId(),
                    GlUtils.vertexCoords, GlUtils.textureCoords);
            if (!current.equals(source)) frameBufferPool.recycleTexture(current);
            current = output;
        }
        
        return current;
    }
    
    /**
     * Frees each adjustment filter, including the blur filter that applyBlur uses, and nulls it so
     * ensureFilters can rebuild it. The mask filter and LUT are released elsewhere.
     */
    private void releaseFilters() {
        if (exposureFilter != null) {
            exposureFilter.release();
            exposureFilter = null;
        }
        if (contrastFilter != null) {
            contrastFilter.release();
            contrastFilter = null;
        }
        if (saturationFilter != null) {
            saturationFilter.release();
            saturationFilter = null;
        }
        if (hueFilter != null) {
            hueFilter.release();
            hueFilter = null;
        }
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
        if (curveFilter != null) {
            curveFilter.release();
            curveFilter = null;
        }
        if (levelsFilter != null) {
            levelsFilter.release();
            levelsFilter = null;
        }
        if (vignetteFilter != null) {
            vignetteFilter.release();
            vignetteFilter = null;
        }
        if (grainFilter != null) {
            grainFilter.release();
            grainFilter = null;
        }
        if (sharpenFilter != null) {
            sharpenFilter.release();
            sharpenFilter = null;
        }
        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
        if (legTone != null) {
            legTone.release();
            legTone = null;
        }
        if (warmthFilter != null) {
            warmthFilter.release();
            warmthFilter = null;
        }
    }
    
    /**
     * With includeFilter false, only the mask texture is dropped, as when a new mask replaces it.
     * With true, the filter is freed as well, as on full release.
     */
    private void releaseMask(boolean includeFilter) {
        if (maskTextureId != -1) {
            GlUtils.deleteTexture(maskTextureId);
            maskTextureId = -1;
        }
        if (includeFilter && maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
    }
    
    /**
     * 可分离模糊
     * 返回一个新的纹理(用于锐化逻辑)
     */
    private GLTexture applyBlur(GLTexture input, int width, int height, float radius) {
        // Both targets use the reduced size passed in, and the offsets are measured against it.
        // Radius 1 with height 480 gives a vertical step of 1/480.
        var framebuffer1 = frameBufferPool.createTexture(width, height);
        var framebuffer2 = frameBufferPool.createTexture(width, height);
        
        // Vertical
        frameBufferPool.bindTarget(framebuffer1);
        // The blur is separable: this pass shifts samples only vertically, and the next pass
        // shifts only horizontally while reading this pass's result.
        lutFilter.apply(input.getTextureId(), 0f, radius / (float) height);
        frameBufferPool.unbindFramebuffer();
        
        // Horizontal
        frameBufferPool.bindTarget(framebuffer2);
        lutFilter.apply(framebuffer1.getTextureId(), radius / (float) width, 0f);
        frameBufferPool.unbindFramebuffer();
        
        // Only the intermediate is recycled here; the caller receives framebuffer2.
        frameBufferPool.recycleTexture(framebuffer1);
        return framebuffer2;
    }
    
    private void prepareLut(int lutSize) {
        // 检查是否需要重新创建 LUT
        if (lutTexture == null || lutTexture.size != lutSize) {
            releaseTextures(true);
            lutTexture = new LutTexture(lutSize);
        }
        frameBufferPool = pipelineContext.getFboManager();
    }
    
    private void ensureMaskFilter() {
        if (maskFilter == null) {
            maskFilter = new LutFilter();
        }
        frameBufferPool = pipelineContext.getFboManager();
    }
    
    private void ensureFilters() {
        // Each filter is created lazily, once. The pool reference is refreshed on every call.
        if (exposureFilter == null) exposureFilter = new ChestTone();
        if (contrastFilter == null) contrastFilter = new ContrastFilter();
        if (saturationFilter == null) saturationFilter = new BrightnessFilter();
        if (hueFilter == null) hueFilter = new CalfTone();
        if (blurFilter == null) blurFilter = new WaistTone();
        if (curveFilter == null) curveFilter = new ShoulderTone();
        if (levelsFilter == null) levelsFilter = new NeckTone();
        if (vignetteFilter == null) vignetteFilter = new BustTone();
        if (grainFilter == null) grainFilter = new FaceTone();
        if (sharpenFilter == null) sharpenFilter = new ArmTone();
        if (lutFilter == null) lutFilter = new BlurFilter();
        if (legTone == null) legTone = new LegTone();
        if (warmthFilter == null) warmthFilter = new BodyTone();
        frameBufferPool = pipelineContext.getFboManager();
    }
    
    // 辅助判断
    private boolean isSignificant(float value, float center) {
        // The tolerance around the neutral point is 0.00001, so 0.500005 counts as neutral and
        // 0.50002 does not.
        return Math.abs(value - center) > 0.00001f;
    }
    
    private GLTexture applyOverlay(GLTexture input, int width, int height) {
        // This stage is skipped while bypassed, when no mask texture is loaded, or when the mask
        // intensity is zero. As a result, the LUT overlay is applied only together with a mask.
        if (overlayBypassed || maskTextureId < 0 || overlayIntensity == 0f) {
            return input;
        }
        var current = input;
        
        // Mask Blend
        var outputMask = frameBufferPool.createTexture(width, height);
        frameBufferPool.bindTarget(outputMask);
        // setMaskImage creates maskFilter before it loads the mask texture, so the filter exists
        // whenever maskTextureId passed the check above.
        maskFilter.apply(current.getTextureId(), maskTextureId, overlayIntensity, -0.05f);
        frameBufferPool.unbindFramebuffer();
        
        if (!current.equals(input)) frameBufferPool.recycleTexture(current);
        current = outputMask;
        
        // LUT Overlay
        if (overlayTextureId != -1) {
            var outputLut = frameBufferPool.createTexture(width, height);
            frameBufferPool.bindTarget(outputLut);
            lutTexture.apply(current.getTextureId(), overlayTextureId, blendStrength);
            frameBufferPool.unbindFramebuffer();
            
            if (!current.equals(input)) frameBufferPool.recycleTexture(current);
            current = outputLut;
        }
        return current;
    }
    
    // ================== Public API ==================
    
    public void setBlendStrength(float val) {
        // The mask filter is created in the same queued task, so the value and the filter become
        // available together.
        queueTaskFirst(() -> {
            ensureMaskFilter();
            blendStrength = val;
        });
    }
    
    public void setOverlayIntensity(float val) {
        queueTaskFirst(() -> {
            ensureMaskFilter();
            overlayIntensity = val;
        });
    }
    
    public void setToneInfo(ToneEditInfo info) {
        queueTaskFirst(() -> {
            // ensureFilters runs before the info is stored, so the filters exist by the time
            // toneInfo becomes non-null.
            ensureFilters();
            toneInfo = info;
        });
    }
    
    public void setOverlayImage(String path, int size, float strength) {
        queueTask(() -> {
            // The previous overlay texture is freed first, so an empty path simply clears the
            // overlay while keeping the LUT. The strength is stored only if the image loads.
            releaseTextures(false);
            if (TextUtils.isEmpty(path)) return;
            
            prepareLut(size);
            
            var bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path);
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap is recycled right after upload, because only the GL texture is used
                // afterwards.
                overlayTextureId = GlUtils.loadTexture(bitmap);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                blendStrength = strength;
            }
        });
    }
    
    public void setMaskImage(String path, float intensity) {
        queueTaskFirst(() -> {
            // The old mask texture is dropped first. An empty path leaves no mask, which disables
            // applyOverlay, and the intensity is stored only on a successful load.
            releaseMask(false);
            if (TextUtils.isEmpty(path)) return;
            
            ensureMaskFilter();
            
            var bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path);
            if (bitmap != null && !bitmap.isRecycled()) {
                maskTextureId = GlUtils.loadTexture(bitmap);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                overlayIntensity = intensity;
            }
        });
    }
    
    @Override
    public GLTexture process(GLTexture input, int width, int height) {
        // 调整链
        var texToneAdjusted = applyToneAdjustments(input, width, height);
        if (!input.equals(input) && !input.equals(texToneAdjusted)) {
            frameBufferPool.recycleTexture(input);
        }
        
        // Mask + LUT
        var texMasked = applyOverlay(texToneAdjusted, width, height);
        // The tone result is recycled only when it is an intermediate and the overlay replaced it.
        // If the overlay returned it unchanged, it is the final result and must survive.
        if (!texToneAdjusted.equals(input) && !texToneAdjusted.equals(texMasked)) {
            frameBufferPool.recycleTexture(texToneAdjusted);
        }
        
        // When neither stage produced a new texture, the caller gets the input back with an extra
        // reference.
        if (texMasked.equals(input)) {
            input.retain();
        }
        return texMasked;
    }
    
    @Override
    public void release() {
        super.release();
        releaseMask(true);
        releaseTextures(true);
        releaseFilters();
    }
    
    /**
     * Not queued, unlike the setters. With includeLut false the LUT is kept for the next overlay
     * image of the same size.
     */
    public void releaseTextures(boolean includeLut) {
        if (overlayTextureId != -1) {
            GlUtils.deleteTexture(overlayTextureId);
            overlayTextureId = -1;
        }
        if (includeLut && lutTexture != null) {
            lutTexture.release();
            lutTexture = null;
        }
    }
    
    public void setOverlayBypassed(boolean val) {
        // The bypass flags only skip their stage in process. Filters and textures stay loaded, so
        // turning a stage back on needs no reload.
        queueTaskFirst(() -> overlayBypassed = val);
    }
    
    public void setToneBypassed(boolean val) {
        queueTaskFirst(() -> toneBypassed = val);
    }
}
