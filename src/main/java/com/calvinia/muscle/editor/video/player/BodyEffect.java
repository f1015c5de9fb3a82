// Stand-in for the video engine's effect host: keeps the settings the panels give it (filters, tone, touch state,
// display size); it renders nothing.
package com.calvinia.muscle.editor.video.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import com.calvinia.muscle.editor.beauty.PreviewEffect;
import com.calvinia.muscle.editor.beauty.PreviewReadback;
import com.calvinia.muscle.editor.model.ToneEditInfo;

// Stand-in for the video engine's effect chain (GL filters over the decoded frame): it keeps the state the editor sets
// and renders nothing (no GL here).
public class BodyEffect {

    /**
     * Holds the view transform matrix and a bounds array; setDisplayRect replaces bounds with the
     * same array as displayRect, so the two share one int[4] until the next call.
     */
    public static class TransformFilter {
        public final Matrix matrix = new Matrix();
        /**
         * Order is view width, view height, frame width, frame height once it is shared with
         * displayRect; it starts as four zeros.
         */
        public int[] bounds = new int[4];

        public int[] getBounds() {
            return bounds;
        }

        /**
         * setMatrix and updateMatrix both copy m's values into the final matrix, so later changes
         * to m don't reach it.
         */
        public void setMatrix(Matrix m) {
            matrix.set(m);
        }

        public void updateMatrix(Matrix m) {
            matrix.set(m);
        }
    }

    /**
     * Keeps the crop rect by reference; a null rect is stored as is.
     */
    public static class CropFilter {
        public RectF cropRect;

        public void setCropRect(RectF rect) {
            cropRect = rect;
        }
    }

    public static class ToneFilter {
        public boolean showOriginal;
        public ToneEditInfo toneEditInfo;

        public void setShowOriginal(boolean show) {
            showOriginal = show;
        }

        public void setToneEditInfo(ToneEditInfo info) {
            toneEditInfo = info;
        }
    }

    /**
     * Records the LUT and blend-image settings; each setter only stores the values, with no range
     * check on intensity or mode.
     */
    public static class FilterRender {
        public String lutPath;
        public float lutIntensity;
        public String blendImage;
        public int blendMode;
        public float blendIntensity;
        public boolean bypass;

        public void setLut(String path, float intensity) {
            lutPath = path;
            lutIntensity = intensity;
        }

        public void setLutIntensity(float intensity) {
            lutIntensity = intensity;
        }

        public void setBlendImage(String path, int mode, float intensity) {
            blendImage = path;
            blendMode = mode;
            blendIntensity = intensity;
        }

        public void setBlendIntensity(float intensity) {
            blendIntensity = intensity;
        }

        public void setBypass(boolean bypass) {
            this.bypass = bypass;
        }
    }

    /**
     * Display flags set by the panels; effectEnabled and hasEdit together decide bodyNeed's answer
     * in Need.
     */
    public static class Renderer {
        public boolean effectEnabled = true;
        public boolean showOriginal;
        public boolean adjusted;
        public boolean hasEdit;
        public boolean touching;
        public int selectedBody;

        public void setSelectedBody(int body) {
            selectedBody = body;
        }

        public void setEffectEnabled(boolean enabled) {
            effectEnabled = enabled;
        }

        public void setShowOriginal(boolean show) {
            showOriginal = show;
        }

        public void setAdjusted(boolean adjusted) {
            this.adjusted = adjusted;
        }

        public void setHasEdit(boolean hasEdit) {
            this.hasEdit = hasEdit;
        }

        public void setTouching(boolean touching) {
            this.touching = touching;
        }
    }

    /**
     * An on/off flag for one effect, enabled by default; three of them exist below, and
     * skinRenderer also drives segmentNeed.
     */
    public static class Switch {
        public boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class GestureLayer {
        public boolean hasEffect;
        public boolean touchDown;

        public void setHasEffect(boolean hasEffect) {
            this.hasEffect = hasEffect;
        }

        public void setTouchDown(boolean touchDown) {
            this.touchDown = touchDown;
        }
    }

    /**
     * An inner (non-static) class, so it reads the outer displayRect at call time and sees any
     * replacement made by setDisplayRect.
     */
    public class ColorSampler {
        public void sample(Point point, PreviewEffect.Callback callback) {
            // Ignores point and always reports FRAME_COLOR through PreviewReadback.color.
            PreviewReadback.color(callback, FRAME_COLOR);
        }

        /**
         * Returns the live array, so a caller can change the stored display rect through it.
         */
        public int[] getImageRect() {
            return displayRect;
        }
    }

    public class DisplayInfo {
        public int[] getRect() {
            return displayRect;
        }
    }

    public class RenderView {
        public Size getRenderSize() {
            // Builds the size from the frame width and height at indexes 2 and 3; before
            // setDisplayRect both are 0.
            return new Size(displayRect[2], displayRect[3]);
        }
    }

