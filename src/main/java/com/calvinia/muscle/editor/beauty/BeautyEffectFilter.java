/*
 * Applies per-face retouching and a whole-frame skin-tone adjustment to a GL texture for the
 * current segment, driven by the BeautyEditInfo entries that SegmentPool returns for segmentId.
 * process first runs applyFaceEffects, which for each face chains up to eight region filters over
 * a face mesh held in skinParams and blends the result over that face's input. It then runs
 * applySkinTone, which applies white balance and then brightness, contrast and tint passes to the
 * whole texture. Textures are reference counted: each step retains what it keeps and releases what
 * it replaces, and every return path hands the caller one reference. setEnabled(true) must run
 * before process does any work, because it creates the filters through initFilters.
 */
package com.calvinia.muscle.editor.beauty;

import android.graphics.PointF;
import android.graphics.RectF;

import com.calvinia.muscle.editor.model.BeautyEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.effect.blend.BlendRenderer;
import com.calvinia.muscle.editor.bezier.FaceMeshHelper;
import com.calvinia.muscle.editor.render.effect.tone.BrightnessFilter;
import com.calvinia.muscle.editor.render.effect.tone.ChestTone;
import com.calvinia.muscle.editor.render.effect.tone.ContrastFilter;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.effect.face.EyeBagFilter;
import com.calvinia.muscle.editor.effect.face.EyeBrightenFilter;
import com.calvinia.muscle.editor.effect.face.FaceMaskRenderer;
import com.calvinia.muscle.editor.effect.face.HighlightMatteFilter;
import com.calvinia.muscle.editor.effect.face.LipsBrightenFilter;
import com.calvinia.muscle.editor.effect.face.NasolabialFilter;
import com.calvinia.muscle.editor.effect.face.SkinSmoothRenderer;
import com.calvinia.muscle.editor.effect.face.SkinSmoothRenderer2;
import com.calvinia.muscle.editor.effect.face.TeethWhitenRenderer;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 美颜效果滤镜
 * 处理美颜和肤色调整
 */
public class BeautyEffectFilter extends PortraitEffect {
    private BodyShaper faceMaskSource;
    private BlendRenderer blendRenderer;
    private FaceWarpParams skinParams;
    private FaceMaskRenderer smoothFilter;
    private TeethWhitenRenderer teethFilter;
    private EyeBagFilter eyebagFilter;
    private HighlightMatteFilter highlightFilter;
    private LipsBrightenFilter lipsBrightenFilter;
    private NasolabialFilter nasolabialFilter;
    private EyeBrightenFilter eyesBrightenFilter;
    private ContrastFilter contrastFilter;
    private BrightnessFilter brightnessFilter;
    private ChestTone tintFilter;
    /**
     * A SkinSmoothRenderer that initFilters switches to its white-balance mode; applySkinTone uses
     * it.
     */
    private SkinSmoothRenderer whiteBalanceFilter;
    private SkinSmoothRenderer2 skinTextureFilter;
    /**
     * Borrowed from pipelineContext's FBO manager; it supplies and binds every intermediate
     * texture and is not released by this class.
     */
    private RenderPipeline offscreenPool;

    /**
     * Both flags are written only from queued tasks; if either one blocks, process passes its
     * input through.
     */
    private boolean enabled;
    private boolean suspended;

    /**
     * Reused on each frame: process refills it for the current segmentId, and both the face pass
     * and the tone pass read it.
     */
    private final List<BeautyEditInfo> beautyEditInfos = new ArrayList<>(5);

