/*
 * Warps facial regions of the frame for each face in the current segment, running up to six GPU
 * passes per face. process pulls edit entries from SegmentPool into a reused list and reads the
 * portrait detection array. For each targeted face it copies that face's bounds and points, builds
 * a mesh and loads it into the shared warp parameters. Each region with a positive intensity then
 * renders into a fresh pooled texture, which feeds the next pass. The queued task from setEnabled
 * creates the filter, parameters and texture pool, so process does no work until that task has
 * run.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.StereoEditInfo;
import com.calvinia.muscle.editor.bezier.FaceMeshHelper;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gl.renderer.stereo.FaceWarpFilter;
import com.calvinia.muscle.editor.q.render.PipelineContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 面型
 */
public class FaceShapeEffect extends PortraitEffect {
    
    /**
     * getStereoEditInfo fills this list with the entries for segmentId. It is reused every frame,
     * and an empty result makes process return the input.
     */
    protected final List<StereoEditInfo> editInfos = new ArrayList<>(5);
    private FaceWarpFilter faceWarpFilter;
    /**
     * Shared by all faces and passes. Its vertices, UVs and indices are replaced for each face
     * before that face's region passes run.
     */
    protected FaceWarpParams warpParams;
    private RenderPipeline frameBufferPool;
    /**
     * Set true only after ensureResources has run in the same queued task.
     */
    private boolean enabled;
    
    public FaceShapeEffect(PipelineContext context) {
        super(context);
    }
    
    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        // Holds the latest rendered texture. It stays equal to the input until the first pass
        // runs, and that equality decides whether the previous result may be recycled.
        var output = texture;
        // 是否启用
        if (!enabled) {
            // The caller always receives a reference, so returning the input unchanged retains it
            // first. Every early return below does the same.
            texture.retain();
            return texture;
        }
        // 获取编辑信息
        var pool = SegmentPool.getInstance();
        pool.getStereoEditInfo(editInfos, segmentId);
        if (editInfos.isEmpty()) {
            texture.retain();
            return texture;
        }
        // 获取蒙版
        var mask = getPortraitMask(segmentId);
        // Face records start at index 1, after a header value at index 0. A missing array or a
        // non-positive header leaves nothing to warp.
        if (mask == null || mask[0] <= 0) {
            texture.retain();
            return texture;
        }
        
