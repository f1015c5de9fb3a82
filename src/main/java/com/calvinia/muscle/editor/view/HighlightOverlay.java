/*
 * Dims the screen or a container and cuts see-through holes for a list of targets. onDraw fills an
 * offscreen layer with overlayColor and then draws each target with a DST_OUT paint, which clears
 * those areas. On a touch DOWN, handleTouch decides whether the touch is consumed, clicks a
 * target's view, or dismisses the overlay. The back key is swallowed while the overlay has focus.
 * Targets are built with HighlightBuilder or RectListBuilder. dismiss removes the overlay from the
 * same parent it was added to and clears the targets.
 */
package com.calvinia.muscle.editor.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class HighlightOverlay extends FrameLayout {
    private Activity activity;
    protected Paint paint;
    protected final List<HighlightTarget> targets = new ArrayList<>(5);
    /**
     * Black with alpha 0x90, so the content underneath stays partly visible.
     */
    protected int overlayColor = Color.parseColor("#90000000");


    private boolean shown = false;
    private boolean touchEnabled = true;

    private ValueAnimator animator;

    /**
     * Remembered so dismiss removes the overlay from the same parent that showInContainer used.
     */
    private int containerId = 0;
    private OnDismissListener dismissListener;

    private OnTouchFilter touchFilter;
    private OnTargetClickListener clickListener;

    public HighlightOverlay(Activity activity) {
        // -1 means no layout is inflated into the overlay.
        this(activity, -1);
    }

    public HighlightOverlay(Activity activity, int layout) {
        super(activity);
        this.activity = activity;
        init(activity, layout);

        // The overlay must be focusable to receive keys through keyListener.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(keyListener);
    }

    protected boolean hitTarget(HighlightTarget target, float touchX, float touchY) {
        // Circle targets store their centre, so x and y are moved to the top-left corner of the
        // bounding box.
        final float x = target.shape == ShapeType.Circle ? target.x - target.width * .5f : target.x;
        final float y = target.shape == ShapeType.Circle ? target.y - target.height * .5f : target.y;

        // small targets get a larger touch area
        float expand = 0f;
        if (getWidth() > 0) {
            final float inWidth = target.width + target.height;
            // A target whose width plus height is under 10% of the overlay width gets half that
            // sum added on every side. Example: a 40x40 target in a 1080 px overlay has 80/1080 ≈
            // 0.074, so expand is 40 and the touch box becomes 120x120.
            if ((inWidth / (float) getWidth()) < .1f) {
                expand = inWidth * .5f;
            }
        }

        final float inLeft = x - expand;
        final float inTop = y - expand;
        final float inRight = inLeft + target.width + expand * 2;
        final float inBottom = inTop + target.height + expand * 2;
        return inLeft <= touchX && inRight >= touchX
                && inTop <= touchY && inBottom >= touchY;
    }

    /**
     * The result becomes onTouchEvent's return value. A touch outside every target returns true
     * and is blocked. The first non-ignored target hit returns false unless it clicked and
     * dismissed, or the filter asked for a dismiss; with false the overlay takes no further events
     * of that gesture.
     */
    private boolean handleTouch(MotionEvent event) {
        if (targets == null) {
            return false;
        }

        for (HighlightTarget target : targets) {
            if (hitTarget(target, event.getX(), event.getY())
                    && !target.ignoreTouch) {
                if (target.view != null && target.performClick) {
                    target.view.callOnClick();
                    if (clickListener != null) {
                        clickListener.onTargetClick(target.view);
                    }
                    if (target.dismissOnTap) {
                        dismiss();
                        return true;
                    }
                }
                if (touchFilter != null) {
                    // The filter gets raw screen coordinates, and a true result dismisses the
                    // overlay.
                    if (touchFilter.onTouch(event.getRawX(), event.getRawY())) {
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        }

        return true;
    }

    private void clearTargets() {
        if (targets != null) {
            targets.clear();
        }
    }

    private void init(Context context, int layout) {
        if (layout != -1) {
            LayoutInflater.from(context).inflate(layout, this);
        }
        // With DST_OUT, each opaque shape drawn with this paint erases the overlay colour under
        // it, so the fill colour itself never shows.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // A ViewGroup skips onDraw by default; this enables it. Being clickable lets the overlay
        // receive touches.
        setWillNotDraw(false);
        setClickable(true);
    }

    private final OnKeyListener keyListener = (v, keyCode, event) -> {
        // Back presses are consumed for both key actions, so while focused the overlay can only be
        // closed by dismiss.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    };

    /**
     * Circle targets hold the centre in x and y and the diameter in width and height.
     */
    private static void setCircleTarget(PointF circle, float diameter, HighlightTarget target) {
        target.x = circle.x;
        target.y = circle.y;
        target.width = diameter;
        target.height = diameter;
    }

    private static void setRectTarget(RectF rect, HighlightTarget target) {
        target.x = rect.left;
        target.y = rect.top;
        target.width = rect.width();
        target.height = rect.height();
    }

    private static void setViewTarget(View view, ShapeType shape, HighlightTarget target, int offsetY) {
        final int[] position = new int[2];
        view.getLocationOnScreen(position);
        // offsetY shifts the view's screen position vertically before the target is placed.
        position[1] += offsetY;
        switch (shape) {
            case Rectangle:
            case Oval:
                target.x = position[0];
                target.y = position[1];
                target.width = view.getWidth();
                target.height = view.getHeight();
                break;
            case Circle:
                // A circle covers the view's larger side, centred on the view.
                target.width = target.height = Math.max(view.getWidth(), view.getHeight());
                target.x = position[0] + view.getWidth() * .5f;
                target.y = position[1] + view.getHeight() * .5f;
                break;
        }
    }

    public HighlightOverlay addTarget(HighlightTarget target) {
        targets.add(target);
        return this;
    }

    public HighlightOverlay addTargets(List<HighlightTarget> targets) {
        this.targets.addAll(targets);
        return this;
    }

    public HighlightOverlay show() {
        return showInContainer(0);
    }

    /**
     * @param containerId 容器的id，如果传入0，则添加到Window的DecorView中
     */
    public HighlightOverlay showInContainer(int containerId) {
        this.containerId = containerId;
        ViewGroup parent;
        if (containerId != 0) {
            parent = activity.findViewById(containerId);
        } else {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        }
        // MATCH_PARENT makes the overlay cover the whole parent.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shown = true;
        // Focus is needed so keyListener receives the back key.
        requestFocus();
        return this;
    }

    public void cancelAnimator() {
        // Listeners are removed as well as cancelling, so the dropped animator holds no callbacks.
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
        }
    }

    public void dismiss() {
        shown = false;
        ViewGroup parent;
        // The parent is resolved the same way as in showInContainer. Clearing the targets means a
        // reshown overlay needs new targets.
        if (containerId != 0) {
            parent = activity.findViewById(containerId);
        } else {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        }
        parent.removeView(this);
        clearTargets();

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    protected int dpToPx(float dp) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * density + .5f);
    }

    protected final void drawTarget(Canvas canvas, HighlightTarget target, Paint effect) {
        effect = effect == null ? paint : effect;
        switch (target.shape) {
            case Rectangle: {
                // scale shrinks the rectangle about its centre: scale 0.8 gives en 0.1, so a 100
                // px wide target is inset 10 px on each side.
                final float en = (1f - target.scale) * .5f;
                final float inLeft = target.x + en * target.width;
                final float inTop = target.y + en * target.height;
                final float inRight = target.x + target.width - en * target.width;
                final float inBottom = target.y + target.height - en * target.height;

                // radii needs at least four entries, indexed top-left, top-right, bottom-left,
                // bottom-right. The whole shape is drawn with the largest radius. Each corner with
                // a smaller radius then gets a half-size round rect with its own radius, which
                // squares that corner off.
                if (target.radii != null) {
                    float maxRadius = target.radii[0];
                    for (float radius : target.radii) {
                        maxRadius = Math.max(maxRadius, radius);
                    }
                    canvas.drawRoundRect(inLeft, inTop,
                            inRight, inBottom,
                            maxRadius, maxRadius, effect);
                    final float halfW = target.width * .5f;
                    final float halfH = target.height * .5f;
                    if (target.radii[0] < maxRadius) {
                        canvas.drawRoundRect(inLeft, inTop,
                                inLeft + halfW, inTop + halfH,
                                target.radii[0], target.radii[0], effect);
                    }
                    if (target.radii[1] < maxRadius) {
                        canvas.drawRoundRect(inRight - halfW, inTop,
                                inRight, inTop + halfH,
                                target.radii[1], target.radii[1], effect);
                    }
                    if (target.radii[2] < maxRadius) {
                        canvas.drawRoundRect(inLeft, inBottom - halfH,
                                inLeft + halfW, inBottom,
                                target.radii[2], target.radii[2], effect);
                    }
                    if (target.radii[3] < maxRadius) {
                        canvas.drawRoundRect(inRight - halfW, inBottom - halfH,
                                inRight, inBottom,
                                target.radii[3], target.radii[3], effect);
                    }
                    return;
                }
                // Without radii, a non-negative cornerRadius is truncated to an int; otherwise the
                // radius is 10% of the width.
                float radius = target.cornerRadius >= 0 ? (int) target.cornerRadius : (int) (.1f * target.width);
                canvas.drawRoundRect(inLeft, inTop, inRight, inBottom, radius, radius, effect);
                break;
            }
            case Circle:
                // The circle's radius is half the diameter times scale; the oval below ignores
                // scale.
                canvas.drawCircle(target.x, target.y, target.width * .5f * target.scale, effect);
                break;
            case Oval:
                canvas.drawOval(new RectF(target.x, target.y, target.x + target.width,
                        target.y + target.height), effect);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (targets == null) {
            canvas.drawColor(overlayColor);
        } else {
            // The offscreen layer lets DST_OUT clear only the overlay colour, not what lies
            // beneath; restoreToCount composites the result.
            final int layerCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(overlayColor);
            for (HighlightTarget target : targets) {
                drawTarget(canvas, target, null);
            }
            canvas.restoreToCount(layerCount);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touchEnabled is false, nothing is consumed. Only a DOWN reaches handleTouch; other
        // actions are consumed.
        return touchEnabled && (event.getAction() != MotionEvent.ACTION_DOWN
                || (handleTouch(event))
        );
    }

    public boolean isShowing() {
        return shown;
    }

    public HighlightOverlay setDismissListener(OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    public HighlightOverlay setTouchFilter(OnTouchFilter filter) {
        this.touchFilter = filter;
        return this;
    }

    public enum ShapeType {
        Rectangle,
        Circle,
        Oval;
    }

    /**
     * For rectangle and oval shapes, x and y are the top-left corner; for a circle they are the
     * centre.
     */
    public static class HighlightTarget {
        public View view;
        public float x;
        public float y;
        public float width;
        public float height;
        public ShapeType shape = ShapeType.Rectangle;
        /**
         * 圆角半径
         *
         */
        public float cornerRadius = -1f;
        /**
         * Per-corner radii that replace cornerRadius when set.
         */
        public float[] radii;
        public float scale = 1f;
        /**
         * 点击目标时是否调用targetView的onclick事件
         */
        public boolean performClick = true;
        /**
         * Only applies when performClick is true and view is non-null.
         */
        public boolean dismissOnTap = true;
        /**
         * A target with this set is skipped in the touch loop, so touches on it are handled like
         * touches on the dimmed area.
         */
        public boolean ignoreTouch = false;
    }

    /**
     * Every setter modifies a single target, and build and attachTo hand out that same instance.
     */
    public static class HighlightBuilder {
        private final HighlightTarget target = new HighlightTarget();

        private int offsetY = 0;

        public HighlightBuilder setScale(float scale) {
            target.scale = scale;
            return this;
        }

        public HighlightBuilder setCornerRadius(float cornerRadius) {
            target.cornerRadius = cornerRadius;
            return this;
        }

        public HighlightBuilder setDismissOnTap(boolean dismissOnTap) {
            target.dismissOnTap = dismissOnTap;
            return this;
        }

        public HighlightBuilder setIgnoreTouch(boolean ignoreTouch) {
            target.ignoreTouch = ignoreTouch;
            return this;
        }

        public HighlightTarget build() {
            return target;
        }

        /**
         * A null view leaves the target unchanged. The shape is set first because setViewTarget
         * places the target differently per shape.
         */
        public HighlightBuilder view(View view, ShapeType shape) {
            if (view == null) {
                return this;
            }
            this.target.shape = shape;
            target.view = view;
            setViewTarget(view, shape, target, offsetY);
            return this;
        }

        public HighlightBuilder rect(RectF rect) {
            target.shape = ShapeType.Rectangle;
            setRectTarget(rect, target);
            return this;
        }

        public HighlightBuilder circle(PointF circle, float diameter) {
            target.shape = ShapeType.Circle;
            setCircleTarget(circle, diameter, target);
            return this;
        }

        public HighlightOverlay attachTo(HighlightOverlay overlay) {
            overlay.addTarget(target);
            return overlay;
        }
    }

    /**
     * Creates one rectangle target per RectF with default settings. These targets have no view, so
     * a tap on them only goes through the touch filter.
     */
    public static class RectListBuilder {
        private final List<HighlightTarget> targets = new ArrayList<>(5);

        public List<HighlightTarget> getTargets() {
            return targets;
        }

        public RectListBuilder addRects(List<RectF> rects) {
            for (RectF rect : rects) {
                HighlightTarget target = new HighlightTarget();
                setRectTarget(rect, target);
                targets.add(target);
            }
            return this;
        }
    }


    public interface OnDismissListener {
        void onDismiss();
    }

    public interface OnTouchFilter {
        boolean onTouch(float x, float y);
    }

    public interface OnTargetClickListener {
        void onTargetClick(View view);
    }
}