    public BeautyEffectFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    /**
     * 应用人脸效果
     */
    private GLTexture applyFaceEffects(GLTexture source, int width, int height, float[] maskData) {
        // A null mask or a first element below 1.0 means there is no face data, so the input is
        // returned with one added reference, the same ownership the processing path returns.
        if (maskData == null || maskData[0] < 1.0f) {
            source.retain();
            return source;
        }
        // This reference belongs to currentSource; each face iteration releases the texture it
        // replaces, so the loop always holds one owned reference.
        source.retain();

        // Scratch buffers that extractFace overwrites for each face: 212 landmark floats and a
        // four-value box (left, top, right, bottom).
        float[] landmarks = new float[212];
        float[] bounds = new float[4];
        GLTexture currentSource = source;

        // Faces are handled in list order, and each starts from the previous face's output, so
        // edits for several faces accumulate in one texture.
        for (BeautyEditInfo bean : beautyEditInfos) {
            boolean success = extractFace(maskData, bean.targetIndex, landmarks, bounds);
            // A face that can't be extracted for its targetIndex is skipped and leaves the texture
            // unchanged.
            if (!success) {
                continue;
            }
            RectF box = new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);

            float[] transformMatrix = new float[8];

            // The box is in -1..1 coordinates. Its top moves down by 12% of its height, capped at
            // 1.0. The next lines widen it by 15% on each side, 42% upward and 25% downward,
            // clamped to -1..1. Example: left -0.2, right 0.2, top -0.3 and bottom 0.3 give top
            // -0.228 and height 0.528, so x spans -0.26..0.26 and y spans about -0.450..0.432.
            float heightOffset = Math.abs(box.height()) * 0.12f;
            box.top = Math.min(box.top + heightOffset, 1.0f);

            PointF minPos = new PointF(Math.max(-1.0f, box.left - box.width() * 0.15f),
                    Math.max(-1.0f, box.top - box.height() * 0.42f));
            PointF maxPos = new PointF(Math.min(1.0f, box.right + box.width() * 0.15f),
                    Math.min(1.0f, box.bottom + box.height() * 0.25f));
            // 人脸扩展区域的四个顶点 (x, y)
            transformMatrix[0] = transformMatrix[4] = maxPos.x;
            // The corners go in the order (maxX, minY), (minX, minY), (maxX, maxY), (minX, maxY);
            // every face stage receives this quad together with its texture coordinates.
            transformMatrix[1] = transformMatrix[3] = minPos.y;
            transformMatrix[2] = transformMatrix[6] = minPos.x;
            transformMatrix[5] = transformMatrix[7] = maxPos.y;
            float[] texCoords = new float[8];
            // Maps each corner from -1..1 to 0..1 texture space; for example, -0.26 becomes 0.37
            // and 0.432 becomes 0.716.
            for (int i = 0; i < 8; i++) {
                texCoords[i] = (transformMatrix[i] + 1.0f) / 2.0f;
            }

            // The mesh is built once per face and loaded into skinParams, which each stage then
            // receives through setCallback or setListener.
            FaceMeshHelper.MeshData meshData = FaceMeshHelper.buildMesh(landmarks, bounds, width, height);
            skinParams.setVertices(meshData.vertices);
            skinParams.setUvs(meshData.uvs);
            skinParams.setIndices(meshData.indices);
            // This extra reference is used up by the stage chain, because the first stage that
            // runs releases its input. If no stage runs, highlightResult is still currentSource,
            // and the release at the end of the iteration balances it.
            currentSource.retain();

            // Each stage below follows one pattern: it is skipped when its intensity is not
            // positive; otherwise it renders the previous output into a new texture and releases
            // that input. The order is fixed: teeth, eye bags, nasolabial folds, eyes, lips,
            // smoothing, skin texture, then highlight and matte.
            GLTexture teethResult = currentSource;
            // Teeth whitening also requires hasVisibleTeeth to accept this face's box and
            // landmarks, and its intensity is scaled by 0.8, so 0.5 becomes 0.4.
            if (bean.teethIntensity > 0.0f && teethFilter.hasVisibleTeeth(bounds, landmarks)) {
                teethFilter.updateMatrix(transformMatrix, texCoords);
                teethFilter.setCallback(skinParams);
                teethFilter.setRenderTarget(offscreenPool);
                teethResult = teethFilter.applyTeethWhiten(currentSource, width, height, bean.teethIntensity * 0.8f);
                currentSource.release();
            }
            GLTexture eyebagResult = teethResult;
            if (bean.eyebagIntensity > 0.0f) {
                eyebagFilter.setMatrices(transformMatrix, texCoords);
                eyebagFilter.setListener(skinParams);
                eyebagFilter.setTexturePool(offscreenPool);

                // Half the adjusted box size is passed along with the landmarks; for the box in
                // the example above, this is 0.2 by 0.264.
                float boxWidth = Math.abs(box.width()) * 0.5f;
                float boxHeight = Math.abs(box.height()) * 0.5f;
                eyebagResult = eyebagFilter.applyEyeBags(teethResult, width, height, bean.eyebagIntensity, landmarks, new float[]{boxWidth, boxHeight});
                teethResult.release();
            }
            GLTexture nasolabialResult = eyebagResult;
            if (bean.nasolabialIntensity > 0.0f) {
                nasolabialFilter.setMatrices(transformMatrix, texCoords);
                nasolabialFilter.setCallback(skinParams);
                nasolabialFilter.setRenderTarget(offscreenPool);
                nasolabialResult = nasolabialFilter.apply(eyebagResult, width, height, bean.nasolabialIntensity);
                eyebagResult.release();
            }

            if (bean.eyesBrightenIntensity > 0.0f) {
                eyesBrightenFilter.setMatrices(transformMatrix, texCoords);
                eyesBrightenFilter.setTexturePool(offscreenPool);
                GLTexture eyesResult = eyesBrightenFilter.brightenEyes(nasolabialResult, width, height, bean.eyesBrightenIntensity, landmarks);
                nasolabialResult.release();
                nasolabialResult = eyesResult;
            }

            if (bean.lipsBrightenIntensity > 0.0f) {
                lipsBrightenFilter.setMatrices(transformMatrix, texCoords);
                lipsBrightenFilter.setCallback(skinParams);
                lipsBrightenFilter.setRenderTarget(offscreenPool);
                GLTexture lipsResult = lipsBrightenFilter.apply(nasolabialResult, width, height, bean.lipsBrightenIntensity);
                nasolabialResult.release();
                nasolabialResult = lipsResult;
            }

            GLTexture smoothResult = nasolabialResult;
            if (bean.smoothIntensity > 0.0f) {
                // 人脸蒙版-磨皮
                smoothFilter.setTransform(transformMatrix, texCoords);
                smoothFilter.setCallback(skinParams);
                smoothFilter.setRenderTarget(offscreenPool);
                // Smoothing is given the mesh's own bounds in addition to the expanded quad.
                smoothResult = smoothFilter.applyFaceMask(nasolabialResult, width, height, meshData.bounds, bean.smoothIntensity);
                nasolabialResult.release();
            }

            if (bean.skinTextureIntensity > 0.0f) {
                // The skin texture pass receives both the mesh and a separate copy made by
                // copyMesh.
                FaceMeshHelper.MeshData copiedMesh = FaceMeshHelper.copyMesh(meshData);
                skinTextureFilter.updateMatrix(transformMatrix, texCoords);
                skinTextureFilter.setCallback(skinParams);
                skinTextureFilter.setRenderTarget(offscreenPool);

                GLTexture processed = skinTextureFilter.applySkinSmooth(
                        smoothResult,
                        width,
                        height,
                        bean.skinTextureIntensity,
                        meshData,
                        copiedMesh
                );
                smoothResult.release();
                smoothResult = processed;
            }

            GLTexture highlightResult = smoothResult;
            // One pass covers both settings and runs when either one is positive; the call passes
            // matteIntensity before highlightIntensity.
            if (bean.highlightIntensity > 0.0f || bean.matteIntensity > 0.0f) {
                highlightFilter.setMatrices(transformMatrix, texCoords);
                highlightFilter.setCallback(skinParams);
                highlightFilter.setRenderTarget(offscreenPool);
                highlightResult = highlightFilter.apply(smoothResult, width, height, bean.matteIntensity, bean.highlightIntensity);
                smoothResult.release();
            }

            // When any stage ran, blendRenderer combines the face's input texture and the stage
            // output, with alpha disabled, into a new pool texture that takes the stage output's
            // place.
            if (!highlightResult.equals(currentSource)) {
                GLTexture mergeTexture = offscreenPool.createTexture(width, height);
                offscreenPool.bindTarget(mergeTexture);

                blendRenderer.setAlphaEnabled(false);
                blendRenderer.blend(currentSource.getTextureId(), highlightResult.getTextureId(), null, null);

                offscreenPool.unbindFramebuffer();
                highlightResult.release();
                highlightResult = mergeTexture;
            }

            // Drops the reference held on this face's input; the output keeps its own reference
            // and becomes the next face's input or the return value.
            currentSource.release();
            currentSource = highlightResult;
        }
        return currentSource;
    }

    /**
     * 应用肤色效果
     */
    private GLTexture applySkinTone(GLTexture inputTexture, int width, int height, List<BeautyEditInfo> beans) {
        // Retained so the releases below can treat every step alike; the caller keeps its own
        // reference, and the method returns one owned reference whether or not any pass runs.
        inputTexture.retain();

        // Both sums are divided by a fixed 5, not by the number of entries; two entries with skin
        // 0.5 each give 0.2.
        float skinValue = 0f;
        float toneValue = 0f;
        for (BeautyEditInfo bean : beans) {
            skinValue += bean.skinIntensity;
            toneValue += bean.tuningIntensity;
        }
        skinValue /= 5;
        toneValue /= 5;

        // 白平衡调整
        float adjustedWB = skinValue < 0 ? -1 : 1;
        // Eases the averaged value with 1 - (1 - |v|)^3 and restores its sign, so 0.2 gives 0.488
        // and -0.2 gives -0.488.
        adjustedWB *= Math.abs((float) (1.0 - Math.pow(1.0f - Math.abs(skinValue), 3.0)));
        // White balance runs only for a non-zero result, and its intensity is shifted by 0.5, so
        // the two examples give 0.988 and 0.012.
        if (Math.abs(adjustedWB - 0f) > 1e-05f) {
            whiteBalanceFilter.setIntensity(adjustedWB + 0.5f);
            whiteBalanceFilter.setTexturePool(offscreenPool);
            GLTexture processedTexture = whiteBalanceFilter.process(inputTexture, width, height);
            inputTexture.release();
            inputTexture = processedTexture;
        }

        // Uses the same cubic easing but without the absolute value. A negative average makes the
        // base exceed 1 and the strength negative, which skips the tone passes; 0.2 gives 0.488.
        float toneStrength = (float) (1.0 - Math.pow(1.0f - toneValue, 3.0));

        // Brightness, contrast and tint run in that order, each into a new pool texture. The
        // previous texture is released only after its id has been handed to the filter while the
        // new target is bound.
        if (toneStrength > 0) {
            float adjustedBrightness = 0.5f - FloatUtils.lerp(toneStrength, 0, 0.5f);
            brightnessFilter.setParams(adjustedBrightness, 1f, 0.81f, 1.28f);
            GLTexture brightTexture = offscreenPool.createTexture(width, height);
            offscreenPool.bindTarget(brightTexture);
            brightnessFilter.setInputTexture(inputTexture.getTextureId());
            offscreenPool.unbindFramebuffer();
            inputTexture.release();
            inputTexture = brightTexture;

            float adjustedContrast = FloatUtils.lerp(toneStrength, 0.5f, 1.0f);
            contrastFilter.setParams(adjustedContrast, 0, 2f);
            GLTexture contrastTexture = offscreenPool.createTexture(width, height);
            offscreenPool.bindTarget(contrastTexture);
            contrastFilter.setInputTexture(inputTexture.getTextureId());
            offscreenPool.unbindFramebuffer();
            inputTexture.release();
            inputTexture = contrastTexture;

            float tintStrength = FloatUtils.lerp(toneStrength, 0.5f, 1f);
            tintFilter.setParams(tintStrength, -0.4f, 0.4f);
            GLTexture tintTexture = offscreenPool.createTexture(width, height);
            offscreenPool.bindTarget(tintTexture);
            tintFilter.setInputTexture(inputTexture.getTextureId());
            offscreenPool.unbindFramebuffer();
            inputTexture.release();
            inputTexture = tintTexture;
        }

        return inputTexture;
    }

    @Override
    public GLTexture process(GLTexture inputTexture, int width, int height) {
        // When disabled or suspended, the input passes through with one added reference, the same
        // ownership every return path of process gives the caller.
        if (suspended || !enabled) {
            inputTexture.retain();
            return inputTexture;
        }
        // Refills beautyEditInfos with the entries for the current segment; if there are none,
        // there is nothing to draw.
        SegmentPool.getInstance().getBeautyEditInfo(beautyEditInfos, segmentId);
        if (beautyEditInfos.isEmpty()) {
            inputTexture.retain();
            return inputTexture;
        }

        // extractFace reads this array in applyFaceEffects; a null array turns the face pass into
        // a pass-through.
        float[] mask = getPortraitMask(segmentId);
        // The retain and release around applyFaceEffects keep the input alive during the pass
        // without changing the caller's count; each intermediate is released once the next one
        // exists.
        inputTexture.retain();
        GLTexture currentTexture = applyFaceEffects(inputTexture, width, height, mask);
        inputTexture.release();
        GLTexture tempTexture = applySkinTone(currentTexture, width, height, beautyEditInfos);
        currentTexture.release();
        return tempTexture;
    }

    @Override
    public void release() {
        // Every filter is released and nulled, including faceMaskSource, so a later
        // setEnabled(true) rebuilds them through initFilters; offscreenPool belongs to
        // pipelineContext and is left alone.
        super.release();
        if (faceMaskSource != null) {
            faceMaskSource.release();
            faceMaskSource = null;
        }
        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }
        if (skinParams != null) {
            skinParams.release();
            skinParams = null;
        }
        if (smoothFilter != null) {
            smoothFilter.release();
            smoothFilter = null;
        }
        if (teethFilter != null) {
            teethFilter.release();
            teethFilter = null;
        }
        if (eyebagFilter != null) {
            eyebagFilter.release();
            eyebagFilter = null;
        }
        if (nasolabialFilter != null) {
            nasolabialFilter.release();
            nasolabialFilter = null;
        }
        if (highlightFilter != null) {
            highlightFilter.release();
            highlightFilter = null;
        }
        if (lipsBrightenFilter != null) {
            lipsBrightenFilter.release();
            lipsBrightenFilter = null;
        }
        if (eyesBrightenFilter != null) {
            eyesBrightenFilter.release();
            eyesBrightenFilter = null;
        }
        if (whiteBalanceFilter != null) {
            whiteBalanceFilter.release();
            whiteBalanceFilter = null;
        }
        if (skinTextureFilter != null) {
            skinTextureFilter.release();
            skinTextureFilter = null;
        }
        if (contrastFilter != null) {
            contrastFilter.release();
            contrastFilter = null;
        }
        if (brightnessFilter != null) {
            brightnessFilter.release();
            brightnessFilter = null;
        }
        if (tintFilter != null) {
            tintFilter.release();
            tintFilter = null;
        }
    }

    @Override
    public boolean isAdjusted2() {
        // Checks every beauty segment in SegmentPool, not only the current segmentId, and returns
        // true if any of them reports isAdjusted.
        boolean adjusted = false;
        for (EditSegment<BeautyEditInfo> beanEditSegment : SegmentPool.getInstance().getBeautySegmentList()) {
            if (beanEditSegment.editInfo.isAdjusted()) {
                adjusted = true;
            }
        }
        return adjusted;
    }

    protected void initFilters() {
        // faceMaskSource guards the whole set: once it exists the method returns at once, and
        // because release nulls it, the next call rebuilds everything.
        if (faceMaskSource != null) {
            return;
        }
        faceMaskSource = new BodyShaper();
        if (blendRenderer == null) {
            blendRenderer = new BlendRenderer();
        }
        if (skinParams == null) {
            skinParams = new FaceWarpParams();
        }
        if (smoothFilter == null) {
            smoothFilter = new FaceMaskRenderer();
        }
        if (teethFilter == null) {
            teethFilter = new TeethWhitenRenderer();
        }
        if (eyebagFilter == null) {
            eyebagFilter = new EyeBagFilter();
        }
        if (highlightFilter == null) {
            highlightFilter = new HighlightMatteFilter();
        }
        if (nasolabialFilter == null) {
            nasolabialFilter = new NasolabialFilter();
        }
        if (lipsBrightenFilter == null) {
            lipsBrightenFilter = new LipsBrightenFilter();
        }
        if (eyesBrightenFilter == null) {
            eyesBrightenFilter = new EyeBrightenFilter(true);
        }
        if (contrastFilter == null) {
            contrastFilter = new ContrastFilter();
        }
        if (brightnessFilter == null) {
            brightnessFilter = new BrightnessFilter();
        }
        if (tintFilter == null) {
            tintFilter = new ChestTone();
        }
        if (whiteBalanceFilter == null) {
            whiteBalanceFilter = new SkinSmoothRenderer();
            whiteBalanceFilter.setMode(SkinSmoothRenderer.SkinMode.MODE_WB, 0);
        }
        if (skinTextureFilter == null) {
            skinTextureFilter = new SkinSmoothRenderer2();
        }

        // Refetched on each full initialization; both passes take every intermediate texture from
        // this pool.
        offscreenPool = pipelineContext.getFboManager();
    }

    public void setSuspended(boolean suspended) {
        // Set through queueTaskFirst, so the flag changes when that queue runs rather than on the
        // calling thread.
        queueTaskFirst(() -> BeautyEffectFilter.this.suspended = suspended);
    }

    public void setEnabled(boolean enabled) {
        // Enabling runs initFilters before the flag is set, inside the same queued task; disabling
        // leaves the filters in place until release.
        queueTaskFirst(() -> {
            if (enabled) {
                initFilters();
            }
            BeautyEffectFilter.this.enabled = enabled;
        });
    }
}
