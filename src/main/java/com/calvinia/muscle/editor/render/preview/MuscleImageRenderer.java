/*
 * Concrete ImageRenderer that builds a fixed set of 22 filter adapters and exposes each through a
 * getter so callers can configure it. onInitAdapters creates every adapter with the shared
 * pipelineContext, registers it through addAdapter in a set sequence and keeps it in a field; the
 * mask filter and the preview filter are also handed out as the back and front adapters. The
 * original bitmap becomes the mask filter's base bitmap, the preview bitmap its mask, and the
 * show-original switch inverts that mask, while matrix points go to the preview filter.
 * setStrength posts work to the pipeline context to pass one strength to every registered
 * warp-based adapter.
 */
package com.calvinia.muscle.editor.render.preview;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.sticker.render.BeautyBodyFilter;
import com.calvinia.muscle.editor.sticker.render.BeautyRenderer;
import com.calvinia.muscle.editor.sticker.render.BellyFilter;
import com.calvinia.muscle.editor.sticker.render.ChestFilter;
import com.calvinia.muscle.editor.sticker.render.FaceFeatureFilter;
import com.calvinia.muscle.editor.sticker.render.FaceReshapeFilter;
import com.calvinia.muscle.editor.sticker.render.FaceWarpFilter;
import com.calvinia.muscle.editor.sticker.render.FreeStretchFilter;
import com.calvinia.muscle.editor.sticker.render.HipWarpFilter;
import com.calvinia.muscle.editor.sticker.render.LegsWarpFilter;
import com.calvinia.muscle.editor.sticker.render.LutBlendFilter;
import com.calvinia.muscle.editor.sticker.render.MagnifyFilter;
import com.calvinia.muscle.editor.sticker.render.MaskFilter;
import com.calvinia.muscle.editor.sticker.render.PreviewRenderFilter;
import com.calvinia.muscle.editor.sticker.render.RoundArmsFilter;
import com.calvinia.muscle.editor.sticker.render.RoundToneAdjuster;
import com.calvinia.muscle.editor.sticker.render.RoundWaistSlimFilter;
import com.calvinia.muscle.editor.sticker.render.SkinSmoothFilter;
import com.calvinia.muscle.editor.sticker.render.StickerFilter;
import com.calvinia.muscle.editor.sticker.render.StickerRenderFilter;
import com.calvinia.muscle.editor.sticker.render.StickerRenderer;
import com.calvinia.muscle.editor.sticker.render.WarpFilterBase;

public class MuscleImageRenderer extends ImageRenderer {

    /**
     * Every field stays null until onInitAdapters assigns it; the bitmap, matrix and show-original
     * setters check for null and do nothing before then.
     */
    private MaskFilter maskFilter;
    private FaceWarpFilter glowLayer;
    private BeautyRenderer skinLayer;
    private FaceFeatureFilter tonerLayer;
    private RoundWaistSlimFilter smoothLayer;
    private SkinSmoothFilter skinSmoothLayer;
    private RoundToneAdjuster lightingLayer;
    private LutBlendFilter detailLayer;
    private StickerRenderer absLayer;
    private StickerRenderer pectoralsLayer;
    private StickerRenderFilter contourLayer;
    private StickerFilter shapeLayer;
    private FaceReshapeFilter armLayer;
    private FreeStretchFilter defineLayer;
    private BeautyBodyFilter fatLayer;
    private RoundArmsFilter blendLayer;
    private ChestFilter waistLayer;
    private BellyFilter legLayer;
    private LegsWarpFilter chestLayer;
    private HipWarpFilter backLayer;
    private PreviewRenderFilter previewFilter;
    private MagnifyFilter shoulderLayer;

    /**
     * Each getter returns the adapter built in onInitAdapters, or null before that method has run.
     */
    public FaceReshapeFilter getArmLayer() {
        return armLayer;
    }

    public ChestFilter getWaistLayer() {
        return waistLayer;
    }

    public BeautyBodyFilter getFatLayer() {
        return fatLayer;
    }

    public RoundArmsFilter getBlendLayer() {
        return blendLayer;
    }

    public HipWarpFilter getBackLayer() {
        return backLayer;
    }

    public StickerFilter getShapeLayer() {
        return shapeLayer;
    }

    public StickerRenderer getAbsLayer() {
        return absLayer;
    }

    public StickerRenderer getPectoralsLayer() {
        return pectoralsLayer;
    }

    public BellyFilter getLegLayer() {
        return legLayer;
    }

    public FreeStretchFilter getDefineLayer() {
        return defineLayer;
    }

