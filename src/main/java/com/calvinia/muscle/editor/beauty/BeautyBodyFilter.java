/*
 * Applies body-reshaping passes to each frame for the body edits stored for the current segment.
 * The pose data yields a body count and landmark values. The five passes then run in a fixed
 * order: head size, hip, neck and shoulder, slim, then taller. Each pass takes a texture, draws
 * every matching edit into a fresh render target, and hands the last one on. The drawing helpers
 * come from the shared pipeline context, or are created and registered with this filter as owner;
 * release frees only those this filter owns. Setters queue their changes as tasks rather than
 * writing fields directly.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.agreement.FaceRects;
import com.calvinia.muscle.editor.geometry.BodyWarp;
import com.calvinia.muscle.editor.geometry.FaceMesh;
import com.calvinia.muscle.editor.render.program.HeadSizeProcessor;
import com.calvinia.muscle.editor.bodyshape.BodyScaleProcessor;
import com.calvinia.muscle.editor.bodyshape.BodyShapeFilter;
import com.calvinia.muscle.editor.bodyshape.BodyShapeRenderer;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.model.BeautyBodyEditInfo;
import com.calvinia.muscle.editor.model.BeautyBodyIntensityInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.SegmentPool;

import java.util.ArrayList;
import java.util.List;

public class BeautyBodyFilter extends PortraitEffect {

    /**
     * Shared warp used by both the hip pass and the neck and shoulder pass; each pass clears its
     * values before configuring it.
     */
    protected BodyShapeFilter bodyWarp;

    /**
     * Used by both the slim pass and the taller pass, so each pass resets it before setting its
     * own parameters.
     */
    protected BodyShapeRenderer bodyStretch;

    protected BodyScaleProcessor bodyScale;

    protected HeadSizeProcessor headSize;

    private RenderPipeline renderTargets;

    /**
     * Body index that the taller pass may edit, capped at the body count; defaults to the first
     * body.
     */
    protected int targetLimit = 0;

    /**
     * Refilled from the segment pool on each rendered frame before any pass runs.
     */
    protected List<BeautyBodyEditInfo> editInfos = new ArrayList<>(5);

    private boolean beautyEnabled;

    private boolean skipRender;

    /**
     * Passed to the constructors of both body shape processors when this filter creates them.
     */
    private int faceCount = 3;

    public BeautyBodyFilter(PipelineContext ctx) {
        super(ctx);
    }

    /**
     * Returns the input unchanged, with an extra retain, when the portrait mask is null or its
     * first value is below 1. Otherwise, for each edit, it finds the face nearest that body and
     * builds a warp mesh from the face data and the two head size intensities. It then draws that
     * mesh into a new texture that becomes the next input.
     */
    private GLTexture applyHeadSize(GLTexture baseTex, int width, int height, float[] landmarks, int targetCount) {
        float[] mask = getPortraitMask(segmentId);
        if (mask == null || mask[0] < 1.0F) {
            baseTex.retain();
            return baseTex;
        }
        // The retain happens before the landmark check, so the early return below still hands back
        // a retained texture like every other path.
        baseTex.retain();
        GLTexture currentTex = baseTex;
        float[] faceApart = new float[212];
        float[] readBuf = new float[4];
        if (landmarks == null || targetCount <= 0) {
            return currentTex;
        }
        for (BeautyBodyEditInfo editInfo : editInfos) {
            int bodyIdx = editInfo.targetIndex;
            // Edits for bodies not present in this frame are skipped; the same guard appears in
            // every pass.
            if (bodyIdx >= targetCount) {
                continue;
            }
            int faceIdx = FaceRects.findNearestFaceIndex(mask, landmarks, bodyIdx, width, height);
            // A negative index means no face matched the body; a failed extraction also skips the
            // edit rather than drawing with stale face data.
            if (faceIdx < 0 || !extractFace(mask, faceIdx, faceApart, readBuf)) {
                continue;
            }
            FaceMesh mesh = BodyWarp.buildWarpMesh(
                faceApart, width, height, editInfo.getIntensityInfo().headSizeIntensity, editInfo.getIntensityInfo().headSizeOffsetIntensity);
            headSize.setTextureCoords(mesh.getTextureCoords());
            headSize.setPositions(mesh.getPositions());
            headSize.setTriangleIndices(mesh.getTriangleIndices());
            GLTexture nextTex = renderTargets.createTexture(width, height);
            renderTargets.bindTarget(nextTex);
            headSize.draw(currentTex.getTextureId(), width, height);
            renderTargets.unbindFramebuffer();
            // The texture drawn from is recycled as soon as its successor exists, so only one
            // intermediate is held between edits.
            renderTargets.recycleTexture(currentTex);
            currentTex = nextTex;
        }
        return currentTex;
    }

    private GLTexture applyTaller(GLTexture baseTex, int width, int height, float[] landmarks, int targetCount) {
        GLTexture currentTex, finalTex;
        baseTex.retain();
        currentTex = baseTex;
        for (BeautyBodyEditInfo editInfo : editInfos) {
            if (editInfo.targetIndex >= targetCount) {
                continue;
            }
            BeautyBodyIntensityInfo intensityInfo = editInfo.getIntensityInfo();
            // Near-zero intensities, within 1e-5, are treated as no edit and skip the draw.
            if (landmarks != null && targetCount > 0 && Math.abs(intensityInfo.tallerIntensity - 0f) > 1e-05F) {
                // Only the edit whose target equals min(targetLimit, targetCount) is stretched.
                // For example, limit 0 with 3 bodies edits only body 0, and limit 5 with 2 bodies
                // gives 2, which no edit with a valid index can match.
                int min = Math.min(targetLimit, targetCount);
                if (min != editInfo.targetIndex) {
                    continue;
                }
                float intensity = intensityInfo.tallerIntensity;
                if (intensity < 0) {
                    // Shrinking is damped to 40%, so an intensity of -0.5 becomes -0.2.
                    intensity *= 0.4f;
                }
                bodyStretch.setSize(width, height);
                bodyStretch.reset();
                bodyStretch.setIntensity(intensity);
                bodyStretch.updateShape(landmarks, editInfo.targetIndex, min);
                finalTex = renderTargets.createTexture(width, height);
                renderTargets.bindTarget(finalTex);
                bodyStretch.draw(currentTex.getTextureId());
                renderTargets.unbindFramebuffer();
                renderTargets.recycleTexture(currentTex);
                // Only a negative original intensity gets a second pass, which scales the
                // stretched result by the stretch's own intensity. Its output replaces the current
                // texture, and the intermediate is recycled.
                if (intensityInfo.tallerIntensity < 0) {
                    currentTex = renderTargets.createTexture(width, height);
                    renderTargets.bindTarget(currentTex);
                    bodyScale.computeScale(landmarks, min, width, height, bodyStretch.getIntensity());
                    bodyScale.draw(finalTex.getTextureId());
                    renderTargets.unbindFramebuffer();
                    renderTargets.recycleTexture(finalTex);
                    continue;
                }
                currentTex = finalTex;
            }
        }
        return currentTex;
    }

    private GLTexture applySlim(GLTexture baseTex, int width, int height, float[] landmarks, int targetCount) {
        baseTex.retain();
        GLTexture currentTex = baseTex;
        for (BeautyBodyEditInfo editInfo : editInfos) {
            if (editInfo.targetIndex >= targetCount) {
                continue;
            }
            BeautyBodyIntensityInfo intensityInfo = editInfo.getIntensityInfo();
            // There is no separate zero-count check here. With a body count of 0, the index guard
            // above skips every edit.
            if (landmarks != null && Math.abs(intensityInfo.slimIntensity - 0) > 1e-05) {
                bodyStretch.reset();
                bodyStretch.setSize(width, height);
                bodyStretch.setWaistMode(editInfo.getIntensityInfo().slimMode);
                bodyStretch.setWaistCenterScale(editInfo.targetIndex, intensityInfo.slimIntensity);
                // The third argument is fixed at 0 here, whereas the taller pass passes its
                // computed target.
                bodyStretch.updateShape(landmarks, editInfo.targetIndex, 0);
                GLTexture nextTex = renderTargets.createTexture(width, height);
                renderTargets.bindTarget(nextTex);
                bodyStretch.draw(currentTex.getTextureId());
                renderTargets.unbindFramebuffer();
                renderTargets.recycleTexture(currentTex);
                currentTex = nextTex;
            }
        }
        return currentTex;
    }

    private GLTexture applyHip(GLTexture baseTex, int width, int height, float[] landmarks, int targetCount) {
        baseTex.retain();
        GLTexture currentTex = baseTex;
        if (landmarks == null || targetCount <= 0) {
            return currentTex;
        }
        for (BeautyBodyEditInfo editInfo : editInfos) {
            if (editInfo.targetIndex >= targetCount) {
                continue;
            }
            // Only the hip scale is set after clearing, so values left over from the neck and
            // shoulder pass do not carry into this draw.
            if (Math.abs(editInfo.getIntensityInfo().hipIntensity - 0) > 1e-05F) {
                bodyWarp.setViewSize(width, height);
                bodyWarp.clearValues();
                bodyWarp.setHipScale(editInfo.targetIndex, editInfo.getIntensityInfo().hipIntensity);
                bodyWarp.updateFromLandmarks(landmarks, editInfo.targetIndex);
                GLTexture nextTex = renderTargets.createTexture(width, height);
                renderTargets.bindTarget(nextTex);
                bodyWarp.draw(currentTex.getTextureId());
                renderTargets.unbindFramebuffer();
                renderTargets.recycleTexture(currentTex);
                currentTex = nextTex;
            }
        }
        return currentTex;
    }

    /**
     * Passes the input through with one added retain when disabled, skipped, or when no body is
     * reported. The caller gets back a texture it must release either way.
     */
    private GLTexture render(GLTexture input, int width, int height) {
        if (beautyEnabled && !skipRender) {
            float[] poseParams = getSegmentMatrix(segmentId);

            // first value is the body count, the pose data follows it
            int targetCount = 0;
            float[] allPoses = null;
            // A count of 0 or less, or missing data, leaves targetCount at 0 and falls through to
            // the pass-through branch. A fractional count such as 2.7 truncates to 2.
            if (poseParams != null && poseParams[0] > 0) {
                targetCount = (int) poseParams[0];
                // Everything after the count is copied out, so {2, a, b, c} becomes a body count
                // of 2 and landmarks {a, b, c}.
                allPoses = new float[poseParams.length - 1];
                System.arraycopy(poseParams, 1, allPoses, 0, allPoses.length);
            }
            if (targetCount <= 0) {
                input.retain();
                return input;
            }

            SegmentPool.getInstance().getBeautyBodyEditInfo(editInfos, segmentId);

            // Each pass retains its own input, so the caller recycles the texture it passed in
            // right after the call. This keeps each stage's reference balanced as textures move
            // through the chain.
            input.retain();
            GLTexture currentTex = applyHeadSize(input, width, height, allPoses, targetCount);
            renderTargets.recycleTexture(input);

            // The pass order fixes how the warps compound: later passes see the geometry produced
            // by earlier ones.
            GLTexture texture2 = applyHip(currentTex, width, height, allPoses, targetCount);
            renderTargets.recycleTexture(currentTex);

            currentTex = applySwanNeckShoulder(texture2, width, height, allPoses, targetCount);
            renderTargets.recycleTexture(texture2);

            texture2 = applySlim(currentTex, width, height, allPoses, targetCount);
            renderTargets.recycleTexture(currentTex);

            currentTex = applyTaller(texture2, width, height, allPoses, targetCount);
            renderTargets.recycleTexture(texture2);
            return currentTex;
        }
        input.retain();
        return input;
    }

    /**
     * The FBO manager is fetched once and cached, because every pass needs it for its render
     * targets.
     */
    private void initRenderTargets() {
        if (renderTargets == null) {
            renderTargets = pipelineContext.getFboManager();
        }
    }

    /**
     * For each processor: reuse an instance already in the pipeline context, or create one and
     * register this filter as its adapter. Release later frees only the instances registered to
     * this filter.
     */
    private void initProcessors() {
        if (bodyWarp == null) {
            bodyWarp = pipelineContext.findByClass(BodyShapeFilter.class);
            if (bodyWarp == null) {
                bodyWarp = new BodyShapeFilter(faceCount);
                pipelineContext.putAdapter(bodyWarp, this);
            }
        }
        if (bodyStretch == null) {
            bodyStretch = pipelineContext.findByClass(BodyShapeRenderer.class);
            if (bodyStretch == null) {
                bodyStretch = new BodyShapeRenderer(faceCount);
                pipelineContext.putAdapter(bodyStretch, this);
            }
        }
        if (bodyScale == null) {
            bodyScale = pipelineContext.findByClass(BodyScaleProcessor.class);
            if (bodyScale == null) {
                bodyScale = new BodyScaleProcessor();
                pipelineContext.putAdapter(bodyScale, this);
            }
        }
        if (headSize == null) {
            headSize = pipelineContext.findByClass(HeadSizeProcessor.class);
            if (headSize == null) {
                headSize = new HeadSizeProcessor();
                pipelineContext.putAdapter(headSize, this);
            }
        }
        initRenderTargets();
    }

    private GLTexture applySwanNeckShoulder(GLTexture baseTex, int width, int height, float[] landmarks, int targetCount) {
        baseTex.retain();
        GLTexture currentTex = baseTex;
        if (landmarks == null || targetCount <= 0) {
            return currentTex;
        }
        for (BeautyBodyEditInfo editInfo : editInfos) {
            if (editInfo.targetIndex >= targetCount) {
                continue;
            }
            // Runs when either the neck or the shoulder intensity is non-zero. The angle scale is
            // forced to 0, so only the two plain scales apply.
            if (Math.abs(editInfo.getIntensityInfo().swanNeckIntensity - 0) > 1e-05F || Math.abs(editInfo.getIntensityInfo().shoulderIntensity - 0) > 1e-05F) {
                bodyWarp.clearValues();
                bodyWarp.setViewSize(width, height);
                bodyWarp.setNeckScale(editInfo.targetIndex, editInfo.getIntensityInfo().swanNeckIntensity);
                bodyWarp.setShoulderScale(editInfo.targetIndex, editInfo.getIntensityInfo().shoulderIntensity);
                bodyWarp.setAngleShoulderScale(editInfo.targetIndex, 0f);
                bodyWarp.updateFromLandmarks(landmarks, editInfo.targetIndex);
                GLTexture texture = renderTargets.createTexture(width, height);
                renderTargets.bindTarget(texture);
                bodyWarp.draw(currentTex.getTextureId());
                renderTargets.unbindFramebuffer();
                renderTargets.recycleTexture(currentTex);
                currentTex = texture;
            }
        }

        return currentTex;
    }

    /**
     * Queued ahead of other tasks. When enabling, processors are built before the flag is set, so
     * a frame never renders while enabled with null processors.
     */
    public void setEnabled(boolean enabled) {
        queueTaskFirst(() -> {
            if (enabled) {
                initProcessors();
            }
            BeautyBodyFilter.this.beautyEnabled = enabled;
        });
    }

    @Override
    public GLTexture process(GLTexture input, int width, int height) {
        return render(input, width, height);
    }

    @Override
    public void release() {
        super.release();
        // Processors found in the context under another owner are left alone; they are only
        // dropped from use when this filter owns them.
        if (bodyWarp != null && pipelineContext.getAdapter(bodyWarp) == this) {
            pipelineContext.removeAdapter(bodyWarp);
            bodyWarp.releaseProgram();
            bodyWarp = null;
        }
        if (bodyStretch != null && pipelineContext.getAdapter(bodyStretch) == this) {
            pipelineContext.removeAdapter(bodyStretch);
            bodyStretch.release();
            bodyStretch = null;
        }
        if (bodyScale != null && pipelineContext.getAdapter(bodyScale) == this) {
            pipelineContext.removeAdapter(bodyScale);
            bodyScale.release();
            bodyScale = null;
        }
        if (headSize != null && pipelineContext.getAdapter(headSize) == this) {
            pipelineContext.removeAdapter(headSize);
            headSize.release();
            headSize = null;
        }
    }

    @Override
    public boolean isAdjusted2() {
        // True if any segment's edit info reports an adjustment; an empty segment list gives
        // false.
        boolean isAdjusted = false;
        List<EditSegment<BeautyBodyEditInfo>> segmentList = SegmentPool.getInstance().getBeautyBodySegmentList();
        for (EditSegment<BeautyBodyEditInfo> segment : segmentList) {
            BeautyBodyEditInfo info = segment.editInfo;
            if (info.isAdjusted()) {
                isAdjusted = true;
            }
        }
        return isAdjusted;
    }

    public boolean hasSegments() {
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        // A null or empty segment list both count as having no segments.
        return segments != null && segments.size() > 0;
    }

    public void setSkipRender(boolean skipRender) {
        // Queued like the other setters, so the flag changes between frames instead of in the
        // middle of a render.
        queueTaskFirst(() -> BeautyBodyFilter.this.skipRender = skipRender);
    }

    public void setTargetLimit(int limit) {
        queueTaskFirst(() -> BeautyBodyFilter.this.targetLimit = limit);
    }
}
