/*
 * Tracks where an image sits inside a view while the user pinch-zooms and pans it. setSize fits
 * the image into the view, which sets the original bounds and resets the current ones. translate
 * and zoom change the current bounds with rubber-band resistance and limits, and springBack
 * animates them back to a valid scale and position. Every change is reported to the single
 * listener. translate and zoom do nothing until setSize has run, and getScale and springBack rely
 * on it having run.
 */
package app.data;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.MathUtils;

// 处理缩放和移动操作
public class ImageTransformer {

    private final Matrix matrix = new Matrix();
    private TransformListener listener;
    // 两个rect的八个坐标点
    private float[] originalBounds;  // 初始比例
    /**
     * Both bounds arrays hold left, top, right and bottom, in view coordinates.
     */
    private float[] currentBounds;   // 当前缩放之后的比例
    private int viewWidth, viewHeight, imageWidth, imageHeight;// 预览的和实际图像的
    private ValueAnimator springAnimator;

    private void notifyTransformChanged() {
        if (listener != null) {
            listener.onTransform();
        }
    }

    public void getBounds(RectF outRect) {
        outRect.set(currentBounds[0], currentBounds[1], currentBounds[2], currentBounds[3]);
    }

    // 获取当前比例的四个顶点坐标
    public void getCorners(float[] corners) {
        // Expands the box into four corner points, in the order top-left, top-right, bottom-left,
        // bottom-right.
        DebugAssert.checkConditionWithMessage(corners.length >= 8, "?");
        corners[0] = currentBounds[0];
        corners[1] = currentBounds[1];
        corners[2] = currentBounds[2];
        corners[3] = currentBounds[1];
        corners[4] = currentBounds[0];
        corners[5] = currentBounds[3];
        corners[6] = currentBounds[2];
        corners[7] = currentBounds[3];
    }

    public float getScale() {
        // The scale is the ratio of the diagonals, so a 500 px original diagonal that now measures
        // 1000 px gives 2.
        float originLength = MathUtils.distance(originalBounds[0], originalBounds[1], originalBounds[2], originalBounds[3]);
        float currentLength = MathUtils.distance(currentBounds[0], currentBounds[1], currentBounds[2], currentBounds[3]);
        float scale = currentLength / originLength;
        DebugAssert.checkCondition(scale > 0.0001);
        return scale;
    }

    public boolean isReady() {
        return currentBounds != null;
    }

    public void translate(float xOffset, float yOffset) {
        if (!isReady()) {
            return;
        }
        // The allowed band is the view edge when the content is larger than the view, and the
        // centred position when it is smaller. For a 2000 px wide image in a 1000 px view,
        // minBoundX is 0 and maxBoundX is 1000.
        float contentWidth = currentBounds[2] - currentBounds[0];
        float contentHeight = currentBounds[3] - currentBounds[1];
        float minBoundX = Math.max((viewWidth - contentWidth) / 2f, 0f);
        float minBoundY = Math.max((viewHeight - contentHeight) / 2f, 0f);
        float maxBoundX = Math.min(contentWidth + minBoundX, viewWidth);
        float maxBoundY = Math.min(contentHeight + minBoundY, viewHeight);
        float elasticThresholdX = maxBoundX - minBoundX;
        float elasticThresholdY = maxBoundY - minBoundY;
        float xOffsetElasticRate = 1f;
        float yOffsetElasticRate = 1f;
        // When a move would pull an edge past its bound, the offset is damped by (1 - overshoot /
        // band)². With left at -50 and an offset of +150, the overshoot is 100 in a 1000 px band,
        // the rate is 0.9 and then 0.81, and the move becomes 121.5.
        if (currentBounds[0] + xOffset > minBoundX) {
            xOffsetElasticRate = 1 - Math.abs(currentBounds[0] - minBoundX + xOffset) / elasticThresholdX;
        }
        if (currentBounds[2] + xOffset < maxBoundX) {
            xOffsetElasticRate = 1 - Math.abs(currentBounds[2] - maxBoundX + xOffset) / elasticThresholdX;
        }
        if (currentBounds[1] + yOffset > minBoundY) {
            yOffsetElasticRate = 1 - Math.abs(currentBounds[1] - minBoundY + yOffset) / elasticThresholdY;
        }
        if (currentBounds[3] + yOffset < maxBoundY) {
            yOffsetElasticRate = 1 - Math.abs(currentBounds[3] - maxBoundY + yOffset) / elasticThresholdY;
        }
        xOffsetElasticRate *= xOffsetElasticRate;
        yOffsetElasticRate *= yOffsetElasticRate;
        xOffset *= xOffsetElasticRate;
        yOffset *= yOffsetElasticRate;
        float halfViewWidth = viewWidth * 0.5f;
        float halfViewHeight = viewHeight * 0.5f;
        // After damping, the offset is clamped so that the image always covers the view centre:
        // the right edge never moves left of it and the left edge never moves right of it.
        xOffset = MathUtils.clamp(xOffset, halfViewWidth - currentBounds[2], halfViewWidth - currentBounds[0]);
        yOffset = MathUtils.clamp(yOffset, halfViewHeight - currentBounds[3], halfViewHeight - currentBounds[1]);
        for (int i = 0; i < currentBounds.length; i += 2) {
            currentBounds[i] += xOffset;
            currentBounds[i + 1] += yOffset;
        }
        notifyTransformChanged();
    }