    public class ReadEffect {
        public void requestRead(Rect rect, PreviewEffect.Callback callback) {
            // Ignores rect and hands a new black bitmap of the current frame size to
            // PreviewReadback.bitmap.
            PreviewReadback.bitmap(callback, readFrame());
        }
    }

    // which detection data the active effects need
    public class Need {
        /**
         * A null target means the answer comes from the renderer's flags instead of a switch.
         */
        private final Switch target;

        Need(Switch target) {
            this.target = target;
        }

        /**
         * With a switch, its enabled flag decides; without one, effects must be both enabled and
         * edited, so effectEnabled true with hasEdit false gives false. All four queries below
         * return this same value.
         */
        private boolean needed() {
            return target != null ? target.enabled : renderer.effectEnabled && renderer.hasEdit;
        }

        public boolean needsPose() {
            return needed();
        }

        public boolean needsBodyPose() {
            return needed();
        }

        public boolean usesPose() {
            return needed();
        }

        public boolean needsSegment() {
            return needed();
        }
    }

    public static class AudioConfig {
        public boolean audioEnabled = true;

        public void setAudioEnabled(boolean enabled) {
            audioEnabled = enabled;
        }
    }

    /**
     * Each part is created once and returned by its getter, so all callers share the same
     * instances.
     */
    private final TransformFilter transformFilter = new TransformFilter();
    private final CropFilter cropFilter = new CropFilter();
    private final ToneFilter toneFilter = new ToneFilter();
    private final FilterRender filterRender = new FilterRender();
    private final Renderer renderer = new Renderer();
    private final Switch faceFilter = new Switch();
    private final Switch stereoFilter = new Switch();
    private final Switch skinRenderer = new Switch();
    private final GestureLayer gestureLayer = new GestureLayer();
    private final ColorSampler colorSampler = new ColorSampler();
    private final DisplayInfo displayInfo = new DisplayInfo();
    private final RenderView renderView = new RenderView();
    private final ReadEffect effect = new ReadEffect();
    private final AudioConfig audioConfig = new AudioConfig();
    /**
     * One Need serves the shape, slim, stretch and muscle getters, so they always agree.
     */
    private final Need bodyNeed = new Need(null);
    /**
     * Tied to skinRenderer, so segment needs follow that switch alone.
     */
    private final Need segmentNeed = new Need(skinRenderer);
    // view width, view height, frame width, frame height of the preview
    int[] displayRect = new int[4];
    /**
     * Set by setTouching here, separately from Renderer.touching and GestureLayer.touchDown, which
     * have their own setters.
     */
    public boolean touching;
    public boolean contrast;

    // the frame as it is shown: this stand-in draws none, so it reads back black
    private static final int FRAME_COLOR = Color.BLACK;

    /**
     * Allocates a new ARGB_8888 bitmap on each call, at least 1 x 1, so a zero frame size before
     * setDisplayRect does not make createBitmap throw.
     */
    private Bitmap readFrame() {
        Bitmap frame = Bitmap.createBitmap(Math.max(1, displayRect[2]), Math.max(1, displayRect[3]),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        return frame;
    }

    /**
     * Replaces the array rather than filling it in, so arrays handed out earlier keep the old
     * values while the inner classes, which read the field, see the new ones.
     */
    public void setDisplayRect(int viewWidth, int viewHeight, int width, int height) {
        displayRect = new int[]{viewWidth, viewHeight, width, height};
        // Shares the new array with the transform filter so that both report the same bounds.
        transformFilter.bounds = displayRect;
    }

    public TransformFilter getTransformFilter() {
        return transformFilter;
    }

    public CropFilter getCropFilter() {
        return cropFilter;
    }

    public ToneFilter getToneFilter() {
        return toneFilter;
    }

    public FilterRender getFilterRender() {
        return filterRender;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public Switch getFaceFilter() {
        return faceFilter;
    }

    public Switch getStereoFilter() {
        return stereoFilter;
    }

    public Switch getSkinRenderer() {
        return skinRenderer;
    }

    public GestureLayer getGestureLayer() {
        return gestureLayer;
    }

    public ColorSampler getColorSampler() {
        return colorSampler;
    }

    public DisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    public RenderView getRenderView() {
        return renderView;
    }

    public ReadEffect getEffect() {
        return effect;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public Need getShapeEffect() {
        return bodyNeed;
    }

    public Need getSlimEffect() {
        return bodyNeed;
    }

    public Need getStretchEffect() {
        return bodyNeed;
    }

    public Need getMuscleEffect() {
        return bodyNeed;
    }

    public Need getSegmentEffect() {
        return segmentNeed;
    }

    /**
     * Face detection is needed while either the face switch or the stereo switch is on; both start
     * on, so this stays true until both are turned off.
     */
    public boolean needsFaceDetection() {
        return faceFilter.enabled || stereoFilter.enabled;
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }

    public void setContrast(boolean contrast) {
        this.contrast = contrast;
    }
}
