/*
 * Applies per-person facial feature adjustments to a frame on the GL thread. setRoundIndex queues
 * a task that creates the warp renderer and parameter object, takes the pipeline's FBO pool, and
 * then stores the round index; until the index is non-negative, process returns its input
 * untouched. For each person in the round's stereo info, process pulls that face's landmarks and
 * rect out of the cached landmark array, builds a mesh, and runs up to six feature passes. Each
 * pass draws the current texture into a fresh pooled framebuffer and releases the previous one, so
 * the passes stack.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.bezier.FaceMeshHelper;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gl.renderer.stereo.FaceWarpFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStereoInfo;

import java.util.List;

public class FaceFeatureFilter extends WarpFilterBase {

    /**
     * One instance is reused for every person; its vertices, texture coordinates and indices are
     * overwritten before each face is drawn.
     */
    protected FaceWarpParams faceParams;       // 当前人脸参数
    private FaceWarpFilter featureRenderer;    // 五官渲染器
    /**
     * Taken from the pipeline context in ensureRenderers; release() calls releaseAll on it and
     * drops the reference.
     */
    private RenderPipeline framebufferPool;             // FBO池

    /**
     * -1 means no round is selected, and process passes the input through. It is only assigned
     * inside the task queued by setRoundIndex.
     */
    private int roundIndex = -1;

    public FaceFeatureFilter(PipelineContext context) {
        super(context);
    }

    @Override
    public GLTexture process(GLTexture inputTexture, int width, int height) {
        // The input is marked before any early return, so every path through process marks it.
        inputTexture.markUsed();
        if (roundIndex < 0) {
            return inputTexture;
        }
        // 检查是否需要渲染
        RoundStereoInfo info = RoundPool.getInstance().getRoundStereoInfo(roundIndex);
        // Null or empty stereo info means there is nothing to draw for this round.
        if (info == null || info.isEmpty()) return inputTexture;

        List<RoundStereoInfo.PersonStereo> personStereoList = info.getPersonInfos();

        // Both arrays are allocated once per call and refilled by extractFaceData for each person
        // in turn.
        float[] faceLandmarksArray = new float[212];
        float[] faceRectArray = new float[4];


        float[] land = FaceInfoCache.getInstance().getLandmarks(info.roundId);
        // A null landmark array, or one whose first value is zero or negative, is treated as
        // having no detected faces.
        if (land == null || land[0] <= 0) {
            return inputTexture;
        }
        // 遍历每个人脸获取并渲染关键点列表
        for (RoundStereoInfo.PersonStereo personStereo : personStereoList) {
            // Fills the two arrays for this person's targetIndex; a false result skips only this
            // person and leaves the texture unchanged.
            boolean isValid = extractFaceData(land, personStereo.targetIndex,
                    faceLandmarksArray, faceRectArray);

            if (!isValid) continue;
            // The mesh is built in the current frame's pixel size, so a size change simply
            // produces a new mesh on the next call.
            FaceMeshHelper.MeshData meshData = FaceMeshHelper.buildMesh(faceLandmarksArray, faceRectArray, width, height);

            // 构建FaceWarpParams
            faceParams.setVertices(meshData.vertices);
            faceParams.setTexCoords(meshData.uvs);
            faceParams.setIndices(meshData.indices);

            // 进行渲染，类型 0~5 依次对应眉、脸颊、额头、下巴、嘴、鼻
            if (personStereo.browIntensity > 0) {
                featureRenderer.setType(0);
                // The face parameters are re-applied after each setType, before that pass's draw.
                featureRenderer.setFaceParams(faceParams, width, height);
                GLTexture nextBuffer = framebufferPool.obtain(width, height);
                framebufferPool.bindFramebuffer(nextBuffer);
                featureRenderer.draw(inputTexture.getId(),personStereo.browIntensity);
                framebufferPool.unbindFramebuffer();
                // The source is released only after the draw that reads it has been issued. The
                // new buffer then becomes the source for the next pass and for the next person.
                inputTexture.release();
                inputTexture = nextBuffer;
            }
            if (personStereo.cheekIntensity > 0) {
                featureRenderer.setType(1);
                featureRenderer.setFaceParams(faceParams, width, height);
                GLTexture nextBuffer = framebufferPool.obtain(width, height);
                framebufferPool.bindFramebuffer(nextBuffer);
                featureRenderer.draw(inputTexture.getId(),personStereo.cheekIntensity);
                framebufferPool.unbindFramebuffer();
                inputTexture.release();
                inputTexture = nextBuffer;
            }
            if (personStereo.foreheadIntensity > 0) {
                featureRenderer.setType(2);
                featureRenderer.setFaceParams(faceParams, width, height);
                GLTexture nextBuffer = framebufferPool.obtain(width, height);
                framebufferPool.bindFramebuffer(nextBuffer);
                featureRenderer.draw(inputTexture.getId(),personStereo.foreheadIntensity);
                framebufferPool.unbindFramebuffer();
                inputTexture.release();
                inputTexture = nextBuffer;
            }
            if (personStereo.jawIntensity > 0) {
                featureRenderer.setType(3);
                featureRenderer.setFaceParams(faceParams, width, height);
                GLTexture nextBuffer = framebufferPool.obtain(width, height);
                framebufferPool.bindFramebuffer(nextBuffer);
                featureRenderer.draw(inputTexture.getId(),personStereo.jawIntensity);
                framebufferPool.unbindFramebuffer();
                inputTexture.release();
                inputTexture = nextBuffer;
            }
            if (personStereo.mouthIntensity > 0) {
                featureRenderer.setType(4);
                featureRenderer.setFaceParams(faceParams, width, height);
                GLTexture nextBuffer = framebufferPool.obtain(width, height);
                framebufferPool.bindFramebuffer(nextBuffer);
                featureRenderer.draw(inputTexture.getId(),personStereo.mouthIntensity);
                framebufferPool.unbindFramebuffer();
                inputTexture.release();
                inputTexture = nextBuffer;
            }
            if (personStereo.noseIntensity > 0) {
                featureRenderer.setType(5);
                featureRenderer.setFaceParams(faceParams, width, height);
                GLTexture nextBuffer = framebufferPool.obtain(width, height);
                framebufferPool.bindFramebuffer(nextBuffer);
                featureRenderer.draw(inputTexture.getId(),personStereo.noseIntensity);
                framebufferPool.unbindFramebuffer();
                inputTexture.release();
                inputTexture = nextBuffer;
            }
        }
        // If no pass ran for any person, this is the original input; otherwise it is the last
        // pooled output, and the original has already been released.
        return inputTexture;
    }

    /**
     * Creates the renderer and parameters once and reuses them; the pool reference is fetched
     * again on every call.
     */
    private void ensureRenderers() {
        if (featureRenderer == null) {
            featureRenderer = new FaceWarpFilter();
        }
        if (faceParams == null) {
            faceParams = new FaceWarpParams();
        }
        framebufferPool = pipelineContext.getFboManager();
    }

    @Override
    public void release() {
        // Every field is nulled so that a later setRoundIndex recreates the renderers through
        // ensureRenderers.
        super.release();
        if (featureRenderer != null) {
            featureRenderer.release();
            featureRenderer = null;
        }
        if (faceParams != null) {
            faceParams.release();
            faceParams = null;
        }
        if (framebufferPool != null) {
            framebufferPool.releaseAll();
            framebufferPool = null;
        }
    }

    // #region 设置方法
    public void setRoundIndex(int roundIndex) {
        // The renderers are created in the same queued task, before the index is set. So once
        // roundIndex is non-negative, the renderer, parameter and pool fields have already been
        // assigned.
        queueTaskFirst(() -> {
            ensureRenderers();
            this.roundIndex = roundIndex;
        });
    }
}