    public void zoom(float zoom, float zoomAroundX, float zoomAroundY) {
        if (!isReady()) {
            return;
        }
        float scale = getScale();
        // Zooming out is resisted more as the image shrinks. At scale 0.5 a requested factor of
        // 0.8 becomes 1 + (-0.2 × 0.25) = 0.95.
        if (scale <= 1f) {
            zoom = 1f + (zoom - 1f) * (scale * scale);
        }
        // Bounds the factor so the resulting scale stays between 0.5 and 8; at scale 2 the largest
        // factor allowed is 4.
        zoom = MathUtils.clamp(zoom, 0.5f / scale, 8f / scale);
        matrix.reset();
        matrix.postScale(zoom, zoom, zoomAroundX, zoomAroundY);
        // The four floats are mapped as two points, (left, top) and (right, bottom), scaled about
        // the pivot.
        matrix.mapPoints(currentBounds);
        notifyTransformChanged();
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public void setSize(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        // Unchanged sizes keep the current zoom and pan; any change resets both to the fitted
        // rectangle.
        if (this.viewWidth == viewWidth && this.viewHeight == viewHeight &&
                this.imageWidth == imageWidth && this.imageHeight == imageHeight) {
            return;
        }
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        float[] fitRect = new float[]{0, 0, viewWidth, viewHeight};
        MathUtils.fitRect(imageWidth, imageHeight, fitRect, fitRect);
        // 矩形的左、上、右、下坐标
        originalBounds = new float[]{fitRect[0], fitRect[1], fitRect[0] + fitRect[2], fitRect[1] + fitRect[3]};
        currentBounds = originalBounds.clone();
    }

    public boolean springBack() {
        float[] targetBounds = currentBounds.clone();
        float scale = getScale();
        // If the image is below scale 1, the target is scaled back to 1 about the origin (0, 0).
        // Its position is then corrected by the edge shift that follows.
        if (scale < 1f) {
            scale = 1f / scale;
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.mapPoints(targetBounds);
        }
        float contentWidth = targetBounds[2] - targetBounds[0];
        float contentHeight = targetBounds[3] - targetBounds[1];
        float minBoundX = Math.max((viewWidth - contentWidth) / 2f, 0f);
        float minBoundY = Math.max((viewHeight - contentHeight) / 2f, 0f);
        float maxBoundX = Math.min(contentWidth + minBoundX, viewWidth);
        float maxBoundY = Math.min(contentHeight + minBoundY, viewHeight);
        float deltaX = 0f;
        float deltaY = 0f;
        // Moves the target so that no gap opens between an edge and its bound, using the same
        // bounds as translate. Left or top takes priority over right or bottom.
        if (targetBounds[0] > minBoundX) {
            deltaX = minBoundX - targetBounds[0];
        } else if (targetBounds[2] < maxBoundX) {
            deltaX = maxBoundX - targetBounds[2];
        }
        if (targetBounds[1] > minBoundY) {
            deltaY = minBoundY - targetBounds[1];
        } else if (targetBounds[3] < maxBoundY) {
            deltaY = maxBoundY - targetBounds[3];
        }
        targetBounds[0] += deltaX;
        targetBounds[1] += deltaY;
        targetBounds[2] += deltaX;
        targetBounds[3] += deltaY;
        // When the bounds are already valid, no animation starts and false tells the caller
        // nothing is moving.
        if (MathUtils.arraysEqual(currentBounds, targetBounds)) {
            return false;
        }
        cancelSpringBack();
        if (listener != null) {
            listener.onSpringBackStart();
        }

        // 一个弹性动画。回弹到目标位置
        springAnimator = ValueAnimator.ofFloat(0f, 1f);
        springAnimator.setDuration(500);
        springAnimator.addUpdateListener(animation -> {
            // Checks the field rather than a local so that frames arriving after cancelSpringBack
            // has cleared it are ignored.
            if (springAnimator == null) {
                return;
            }
            float curve = (Float) animation.getAnimatedValue();
            // Each frame moves the current bounds toward the target by the eased fraction of the
            // remaining gap. At fraction 1 they land exactly on the target, and onSpringBack is
            // called instead of onTransform.
            curve = 1f - (float) Math.pow((1f - curve), 3); // out cube
            for (int i = 0; i < currentBounds.length; i++) {
                currentBounds[i] = MathUtils.lerp(currentBounds[i], targetBounds[i], curve);
            }
            if (listener != null) {
                listener.onSpringBack();
            }
        });
        springAnimator.addListener(new AnimatorListenerAdapter() {
            // Cancelling and ending both report a finished spring back, so the listener sees a
            // finish in both cases.
            @Override
            public void onAnimationCancel(Animator animator) {
                if (listener != null) {
                    listener.onSpringBackFinish();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (listener != null) {
                    listener.onSpringBackFinish();
                }
            }
        });
        springAnimator.start();
        return true;
    }

    public void cancelSpringBack() {
        if (springAnimator != null) {
            springAnimator.cancel();
            springAnimator = null;
        }
    }

    public interface TransformListener {
        void onTransform();

        void onSpringBack();

        default void onSpringBackStart() {
        }

        default void onSpringBackFinish() {
        }
    }

}
