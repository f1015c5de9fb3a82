/*
 * Applies per-person body reshaping to a frame as a chain of GPU warp passes: head size, hip, neck
 * and shoulder, waist slimming, then height. process looks up the body contours and face landmarks
 * in FaceInfoCache and the per-person settings in RoundPool, all keyed by personIndex. Each stage
 * draws into a fresh texture from the shared frame buffer manager only for people whose relevant
 * intensity is set, and otherwise passes its input through. The warp processors and the manager
 * exist only after the task queued by setPersonIndex has run, and release drops them again.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.geometry.BodyWarp;
import com.calvinia.muscle.editor.geometry.FaceMesh;
import com.calvinia.muscle.editor.model.BeautyBodyIntensityInfo;
import com.calvinia.muscle.editor.model.image.RoundBeautyBodyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.program.HeadSizeProcessor;
import com.calvinia.muscle.editor.bodyshape.BodyScaleProcessor;
import com.calvinia.muscle.editor.bodyshape.BodyShapeFilter;
import com.calvinia.muscle.editor.bodyshape.BodyShapeRenderer;
import com.calvinia.muscle.editor.agreement.FaceRects;

import java.util.List;

public class BeautyBodyFilter extends WarpFilterBase {
    /**
     * Passed to the constructors of the two contour-driven warps; 3 unless a subclass changes it.
     */
    protected int cacheSize;
    /**
     * Selects the one person the height stage reshapes, after clamping to the detected count; see
     * applyTallerWarp.
     */
    protected int personLimit;
    /**
     * Key for contours, landmarks and settings alike; -1 until setPersonIndex runs.
     */
    private int personIndex;
    /**
     * Shared by the hip stage and the neck/shoulder stage; each pass clears and refills its values
     * before drawing.
     */
    protected BodyShapeFilter bodyWarp;
    /**
     * Shared by the slim stage and the height stage, and reset before each pass.
     */
    protected BodyShapeRenderer slimWarp;
    protected BodyScaleProcessor tallerWarp;
    protected HeadSizeProcessor headWarp;
    /**
     * Taken from the pipeline context; supplies every intermediate texture and takes back the ones
     * that are replaced.
     */
    private RenderPipeline frameBuffers;

    public BeautyBodyFilter(PipelineContext effectContext) {
        super(effectContext);
        this.personLimit = 0;
        this.personIndex = -1;
        this.cacheSize = 3;
    }

    /**
     * Draws one hip pass for each listed person whose target index is below the detected count and
     * whose hip intensity is set, each pass reading the previous result, so two such people give
     * two chained passes. The input gets its own retain here, which is handed to recycleTexture
     * when the first pass replaces it; with no pass the retained input itself is returned.
     */
    private GLTexture applyHipWarp(
            final GLTexture input, final int width ,final int height,
            final float[] contours, final int totalPeople, final List<RoundBeautyBodyInfo.PersonBodyInfo> personInfoList) {
        GLTexture currentInput = input;
        currentInput.retain();
        if (contours != null && totalPeople > 0) {
            for (final RoundBeautyBodyInfo.PersonBodyInfo item : personInfoList) {
                int targetIndex = item.targetIndex;
                if (targetIndex < totalPeople) {
                    final BeautyBodyIntensityInfo info = item.getIntensityInfo();
                    // Intensities within 1e-5 of zero count as off, so a stored 0.0 skips the
                    // pass.
                    if (Math.abs(info.hipIntensity - 0.0f) > 1e-5f) {
                        bodyWarp.setViewSize(width, height);
                        bodyWarp.clearValues();
                        bodyWarp.setHipScale(targetIndex, info.hipIntensity);
                        bodyWarp.updateFromLandmarks(contours, targetIndex);
                        final GLTexture output = frameBuffers.createTexture(width, height);
                        frameBuffers.bindTarget(output);
                        bodyWarp.draw(currentInput.getTextureId());
                        frameBuffers.unbindFramebuffer();
                        // The texture just drawn from goes back to the manager, and the new output
                        // becomes the input of the next pass.
                        frameBuffers.recycleTexture(currentInput);
                        currentInput = output;
                    }
                }
            }
        }
        return currentInput;
    }

    /**
     * Strips the people count from the cached contours and, when at least one body is found and
     * settings exist, runs the five stages in a fixed order, each reading the previous stage's
     * output. After each stage the texture it was given is released, balancing the retain each
     * stage takes on its own input, so the reference taken here on entry is the one that travels
     * on to the caller.
     */
    private GLTexture applyBodyEffects(GLTexture input, final int width, final int height) {
        input.retain();
        final FaceInfoCache faceInfoCache = FaceInfoCache.getInstance();
        final float[] contours = faceInfoCache.getContours(personIndex);
        float[] contourData = null;
        int contourPeople = 0;
        // the first value holds the number of people, the rest their points
        if (contours != null && contours[0] > 0) {
            contourPeople = (int) contours[0];
            // Copies the points without the leading count, e.g. an array [2, x0, y0, ...] becomes
            // [x0, y0, ...] with 2 people.
            contourData = new float[contours.length - 1];
            System.arraycopy(contours, 1, contourData, 0, contourData.length);
        }
        // No body found, so the input goes back with the reference taken above.
        if (contourPeople <= 0) {
            return input;
        }
        final RoundBeautyBodyInfo beautyBodyInfo = RoundPool.getInstance().getRoundBeautyBodyInfo(personIndex);
        List<RoundBeautyBodyInfo.PersonBodyInfo> personInfoList = null;
        if (beautyBodyInfo != null) {
            personInfoList = beautyBodyInfo.getPersonInfos();
        }
        // A missing or empty settings list leaves the frame unchanged.
        if (personInfoList != null && !personInfoList.isEmpty()) {
            final GLTexture afterHead = applyHeadSizeWarp(input, width, height, contourData, contourPeople, personInfoList);
            input.release();
            input = afterHead;
            final GLTexture afterHip = applyHipWarp(afterHead, width, height, contourData, contourPeople, personInfoList);
            afterHead.release();
            input = afterHip;
            final GLTexture afterNeck = applySwanNeckWarp(afterHip, width, height, contourData, contourPeople, personInfoList);
            afterHip.release();
            input = afterNeck;
            final GLTexture afterSlim = applySlimWarp(afterNeck, width, height, contourData, contourPeople, personInfoList);
            afterNeck.release();
            input = afterSlim;
            final GLTexture afterTaller = applyTallerWarp(afterSlim, width, height, contourData, contourPeople, personInfoList);
            afterSlim.release();
            input = afterTaller;
        }
        return input;
    }

    /**
     * Fetches the manager only once; later calls keep the existing one.
     */
    private void initFrameBuffers() {
        if (frameBuffers == null) {
            frameBuffers = pipelineContext.getFboManager();
        }
    }

    /**
     * Creates each processor only when absent, so repeated setPersonIndex calls reuse them;
     * because release nulls them, the next call builds them again.
     */
    private void initWarps() {
        if (bodyWarp == null) {
            bodyWarp = new BodyShapeFilter(cacheSize);
        }
        if (slimWarp == null) {
            slimWarp = new BodyShapeRenderer(cacheSize);
        }
        if (tallerWarp == null) {
            tallerWarp = new BodyScaleProcessor();
        }
        if (headWarp == null) {
            headWarp = new HeadSizeProcessor();
        }
        initFrameBuffers();
    }

    /**
     * Works like the hip stage, but runs when either the neck or the shoulder intensity is set and
     * applies both in the same pass; a person with neck 0 and shoulder 0.3 still gets one pass,
     * with a zero neck scale.
     */
    private GLTexture applySwanNeckWarp(
            final GLTexture input, final int width ,final int height,
            final float[] contours, final int totalPeople, final List<RoundBeautyBodyInfo.PersonBodyInfo> personInfoList) {
        GLTexture currentInput = input;
        currentInput.retain();
        if (contours != null && totalPeople > 0) {
            for (final RoundBeautyBodyInfo.PersonBodyInfo item : personInfoList) {
                int targetIndex = item.targetIndex;
                if (targetIndex < totalPeople) {
                    final BeautyBodyIntensityInfo info = item.getIntensityInfo();
                    if (Math.abs(info.swanNeckIntensity - 0.0f) > 1e-5f || Math.abs(info.shoulderIntensity - 0.0f) > 1e-5f) {
                        bodyWarp.clearValues();
                        bodyWarp.setViewSize(width, height);
                        bodyWarp.setNeckScale(targetIndex, info.swanNeckIntensity);
                        bodyWarp.setShoulderScale(targetIndex, info.shoulderIntensity);
                        // The angled shoulder scale is held at zero whatever the settings contain.
                        bodyWarp.setAngleShoulderScale(targetIndex, 0.0f);
                        bodyWarp.updateFromLandmarks(contours, targetIndex);
                        final GLTexture output = frameBuffers.createTexture(width, height);
                        frameBuffers.bindTarget(output);
                        bodyWarp.draw(currentInput.getTextureId());
                        frameBuffers.unbindFramebuffer();
                        frameBuffers.recycleTexture(currentInput);
                        currentInput = output;
                    }
                }
            }
        }
        return currentInput;
    }

    /**
     * Needs face landmarks as well as contours. For each person in range it finds the face nearest
     * that body, copies that face's data into the scratch buffers, builds a triangle mesh scaled
     * and offset by the head intensities, and draws it in its own pass. When there are no
     * landmarks, or the first value is below 1, the input comes back with one extra reference,
     * matching what the other stages hand back.
     */
    private GLTexture applyHeadSizeWarp(
            final GLTexture input, final int width, final int height,
            final float[] contours, final int totalPeople, final List<RoundBeautyBodyInfo.PersonBodyInfo> personInfoList) {
        final float[] landmarks = FaceInfoCache.getInstance().getLandmarks(personIndex);
        if (landmarks == null || landmarks[0] < 1) {
            input.retain();
            return input;
        }
        GLTexture currentInput = input;
        currentInput.retain();
        // Scratch buffers filled by extractFaceData for each matched face and overwritten for the
        // next person.
        final float[] faceLandmarks = new float[212];
        final float[] faceBounds = new float[4];
        if (contours != null && totalPeople > 0) {
            for (final RoundBeautyBodyInfo.PersonBodyInfo item : personInfoList) {
                int targetIndex = item.targetIndex;
                if (targetIndex < totalPeople) {
                    final int faceIndex = FaceRects.findNearestFaceIndex(landmarks, contours, targetIndex, width, height);
                    // A negative index means no face could be matched to this body, so the person
                    // is skipped.
                    if (faceIndex < 0) {
                        continue;
                    }
                    // A pass is drawn only when extraction succeeds; otherwise the current texture
                    // carries on unchanged.
                    if (extractFaceData(landmarks, faceIndex, faceLandmarks, faceBounds)) {
                        final BeautyBodyIntensityInfo info = item.getIntensityInfo();
                        final FaceMesh faceMesh = BodyWarp.buildWarpMesh(faceLandmarks, width, height, info.headSizeIntensity, info.headSizeOffsetIntensity);
                        headWarp.setTextureCoords(faceMesh.getTextureCoords());
                        headWarp.setPositions(faceMesh.getPositions());
                        headWarp.setTriangleIndices(faceMesh.getTriangleIndices());
                        final GLTexture output = frameBuffers.createTexture(width, height);
                        frameBuffers.bindTarget(output);
                        headWarp.draw(currentInput.getTextureId(), width, height);
                        frameBuffers.unbindFramebuffer();
                        frameBuffers.recycleTexture(currentInput);
                        currentInput = output;
                    }
                }
            }
        }
        return currentInput;
    }

    /**
     * Reshapes at most one person per frame: only an entry whose target index equals
     * min(personLimit, totalPeople) is drawn, e.g. personLimit 1 with 3 people selects target 1. A
     * set height intensity first drives the slim renderer, and a negative one adds a second pass
     * through the height processor, which is given the renderer's intensity.
     */
    private GLTexture applyTallerWarp(final GLTexture input, final int width, final int height, final float[] contours, final int totalPeople, final List<RoundBeautyBodyInfo.PersonBodyInfo> personInfoList) {
        input.retain();
        GLTexture currentInput = input;
        for (final RoundBeautyBodyInfo.PersonBodyInfo item : personInfoList) {
            int targetIndex = item.targetIndex;
            if (targetIndex < totalPeople) {
                float intensity = 0.0f;
                final BeautyBodyIntensityInfo info = item.getIntensityInfo();
                intensity = info.tallerIntensity;
                if (contours != null && totalPeople > 0) {
                    if (Math.abs(intensity - 0.0f) > 1.0E-5f) {
                        final int peopleLimit = Math.min(personLimit, totalPeople);
                        if (peopleLimit != targetIndex) {
                            continue;
                        }
                        // Negative intensities are damped to 40 percent before the shape pass,
                        // e.g. -0.5 becomes -0.2, while 0.3 stays 0.3.
                        final float shaperIntensity = intensity < 0.0f ? intensity * 0.4f : intensity;
                        slimWarp.setSize(width, height);
                        slimWarp.reset();
                        slimWarp.setIntensity(shaperIntensity);
                        slimWarp.updateShape(contours, targetIndex, peopleLimit);
                        final GLTexture output = frameBuffers.createTexture(width, height);
                        frameBuffers.bindTarget(output);
                        slimWarp.draw(currentInput.getTextureId());
                        frameBuffers.unbindFramebuffer();
                        frameBuffers.recycleTexture(currentInput);
                        currentInput = output;
                        // Tests the raw setting rather than the damped value; both always have the
                        // same sign.
                        if (info.tallerIntensity < 0.0f) {
                            final GLTexture mirrored = frameBuffers.createTexture(width, height);
                            frameBuffers.bindTarget(mirrored);
                            tallerWarp.apply(contours, peopleLimit, width, height, slimWarp.getIntensity());
                            tallerWarp.draw(currentInput.getTextureId());
                            frameBuffers.unbindFramebuffer();
                            frameBuffers.recycleTexture(currentInput);
                            currentInput = mirrored;
                        }
                    }
                }
            }
        }
        return currentInput;
    }
    
    /**
     * Draws one waist pass for each person in range whose slim intensity is set, using that
     * person's waist mode. The caller returns early when no body is found, so totalPeople is
     * positive here.
     */
    private GLTexture applySlimWarp(final GLTexture input, final int width, final int height, final float[] contours, final int totalPeople, final List<RoundBeautyBodyInfo.PersonBodyInfo> personInfoList) {
        GLTexture currentInput = input;
        currentInput.retain();
        for (final RoundBeautyBodyInfo.PersonBodyInfo item : personInfoList) {
            int targetIndex = item.targetIndex;
            if (targetIndex < totalPeople) {
                BeautyBodyIntensityInfo info = item.getIntensityInfo();
                float slimIntensity = info.slimIntensity;
                if (contours != null && Math.abs(slimIntensity - 0.0f) > 1e-5) {
                    slimWarp.reset();
                    slimWarp.setSize(width, height);
                    slimWarp.setWaistMode(item.getIntensityInfo().slimMode);
                    slimWarp.setWaistCenterScale(targetIndex, slimIntensity);
                    // Passes 0 as the third argument, where the height stage passes its selected
                    // person.
                    slimWarp.updateShape(contours, targetIndex, 0);
                    final GLTexture output = frameBuffers.createTexture(width, height);
                    frameBuffers.bindTarget(output);
                    slimWarp.draw(currentInput.getTextureId());
                    frameBuffers.unbindFramebuffer();
                    frameBuffers.recycleTexture(currentInput);
                    currentInput = output;
                }
            }
        }
        return currentInput;
    }

    @Override
    public GLTexture process(final GLTexture input, final int width, final int height) {
        // The whole per-frame result comes from the stage chain in applyBodyEffects.
        return applyBodyEffects(input, width, height);
    }

    @Override
    public void release() {
        // Frees each processor's GPU program and every texture the manager holds, then nulls the
        // references so initWarps rebuilds them on the next setPersonIndex.
        super.release();
        if (bodyWarp != null) {
            bodyWarp.releaseProgram();
            bodyWarp = null;
        }
        if (slimWarp != null) {
            slimWarp.release();
            slimWarp = null;
        }
        if (tallerWarp != null) {
            tallerWarp.release();
            tallerWarp = null;
        }
        if (headWarp != null) {
            headWarp.release();
            headWarp = null;
        }
        if (frameBuffers != null) {
            frameBuffers.releaseAll();
            frameBuffers = null;
        }
    }
    
    public void setPersonIndex(final int personIndex) {
        // Queued at the front, and the processors are created in the same task before the new
        // index is stored, so the next frame never sees the index without them.
        queueTaskFirst(() -> {
            initWarps();
            BeautyBodyFilter.this.personIndex = personIndex;
        });
    }

    public void setActiveBody(int roundId) {
        // Delegates to setPersonIndex, using the round id as the person index.
        setPersonIndex(roundId);
    }
    
    public void setPersonLimit(final int personLimit) {
        // Applied through the front of the task queue rather than immediately.
        queueTaskFirst(() -> BeautyBodyFilter.this.personLimit = personLimit);
    }
}
