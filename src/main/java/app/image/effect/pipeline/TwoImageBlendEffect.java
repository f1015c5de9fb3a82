/*
 * Blends an adjusted source image over the incoming texture through a mask, using one ImageFilter
 * shader. In process, the source is resized to the output size and may be run through BlurFilter
 * with params.offsetX. It may then be mixed with a downscaled blur through ArmTone using
 * params.offsetY. blendAll draws input, adjusted source and mask into a new texture. Without both
 * images the input passes through with one extra reference. setImages uploads and recycles both
 * bitmaps, and release frees every renderer and texture.
 */
package app.image.effect.pipeline;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;

import app.image.effect.math.Vector2;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.ImageFilter;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.render.effect.tone.ArmTone;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.MathUtils;

public class TwoImageBlendEffect extends FboAdapter {
    private final BlurFilter filterRenderer;
    private final ImageFilter pipeline;
    private final RenderPipeline renderer;
    private final ArmTone transformRenderer;
    private final BlurFilter colorRenderer;
    private final BodyShaper glRenderer;
    private Vector2 params;
    private GLTexture maskImage;
    private GLTexture sourceImage;

    public TwoImageBlendEffect(PipelineContext pipelineContext) {
        super(pipelineContext);
        this.renderer = pipelineContext.getFboManager();
        this.glRenderer = new BodyShaper();
        this.filterRenderer = new BlurFilter();
        this.transformRenderer = new ArmTone();
        this.colorRenderer = new BlurFilter();
        this.pipeline = new ImageFilter("a105fefe5d46b9dffa3971775541df7f", "15450d984cae27786d91487b1435afa4");
    }

    private GLTexture blendAll(GLTexture... textures) {
        // Output matches the first texture's size. The listener binds textures in argument order,
        // so the shader gets input, adjusted source and mask in the order process passes them.
        GLTexture output = this.renderer.createTexture(textures[0].getWidth(), textures[0].getHeight());
        this.renderer.bindTarget(output);
        this.pipeline.setListener(filter -> filter.bindTextures(textures));
        this.pipeline.draw();
        this.renderer.unbindFramebuffer();
        return output;
    }

    private GLTexture blurTwoPass(GLTexture texture, int width, int height, float radius) {
        // Separable blur: a vertical pass into temp, then a horizontal pass into output. The
        // radius becomes texture-coordinate steps, such as 1/480 for a 480-high target. The caller
        // owns the result.
        GLTexture temp = this.renderer.createTexture(width, height);
        GLTexture output = this.renderer.createTexture(width, height);
        this.renderer.bindTarget(temp);
        this.colorRenderer.apply(texture.getTextureId(), 0.0f, radius / height);
        this.renderer.unbindFramebuffer();
        this.renderer.bindTarget(output);
        this.colorRenderer.apply(temp.getTextureId(), radius / width, 0.0f);
        this.renderer.unbindFramebuffer();
        this.renderer.recycleTexture(temp);
        return output;
    }

    private GLTexture applyParams(GLTexture texture, int width, int height, Vector2 effectParams) {
        // The upfront retain gives every path one reference to release, even when no step replaces
        // the texture. Each later step releases the texture it replaces.
        texture.retain();
        if (texture.getWidth() != width || texture.getHeight() != height) {
            GLTexture resized = this.renderer.createTexture(width, height);
            this.renderer.bindTarget(resized);
            this.glRenderer.draw(texture.getTextureId(), null, null);
            this.renderer.unbindFramebuffer();
            texture.release();
            texture = resized;
        }
        if (effectParams != null) {
            if (MathUtils.isNonZero(effectParams.offsetX)) {
                this.filterRenderer.setPipeline(this.renderer);
                GLTexture filtered = this.filterRenderer.apply(texture, width, height, effectParams.offsetX, 0.0f);
                texture.release();
                texture = filtered;
            }
            if (MathUtils.isNonZero(effectParams.offsetY)) {
                // offsetY is halved here and mapped again in applyBlurBlend, so 1.0 becomes
                // intensity 0.75 and -1.0 becomes 0.25.
                GLTexture blended = applyBlurBlend(texture, effectParams.offsetY * 0.5f);
                texture.release();
                texture = blended;
            }
        }
        return texture;
    }

    private GLTexture applyBlurBlend(GLTexture texture, float intensity) {
        // The blur runs at 60% size with radius 1, so 1000x800 becomes 600x480, and ArmTone mixes
        // it with the full-size original.
        GLTexture blurred = blurTwoPass(texture, (int) (texture.getWidth() * 0.6f), (int) (texture.getHeight() * 0.6f), 1.0f);
        GLTexture output = this.renderer.createTexture(texture.getWidth(), texture.getHeight());
        this.renderer.bindTarget(output);
        this.transformRenderer.setIntensity((intensity / 2.0f) + 0.5f);
        this.transformRenderer.apply(texture.getTextureId(), blurred.getTextureId(), GlUtils.VERTEX_COORDS, GlUtils.TEXTURE_COORDS);
        this.renderer.unbindFramebuffer();
        blurred.release();
        return output;
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        if (this.sourceImage != null && this.maskImage != null) {
            GLTexture adjusted = applyParams(this.sourceImage, width, height, this.params);
            // The mask is used at its uploaded size; only the source is resized to width by
            // height.
            GLTexture blended = blendAll(texture, adjusted, this.maskImage);
            adjusted.release();
            return blended;
        }
        texture.retain();
        return texture;
    }

    @Override
    public void release() {
        super.release();
        this.glRenderer.release();
        this.filterRenderer.release();
        this.transformRenderer.release();
        this.colorRenderer.release();
        // The shader program is destroyed, and both images are released and nulled so a second
        // release does not free them again.
        this.pipeline.destroy();
        GLTexture source = this.sourceImage;
        if (source != null) {
            source.release();
            this.sourceImage = null;
        }
        GLTexture mask = this.maskImage;
        if (mask != null) {
            mask.release();
            this.maskImage = null;
        }
    }

    public void setImages(Bitmap bitmap, Bitmap bitmap2) {
        // If either bitmap is invalid, nothing is uploaded and the earlier images stay in use.
        if (!BitmapUtils.isValidBitmap(bitmap) || !BitmapUtils.isValidBitmap(bitmap2)) {
            DebugAssert.checkConditionWithMessage(false, "?");
            return;
        }
        this.sourceImage = new GLTexture(bitmap);
        this.maskImage = new GLTexture(bitmap2);
        BitmapUtils.recycleBitmap(bitmap);
        BitmapUtils.recycleBitmap(bitmap2);
    }

    public void setParams(Vector2 params) {
        // Stores the caller's instance without copying, so later changes to its offsets affect the
        // next process call.
        this.params = params;
    }
}
