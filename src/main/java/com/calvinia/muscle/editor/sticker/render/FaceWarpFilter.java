/*
 * Reshapes faces in a frame using the shape settings stored in RoundPool and the landmark array in
 * FaceInfoCache, both looked up under faceIndex. The frame is warped once per listed face. Each
 * pass gives one face's landmarks and intensities to faceWarper. The warp result is then redrawn
 * into a fresh framebuffer texture through faceMesh, and that copy feeds the next pass.
 * setFaceIndex creates the helpers in the same queued task that sets the index, so process never
 * sees a valid index without them.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.shader.reshape.face.warp.FaceWarper;
import com.calvinia.muscle.editor.model.image.RoundFaceInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;

import java.util.List;

/**
 * 脸型调整过滤器
 */
public class FaceWarpFilter extends WarpFilterBase {

    /**
     * -1 disables the filter; process passes the input through until setFaceIndex stores a real
     * index.
     */
    private int faceIndex = -1;

    private FaceWarper faceWarper;
    private BodyShaper faceMesh;
    private RenderPipeline frameBuffer;

    public FaceWarpFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    private void ensureHelpers() {
        if (faceWarper == null) {
            faceWarper = new FaceWarper();
        }
        if (faceMesh == null) {
            faceMesh = new BodyShaper();
        }
        // Unlike the two helpers, frameBuffer is re-fetched from the context on every call instead
        // of being kept once set.
        frameBuffer = pipelineContext.getFboManager();
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        // Taking a reference up front lets each early return hand back the input itself, and lets
        // the first loop pass release it once the warp has consumed it.
        texture.retain();
        if (faceIndex < 0) {
            return texture;
        }

        // 获取人脸数据
        RoundFaceInfo roundFaceInfo = RoundPool.getInstance().getRoundFaceInfo(faceIndex);
        if (roundFaceInfo == null || roundFaceInfo.personInfos.isEmpty()) {
            return texture;
        }

        // 获取要处理的人脸
        List<RoundFaceInfo.PersonFace> personInfoList = roundFaceInfo.getPersonInfos();

        // Scratch buffers shared by all faces; extractFaceData overwrites the 212 landmark values
        // and 4 size values for each face in turn.
        float[] faceInfo = new float[212];
        float[] faceSizes = new float[4];
        float[] allFaceInfos = FaceInfoCache.getInstance().getLandmarks(faceIndex);
        // A null landmark array means there are no detection results for this index, so the frame
        // is returned unchanged.
        if (allFaceInfos == null) {
            return texture;
        }

        GLTexture currentTexture = texture;

        // 逐个人脸进行处理
        for (RoundFaceInfo.PersonFace personFace : personInfoList) {
            // 获取要处理的人脸确保不越界
            if (!extractFaceData(allFaceInfos, personFace.targetIndex, faceInfo, faceSizes)) {
                // A face whose targetIndex falls outside the landmark array is skipped, and
                // currentTexture stays as it was.
                continue;
            }

            // 把人脸数据发给faceWarper
            faceWarper.prepare(faceInfo, allFaceInfos,
                    width, height, personFace.shapeMode,
                    personFace.leftIntensities, personFace.rightIntensities
            );
            faceWarper.bindFrameBuffer(frameBuffer);
            // 绘制
            GLTexture warpedTexture = faceWarper.warp(currentTexture, width, height, personFace.leftIntensities, personFace.rightIntensities);
            // The pass input is no longer needed once warp has produced its output; on the first
            // pass this drops the reference taken at the top.
            currentTexture.release();

            currentTexture = frameBuffer.createTexture(width, height);
            frameBuffer.bindTarget(currentTexture);
            // The warp output is copied into a texture from frameBuffer, so the next face and the
            // caller work on a pipeline texture; warpedTexture is released right after.
            faceMesh.draw(warpedTexture.getTextureId(), null, null);
            frameBuffer.unbindFramebuffer();

            warpedTexture.release();
        }

        // If every face was skipped, this is still the retained input.
        return currentTexture;
    }

    @Override
    public void release() {
        super.release();
        // Helpers are nulled after release so a later setFaceIndex can rebuild them through
        // ensureHelpers.
        if (faceWarper != null) {
            faceWarper.release();
            faceWarper = null;
        }
        if (faceMesh != null) {
            faceMesh.release();
            faceMesh = null;
        }
        if (frameBuffer != null) {
            frameBuffer.releaseAll();
            frameBuffer = null;
        }
    }

    public void setFaceIndex(int faceIndex) {
        queueTaskFirst(() -> {
            ensureHelpers();
            this.faceIndex = faceIndex;
        });
    }
}
