/*
 * Preview renderer that owns three FBO stages: a single-image source, a two-image blend and a
 * point warp, registered in that order. It forwards the renderer's setters to them. The source
 * stage is exposed as the back adapter and the warp stage as the front adapter. The stage fields
 * stay null until onInitAdapters runs, so each setter checks for null and silently drops calls
 * made earlier.
 */
package app.image.effect;

import android.graphics.Bitmap;

import app.image.effect.pipeline.PointWarpEffect;
import app.image.effect.pipeline.SingleImageEffect;
import app.image.effect.pipeline.TwoImageBlendEffect;

import com.calvinia.muscle.editor.render.preview.ImageRenderer;

public class EffectGroup extends ImageRenderer {
    private PointWarpEffect warpEffect;
    private TwoImageBlendEffect blendEffect;
    private SingleImageEffect imageEffect;

    public PointWarpEffect getWarpEffect() {
        return this.warpEffect;
    }

    @Override
    public PointWarpEffect createFrontAdapter() {
        return this.warpEffect;
    }

    @Override
    public SingleImageEffect createBackAdapter() {
        return this.imageEffect;
    }

    public TwoImageBlendEffect getBlendEffect() {
        return this.blendEffect;
    }

    public SingleImageEffect getImageEffect() {
        return this.imageEffect;
    }

    @Override
    protected void onInitAdapters() {
        SingleImageEffect singleImageEffect = new SingleImageEffect(this.pipelineContext);
        this.imageEffect = singleImageEffect;
        addAdapter(singleImageEffect);
        TwoImageBlendEffect twoImageBlendEffect = new TwoImageBlendEffect(this.pipelineContext);
        this.blendEffect = twoImageBlendEffect;
        addAdapter(twoImageBlendEffect);
        PointWarpEffect pointWarpEffect = new PointWarpEffect(this.pipelineContext);
        this.warpEffect = pointWarpEffect;
        addAdapter(pointWarpEffect);
    }

    @Override
    public void setMatrix(float[] points) {
        PointWarpEffect pointWarpEffect = this.warpEffect;
        if (pointWarpEffect != null) {
            pointWarpEffect.setPoints(points);
        }
    }

    @Override
    public void setOriginalBitmap(Bitmap bitmap) {
        SingleImageEffect singleImageEffect = this.imageEffect;
        if (singleImageEffect != null) {
            singleImageEffect.setBaseBitmap(bitmap);
        }
    }

    @Override
    public void setPreviewBitmap(Bitmap bitmap) {
        SingleImageEffect singleImageEffect = this.imageEffect;
        if (singleImageEffect != null) {
            singleImageEffect.setPreviewBitmap(bitmap);
        }
    }

    @Override
    public void setShowOriginal(boolean showOriginal) {
        SingleImageEffect singleImageEffect = this.imageEffect;
        if (singleImageEffect != null) {
            singleImageEffect.setShowOriginal(showOriginal);
        }
    }
}
