/*
 * Keeps an android.graphics.Matrix that places a content rectangle, centred in a view, on screen,
 * and updates it from touch drags, pinches and three animations. setLayout first fixes the content
 * corners in basePoints; each drag, pinch, reset or animation frame then edits imageMatrix and
 * remaps those corners into mappedPoints, which the bounds getters read as left = [0], top = [1],
 * right = [2], bottom = [5]. When mapping for the getters, matrices from the MatrixPool singleton
 * are applied after imageMatrix. getMappedPointsWithPool then refits baseMatrix to the result, so
 * getBaseScale and isAtOriginalScale report the zoom seen at the last such mapping. A registered
 * GestureListener hears of gesture start, pointer count, each spring-back step and its finish.
 */
package com.calvinia.muscle.editor.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;

import common.util.callback.Callback;

import java.util.Arrays;
import java.util.List;

public class ImageTransformer {
  public boolean animating;
  private GestureListener listener;
  /**
   * Top-left of the unscaled content inside the view, set by setLayout as (view size − content
   * size) / 2 per axis so the content is centred.
   */
  private float offsetX;
  private float offsetY;
  private int contentWidth;
  private int contentHeight;
  public int viewWidth;
  public int viewHeight;
  /**
   * Finger distance from the previous two-finger event. A value of 0 or less stops the next move
   * from scaling, so a pinch restarts from a fresh span instead of jumping; it is set to 0 while
   * pinch is blocked and to −1 after a one-finger move.
   */
  private float lastSpan;
  /**
   * Unscaled content corners as x,y pairs in the order top-left, top-right, bottom-right,
   * bottom-left. Null until setLayout or an animate method fills it, which is what isInitialized
   * tests.
   */
  private float[] basePoints;
  /**
   * Last mapped corners; each remap replaces it with a fresh array, and inside onTouchMove it
   * briefly holds raw matrix values.
   */
  private float[] mappedPoints;
  private float viewCenterX;
  private float viewCenterY;
  /**
   * Finger position or pinch midpoint of the previous event; also the pivot the spring-back zoom
   * uses.
   */
  private PointF lastTouch = new PointF();
  private final Matrix inverseMatrix = new Matrix();
  /**
   * Scale-and-translate that carries the unscaled content centre onto the centre of the last
   * mapped bounds, so its scale is the on-screen zoom relative to the pool-scaled content width.
   */
  private final Matrix baseMatrix = new Matrix();
  private final Matrix inverseBaseMatrix = new Matrix();
  private Matrix imageMatrix = new Matrix();
  /**
   * When set, spring-back and drag damping let an edge rest up to a quarter of the view width, or
   * a fifth of its height, inside the view rather than at the content's own offset.
   */
  private boolean relaxedBounds = false;
  /**
   * Translation already applied by earlier spring frames, so each frame posts only the increment.
   */
  private float lastSpringX = 0f;
  private float lastSpringY = 0f;
  /**
   * Total translation the spring-back must apply, computed once by springBack.
   */
  private float springDx = 0f;
  private float springDy = 0f;
  /**
   * Base scale when springBack began; springScale is the relative factor that brings it up to 1,
   * or 1 when no zoom-in is needed.
   */
  private float startScale = 0f;
  private float springScale = 0f;
  /**
   * True while a spring-back may run. Any touch move, resetMatrix, animateToRect or animateResize
   * clears it, which pauses the spring on its next frame and suppresses the finish callback.
   */
  private boolean settled = true;
  private boolean touchEnabled = true;
  private boolean useMatrixPool = true;
  private boolean dragEnabled = true;
  private boolean scaleEnabled = true;