        // Sized to one face record, 212 point values plus 4 bounds values. Both arrays are
        // overwritten for every face.
        float buffer[] = new float[212];
        float bounds[] = new float[4];
        for (var editInfo : editInfos) {
            // A targetIndex that falls outside the detection array skips that entry rather than
            // failing the frame.
            if (!extractFace(mask, editInfo.targetIndex, buffer, bounds)) {
                continue;
            }
            var meshData = FaceMeshHelper.buildMesh(buffer, bounds, width, height);
            warpParams.setVertices(meshData.vertices);
            warpParams.setUvs(meshData.uvs);
            warpParams.setIndices(meshData.indices);
            
            // 眉毛
            if (editInfo.browIntensity > 0) {
                // Region ids 0 to 5 run in a fixed order: brow, cheek, forehead, jaw, mouth, nose.
                // Each pass reads the previous pass's result, so the warps accumulate, and setup
                // follows setRegion on every pass.
                faceWarpFilter.setRegion(0);
                faceWarpFilter.setup(warpParams, width, height);
                var buffer2 = frameBufferPool.createTexture(width, height);
                frameBufferPool.bindTarget(buffer2);
                faceWarpFilter.apply(output.getTextureId(), editInfo.browIntensity);
                frameBufferPool.unbindFramebuffer();
                // Only intermediates from earlier passes are recycled. The input texture belongs
                // to the caller and must not return to the pool.
                if (!output.equals(texture)) {
                    frameBufferPool.recycleTexture(output);
                }
                output = buffer2;
            }
            // 脸颊
            if (editInfo.cheekIntensity > 0) {
                faceWarpFilter.setRegion(1);
                faceWarpFilter.setup(warpParams, width, height);
                var buffer2 = frameBufferPool.createTexture(width, height);
                frameBufferPool.bindTarget(buffer2);
                faceWarpFilter.apply(output.getTextureId(), editInfo.cheekIntensity);
                frameBufferPool.unbindFramebuffer();
                if (!output.equals(texture)) {
                    frameBufferPool.recycleTexture(output);
                }
                output = buffer2;
            }
            // 额头
            if (editInfo.foreheadIntensity > 0) {
                faceWarpFilter.setRegion(2);
                faceWarpFilter.setup(warpParams, width, height);
                var buffer2 = frameBufferPool.createTexture(width, height);
                frameBufferPool.bindTarget(buffer2);
                faceWarpFilter.apply(output.getTextureId(), editInfo.foreheadIntensity);
                frameBufferPool.unbindFramebuffer();
                if (!output.equals(texture)) {
                    frameBufferPool.recycleTexture(output);
                }
                output = buffer2;
            }
            // 下巴
            if (editInfo.jawIntensity > 0) {
                faceWarpFilter.setRegion(3);
                faceWarpFilter.setup(warpParams, width, height);
                var buffer2 = frameBufferPool.createTexture(width, height);
                frameBufferPool.bindTarget(buffer2);
                faceWarpFilter.apply(output.getTextureId(), editInfo.jawIntensity);
                frameBufferPool.unbindFramebuffer();
                if (!output.equals(texture)) {
                    frameBufferPool.recycleTexture(output);
                }
                output = buffer2;
            }
            // 嘴
            if (editInfo.mouthIntensity > 0) {
                faceWarpFilter.setRegion(4);
                faceWarpFilter.setup(warpParams, width, height);
                var buffer2 = frameBufferPool.createTexture(width, height);
                frameBufferPool.bindTarget(buffer2);
                faceWarpFilter.apply(output.getTextureId(), editInfo.mouthIntensity);
                frameBufferPool.unbindFramebuffer();
                if (!output.equals(texture)) {
                    frameBufferPool.recycleTexture(output);
                }
                output = buffer2;
            }
            // 鼻子
            if (editInfo.noseIntensity > 0) {
                faceWarpFilter.setRegion(5);
                faceWarpFilter.setup(warpParams, width, height);
                var buffer2 = frameBufferPool.createTexture(width, height);
                frameBufferPool.bindTarget(buffer2);
                faceWarpFilter.apply(output.getTextureId(), editInfo.noseIntensity);
                frameBufferPool.unbindFramebuffer();
                if (!output.equals(texture)) {
                    frameBufferPool.recycleTexture(output);
                }
                output = buffer2;
            }
        }
        // If no pass ran for any face, output is still the input and needs the same extra
        // reference as the early returns. Otherwise the caller receives the last pooled texture.
        if (output.equals(texture)) {
            texture.retain();
        }
        return output;
    }
    
    @Override
    public void release() {
        super.release();
        if (faceWarpFilter != null) {
            faceWarpFilter.release();
            faceWarpFilter = null;
        }
        if (warpParams != null) {
            // Nulling both fields lets ensureResources build fresh instances on the next
            // setEnabled call.
            warpParams.release();
            warpParams = null;
        }
    }
    
    private void ensureResources() {
        // The filter doubles as the set-up flag: once it exists, the parameters and pool were
        // obtained with it.
        if (faceWarpFilter != null) {
            return;
        }
        faceWarpFilter = new FaceWarpFilter();
        if (warpParams == null) {
            warpParams = new FaceWarpParams();
        }
        frameBufferPool = pipelineContext.getFboManager();
    }
    
    @Override
    public boolean isAdjusted2() {
        // True when any stereo segment in the pool reports an adjustment, whatever segmentId is.
        // Every segment's editInfo is cast to StereoEditInfo, so any other type there throws
        // ClassCastException.
        var adjusted = false;
        for (var editSegment : SegmentPool.getInstance().getStereoSegmentList()) {
            if (((StereoEditInfo) editSegment.editInfo).isAdjusted()) {
                adjusted = true;
            }
        }
        return adjusted;
    }
    
    public void setEnabled(boolean enabled) {
        queueTaskFirst(() -> {
            ensureResources();
            this.enabled = enabled;
        });
    }
}
