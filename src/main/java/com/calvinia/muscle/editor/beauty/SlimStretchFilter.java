/*
 * Applies body reshaping to each frame in three fixed stages: waist slimming, then legs slimming,
 * then stretching. Each stage reads the current segment's settings from SegmentPool and landmarks
 * from getSegmentMatrix. A stage runs its automatic landmark pass, then any manual passes, drawing
 * each into a fresh render-pool texture that becomes the next source. Intermediates are recycled,
 * but the caller's input never is. Enable flags flip in tasks queued with queueTaskFirst, which
 * build the warpers first, and release frees only what this filter registered.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.bodyshape.BodyScaleProcessor;
import com.calvinia.muscle.editor.bodyshape.BodyShapeRenderer;
import com.calvinia.muscle.editor.bodyshape.ManualSlimWarp;
import com.calvinia.muscle.editor.gl.shader.body.SlimWarp;
import com.calvinia.muscle.editor.gl.shader.body.StretchWarp;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.LegsSlimEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SlimEditInfo;
import com.calvinia.muscle.editor.model.StretchEditInfo;

import java.util.ArrayList;
import java.util.List;

public class SlimStretchFilter extends PortraitEffect {
    // 变形器
    protected SlimWarp slimWarp;
    /**
     * Shared through the PipelineContext, so ensureSlimWarp may reuse one another filter
     * registered. Each automatic pass resets and reconfigures it before drawing, so settings do
     * not carry over between passes.
     */
    protected BodyShapeRenderer slimWarper; // 瘦腰瘦腿变形器
    protected StretchWarp stretchWarp;
    protected ManualSlimWarp manualSlimWarp;
    /**
     * Draws the extra second pass that applyStretch adds after a negative automatic stretch.
     */
    protected BodyScaleProcessor legsSlimWarp;
    /**
     * Fetched lazily by ensureRenderPool. Every pass allocates its target here and returns
     * intermediates to it.
     */
    private RenderPipeline renderPool;

    // 有效标记
    private boolean slimEnabled;
    /**
     * A suppressed stage is skipped even while enabled. Suppression is set through queued tasks
     * without the early return the enable setters use.
     */
    protected boolean slimSuppressed;
    protected boolean stretchEnabled;
    protected boolean stretchSuppressed;
    protected boolean legsEnabled;
    protected boolean legsSuppressed;

    // 拉伸层级
    protected int stretchLevel = 0;

    // 数据
    protected List<SlimEditInfo> slimInfos = new ArrayList<>(5);
    protected List<StretchEditInfo> stretchInfos = new ArrayList<>(5);
    protected List<LegsSlimEditInfo> legsSlimInfos = new ArrayList<>(5);

    /**
     * Passed to the BodyShapeRenderer constructor only when this filter creates the shared
     * renderer itself.
     */
    private int warpLevel = 3;

    public SlimStretchFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    /**
     * Legs stage: for each edit, it first runs an automatic pass scaled by autoSlimIntensity
     * around the landmarks of targetIndex. That pass needs landmarks, a positive face count and a
     * non-zero value. It then runs one StretchWarp pass per adjusted manual rectangle, and returns
     * its input untouched when disabled, suppressed or nothing applies.
     */
    private GLTexture applyLegsSlim(GLTexture texture, int width, int height, float[] lm, int face) {
        GLTexture currentSrc = texture;
        if (!legsSuppressed && legsEnabled) {
            // 获取腿的数据
            SegmentPool.getInstance().getLegsSlimEditInfo(legsSlimInfos, segmentId);

            for (LegsSlimEditInfo info : legsSlimInfos) {
                // 自动部分
                if (lm != null && face > 0 && Math.abs(info.autoSlimIntensity - 0f) > 0.00001f) {
                    slimWarper.setSize(width, height);
                    slimWarper.reset();
                    slimWarper.setLegsCenterScale(info.targetIndex, info.autoSlimIntensity);
                    slimWarper.updateShape(lm, info.targetIndex, 0);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    slimWarper.draw(currentSrc.getTextureId());
                    renderPool.unbindFramebuffer();
                    // Recycle the previous intermediate, but never the stage input; applyAll
                    // decides whether that one is recycled.
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                }

                for (LegsSlimEditInfo.ManualSlimInfo manual : info.manualInfos) {
                    if (!manual.adjusted()) continue;
                    stretchWarp.setManualRect(width, height, manual.rect, manual.radian, manual.intensity);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    stretchWarp.draw(currentSrc.getTextureId());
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

    private GLTexture applyStretch(GLTexture texture, int width, int height, float[] lm, int face) {
        GLTexture currentSrc = texture;
        if (!stretchSuppressed && stretchEnabled) {
            SegmentPool.getInstance().getStretchEditInfo(stretchInfos, segmentId);

            for (StretchEditInfo info : stretchInfos) {
                // 自动部分 - 幅度小于0.00001的忽略掉，不需要计算
                if (lm != null && face > 0 && Math.abs(info.autoStretchIntensity - 0f) > 0.00001f) {
                    // The level cannot exceed the number of faces found, for example stretchLevel
                    // 2 with one face gives level 1.
                    int level = Math.min(stretchLevel, face);
                    float ratio = info.autoStretchIntensity;
                    // Negative automatic values are damped before use: -0.5 becomes -0.2, while
                    // 0.5 stays 0.5.
                    if (ratio < 0f) {
                        ratio *= 0.4f;
                    }
                    slimWarper.setSize(width, height);
                    slimWarper.reset();
                    slimWarper.setIntensity(ratio);
                    slimWarper.updateShape(lm, info.targetIndex, level);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    slimWarper.draw(currentSrc.getTextureId());
                    renderPool.unbindFramebuffer();
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                    // Only a negative automatic stretch adds this second pass, which is fed the
                    // intensity slimWarper now holds.
                    if (info.autoStretchIntensity < 0f) {
                        dst = renderPool.createTexture(width, height);
                        renderPool.bindTarget(dst);
                        legsSlimWarp.update(lm, level, width, height, slimWarper.getIntensity());
                        legsSlimWarp.draw(currentSrc.getTextureId());
                        renderPool.unbindFramebuffer();
                        if (!currentSrc.equals(texture)) {
                            renderPool.recycleTexture(currentSrc);
                        }
                        currentSrc = dst;
                    }
                }

                // 手动部分
                for (StretchEditInfo.ManualStretchInfo manual : info.manualInfos) {
                    if (Math.abs(manual.manualIntensity - 0f) < 0.00001f) continue;

                    float intensity = manual.manualIntensity;
                    // Maps the signed manual value to a scale around 1, weighting positives five
                    // times more than negatives. For example, 0.6 gives 1.3 and -0.5 gives 0.95;
                    // zero is already skipped above.
                    intensity = 1f + intensity * (intensity > 0 ? 0.5f : 0.1f);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    slimWarp.adjust(currentSrc.getTextureId(), manual.adjustTop, manual.adjustBottom, intensity);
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
     * Suppression is not considered here, so an enabled but suppressed stage still goes through
     * applyAll and just returns its input.
     */
    private boolean needsWarp() {
        return slimEnabled || legsEnabled || stretchEnabled;
    }

    /**
     * Waist stage: the automatic pass uses only the intensity stored for the chosen autoMode, so
     * with autoMode 1 only autoIntensity[1] matters. It needs landmarks but does not test the face
     * count itself. Manual passes use ManualSlimWarp for each rectangle with a non-zero intensity.
     */
    private GLTexture applySlim(GLTexture texture, int width, int height, float[] lm) {
        GLTexture currentSrc = texture;
        if (slimEnabled && !slimSuppressed) {
            SegmentPool.getInstance().getSlimEditInfo(slimInfos, segmentId);
            for (SlimEditInfo info : slimInfos) {
                // 自动部分
                if (lm != null && Math.abs(info.autoIntensity[info.autoMode] - 0f) > 0.00001) {
                    slimWarper.reset();
                    slimWarper.setSize(width, height);
                    slimWarper.setWaistMode(info.autoMode);
                    slimWarper.setWaistCenterScale(info.targetIndex, info.autoIntensity[info.autoMode]);
                    slimWarper.updateShape(lm, info.targetIndex, 0);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    slimWarper.draw(currentSrc.getTextureId());
                    renderPool.unbindFramebuffer();
                    if (!currentSrc.equals(texture)) {
                        renderPool.recycleTexture(currentSrc);
                    }
                    currentSrc = dst;
                }

                // 手动部分
                for (SlimEditInfo.ManualSlimInfo slimInfo : info.manualInfos) {
                    if (Math.abs(slimInfo.intensity - 0f) < 0.00001) continue;
                    manualSlimWarp.setManual(width, height, slimInfo.slimRect,
                            slimInfo.radian, slimInfo.intensity);
                    GLTexture dst = renderPool.createTexture(width, height);
                    renderPool.bindTarget(dst);
                    manualSlimWarp.draw(currentSrc.getTextureId());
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

    private void ensureRenderPool() {
        if (renderPool == null) {
            renderPool = pipelineContext.getFboManager();
        }
    }

    /**
     * Creates the local warpers on first call, then looks for a BodyShapeRenderer already
     * registered in the context. Only when none exists does it create one and register this filter
     * as owner, which release later checks.
     */
    private void ensureSlimWarp() {
        if (slimWarp == null) slimWarp = new SlimWarp();
        if (legsSlimWarp == null) legsSlimWarp = new BodyScaleProcessor();
        if (slimWarper != null) return;
        slimWarper = pipelineContext.findByClass(BodyShapeRenderer.class);
        if (slimWarper == null) {
            slimWarper = new BodyShapeRenderer(warpLevel);
            pipelineContext.putAdapter(slimWarper, this);
        }
    }

    /**
     * These ensure steps do nothing once their objects exist, so calling them on every flag change
     * is harmless.
     */
    private void ensureLegsWarp() {
        ensureSlimWarp();
        if (stretchWarp == null) {
            stretchWarp = new StretchWarp();
        }
        ensureRenderPool();
    }

    private void ensureManualSlim() {
        ensureSlimWarp();
        if (manualSlimWarp == null) {
            manualSlimWarp = new ManualSlimWarp();
        }
        ensureRenderPool();
    }

    public void setSlimSuppressed(boolean s) {
        queueTaskFirst(() -> slimSuppressed = s);
    }

    /**
     * The comparison sees only the already-applied value, so a change still waiting in the queue
     * goes undetected and repeated calls each queue a task. Inside the task, the warpers are built
     * before the flag is set.
     */
    public void setLegsEnabled(boolean enabled) {
        if (this.legsEnabled == enabled) return;
        queueTaskFirst(() -> {
            ensureLegsWarp();
            this.legsEnabled = enabled;
        });
    }

    public void setSlimEnabled(boolean enabled) {
        if (this.slimEnabled == enabled) return;
        queueTaskFirst(() -> {
            ensureManualSlim();
            this.slimEnabled = enabled;
        });
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        return applyAll(texture, width, height);
    }

    @Override
    public void release() {
        super.release();
        // Removes and releases the shared renderer only when the context records this filter as
        // its owner; one owned by another filter is left intact.
        if (slimWarper != null && pipelineContext.getAdapter(slimWarper) == this) {
            pipelineContext.removeAdapter(slimWarper);
            slimWarper.release();
            slimWarper = null;
        }
        if (manualSlimWarp != null) {
            manualSlimWarp.releaseProgram();
            manualSlimWarp = null;
        }
        if (slimWarp != null) {
            slimWarp.release();
            slimWarp = null;
        }
        if (stretchWarp != null) {
            stretchWarp.release();
            stretchWarp = null;
        }
        // Same ownership rule for the scale processor.
        if (legsSlimWarp != null && pipelineContext.getAdapter(legsSlimWarp) == this) {
            pipelineContext.removeAdapter(legsSlimWarp);
            legsSlimWarp.releaseProgram();
            legsSlimWarp = null;
        }
    }

    /**
     * Scans every segment in SegmentPool, not only the current one and regardless of enable flags,
     * and returns true at the first manual edit or non-zero automatic value. For slimming, every
     * autoIntensity entry counts, not only the active mode.
     */
    public boolean hasEdits() {
        for (EditSegment<SlimEditInfo> segment : SegmentPool.getInstance().getSlimSegmentList()) {
            if (segment.editInfo.usedManualSlim()) return true;
            for (int i = 0; i < segment.editInfo.autoIntensity.length; ++i) {
                if (!FloatUtils.isApproxEqual(segment.editInfo.autoIntensity[i], 0f)) return true;
            }
        }

        for (EditSegment<StretchEditInfo> segment : SegmentPool.getInstance().getStretchSegmentList()) {
            if (segment.editInfo.usedManualStretch()) return true;
            if (Math.abs(segment.editInfo.autoStretchIntensity - 0f) > 0.00001f) return true;
        }

        for (EditSegment<LegsSlimEditInfo> segment : SegmentPool.getInstance().getLegsSlimSegmentList()) {
            if (segment.editInfo.usedManualSlim()) return true;
            if (Math.abs(segment.editInfo.autoSlimIntensity - 0f) > 0.00001f) return true;
        }

        return false;
    }

    public void setLegsSuppressed(boolean suppressed) {
        queueTaskFirst(() -> legsSuppressed = suppressed);
    }

    /**
     * Element 0 of the segment matrix is the face count and the rest are landmarks. For example, a
     * length-11 matrix starting with 1 gives face 1 and a 10-value lm. With no matrix or a
     * non-positive first element, lm stays null and only manual passes can run.
     */
    private GLTexture applyAll(GLTexture texture, int width, int height) {
        if (!needsWarp()) {
            texture.retain();
            return texture;
        }
        float[] matrix = getSegmentMatrix(segmentId);
        float[] lm = null;
        int face = 0;
        if (matrix != null && matrix[0] > 0) {
            face = (int) matrix[0];
            lm = new float[matrix.length - 1];
            System.arraycopy(matrix, 1, lm, 0, lm.length);
        }
        GLTexture slimTexture = applySlim(texture, width, height, lm);
        if (!texture.equals(texture) && !texture.equals(slimTexture)) {
            renderPool.recycleTexture(texture);
        }
        GLTexture legsTexture = applyLegsSlim(slimTexture, width, height, lm, face);
        // A stage's input is recycled once the next stage has produced a different texture, unless
        // it is the caller's original.
        if (!slimTexture.equals(texture) && !slimTexture.equals(legsTexture)) {
            renderPool.recycleTexture(slimTexture);
        }

        GLTexture stretchTexture = applyStretch(legsTexture, width, height, lm, face);
        if (!legsTexture.equals(texture) && !legsTexture.equals(stretchTexture)) {
            renderPool.recycleTexture(legsTexture);
        }

        // When no pass ran, the caller's texture comes back, so it is retained before return like
        // the early exit above.
        if (stretchTexture == texture) {
            stretchTexture.retain();
        }
        return stretchTexture;
    }

}