    public LegsWarpFilter getChestLayer() {
        return chestLayer;
    }

    public MagnifyFilter getShoulderLayer() {
        return shoulderLayer;
    }

    public RoundToneAdjuster getLightingLayer() {
        return lightingLayer;
    }

    public StickerRenderFilter getContourLayer() {
        return contourLayer;
    }

    public FaceWarpFilter getGlowLayer() {
        return glowLayer;
    }

    public FaceFeatureFilter getTonerLayer() {
        return tonerLayer;
    }

    public LutBlendFilter getDetailLayer() {
        return detailLayer;
    }

    public RoundWaistSlimFilter getSmoothLayer() {
        return smoothLayer;
    }

    public SkinSmoothFilter getSkinSmoothLayer() {
        return skinSmoothLayer;
    }

    /**
     * Returns the instance created in onInitAdapters rather than making a new one, so it is null
     * if requested before that method ran.
     */
    @Override
    public PreviewRenderFilter createFrontAdapter() {
        return previewFilter;
    }

    /**
     * Likewise returns the stored mask filter, the stage that holds both the original and the
     * preview bitmap.
     */
    @Override
    public MaskFilter createBackAdapter() {
        return maskFilter;
    }

    public BeautyRenderer getSkinLayer() {
        return skinLayer;
    }

    /**
     * The loop is posted to pipelineContext instead of running on the caller's thread and reads
     * the adapters list there; adapters that are not WarpFilterBase instances are skipped.
     */
    public void setStrength(int strength) {
        pipelineContext.post(() -> {
            for (FboAdapter f : adapters) {
                if (f instanceof WarpFilterBase) {
                    ((WarpFilterBase) f).setStrength(strength);
                }
            }
        });
    }

    /**
     * Each adapter gets the shared pipelineContext, is registered with addAdapter in this sequence
     * and is kept in its field for the getters; calling this again replaces every field with new
     * instances.
     */
    @Override
    protected void onInitAdapters() {
        addAdapter(maskFilter = new MaskFilter(pipelineContext));
        addAdapter(glowLayer = new FaceWarpFilter(pipelineContext));
        addAdapter(skinLayer = new BeautyRenderer(pipelineContext));
        addAdapter(tonerLayer = new FaceFeatureFilter(pipelineContext));
        addAdapter(smoothLayer = new RoundWaistSlimFilter(pipelineContext));
        addAdapter(skinSmoothLayer = new SkinSmoothFilter(pipelineContext));
        addAdapter(lightingLayer = new RoundToneAdjuster(pipelineContext));
        addAdapter(detailLayer = new LutBlendFilter(pipelineContext));
        addAdapter(absLayer = new StickerRenderer(pipelineContext, StickerManager.StickerType.ABS));
        addAdapter(pectoralsLayer = new StickerRenderer(pipelineContext, StickerManager.StickerType.PECTORALS));
        addAdapter(contourLayer = new StickerRenderFilter(pipelineContext));
        addAdapter(shapeLayer = new StickerFilter(pipelineContext));
        addAdapter(armLayer = new FaceReshapeFilter(pipelineContext));
        addAdapter(defineLayer = new FreeStretchFilter(pipelineContext));
        addAdapter(fatLayer = new BeautyBodyFilter(pipelineContext));
        addAdapter(blendLayer = new RoundArmsFilter(pipelineContext));
        addAdapter(waistLayer = new ChestFilter(pipelineContext));
        addAdapter(legLayer = new BellyFilter(pipelineContext));
        addAdapter(chestLayer = new LegsWarpFilter(pipelineContext));
        addAdapter(backLayer = new HipWarpFilter(pipelineContext));
        addAdapter(previewFilter = new PreviewRenderFilter(pipelineContext));
        addAdapter(shoulderLayer = new MagnifyFilter(pipelineContext));

    }

    @Override
    public void setOriginalBitmap(Bitmap bitmap) {
        if (maskFilter != null) {
            maskFilter.setBaseBitmap(bitmap);
        }
    }

    @Override
    public void setPreviewBitmap(Bitmap bitmap) {
        if (maskFilter != null) {
            maskFilter.setMaskBitmap(bitmap);
        }
    }

    @Override
    public void setMatrix(float[] points) {
        if (previewFilter != null) {
            previewFilter.setPoints(points);
        }
    }

    /**
     * Showing the original only inverts the mask, so neither bitmap is reloaded when switching
     * back and forth.
     */
    @Override
    public void setShowOriginal(boolean isShow) {
        if (maskFilter != null) {
            maskFilter.setInverted(isShow);
        }
    }
}
