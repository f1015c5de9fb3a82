/*
 * Applies chest, hip and neck reshaping to each frame in that order. Each stage draws every
 * non-neutral edit from SegmentPool as one pass into a fresh render-pool texture, which becomes
 * the next source. Automatic passes use a BodyShapeFilter shared via the PipelineContext and need
 * landmarks and a face count from getSegmentMatrix; chest and hip manual passes need neither.
 * Intermediates are recycled but the caller's input never is. Flag changes run as tasks queued
 * with queueTaskFirst.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.bodyshape.BodyShapeFilter;
import com.calvinia.muscle.editor.gl.shader.body.ManualBoobWarp;
import com.calvinia.muscle.editor.gl.shader.body.ManualButtWarp;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.model.ButtsEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.NecksEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class UpperBodyWarpFilter extends PortraitEffect {
    // 变形器
    protected BodyShapeFilter warp;
    private ManualBoobWarp manualBoobWarp;
    private ManualButtWarp manualButtWarp;
    private RenderPipeline renderPool;

    // 有效标记
    protected boolean boobsEnabled;
    protected boolean buttsEnabled;
    protected boolean necksEnabled;
    /**
     * While a previewing flag is set, its stage is skipped even if enabled.
     */
    protected boolean boobsPreviewing;
    protected boolean buttsPreviewing;
    protected boolean necksPreviewing;

    /**
     * Last non-portrait segment id for which a landmark matrix was found. process substitutes it
     * when the current segment id equals portraitId.
     */
    private long cachedHash;

    protected final List<BoobsEditInfo> boobInfos = new ArrayList<>(5);
    protected final List<ButtsEditInfo> buttInfos = new ArrayList<>(5);
    protected final List<NecksEditInfo> neckInfos = new ArrayList<>(5);

    private int warpLevel = 3;

    public UpperBodyWarpFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    /**
     * Chest stage: automatic passes need landmarks and a positive face count, and skip values
     * within 0.00001 of zero. Manual circles run afterwards for every edit, even without
     * landmarks.
     */
    private GLTexture applyBoobs(GLTexture texture, int width, int height, float[] lm, int face) {
        GLTexture currentSrc = texture;
        if (boobsEnabled && !boobsPreviewing) {
            // 自动增大部分
            SegmentPool.getInstance().getBoobEditInfo(boobInfos, segmentId);
            if (boobsEnabled && lm != null && face > 0) {
                for (BoobsEditInfo info : boobInfos) {
                    if (Math.abs(info.autoBoobIntensity - 0f) < 0.00001f) continue;
                    warp.clearValues();
                    warp.setViewSize(width, height);
                    warp.setBreastScale(info.targetIndex, info.autoBoobIntensity);
                    warp.updateFromLandmarks(lm, info.targetIndex);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    warp.draw(currentSrc.getTextureId());
                    renderPool.unbindFramebuffer();
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                }
            }

            // 手动部分
            for (BoobsEditInfo info : boobInfos) {
                for (BoobsEditInfo.ManualBreastInfo breastInfo : info.manualBreastInfos) {
                    if (Math.abs(breastInfo.intensity - 0f) < 0.00001f) continue; // 等于0就跳过
                    manualBoobWarp.setIntensity(breastInfo.intensity);
                    // The vertical coordinate is flipped, so centerY 0.3 is passed as 0.7.
                    manualBoobWarp.setCircle(breastInfo.centerX, 1f - breastInfo.centerY, breastInfo.radius);
                    manualBoobWarp.setViewSize(width, height);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    manualBoobWarp.draw(currentSrc.getTextureId(), null, null);
                    renderPool.unbindFramebuffer();
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                }
            }
        }
        return currentSrc;
    }

    /**
     * Hip stage: 0.5 is the neutral value for both automatic and manual edits, so values near it
     * are skipped. Manual ellipses are drawn only for edits whose useManual is true.
     */
    private GLTexture applyButts(GLTexture texture, int width, int height, float[] lm, int face) {
        GLTexture currentSrc = texture;
        if (buttsEnabled && !buttsPreviewing) {
            // 自动部分
            SegmentPool.getInstance().getButtsEditInfo(buttInfos, segmentId);

            if (buttsEnabled && lm != null && face > 0) {
                for (ButtsEditInfo info : buttInfos) {
                    if (GeometryUtil.nearlyEqual(info.intensity, 0.5f)) continue;
                    warp.setViewSize(width, height);
                    warp.clearValues();
                    warp.setHipScaleNormalized(info.targetIndex, info.intensity);
                    warp.updateFromLandmarks(lm, info.targetIndex);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    warp.draw(currentSrc.getTextureId());
                    renderPool.unbindFramebuffer();
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                }
            }

            // 手动部分
            for (ButtsEditInfo info : buttInfos) {
                if (!info.useManual()) continue;
                for (ButtsEditInfo.ManualButtInfo btInfo : info.manualButtInfos) {
                    if (GeometryUtil.nearlyEqual(btInfo.intensity, 0.5f)) continue;
                    manualButtWarp.setViewSize(width, height);
                    // Center and axes are converted to pixels with the vertical coordinate
                    // flipped. On a 1080x1920 frame, width 0.5 gives a horizontal axis of 216 and
                    // height 0.25 gives 384.
                    manualButtWarp.setEllipse(btInfo.centerX * width, (1f - btInfo.centerY) * height,
                            btInfo.radian, btInfo.width * width / 2.5f, btInfo.height * height * 0.8f);

                    // Rescales around the 0.5 neutral point to the range -1..1: 0.75 gives 0.5 and
                    // 0.25 gives -0.5.
                    manualButtWarp.setIntensity((btInfo.intensity - 0.5f) * 2);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    manualButtWarp.draw(currentSrc.getTextureId(), null, null);
                    renderPool.unbindFramebuffer();
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                }
            }
        }
        return currentSrc;
    }

    /**
     * Reuses a BodyShapeFilter already registered in the context, or creates one with warpLevel
     * and registers this filter as owner. The render pool is fetched only on the path where no
     * warp existed yet.
     */
    private void ensureWarp() {
        if (warp != null) return;
        warp = pipelineContext.findByClass(BodyShapeFilter.class);
        if (warp == null) {
            warp = new BodyShapeFilter(warpLevel);
            pipelineContext.putAdapter(warp, this);
        }
        if (renderPool == null) {
            renderPool = pipelineContext.getFboManager();
        }
    }

    private void ensureManualBoob() {
        ensureWarp();
        if (manualBoobWarp == null) {
            manualBoobWarp = new ManualBoobWarp();
        }
    }

    private void ensureManualButt() {
        ensureWarp();
        if (manualButtWarp == null) {
            manualButtWarp = new ManualButtWarp();
        }
    }

    /**
     * Neck stage: each adjusted edit sets neck, shoulder and angle-shoulder scales from
     * intensity[0], [1] and [2], then updates from landmarks. It has no manual part.
     */
    private GLTexture applyNecks(GLTexture texture, int width, int height, float[] lm, int face) {
        GLTexture currentSrc = texture;
        if (necksEnabled && !necksPreviewing) {
            SegmentPool.getInstance().getNecksEditInfo(neckInfos, segmentId);
            if (necksEnabled && lm != null && face > 0) {
                for (NecksEditInfo info : neckInfos) {
                    if (!info.adjusted()) continue;
                    warp.clearValues();
                    warp.setViewSize(width, height);
                    warp.setNeckScale(info.targetIndex, info.intensity[0]);
                    warp.setShoulderScale(info.targetIndex, info.intensity[1]);
                    warp.setAngleShoulderScale(info.targetIndex, info.intensity[2]);
                    warp.updateFromLandmarks(lm, info.targetIndex);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    warp.draw(currentSrc.getTextureId());
                    renderPool.unbindFramebuffer();
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                }
                // Only here does the stage result replace the input, so without landmarks or a
                // face the original texture comes back.
                texture = currentSrc;
            }
        }
        return texture;
    }

    public void setBoobsPreviewing(boolean preview) {
        queueTaskFirst(() -> boobsPreviewing = preview);
    }

    public void setButtsPreviewing(boolean previewing) {
        queueTaskFirst(() -> buttsPreviewing = previewing);
    }

    /**
     * The comparison sees only the applied value. The warpers are built inside the queued task
     * before the flag is set.
     */
    public void setBoobsEnabled(boolean enabled) {
        if (this.boobsEnabled == enabled) return;
        queueTaskFirst(() -> {
            ensureManualBoob();
            this.boobsEnabled = enabled;
        });
    }

    public void setButtsEnabled(boolean enabled) {
        if (this.buttsEnabled == enabled) return;
        queueTaskFirst(() -> {
            ensureManualButt();
            this.buttsEnabled = enabled;
        });
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        // Nothing enabled, so the input is returned retained without any matrix lookup.
        if (!boobsEnabled && !buttsEnabled && !necksEnabled) {
            texture.retain();
            return texture;
        }
        // 获取关键点数据
        long segmentId = this.segmentId;
        // For the portrait id, landmarks come from the cached last segment id instead.
        segmentId = segmentId == portraitId ? cachedHash : segmentId;
        float[] matrix = getSegmentMatrix(segmentId);
        int face = 0;
        float[] lm = null;
        // Any non-null matrix yields landmarks. Element 0 becomes the face count, and automatic
        // passes are skipped when it is 0 or less.
        if (matrix != null) {
            face = (int) matrix[0];
            lm = new float[matrix.length - 1];
            System.arraycopy(matrix, 1, lm, 0, lm.length);
            // Remembers the current segment id for later portrait frames; when it is the portrait
            // id itself, the cached value is kept.
            cachedHash = this.segmentId == portraitId ? cachedHash : this.segmentId;
        }
        GLTexture boobTexture = applyBoobs(texture, width, height, lm, face);
        if (!texture.equals(texture) && !texture.equals(boobTexture)) {
            renderPool.recycleTexture(texture);
        }
        GLTexture buttTexture = applyButts(boobTexture, width, height, lm, face);
        // Recycle a stage's result once the next stage has replaced it, unless it is the caller's
        // original.
        if (!boobTexture.equals(texture) && !boobTexture.equals(buttTexture)) {
            renderPool.recycleTexture(boobTexture);
        }
        GLTexture neckTexture = applyNecks(buttTexture, width, height, lm, face);
        if (!buttTexture.equals(texture) && !buttTexture.equals(neckTexture)) {
            renderPool.recycleTexture(buttTexture);
        }
        // If every stage returned the input, it is retained before return, as in the early exit.
        if (neckTexture.equals(texture)) {
            texture.retain();
        }
        return neckTexture;
    }

    @Override
    public void release() {
        super.release();
        // Only the filter registered as owner removes and releases the shared warp; a filter that
        // found it already registered leaves it in place.
        if (warp != null && pipelineContext.getAdapter(warp) == this) {
            pipelineContext.removeAdapter(warp);
            warp.releaseProgram();
            warp = null;
        }
        if (manualBoobWarp != null) {
            manualBoobWarp.release();
            manualBoobWarp = null;
        }
        if (manualButtWarp != null) {
            manualButtWarp.release();
            manualButtWarp = null;
        }
    }

    // 判断是否使用
    public boolean hasSegments() {
        List<EditSegment<BoobsEditInfo>> boobSegments = SegmentPool.getInstance().getBoobSegmentList();
        if (boobSegments != null && boobSegments.size() > 0) return true;
        List<EditSegment<ButtsEditInfo>> buttSegments = SegmentPool.getInstance().getButtsSegmentList();
        if (buttSegments != null && buttSegments.size() > 0) return true;
        List<EditSegment<NecksEditInfo>> neckSegments = SegmentPool.getInstance().getNecksSegmentList();
        return neckSegments != null && neckSegments.size() > 0;
    }
}
