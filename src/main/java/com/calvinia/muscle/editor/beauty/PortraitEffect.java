/*
 * Base for portrait effects, holding the target segment and reading face and body detection data
 * from DetectManager. extractFace slices one face record out of the detection array. buildPortrait
 * converts a segment model into a Portrait with bounds scaled by 320.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.util.FaceArrays;

public abstract class PortraitEffect extends FboAdapter {
    
    protected long segmentId;
    protected long portraitId;
    public int maxFaces = 3;
    
    public PortraitEffect(PipelineContext context) {
        super(context);
    }
    
    // 每张脸占 216 个数：先取 4 个边框值，再取 212 个点
    protected boolean extractFace(float[] array, int index,
                                  float[] outPoints, float[] outRect) {
        // Face records begin after one header value. Index 1 starts at 217 and ends at 432, so the
        // array needs at least 433 entries. A negative index or a short array returns false and
        // leaves both outputs untouched.
        var offset = 1 + index * 216;
        if (index < 0 || offset + 216 > array.length) {
            return false;
        }
        
        System.arraycopy(array, offset, outRect, 0, 4);
        var pStart = offset + 4;
        System.arraycopy(array, pStart, outPoints, 0, 212);
        return true;
    }
    
    protected float[] getSegmentMatrix(long id) {
        return DetectManager.getInstance().getBodyOrDefault(id).scale(1f, 1f);
    }
    
    protected float[] getPortraitMask(long id) {
        var face = DetectManager.getInstance().getFaceOrDefault(id);
        return FaceArrays.truncateFaces(face.scale(1f, 1f), DetectPointUtils.getDetectSize());
    }
    
    protected Portrait buildPortrait(long segment) {
        var model = DetectManager.getInstance().getHumanSegmentAt(segment);
        if (model == null) {
            return null;
        }
        var portrait = new Portrait();
        portrait.segmentPath = model.name;
        var rectF = model.points;
        // Each bound is multiplied by 320 and truncated, so 0.5 becomes 160 and 0.9999 becomes
        // 319.
        portrait.segmentRect = new int[] {
                (int) (320f * rectF[0]), (int) (320f * rectF[1]),
                (int) (320f * rectF[2]), (int) (320f * rectF[3])
        };
        portrait.contours = model.extraPoints;
        return portrait;
    }
    
    public void setSegmentId(long id) {
        segmentId = id;
    }
    
    public boolean isAdjusted2() {
        return false;
    }
}
