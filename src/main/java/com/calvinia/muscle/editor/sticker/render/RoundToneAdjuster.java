/*
 * Applies a round's body tone adjustments to a texture as a fixed sequence of GPU passes, each
 * enabled by one entry in the round's toneProgress map. process reads RoundToneInfo from
 * RoundPool. For every key whose value differs from its neutral default, it renders the current
 * texture through one filter into a new texture and releases the previous one, so each step holds
 * only the texture it is working on. Most keys are neutral at 0.5, and keys 1700 and 1705 are
 * neutral at 0.0. setRoundIndex queues a task that creates the filters before it sets roundIndex,
 * and release destroys them through releaseFilters.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.gl.GlUtils;

import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundToneInfo;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.render.effect.lumbar.LumbarTone;
import com.calvinia.muscle.editor.render.effect.tone.ArmTone;
import com.calvinia.muscle.editor.render.effect.tone.BodyTone;
import com.calvinia.muscle.editor.render.effect.tone.BrightnessFilter;
import com.calvinia.muscle.editor.render.effect.tone.BustTone;
import com.calvinia.muscle.editor.render.effect.tone.ButtTone;
import com.calvinia.muscle.editor.render.effect.tone.CalfTone;
import com.calvinia.muscle.editor.render.effect.tone.ChestTone;
import com.calvinia.muscle.editor.render.effect.tone.ContrastFilter;
import com.calvinia.muscle.editor.render.effect.tone.FaceTone;
import com.calvinia.muscle.editor.render.effect.tone.LegTone;
import com.calvinia.muscle.editor.render.effect.tone.NeckTone;
import com.calvinia.muscle.editor.render.effect.tone.ShoulderTone;
import com.calvinia.muscle.editor.render.effect.tone.WaistTone;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;

import java.util.concurrent.ConcurrentHashMap;

public class RoundToneAdjuster extends FboAdapter {

    private ChestTone chestTone;

    /**
     * A ContrastFilter, driven by key 1602.
     */
    private ContrastFilter hipTone;

    /**
     * A BrightnessFilter, driven by key 1601.
     */
    private BrightnessFilter thighTone;

    private CalfTone calfTone;

    private BodyTone bodyTone;

    private ButtTone buttTone;

    private WaistTone waistTone;

    /**
     * Rendered once per shoulder key, 1606 and 1607, with the other channel held at 0.5.
     */
    private ShoulderTone shoulderTone;

    /**
     * Rendered once for the two neck keys together, 1609 on channel 1 and 1702 on channel 0.
     */
    private NeckTone neckTone;

    private BustTone bustTone;

    /**
     * Used by key 1604 when its value is below 0.5, in several passes.
     */
    private LegTone legTone;

    private FaceTone faceTone;

    /**
     * Drawn under key 1603 with the mask that lumbarTone produces.
     */
    private ArmTone armTone;

    private LumbarTone lumbarTone;

    private BodyShaper shapeEffect;

    private RenderPipeline renderer;
    /**
     * Stays -1 until setRoundIndex's task runs; while it is negative, process returns its input.
     */
    private int roundIndex = -1;
    private GLTexture outputA;
    private GLTexture outputB;

    public RoundToneAdjuster(PipelineContext context) {
        super(context);
    }

    /**
     * Each filter is constructed only when missing, so repeated setRoundIndex calls keep the
     * existing instances, while renderer is taken again from the pipeline context on every call.
     */
    private void initFilters() {
        if (shapeEffect == null) {
            shapeEffect = new BodyShaper();
        }

        if (chestTone == null) {
            chestTone = new ChestTone();
        }
        if (hipTone == null) {
            hipTone = new ContrastFilter();
        }
        if (thighTone == null) {
            thighTone = new BrightnessFilter();
        }
        if (calfTone == null) {
            calfTone = new CalfTone();
        }
        if (waistTone == null) {
            waistTone = new WaistTone();
        }
        if (shoulderTone == null) {
            shoulderTone = new ShoulderTone();
        }
        if (neckTone == null) {
            neckTone = new NeckTone();
        }
        if (bustTone == null) {
            bustTone = new BustTone();
        }
        if (faceTone == null) {
            faceTone = new FaceTone();
        }
        if (armTone == null) {
            armTone = new ArmTone();
        }
        if (lumbarTone == null) {
            lumbarTone = new LumbarTone();
        }
        if(legTone == null) {
            legTone = new LegTone();
        }
        if (buttTone == null) {
            buttTone = new ButtTone();
        }
        if (bodyTone == null) {
            bodyTone = new BodyTone();
        }

        renderer = pipelineContext.getFboManager();
    }

    /**
     * True when value lies more than 1e-5 from defaultValue. With a default of 0.5, a value of 0.5
     * gives false and 0.6 gives true, so a neutral setting adds no pass.
     */
    private boolean isSignificant(float value, float defaultValue){
        return Math.abs(value - defaultValue) > 1e-5f;
    }

    /**
     * Destroys every filter, releases outputA and outputB if set, then releases every texture the
     * renderer manages. Each field is nulled, so a later initFilters builds fresh instances.
     */
    private void releaseFilters() {
        if (chestTone != null) {
            chestTone.destroy();
            chestTone = null;
        }
        if (hipTone != null) {
            hipTone.destroy();
            hipTone = null;
        }
        if (thighTone != null) {
            thighTone.destroy();
            thighTone = null;
        }
        if (calfTone != null) {
            calfTone.destroy();
            calfTone = null;
        }
        if (waistTone != null) {
            waistTone.destroy();
            waistTone = null;
        }
        if (shoulderTone != null) {
            shoulderTone.destroy();
            shoulderTone = null;
        }
        if (neckTone != null) {
            neckTone.destroy();
            neckTone = null;
        }
        if (bustTone != null) {
            bustTone.destroy();
            bustTone = null;
        }

        if (faceTone != null) {
            faceTone.destroy();
            faceTone = null;
        }

        if (armTone != null) {
            armTone.destroy();
            armTone = null;
        }

        if (lumbarTone != null) {
            lumbarTone.release();
            lumbarTone = null;
        }

        if (legTone != null) {
            legTone.destroy();
            legTone = null;
        }
        if (buttTone != null){
            buttTone.destroy();
            buttTone = null;
        }

        if (bodyTone != null){
            bodyTone.destroy();
            bodyTone = null;
        }

        if(outputA != null){
            outputA.release();
            outputA = null;
        }
        if(outputB != null){
            outputB.release();
            outputB = null;
        }

        if (renderer != null) {
            renderer.releaseAll();
            renderer = null;
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int inWidth, int inHeight) {

        // 调整美型滤镜输入纹理的引用计数，方便在下面的滤镜逻辑中统一操作
        texture.retain();

        // With no round selected, the retained input goes back, so the caller still receives one
        // owned reference.
        if (roundIndex < 0) {
            return texture;
        }
        // A round with no tone info passes through the same way.
        RoundToneInfo roundToneInfo = RoundPool.getInstance().getRoundToneInfo(roundIndex);
        if (roundToneInfo == null) {
            return texture;
        }

        // A missing key yields null and skips that pass.
        ConcurrentHashMap<Integer, Float> toneProgress = roundToneInfo.getToneProgress();

        // Each block below follows one pattern. It sets the filter's intensity, renders the
        // current texture into a new texture bound as the target, unbinds, releases the consumed
        // texture and continues with the output. The order of the blocks is the order in which the
        // effects stack.
        Float progress = toneProgress.get(1701);
        if (progress != null && isSignificant(progress, 0.5f)) {
            chestTone.setIntensity(progress);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            chestTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        progress = toneProgress.get(1602);
        if (progress != null && isSignificant(progress, 0.5f)) {
            hipTone.setIntensity(progress);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            hipTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        progress = toneProgress.get(1601);
        if (progress != null && isSignificant(progress, 0.5f)) {
            thighTone.setIntensity(progress);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            thighTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        // Unlike the keys around it, 1700 is neutral at 0.0, and calfTone also takes the output
        // size.
        progress = toneProgress.get(1700);
        if (progress != null && isSignificant(progress, 0.0f)) {
            calfTone.setIntensity(progress);
            calfTone.setSize(inWidth, inHeight);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            calfTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        progress = toneProgress.get(1706);
        if(progress != null && isSignificant(progress, 0.5f)) {
            buttTone.setIntensity(progress);
            buttTone.setSize(inWidth, inHeight);
            // buttTone.apply creates and returns its output through the renderer itself, so no
            // target is bound here, but the consumed input must still be released.
            GLTexture output = buttTone.apply(renderer, texture.getTextureId(), GlUtils.VERTEX_BUFFER, GlUtils.TEXTURE_BUFFER);
            texture.release();
            texture = output;
        }
        progress = toneProgress.get(1605);
        if (progress != null && isSignificant(progress, 0.5f)) {
            waistTone.setIntensity(progress);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            waistTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        // Key 1606 drives channel 0 with channel 1 held at 0.5, and key 1607 does the reverse.
        // When both are set, the filter runs twice and the second pass works on the first one's
        // result.
        progress = toneProgress.get(1606);
        if (progress != null && isSignificant(progress, 0.5f)) {
            shoulderTone.setIntensity(0, progress);
            shoulderTone.setIntensity(1, 0.5f);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            shoulderTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        progress = toneProgress.get(1607);
        if (progress != null && isSignificant(progress, 0.5f)) {
            shoulderTone.setIntensity(0, 0.5f);
            shoulderTone.setIntensity(1, progress);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            shoulderTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        // Both neck keys share one pass. Each channel takes its key's value, or 0.5 when the key
        // is missing or neutral, and the pass runs if either key is significant. With 1609 at 0.7
        // and 1702 missing, channel 1 gets 0.7 and channel 0 gets 0.5.
        Float neck1 = toneProgress.get(1609);
        Float neck2 = toneProgress.get(1702);
        boolean hasNeck1 = neck1 != null && isSignificant(neck1, 0.5f);
        boolean hasNeck2 = neck2 != null && isSignificant(neck2, 0.5f);
        if (hasNeck1) {
            neckTone.setIntensity(1, neck1);
        } else {
            neckTone.setIntensity(1, 0.5f);
        }
        if (hasNeck2) {
            neckTone.setIntensity(0, neck2);
        } else {
            neckTone.setIntensity(0, 0.5f);
        }
        if (hasNeck1 || hasNeck2) {
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            neckTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }

        progress = toneProgress.get(1604);
        if (progress != null && isSignificant(progress, 0.5f)) {
            // Above 0.5 the value goes to bustTone; below 0.5 the legTone branch runs instead.
            if (progress > 0.5f) {
                bustTone.setIntensity(progress);
                bustTone.setSize(inWidth, inHeight);
                GLTexture output = renderer.createTexture(inWidth, inHeight);
                renderer.bindTarget(output);
                bustTone.render(texture.getTextureId());
                renderer.unbindFramebuffer();
                texture.release();
                texture = output;
            }else{
                legTone.setSize(inWidth, inHeight);
                // Strength grows as progress falls below 0.5. A progress of 0.25 gives (0.5 -
                // 0.25) * 1.6 = 0.4, and a progress of 0 gives 0.8.
                legTone.setStrength((0.5f - progress)*1.6f);
                int passCount = (int) legTone.getPassCount();
                // The loop renders passCount + 1 times with pass indices 0 through passCount, and
                // each pass reads the previous pass's output.
                for(int i = 0; i< passCount + 1; i++) {
                    legTone.setPass(Math.min(i, passCount));
                    GLTexture output = renderer.createTexture(inWidth, inHeight);
                    renderer.bindTarget(output);
                    legTone.render(texture.getTextureId());
                    renderer.unbindFramebuffer();
                    texture.release();
                    texture = output;
                }
            }
        }

        progress = toneProgress.get(1600);
        if (progress != null && isSignificant(progress, 0.5f)) {
            faceTone.setIntensity(progress);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            faceTone.render(texture.getTextureId());
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }
        progress = toneProgress.get(1603);

        if (progress != null && isSignificant(progress, 0.5f)) {
            lumbarTone.setSize(inWidth, inHeight);
            // renderMask builds a mask from the current texture and returns its texture id.
            // armTone then uses that id as the mask while drawing the same texture into a new
            // output.
            int finalOut = lumbarTone.renderMask(texture.getTextureId(), GlUtils.VERTEX_BUFFER, GlUtils.TEXTURE_BUFFER);
            armTone.setIntensity(progress);
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            armTone.renderWithMask(texture.getTextureId(), finalOut, GlUtils.VERTEX_BUFFER, GlUtils.TEXTURE_BUFFER);
            renderer.unbindFramebuffer();
            texture.release();
            texture = output;
        }
        progress = toneProgress.get(1705);
        // Key 1705, like 1700, is neutral at 0.0, and bodyTone.apply returns its own output
        // texture in the same way as buttTone.
        if (progress != null && isSignificant(progress, 0.0f)) {
            bodyTone.setIntensity(progress);
            bodyTone.setSize(inWidth, inHeight);
            GLTexture output = bodyTone.apply(renderer, texture.getTextureId(), GlUtils.VERTEX_BUFFER, GlUtils.TEXTURE_BUFFER);
            texture.release();
            texture = output;
        }

        return texture;
    }

    @Override
    public void release() {
        // The superclass is released first, then every filter and the renderer's textures.
        super.release();
        releaseFilters();
    }

    public void setEnabled(boolean value){

    }

    public void setRoundIndex(int roundIndex) {
        queueTaskFirst(() -> {
            // Filters are created inside the queued task before roundIndex changes, so process,
            // which returns early while the index is negative, never runs without filters.
            initFilters();
            this.roundIndex = roundIndex;
        });
    }
}
