/*
 * Turns touch input into pan and zoom of a ViewTransform, in normalized units where the view spans
 * 2 in each direction. onTouchEvent fills at most two pointer slots. A move with both slots set
 * goes through onDoubleTouchMove, which drags then scales. A move with one finger pans only when
 * singleDrag is on. After every pointer up, a scale below 1 is animated back to 1 around center.
 * Drag and pinch change the transform only while a listener is set, and resetPoints must allocate
 * the point fields before the first touch.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class TwoFingerGestureView extends View {

	/**
	 * Pointer ids in two slots, -1 meaning free; the first finger down takes slot 0, the next
	 * takes slot 1.
	 */
	protected int[] pointerIds = new int[]{-1, -1};
	protected boolean hasFirstPointer = false;
	protected boolean hasSecondPointer = false;
	protected boolean singleDrag = false;

	/**
	 * Last stored position of the slot-0 finger, also the single-drag threshold baseline;
	 * lastPoint does the same for slot 1.
	 */
	protected PointF startPoint;
	protected PointF lastPoint;
	/**
	 * Pivot in normalized view coordinates for doubleScale and animateBack.
	 */
	protected PointF center;

	@Nullable
	protected ViewTransform transform;

	@Nullable
	protected ControlListener listener;

	@Nullable
	protected ValueAnimator animator;

	public TwoFingerGestureView(Context context, @Nullable ViewTransform controller) {
		super(context);

		this.transform = controller;
	}

	protected void cancelAnimator(@Nullable ValueAnimator animator) {
		if (animator != null) {
			animator.cancel();
			animator.removeAllListeners();
			animator.removeAllUpdateListeners();
		}
	}

	public void release() {
		if (this.listener != null) {
			this.listener = null;
		}

		this.cancelAnimator(animator);
	}

	protected boolean isBeyondThreshold(float currentX, float currentY) {
		PointF currentPoint = new PointF(currentX, currentY);
		// singleDrag moves startPoint only after a drag, so moves of 2 px or less add up until
		// they pass the threshold.
		float distance = GeometryUtil.distance(startPoint, currentPoint);
		float threshold = 2;
		return !(distance <= threshold);
	}

	protected void resetPoints() {
		// -100 places each point off-screen; these calls also allocate the points that
		// onTouchEvent calls set on.
		startPoint = new PointF(-100, -100);
		lastPoint = new PointF(-100, -100);
		center = new PointF(-100, -100);
	}

	/**
	 * 双指拖动的方法
	 *
	 * @param currentFirstX  当前第一个手指在view上的横向位置
	 * @param currentFirstY  当前第一个手指在view上的纵向位置
	 * @param currentSecondX 当前第二个手指在view上的横向位置
	 * @param currentSecondY 当前第二个手指在view上的纵向位置
	 */
	protected void doubleDrag(float currentFirstX, float currentFirstY, float currentSecondX, float currentSecondY,
	                          @Nullable ViewTransform transform) {
		// 第一个手指横向和纵向的位移
		float distanceX = currentFirstX - startPoint.x;
		float distanceY = currentFirstY - startPoint.y;

		// 只有两个手指在同一方向上移动时才拖动，否则该方向的位移置零
		float deltaX = currentSecondX - lastPoint.x;
		float deltaY = currentSecondY - lastPoint.y;
		// A product of zero or less means the second finger moved the other way or not at all on
		// that axis, so that shift is dropped; e.g. +10 against -5 gives 0.
		distanceX = (deltaX * distanceX) <= 0 ? 0 : distanceX;
		distanceY = (deltaY * distanceY) <= 0 ? 0 : distanceY;

		if (listener != null && transform != null) {
			// 2/width converts pixels to normalized units, e.g. 50 px on a 1000 px view gives 0.1;
			// y is negated because screen y grows downward.
			transform.translate(2 * distanceX / getWidth(), -2 * distanceY / getHeight());
			// 拖动的时候也同步center位置（归一化坐标）
			center.x += 2 * distanceX / getWidth();
			center.y -= 2 * distanceY / getHeight();
		} else {
			Log.d("SurfaceControlViewLog", "makeDoubleDrag : there's no listener available.");
		}
	}

	protected void onDoubleTouchMove(MotionEvent event) {
		// pointer 索引可能无效，此时 getX/getY 会抛出 IllegalArgumentException
		try {
			int firstIndex = event.findPointerIndex(pointerIds[0]);
			int secondIndex = event.findPointerIndex(pointerIds[1]);
			float currentFirstX = event.getX(firstIndex);
			float currentFirstY = event.getY(firstIndex);
			float currentSecondX = event.getX(secondIndex);
			float currentSecondY = event.getY(secondIndex);
			// 拖动的时候同步center位置（归一化坐标）
			center.x = (currentFirstX + currentSecondX - getWidth()) / getWidth();
			center.y = (currentFirstY + currentSecondY - getHeight()) / getHeight();
			// doubleDrag reads startPoint and lastPoint as the previous event's positions, and
			// doubleScale overwrites them at its end.
			doubleDrag(currentFirstX, currentFirstY, currentSecondX, currentSecondY, transform);
			doubleScale(currentFirstX, currentFirstY, currentSecondX, currentSecondY, transform);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Listeners are notified even when the pointer lookup threw and nothing moved.
		if (listener != null) {
			listener.onDragChanged();
			listener.onDragUpdate();
		}
	}

	/**
	 * 双指缩放的方法
	 *
	 * @param currentFirstX  当前第一个手指在view上的横向位置
	 * @param currentFirstY  当前第一个手指在view上的纵向位置
	 * @param currentSecondX 当前第二个手指在view上的横向位置
	 * @param currentSecondY 当前第二个手指在view上的纵向位置
	 */
	protected void doubleScale(float currentFirstX, float currentFirstY, float currentSecondX, float currentSecondY,
	                           @Nullable ViewTransform transform) {
		// 双指拖动的方法必须先于缩放，这是由于deltaX的取值导致的
		float lastDeltaY = lastPoint.y - startPoint.y;
		float lastDeltaX = lastPoint.x - startPoint.x;
		double lastSquareDeltaX = Math.pow(lastDeltaX, 2);
		double lastSquareDeltaY = Math.pow(lastDeltaY, 2);
		float lastDistance = (float) Math.sqrt(lastSquareDeltaX + lastSquareDeltaY);

		float nowDeltaX = currentFirstX - currentSecondX;
		float nowDeltaY = currentFirstY - currentSecondY;
		double nowSquareDeltaX = Math.pow(nowDeltaX, 2);
		double nowSquareDeltaY = Math.pow(nowDeltaY, 2);
		float nowDistance = (float) Math.sqrt(nowSquareDeltaX + nowSquareDeltaY);

		// Separation change is scaled by view height; e.g. 400 → 500 px on a 2000 px view gives
		// 1.05, and shrinking gives below 1.
		float scaleDiff = (nowDistance - lastDistance) / getHeight() + 1;

		if (listener != null && transform != null) {
			float initX = 0, initY = 0;
			float oldTx = transform.getTranslateX() + initX;
			float oldTy = initY - transform.getTranslateY();
			transform.multiplyScale(scaleDiff);
			// 以双指中点为缩放中心，补偿缩放产生的位移
			float factor = scaleDiff - 1;
			// With factor 0.05 and a 0.2 offset from the pivot, the shift is 0.01.
			transform.translate((oldTx - center.x) * factor, (center.y - oldTy) * factor);
		} else {
			Log.d("SurfaceControlViewLog", "makeDoubleScale : there's no listener available.");
		}

		/*更新点位置*/
		startPoint.set(currentFirstX, currentFirstY);
		// Storing current positions makes the next move measure from here rather than from the
		// gesture start.
		lastPoint.set(currentSecondX, currentSecondY);
	}

	/**
	 * 单指拖动的方法
	 */
	protected void singleDrag(float currentX, float currentY, @Nullable ViewTransform transform) {
		float distanceX = currentX - startPoint.x;
		float distanceY = currentY - startPoint.y;
		if (listener != null && transform != null) {
			transform.translate(2 * distanceX / getWidth(), -2 * distanceY / getHeight());
		} else {
			Log.d("SurfaceControlViewLog", "makeSingleDrag : there's no listener available.");
		}

		// 为了下一次移动时，这是起点。保证了连续移动的流畅性
		/*更新点位置begin*/
		startPoint.set(currentX, currentY);
		/*更新点位置end*/

		// 通知监听者拖动已更新
		if (listener != null) {
			listener.onDragChanged();
			listener.onDragUpdate();
		}
	}

	protected void recycleBitmap(@Nullable Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	protected void animateBack(@Nullable ViewTransform transform) {
		if (this.transform == null) {
			return;
		}

		float scale = transform.getScale();

		// Only zoomed-out states animate; scale 1 or above is left alone.
		if (scale >= 1.0f) {
			return;
		}

		float diff = 1.0f - scale;

		this.animator = ValueAnimator.ofFloat(diff);
		// Duration grows with the gap: scale 0.6 gives diff 0.4 and 400 ms.
		this.animator.setDuration((int) (1000 * diff)).start();
		this.animator.addUpdateListener(animation -> {
			float addition = (float) animation.getAnimatedValue();

			if (this.transform != null) {
				float x = 0;
				float y = 0;

				float oldTx = transform.getTranslateX() + x;
				float oldTy = y - transform.getTranslateY();
				float oldScale = transform.getScale();
				// Scale comes from the starting value plus the animated amount, so the last frame
				// lands at 1.0; translation uses the ratio to the previous frame's scale.
				float newScale = scale + addition;

				transform.setScale(newScale);
				// 以center为缩放中心，补偿缩放产生的位移
				float factor = newScale / oldScale - 1;
				transform.translate((oldTx - center.x) * factor, (center.y - oldTy) * factor);
			}

			if (listener != null) {
				listener.onDragUpdate();
			}
		});
	}

	/**
	 * 注意touch事件不要漏发
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				int pointerIndex = event.getActionIndex();
				// A third finger finds both slots taken, stays unhandled and triggers no
				// onPointerDown.
				if (pointerIds[0] == -1) {
					pointerIds[0] = event.getPointerId(pointerIndex);
					hasFirstPointer = true;
					startPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));

					handled = true;
				} else if (pointerIds[1] == -1) {
					pointerIds[1] = event.getPointerId(pointerIndex);
					hasSecondPointer = true;
					int firstIndex = event.findPointerIndex(pointerIds[0]);
					if (firstIndex != -1) {
						// The first finger is re-read so both pinch baselines come from this same
						// event.
						startPoint.set(event.getX(firstIndex), event.getY(firstIndex));
					}
					lastPoint.x = event.getX(pointerIndex);
					lastPoint.y = event.getY(pointerIndex);

					handled = true;
				}

				if (handled && listener != null) {
					listener.onPointerDown();
				}

				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// If only the second finger remains after the first lifts, neither branch runs and
				// moves are ignored.
				if (hasFirstPointer && hasSecondPointer) {
					if (pointerIds[0] != -1 && pointerIds[1] != -1) {
						// 双指操作时，不能两个指头有任何一个无效
						onDoubleTouchMove(event);
					}
				} else if (hasFirstPointer) {
					// 检测单指拖动的时候超过阈值的移动，只有超过阈值才能移动
					if (singleDrag && isBeyondThreshold(event.getX(), event.getY())) {
						singleDrag(event.getX(), event.getY(), transform);
					}
				}
				handled = true;

				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP: {
				handled = true;

				int pointerIndex = event.getActionIndex();
				// Only the lifted finger's slot is freed; the other keeps its slot and stored
				// point.
				if (event.getPointerId(pointerIndex) == pointerIds[0]) {
					hasFirstPointer = false;
					pointerIds[0] = -1;
				} else if (event.getPointerId(pointerIndex) == pointerIds[1]) {
					hasSecondPointer = false;
					pointerIds[1] = -1;
				}

				if (listener != null) {
					listener.onPointerUp();
				}

				// Runs after every pointer up, including the first of two fingers lifting.
				this.animateBack(transform);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				// Frees both slots without notifying the listener or animating back.
				pointerIds[0] = -1;
				pointerIds[1] = -1;
				hasFirstPointer = false;
				hasSecondPointer = false;
				handled = true;
				break;
			default:
				handled = true;
				break;
		}

		return handled;
	}

	public void setControlListener(@Nullable ControlListener listener) {
		this.listener = listener;
	}

	public void setSingleDrag(boolean singleDrag) {
		this.singleDrag = singleDrag;
	}

	/**
	 * onPointerDown fires only when a finger takes a slot and onPointerUp on every lift; drag
	 * steps send onDragChanged then onDragUpdate, animate-back only onDragUpdate.
	 */
	public interface ControlListener {
		void onControlStart();
		void onPointerDown();
		void onPointerUp();
		void onDragChanged();
		void onDragUpdate();
		void onControlEnd();
	}
}
