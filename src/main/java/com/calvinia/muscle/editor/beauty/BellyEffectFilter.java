/*
 * Warps the belly region of a portrait texture for the current segment in two stages. First, an
 * automatic warp driven by landmark data runs through a BodyShapeFilter shared in pipelineContext;
 * then each BellyEditInfo's manual elliptical adjustments are applied. Each pass renders into a
 * new pool texture and recycles the previous intermediate, and the caller always receives one
 * owned reference. setEnabled runs initFilters, which process relies on.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.model.BellyEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.bodyshape.BellyManualFilter;
import com.calvinia.muscle.editor.bodyshape.BodyShapeFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 腹部效果滤镜
 * 处理自动变形和手动调整
 */
public class BellyEffectFilter extends PortraitEffect {
    protected BodyShapeFilter warpFilter;
    private RenderPipeline offscreenPool;
    private long lastTimestamp;
    private BellyManualFilter manualFilter;  // 手动

    protected boolean enabled;
    protected boolean suspended;

    protected final List<BellyEditInfo> bellyEditInfos = new ArrayList<>(5);

    public BellyEffectFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    private void initFilters() {
        // The BodyShapeFilter is shared: an existing one in pipelineContext is reused; otherwise
        // this filter creates it and registers itself as its adapter, which release later checks.
        warpFilter = pipelineContext.findByClass(BodyShapeFilter.class);
        if (warpFilter == null) {
            warpFilter = new BodyShapeFilter(maxFaces);
            pipelineContext.putAdapter(warpFilter, this);
        }

        // manualFilter survives repeated calls, while offscreenPool is fetched again each time.
        if (manualFilter == null) {
            manualFilter = new BellyManualFilter();
        }

        offscreenPool = pipelineContext.getFboManager();
    }

    @Override
    public GLTexture process(GLTexture inTexture, int width, int height) {
        // Passing the input through with an added reference gives the caller the same ownership as
        // a newly created result.
        if (suspended || !enabled) {
            inTexture.retain();
            return inTexture;
        }
        SegmentPool.getInstance().getBellyEditInfo(bellyEditInfos, segmentId);
        if (bellyEditInfos.isEmpty()) {
            inTexture.retain();
            return inTexture;
        }

        float[] mask = getSegmentMatrix(segmentId);
        GLTexture result = inTexture;

        // The warp runs only when the array exists and its first element is positive; the
        // remaining elements, copied into tempPoint, are passed as the landmark data.
        if (mask != null && mask[0] > 0) {
            lastTimestamp = segmentId == portraitId ? lastTimestamp : segmentId;

            float[] tempPoint = new float[mask.length - 1];
            System.arraycopy(mask, 1, tempPoint, 0, tempPoint.length);

            // 应用腹部变形
            for (BellyEditInfo bean : bellyEditInfos) {
                // Each entry clears the warp state and sets its own target and intensity, so
                // settings from one entry don't carry into the next.
                warpFilter.clearValues();
                warpFilter.setViewSize(width, height);
                warpFilter.setBellyScale(bean.targetIndex, bean.intensity);
                warpFilter.updateFromLandmarks(tempPoint, bean.targetIndex);

                GLTexture tempResult = offscreenPool.createTexture(width, height);
                offscreenPool.bindTarget(tempResult);
                warpFilter.draw(result.getTextureId());
                offscreenPool.unbindFramebuffer();
                // 释放中间纹理
                if (!result.equals(inTexture)) {
                    offscreenPool.recycleTexture(result);
                }
                result = tempResult;
            }
        }

        for (BellyEditInfo bean : bellyEditInfos) {
            if (!bean.useManual()) {
                continue;
            }
            for (BellyEditInfo.ManualBellyInfo multiPoint : bean.manualBellyInfos) {
                // Manual points whose intensity is within 1e-6 of zero are skipped.
                if (Math.abs(multiPoint.intensity - 0.0f) < 0.000001f) {
                    continue;
                }
                manualFilter.setIntensity(multiPoint.intensity);
                // The y centre is flipped, and the vertical radius is 0.196 of the horizontal one;
                // centre y 0.3 with radius 0.25 gives 0.7 and 0.049.
                manualFilter.setEllipse(multiPoint.centerX, 1.0f - multiPoint.centerY, multiPoint.radius, multiPoint.radius * 0.196f);
                manualFilter.setViewSize(width, height);

                GLTexture tempResult = offscreenPool.createTexture(width, height);
                offscreenPool.bindTarget(tempResult);
                manualFilter.draw(result.getTextureId(), null, null);
                offscreenPool.unbindFramebuffer();
                // 释放中间纹理
                if (!result.equals(inTexture)) {
                    offscreenPool.recycleTexture(result);
                }
                result = tempResult;
            }
        }

        // If no pass ran, result is still the input and needs a reference for the caller; a newly
        // created texture already has one.
        if (result.equals(inTexture)) {
            inTexture.retain();
        }
        return result;
    }

    @Override
    public void release() {
        super.release();
        // Only the owner that registered the shared warp filter removes and frees it; any other
        // instance leaves it in place.
        if (warpFilter != null && pipelineContext.getAdapter(warpFilter) == this) {
            pipelineContext.removeAdapter(warpFilter);
            warpFilter.releaseProgram();
            warpFilter = null;
        }
        if (manualFilter != null) {
            manualFilter.release();
            manualFilter = null;
        }
    }

    public boolean hasBellySegments() {
        // Checks all belly segments in SegmentPool, not only the current one.
        List<EditSegment<BellyEditInfo>> list = SegmentPool.getInstance().getBellySegmentList();
        return list != null && list.size() > 0;
    }

    public void setSuspended(boolean suspended) {
        queueTaskFirst(() -> BellyEffectFilter.this.suspended = suspended);
    }

    public void setEnabled(boolean enabled) {
        queueTaskFirst(() -> {
            // initFilters runs on every call, including a disabling one, inside the queued task
            // and before the flag changes.
            initFilters();
            BellyEffectFilter.this.enabled = enabled;
        });
    }
}