  /**
   * Runs progress from 0 to 100; springBack swaps in a new instance each time, so listeners added
   * by earlier runs do not pile up.
   */
  private ValueAnimator springAnimator = ValueAnimator.ofFloat(0f, 100f);
  private Animator.AnimatorListener springEndListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
      animating = false;
      // Finish is reported only while settled still holds, so a spring interrupted by a touch,
      // reset or other animation does not announce completion.
      if (listener != null && settled) {
        listener.onSpringBackFinish();
      }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
  };
  private ValueAnimator.AnimatorUpdateListener springUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
      float value = (float) valueAnimator.getAnimatedValue();
      if (springAnimator.isPaused()) {
        return;
      }
      // Something cleared settled after the spring started; pausing leaves the matrix where that
      // change put it and stops further spring steps.
      if (!settled) {
        springAnimator.pause();
        return;
      }
      // Progress/100 is the fraction of the total offset. With springDx = −50 at value 40, dx =
      // −20; if lastSpringX is −12, only −8 is posted.
      float dx = value / 100f * springDx;
      float dy = value / 100f * springDy;
      imageMatrix.postTranslate(dx - lastSpringX, dy - lastSpringY);

      // The target relative zoom is 1 + (springScale − 1)·progress, and dividing by the current
      // relative zoom (getBaseScale() / startScale) gives the factor still to apply. With
      // startScale 0.5, springScale 2 and progress 0.5 the target is 1.5; a base scale of 0.6
      // (relative 1.2) gives a factor of 1.25. getBaseScale changes only when
      // getMappedPointsWithPool runs, and this frame's remap below does not call it.
      if (springScale > 1f) {
        float scaleDiff = (springScale - 1f) * (value / 100f);
        float scale = (scaleDiff + 1f) / (getBaseScale() / startScale);

        imageMatrix.postScale(scale, scale, lastTouch.x + dx, lastTouch.y + dy);
      }

      // Remaps with imageMatrix alone, without pool matrices, before notifying the listener.
      mappedPoints = basePoints.clone();
      imageMatrix.mapPoints(mappedPoints);
      if (listener != null) {
        listener.onSpringBack();
      }
      lastSpringX = dx;
      lastSpringY = dy;
    }
  };

  /**
   * Predicts where the corners land once the spring's zoom is applied about lastTouch, then
   * returns the translation that pulls the edges back to the target margins. It leaves
   * mappedPoints holding those predicted corners until the next remap.
   */
  private float[] calcSpringOffset(float scale) {
    mappedPoints = basePoints.clone();
    Matrix tempMatrix = new Matrix(imageMatrix);
    if (scale > 1f) {
      tempMatrix.postScale(scale, scale, lastTouch.x, lastTouch.y);
    }
    tempMatrix.mapPoints(mappedPoints);
    tempMatrix.postScale(1f / scale, 1f / scale, lastTouch.x, lastTouch.y);

    // Each edge's margin is the content's own offset, raised in relaxed mode to a quarter of the
    // view width or a fifth of its height; a view 1000 wide with offsetX 100 gets a relaxed margin
    // of 250.
    float targetLeft = offsetX;
    float targetTop = offsetY;
    if (relaxedBounds) {
      targetLeft = Math.max(targetLeft, viewWidth / 4f);
      targetTop = Math.max(targetTop, viewHeight / 5f);
    }

    float dx = 0f;
    // A gap on the left pulls left; the right-side check runs second and wins when both apply.
    // With margin 100 and predicted left 150, dx = −50.
    if (mappedPoints[0] > targetLeft) {
      dx = targetLeft - mappedPoints[0];
    }
    if (mappedPoints[2] < viewWidth - targetLeft) {
      dx = viewWidth - targetLeft - mappedPoints[2];
    }

    float dy = 0f;
    if (mappedPoints[1] > targetTop) {
      dy = targetTop - mappedPoints[1];
    }
    if (mappedPoints[5] < viewHeight - targetTop) {
      dy = viewHeight - targetTop - mappedPoints[5];
    }
    return new float[]{dx, dy};
  }

  /**
   * Turns a raw finger delta into the translation to apply. The delta is first cut so no content
   * edge crosses the view centre; then the further an edge would sit inside its margin, the more
   * the move is damped.
   */
  private float[] dampOffset(float dx, float dy) {
    RectF mappedBounds = getMappedBounds();
    // Right edge at 520 with centre 500 and dx −40 gives dx −20, so the right edge stops at the
    // centre.
    if (mappedBounds.right + dx < viewCenterX) {
      dx = viewCenterX - mappedBounds.right;
    } else if (mappedBounds.left + dx > viewCenterX) {
      dx = viewCenterX - mappedBounds.left;
    }
    if (mappedBounds.bottom + dy < viewCenterY) {
      dy = viewCenterY - mappedBounds.bottom;
    } else if (mappedBounds.top + dy > viewCenterY) {
      dy = viewCenterY - mappedBounds.top;
    }

    float targetLeft = offsetX;
    float targetTop = offsetY;
    if (relaxedBounds) {
      targetLeft = Math.max(targetLeft, viewWidth / 4f);
      targetTop = Math.max(offsetY, viewHeight / 5f);
    }

    // Overshoot rate runs from 0 at the margin to 1 at the view centre. Left margin 100, centre
    // 500 and the left edge moving to 300 give 200/400 = 0.5. The right and bottom checks run
    // second and replace the left and top rates.
    float xRate = 0f;
    if (mappedBounds.left + dx > targetLeft) {
      xRate = (mappedBounds.left + dx - targetLeft) / Math.abs(viewCenterX - targetLeft);
    }
    if (mappedBounds.right + dx < viewWidth - targetLeft) {
      xRate = Math.abs((viewWidth - targetLeft) - (mappedBounds.right + dx))
          / Math.abs((viewWidth - targetLeft) - viewCenterX);
    }
    float yRate = 0f;
    if (mappedBounds.top + dy > targetTop) {
      yRate = (mappedBounds.top + dy - targetTop) / Math.abs(viewCenterY - targetTop);
    }
    if (mappedBounds.bottom + dy < viewHeight - targetTop) {
      yRate = Math.abs((viewHeight - targetTop) - (mappedBounds.bottom + dy))
          / Math.abs((viewHeight - targetTop) - viewCenterY);
    }
    // Damping factor (1 − rate)²: a rate of 0.5 keeps a quarter of the move, a rate of 1 stops it.
    dx *= Math.pow(Math.abs(1.0 - xRate), 2);
    dy *= Math.pow(Math.abs(1.0 - yRate), 2);
    return new float[]{dx, dy};
  }

  /**
   * Animates only when there is an offset to apply or a zoom back to 1, and otherwise reports
   * finish at once. settled is set first so the update listener does not pause immediately.
   */
  private void startSpringAnimation() {
    settled = true;
    if (!(springDx == 0f && springDy == 0f) || springScale > 1f) {
      springAnimator.setDuration(500);
      lastSpringX = 0f;
      lastSpringY = 0f;
      springAnimator.setInterpolator(new DecelerateInterpolator());
      springAnimator.addUpdateListener(springUpdateListener);
      springAnimator.start();
      springAnimator.addListener(springEndListener);
    } else {
      if (listener != null) {
        listener.onSpringBackFinish();
      }
    }
  }

  /**
   * Rebuilds baseMatrix so the unscaled content, scaled about its own centre by rect width /
   * pool-scaled content width and then shifted, lands on rect. Content 1000 wide with pool scale 1
   * and a mapped width of 1500 gives scale 1.5.
   */
  private void fitMatrixTo(RectF rectF) {
    baseMatrix.reset();
    float baseScale = rectF.width() / getScaledWidth();
    baseMatrix.postScale(baseScale, baseScale, getCenterX(), getCenterY());
    baseMatrix.postTranslate(rectF.centerX() - getCenterX(), rectF.centerY() - getCenterY());
  }

  /**
   * Equals offsetX + contentWidth / 2, which after setLayout is the view centre.
   */
  private float getCenterX() {
    return (contentWidth + offsetX * 2) / 2f;
  }

  private float getCenterY() {
    return (contentHeight + offsetY * 2) / 2f;
  }

  /**
   * Vertical scale of the pool matrices alone, composed with preConcat in list order; it is 1 when
   * the pool is off or empty, and imageMatrix is not included.
   */
  public float getScaleY() {
    Matrix tempMatrix = new Matrix();
    List<RoundBaseInfo.EditMatrix> matrixList = null;
    if (useMatrixPool) {
      matrixList = MatrixPool.getInstance().getMatrixList();
    }
    if (matrixList != null) {
      for (RoundBaseInfo.EditMatrix editMatrix : matrixList) {
        tempMatrix.preConcat(editMatrix.matrix);
      }
    }

    float[] m = new float[9];
    tempMatrix.getValues(m);
    return m[Matrix.MSCALE_Y];
  }

  public int getContentHeight() {
    return contentHeight;
  }

  public int getContentWidth() {
    return contentWidth;
  }

  /**
   * Returns the same Matrix object on every call, overwritten by the next call.
   */
  public Matrix getInverseMatrix() {
    imageMatrix.invert(inverseMatrix);
    return inverseMatrix;
  }

  public Matrix getMatrix() {
    return imageMatrix;
  }

  /**
   * Remaps with pool matrices and, as a side effect, refits baseMatrix; the bounds getters go
   * through this.
   */
  public float[] getMappedPoints() {
    return getMappedPointsWithPool(true);
  }

  /**
   * Maps through imageMatrix and every pool matrix except those with the given roundId. It ignores
   * useMatrixPool, leaves baseMatrix as is, and returns null before layout.
   */
  public float[] getMappedPointsExceptRound(int roundId) {
    if (mappedPoints == null) {
      return null;
    }
    mappedPoints = basePoints.clone();
    imageMatrix.mapPoints(mappedPoints);
    List<RoundBaseInfo.EditMatrix> matrixList = MatrixPool.getInstance().getMatrixList();
    if (matrixList != null) {
      for (RoundBaseInfo.EditMatrix editMatrix : matrixList) {
        if (roundId == editMatrix.roundId) {
          continue;
        }
        editMatrix.matrix.mapPoints(mappedPoints);
      }
    }
    return mappedPoints;
  }

  /**
   * Pool matrices are applied only when both the argument and useMatrixPool are true. Returns null
   * while mappedPoints is null.
   */
  public float[] getMappedPointsWithPool(boolean isMatrixPoolUsed) {
    if (mappedPoints == null) {
      return null;
    }
    mappedPoints = basePoints.clone();
    imageMatrix.mapPoints(mappedPoints);
    List<RoundBaseInfo.EditMatrix> matrixList = null;
    if (isMatrixPoolUsed) {
      matrixList = MatrixPool.getInstance().getMatrixList();
    }
    if (matrixList != null && useMatrixPool) {
      for (RoundBaseInfo.EditMatrix editMatrix : matrixList) {
        editMatrix.matrix.mapPoints(mappedPoints);
      }
    }
    // Refits baseMatrix from the fresh bounds, so getBaseScale after this call reflects the new
    // mapping.
    fitMatrixTo(new RectF(mappedPoints[0], mappedPoints[1], mappedPoints[2], mappedPoints[5]));
    return mappedPoints;
  }

  /**
   * Same as getMappedPointsExceptRound, but skips pool entries by id instead of roundId.
   */
  public float[] getMappedPointsExceptId(int id) {
    if (mappedPoints == null) {
      return null;
    }
    mappedPoints = basePoints.clone();
    imageMatrix.mapPoints(mappedPoints);
    List<RoundBaseInfo.EditMatrix> matrixList = MatrixPool.getInstance().getMatrixList();
    if (matrixList != null) {
      for (RoundBaseInfo.EditMatrix editMatrix : matrixList) {
        if (id == editMatrix.id) {
          continue;
        }
        editMatrix.matrix.mapPoints(mappedPoints);
      }
    }
    return mappedPoints;
  }

  public float getOffsetX() {
    return offsetX;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public RectF getBaseRect() {
    return new RectF(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight);
  }

  public Matrix getInverseBaseMatrix() {
    getBaseMatrix().invert(inverseBaseMatrix);
    return inverseBaseMatrix;
  }

  public Matrix getBaseMatrix() {
    return baseMatrix;
  }

  /**
   * Reads the scale held in baseMatrix, which dates from the last getMappedPointsWithPool call.
   */
  public float getBaseScale() {
    float[] m = new float[9];
    getBaseMatrix().getValues(m);
    return m[Matrix.MSCALE_Y];
  }

  /**
   * 获取预览矩阵映射的 RectF
   */
  public RectF getMappedBounds() {
    // Returns null before layout; otherwise remaps (refitting baseMatrix) and takes the top-left
    // and bottom-right corners.
    if (basePoints == null) {
      return null;
    }
    float[] points = getMappedPoints();
    return new RectF(points[0], points[1], points[2], points[5]);
  }

  /**
   * Fills the caller's RectF instead of allocating; before layout it returns false and leaves the
   * rect untouched.
   */
  public boolean fillMappedBounds(RectF result) {
    if (basePoints == null) {
      return false;
    }
    float[] mappedPoints = getMappedPoints();
    result.set(mappedPoints[0], mappedPoints[1], mappedPoints[2], mappedPoints[5]);
    return true;
  }

  /**
   * Mapped bounds clipped to the view; if the content lies wholly outside on one axis, left can
   * exceed right (or top exceed bottom).
   */
  public RectF getVisibleBounds() {
    if (basePoints == null) {
      return null;
    }
    RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
    float[] mappedPoints = getMappedPoints();
    return new RectF(
        Math.max(mappedPoints[0], viewRect.left),
        Math.max(mappedPoints[1], viewRect.top),
        Math.min(mappedPoints[2], viewRect.right),
        Math.min(mappedPoints[5], viewRect.bottom)
    );
  }

  public boolean isInitialized() {
    return basePoints != null;
  }

  /**
   * Corners of a width × height rectangle centred in the view, mapped through imageMatrix only, in
   * basePoints order.
   */
  public float[] getCenteredCorners(int width, int height) {
    float positionX = (viewWidth - width) / 2f;
    float positionY = (viewHeight - height) / 2f;
    float[] corners = new float[8];
    corners[0] = positionX;
    corners[1] = positionY;
    corners[2] = positionX + width;
    corners[3] = positionY;
    corners[4] = positionX + width;
    corners[5] = positionY + height;
    corners[6] = positionX;
    corners[7] = positionY + height;
    imageMatrix.mapPoints(corners);
    return corners;
  }

  /**
   * True when the zoom held in baseMatrix is within 0.0005 of 1.
   */
  public boolean isAtOriginalScale() {
    float[] values = new float[9];
    getBaseMatrix().getValues(values);
    return Math.abs(values[Matrix.MSCALE_Y] - 1.0) < 0.0005;
  }

  /**
   * Zooms over 400 ms onto rect, after GeometryUtils.mapRect relates it to the base content rect,
   * with the zoom capped at maxScale. The end state is measured by applying the target matrix
   * briefly; the matrix is then restored, and each frame interpolates scale and centre from the
   * start.
   */
  public void animateToRect(RectF rect, float maxScale, Callback<Boolean> callback) {
    // Before layout, the corners are built from the current offsets and content size.
    if (basePoints == null) {
      float[] corners = new float[8];
      corners[0] = offsetX;
      corners[1] = offsetY;
      corners[2] = offsetX + contentWidth;
      corners[3] = offsetY;
      corners[4] = offsetX + contentWidth;
      corners[5] = offsetY + contentHeight;
      corners[6] = offsetX;
      corners[7] = offsetY + contentHeight;
      basePoints = corners;
    }
    if (mappedPoints == null || mappedPoints.length < 9) {
      mappedPoints = new float[9];
    } else {
      Arrays.fill(mappedPoints, 0);
    }

    float[] values = new float[9];
    imageMatrix.getValues(values);
    // Start bounds and start scale; getMappedBounds also refits baseMatrix here.
    final RectF start = getMappedBounds();
    final float startScale = values[Matrix.MSCALE_Y];
    RectF baseRect = getBaseRect();
    RectF targetRect = GeometryUtils.mapRect(rect, baseRect);
    float scaleX = baseRect.width() / targetRect.width();
    float scaleY = baseRect.height() / targetRect.height();
    // Fits the whole target inside the content area: base 1000×1500 and target 250×500 give scaleX
    // 4, scaleY 3, scale 3, then the maxScale cap.
    float scale = Math.min(scaleX, scaleY);
    scale = Math.min(scale, maxScale);// 限制最大放大倍数
    float translateX = targetRect.centerX() - baseRect.centerX();
    float translateY = targetRect.centerY() - baseRect.centerY();

    imageMatrix.reset();
    imageMatrix.postScale(
        scale,
        scale,
        targetRect.centerX(),
        targetRect.centerY()
    );
    imageMatrix.postTranslate(-translateX, -translateY);

    float[] targetPoints = basePoints.clone();
    mappedPoints = targetPoints;
    imageMatrix.mapPoints(targetPoints);
    // Measuring the target through getMappedBounds refits baseMatrix, so getBaseScale next returns
    // the target's zoom; values then restores the original matrix.
    final RectF end = getMappedBounds();
    float toScale = getBaseScale();
    imageMatrix.setValues(values);
    // never end below the original scale
    float endScale = toScale < 1f ? 1f : toScale;
    // A target zoom below 1 animates back to the untransformed content rect at scale 1 instead.
    if (toScale < 1f) {
      end.set(getBaseRect());
    }

    final float[] lastProgress = new float[1];
    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
    valueAnimator.setDuration(400);
    valueAnimator.addUpdateListener(animation -> {
      float value = (float) animation.getAnimatedValue();
      // Frames that advance progress by less than 0.01 are skipped, except the last, which limits
      // matrix rebuilds and callbacks.
      if (value - lastProgress[0] < 0.01f && value < 1f) {
        return;
      }
      lastProgress[0] = value;

      // Each frame restarts from the saved values, so the factor is the interpolated scale over
      // the start scale: start 1, end 2, progress 0.5 gives 1.5. The centre moves linearly by the
      // same fraction.
      float matrixScale = ((endScale - startScale) * value + startScale) / startScale;
      float dtx = (end.centerX() - start.centerX()) * value;
      float dty = (end.centerY() - start.centerY()) * value;

      imageMatrix.reset();
      imageMatrix.setValues(values);
      imageMatrix.postScale(matrixScale, matrixScale, start.centerX(), start.centerY());
      imageMatrix.postTranslate(dtx, dty);

      mappedPoints = basePoints.clone();
      imageMatrix.mapPoints(mappedPoints);

      // The callback receives true only on the final frame.
      if (callback != null) {
        callback.onCallback(value >= 1f);
      }
    });
    valueAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        scaleEnabled = true;
        valueAnimator.removeAllListeners();
        valueAnimator.removeAllUpdateListeners();
      }
    });
    // Pinch stays blocked and any spring is paused while the zoom runs; the end listener
    // re-enables pinch.
    scaleEnabled = false;
    settled = false;
    valueAnimator.start();
  }

  /**
   * Clearing settled halts a running spring at its next frame. Finish is then reported and all
   * transform dropped; always returns true, and before layout only the flag and callback take
   * effect.
   */
  public boolean resetMatrix() {
    settled = false;
    if (listener != null) {
      listener.onSpringBackFinish();
    }
    if (basePoints != null) {
      imageMatrix.reset();
      mappedPoints = basePoints.clone();
      imageMatrix.mapPoints(mappedPoints);
    }
    return true;
  }

  public void setTouchEnabled(boolean touchEnabled) {
    this.touchEnabled = touchEnabled;
  }

  public void setListener(GestureListener gestureListener) {
    this.listener = gestureListener;
  }

  public void initLayout(int widthView, int heightView, int width, int height) {
    setLayout(widthView, heightView, width, height, false);
  }

  /**
   * Does nothing once laid out unless force is true; initLayout is the non-forced call. A view of
   * 1080×1920 with content 1000×1500 gives offset (40, 210).
   */
  public void setLayout(int widthView, int heightView, int width, int height, boolean force) {
    if (!force && isInitialized()) {
      return;
    }
    contentWidth = width;
    contentHeight = height;
    viewWidth = widthView;
    viewHeight = heightView;
    offsetX = (widthView - contentWidth) / 2f;
    offsetY = (heightView - contentHeight) / 2f;
    viewCenterX = widthView / 2f;
    viewCenterY = heightView / 2f;
    // Drops any earlier transform; mappedPoints starts equal to the corners.
    imageMatrix.reset();

    float[] corners = new float[8];
    corners[0] = offsetX;
    corners[1] = offsetY;
    corners[2] = offsetX + contentWidth;
    corners[3] = offsetY;
    corners[4] = offsetX + contentWidth;
    corners[5] = offsetY + contentHeight;
    corners[6] = offsetX;
    corners[7] = offsetY + contentHeight;
    basePoints = corners;
    mappedPoints = basePoints.clone();
  }

  public void setRelaxedBounds(boolean relaxedBounds) {
    this.relaxedBounds = relaxedBounds;
  }

  /**
   * Animates the content over 240 ms as the view size goes from the stored viewWidth/viewHeight to
   * width × height, starting at 20% of the change; the viewWidth and viewHeight fields are not
   * updated. Returns the animator, or null after calling back with true when the size is
   * unchanged.
   */
  public ValueAnimator animateResize(int width, int height, Callback<Boolean> callback) {
    if (basePoints == null) {
      float[] corners = new float[8];
      corners[0] = offsetX;
      corners[1] = offsetY;
      corners[2] = offsetX + contentWidth;
      corners[3] = offsetY;
      corners[4] = offsetX + contentWidth;
      corners[5] = offsetY + contentHeight;
      corners[6] = offsetX;
      corners[7] = offsetY + contentHeight;
      basePoints = corners;
    }
    if (mappedPoints == null || mappedPoints.length < 9) {
      mappedPoints = new float[9];
    } else {
      Arrays.fill(mappedPoints, 0);
    }

    float ratio = (float) contentWidth / (float) contentHeight;
    float viewWidthOld = viewWidth;
    float viewHeightOld = viewHeight;
    // The fitted rect for the old view size and the content aspect ratio; each frame scales
    // relative to it.
    RectF baseRect = GeometryUtils.fitRect(viewWidthOld, viewHeightOld, ratio);
    float extraWidth = width - viewWidthOld;
    float extraHeight = height - viewHeightOld;
    if (extraWidth == 0 && extraHeight == 0) {
      if (callback != null) {
        callback.onCallback(true);
      }
      return null;
    }

    final float[] lastProgress = new float[1];
    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.2f, 1f);
    valueAnimator.setDuration(240);
    valueAnimator.addUpdateListener(animation -> {
      float progress = (float) animation.getAnimatedValue();
      if (Math.abs(progress - lastProgress[0]) < 0.01f && progress < 1f) {
        return;
      }
      lastProgress[0] = progress;

      // Interpolated view size, shadowing the fields: old width 1000, new 800 and progress 0.5
      // give 900.
      float viewWidth = viewWidthOld + extraWidth * progress;
      float viewHeight = viewHeightOld + extraHeight * progress;
      RectF rectF = GeometryUtils.fitRect(viewWidth, viewHeight, ratio);
      float scaleX = rectF.width() / baseRect.width();
      float scaleY = rectF.height() / baseRect.height();
      float scalePivotX = viewWidthOld * 0.5f;
      float scalePivotY = viewHeightOld * 0.5f;

      // Rebuilt from identity each frame: scaled by the ratio of fitted rects about the old view
      // centre, then shifted from that centre to the interpolated one.
      imageMatrix.reset();
      imageMatrix.postScale(scaleX, scaleY, scalePivotX, scalePivotY);
      float dx = viewWidth * 0.5f - scalePivotX;
      float dy = viewHeight * 0.5f - scalePivotY;
      imageMatrix.postTranslate(dx, dy);
      mappedPoints = basePoints.clone();
      imageMatrix.mapPoints(mappedPoints);

      if (callback != null) {
        callback.onCallback(progress >= 1f);
      }
    });
    valueAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        scaleEnabled = true;
        valueAnimator.removeAllListeners();
        valueAnimator.removeAllUpdateListeners();
      }
    });
    valueAnimator.start();
    scaleEnabled = false;
    settled = false;
    return valueAnimator;
  }

  /**
   * Records the start point for drag deltas and announces the gesture; settled is not cleared, so
   * a running spring continues until the first move.
   */
  public void onTouchDown(MotionEvent event) {
    lastTouch = new PointF(event.getX(), event.getY());
    if (listener != null) {
      listener.onGestureStart();
    }
  }

  /**
   * Applies one drag or pinch step: a translation from the movement of the finger or two-finger
   * midpoint since the last event, damped by dampOffset, plus, with two fingers, a zoom by the
   * span ratio about the midpoint.
   */
  public void onTouchMove(MotionEvent event) {
    // Cleared before the enabled checks, so even an ignored move pauses a running spring.
    settled = false;
    if (!touchEnabled) {
      return;
    }
    if (listener != null) {
      listener.onPointerCountChanged(event.getPointerCount());
    }
    // Three or more fingers are ignored once the count has been reported.
    if (event.getPointerCount() > 2) {
      return;
    }
    // Zeroing lastSpan keeps a later two-finger move from scaling by a stale span once pinch is
    // re-enabled.
    if (event.getPointerCount() == 2 && !scaleEnabled) {
      lastSpan = 0;
      return;
    }
    if (event.getPointerCount() == 1 && !dragEnabled) {
      return;
    }
    float centerX = event.getX();
    float centerY = event.getY();
    float span = -1f;
    if (event.getPointerCount() == 2) {
      centerX = (event.getX() + event.getX(1)) / 2f;
      centerY = (event.getY() + event.getY(1)) / 2f;
      span = GeometryUtils.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
    }
    float dx = centerX - lastTouch.x;
    float dy = centerY - lastTouch.y;
    float[] dampedOffset = dampOffset(dx, dy);

    // The delta is divided by the pool scale because pool matrices apply after imageMatrix; at
    // pool scale 2 a 40 px finger move posts 20, so the content still moves 40 px on screen.
    imageMatrix.postTranslate(dampedOffset[0] / getScaleX(), dampedOffset[1] / getScaleY());

    mappedPoints = new float[9];
    // Scales only when both this event and the previous one had a positive span, and keeps
    // imageMatrix's vertical scale within [0.5, 10]: at 8, a span ratio of 1.5 would reach 12, so
    // the factor becomes 10/8 = 1.25.
    if (span > 0 && lastSpan > 0) {
      float scale = span / lastSpan;

      imageMatrix.getValues(mappedPoints);
      // 避免过大
      if (mappedPoints[Matrix.MSCALE_Y] * scale > 10f) {
        scale = 10f / mappedPoints[Matrix.MSCALE_Y];
      }
      // 避免过小
      if (mappedPoints[Matrix.MSCALE_Y] * scale < 0.5f) {
        scale = 0.5f / mappedPoints[Matrix.MSCALE_Y];
      }
      imageMatrix.postScale(scale, scale, centerX, centerY);
    }
    mappedPoints = basePoints.clone();
    imageMatrix.mapPoints(mappedPoints);

    lastTouch.set(centerX, centerY);
    lastSpan = span;
  }

  /**
   * Seeds span and midpoint when the second finger lands, so the first pinch move scales from this
   * span instead of skipping the zoom, and the translation does not jump to the midpoint.
   */
  public void onTwoFingerDown(MotionEvent event) {
    if (event.getPointerCount() == 2 && scaleEnabled) {
      lastSpan = GeometryUtils.distance(
          event.getX(), event.getY(), event.getX(1), event.getY(1));
      if (lastTouch != null && event.getPointerCount() == 2) {
        lastTouch.set((event.getX() + event.getX(1)) / 2f,
            (event.getY() + event.getY(1)) / 2f);
      }
    }
  }

  /**
   * Pulls the content back after a gesture: a zoom below 1 gets the factor that restores 1, the
   * translation brings the predicted edges to the margins, and both are animated. Ignored before
   * layout.
   */
  public void springBack() {
    if (basePoints == null) {
      return;
    }
    springAnimator.cancel();
    springAnimator = ValueAnimator.ofFloat(0f, 100f);
    // Depends on baseMatrix having been refitted by a recent mapping: base 0.8 gives springScale
    // 1.25, while base 1.2 keeps 1.
    startScale = getBaseScale();
    springScale = 1f;
    if (startScale < 1f) {
      springScale = 1f / startScale;
    }
    float[] springOffset = calcSpringOffset(springScale);
    springDx = springOffset[0];
    springDy = springOffset[1];
    startSpringAnimation();
  }

  /**
   * Content size times the pool scale only, truncated to int.
   */
  public int getScaledHeight() {
    return (int) (contentHeight * getScaleY());
  }

  public Size getScaledSize() {
    return new Size(getScaledWidth(), getScaledHeight());
  }

  public int getScaledWidth() {
    return (int) (contentWidth * getScaleX());
  }

  /**
   * Left position that would centre the pool-scaled content in the view.
   */
  public float getCenteredX() {
    return (viewWidth - getScaledWidth()) / 2f;
  }

  public float getCenteredY() {
    return (viewHeight - getScaledHeight()) / 2f;
  }

  public float getScaleX() {
    Matrix tempMatrix = new Matrix();
    List<RoundBaseInfo.EditMatrix> matrixList = null;
    if (useMatrixPool) {
      matrixList = MatrixPool.getInstance().getMatrixList();
    }
    if (matrixList != null) {
      for (RoundBaseInfo.EditMatrix editMatrix : matrixList) {
        tempMatrix.preConcat(editMatrix.matrix);
      }
    }
    float[] m = new float[9];
    tempMatrix.getValues(m);
    return m[Matrix.MSCALE_X];
  }

  /**
   * onSpringBack fires on every spring frame after the matrix moves. onSpringBackFinish fires when
   * a spring ends while settled, when there is nothing to spring, and from resetMatrix.
   */
  public interface GestureListener {
    void onGestureStart();
    void onSpringBack();
    void onSpringBackFinish();
    void onPointerCountChanged(int count);
  }
}
