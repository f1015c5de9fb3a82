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
    private GLTexture maskImage;
    private final RenderPipeline renderer;
    private final BodyShaper resizer;
    private boolean useMask;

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

    private void releaseMask() {
        GLTexture mask = this.maskImage;
        if (mask != null) {
            mask.release();
            this.maskImage = null;
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        GLTexture output;
        GLTexture mask = this.maskImage;
        if (mask == null || this.useMask) {
            output = this.baseImage;
            output.retain();
        } else {
            mask.retain();
            output = this.maskImage;
        }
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
        releaseMask();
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

    public void setMaskBitmap(Bitmap bitmap) {
        releaseMask();
        if (bitmap != null && !bitmap.isRecycled()) {
            this.maskImage = new GLTexture(bitmap);
            bitmap.recycle();
        }
    }

    public void setUseMask(boolean useMask) {
        this.useMask = useMask;
    }
}
