/*
 * Source stage that ignores its input texture and outputs the base or the preview image as a GL
 * texture. The preview is used when present unless showOriginal is set; otherwise the base is
 * used. Both setters upload the bitmap and then recycle it, so callers give up the bitmap.
 */
package app.image.effect.pipeline;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.util.DebugAssert;

public class SingleImageEffect extends FboAdapter {
    private GLTexture baseImage;
    private GLTexture previewImage;
    private final RenderPipeline renderer;
    private final BodyShaper resizer;
    private boolean showOriginal;

    public SingleImageEffect(PipelineContext pipelineContext) {
        super(pipelineContext);
        this.renderer = pipelineContext.getFboManager();
        this.resizer = new BodyShaper();
    }

    private void releaseBase() {
        GLTexture base = this.baseImage;
        if (base != null) {
            base.release();
            this.baseImage = null;
        }
    }

    private void releasePreview() {
        GLTexture preview = this.previewImage;
        if (preview != null) {
            preview.release();
            this.previewImage = null;
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        GLTexture output;
        GLTexture preview = this.previewImage;
        // A base image must be set before process runs whenever no preview exists or showOriginal
        // is on.
        if (preview == null || this.showOriginal) {
            output = this.baseImage;
            output.retain();
        } else {
            preview.retain();
            output = this.previewImage;
        }
        // The retained image is copied into a new texture of the requested size and its extra
        // reference is dropped, so each path returns exactly one reference.
        if (output.getWidth() != width || output.getHeight() != height) {
            GLTexture resized = this.renderer.createTexture(width, height);
            this.renderer.bindTarget(resized);
            this.resizer.draw(output.getTextureId(), null, null);
            this.renderer.unbindFramebuffer();
            output.release();
            output = resized;
        }
        return output;
    }

    @Override
    public void release() {
        super.release();
        releaseBase();
        releasePreview();
    }

    public void setBaseBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            DebugAssert.checkCondition(false);
            return;
        }
        releaseBase();
        this.baseImage = new GLTexture(bitmap);
        bitmap.recycle();
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        // A null or recycled bitmap just clears the preview, which makes process fall back to the
        // base image.
        releasePreview();
        if (bitmap != null && !bitmap.isRecycled()) {
            this.previewImage = new GLTexture(bitmap);
            bitmap.recycle();
        }
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }
}
