/*
 * Paints a reshape mask by finger on the inherited canvas bitmap. Freeze types add paint and other
 * types clear it. Each drawn segment's two mapped end points are appended to pointList. A saved
 * list of mask entries can rebuild the bitmap by replaying clear, fill and line entries in order.
 * Listener callbacks bracket each stroke, and checkHasPixels reports whether any mask remains.
 */
package com.calvinia.muscle.editor.view.gesture.reshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;

import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.image.RoundReshapeInfo;
import com.calvinia.muscle.editor.reshape.EditOperation;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.view.draw.BaseDrawView;

import java.util.List;

public class MaskReshapeView extends BaseDrawView {
	/**
	 * Entries replayed by drawMaskLines; the setter stores the list reference as passed.
	 */
	private List<RoundReshapeInfo.ReshapeInfoBean> maskInfoBeanList;

	/**
	 * Chooses both the brush width (getCurUseRadius) and the blend mode: freeze types paint, any
	 * other type clears.
	 */
	private EditOperation reshapeType;
	protected float unfreezeRadius = EditConst.RESHAPE_FREEZE_DEFAULT; // 存储非冻结笔刷的大小

	public MaskReshapeView(Context context) {
		super(context);
	}

	@Override
	protected void drawContent() {
		// The segment from the down point to the latest point is drawn only once the transform
		// helper, canvas and a valid backing bitmap all exist.
		if (transformHelper == null || canvas == null || !BitmapUtils.isValidBitmap(getCanvasBitmap())) {
			return;
		}

		drawStroke(canvas, downX, downY, lastX, lastY);
	}

	public void drawCursor(Canvas canvas, float endX,float endY) {
		if (touching && !touchEnabled) {
			// The circle radius is half the current width, so the cursor's diameter equals the
			// width value drawStroke uses before dividing by base scale.
			canvas.drawCircle(endX, endY, getCurUseRadius() / 2, circlePaint);
		}
	}

	/**
	 * 需要持续绘制的内容放在函数这里
	 */
	public void drawStroke(Canvas drawCanvas, float startX, float startY, float endX, float endY) {
		// Short moves are skipped without moving the down point, so they add up until one segment
		// is far enough.
		if (transformHelper == null || !isFarFromTouch(endX, endY)) {
			return;
		}

		if (controlListener != null && touching && !touchEnabled) {
			// pendingFinish marks a started stroke, so onStart fires once per stroke while
			// onPressed fires for every segment.
			if (!pendingFinish) {
				controlListener.onStart();
			}
			controlListener.onPressed(true, new float[]{endX, endY});
			pendingFinish = true;

			// 逆变换画笔属性
			strokePaint.setXfermode(EditOperation.isFreeze(reshapeType) ? drawBelowMode : clearMode);
			// Dividing by base scale keeps the on-screen size for a line drawn in content
			// coordinates; e.g. 40 at base scale 2 gives 20.
			strokePaint.setStrokeWidth(getCurUseRadius() / transformHelper.getBaseScale());

			float[] points = {startX, startY, endX, endY};
			mapToContent(points);

			drawCanvas.drawLine(points[0], points[1], points[2], points[3], strokePaint);

			// mask的点在这里更新
			pointList.add(new PointF(points[0], points[1]));
			// Points go in start/end pairs, matching drawLines, which reads each four floats as
			// one segment when entries are replayed.
			pointList.add(new PointF(points[2], points[3]));

			// The end becomes the next segment's start, so consecutive segments stay joined.
			setDownPosition(endX, endY);
			controlListener.onCancel();
		}
	}

	/**
	 * Ending and cancelling act the same: each only reports onFinish and keeps drawn pixels and
	 * pointList.
	 */
	public void endStroke() {
		if (controlListener != null) {
			controlListener.onFinish();
		}
	}

	public void cancelStroke() {
		if (controlListener != null) {
			controlListener.onFinish();
		}
	}

	/**
	 * 检测画布位图中是否存在既非透明也非白色的像素
	 */
	public void checkHasPixels(List<RoundReshapeInfo.ReshapeInfoBean> maskInfoBeanList, FinishCallback callback) {
		if (callback == null) {
			return;
		}

		// The passed list is only checked for emptiness; the answer comes from the canvas bitmap.
		if (maskInfoBeanList == null || maskInfoBeanList.size() == 0 || transformHelper == null) {
			callback.onFinish(false);
			return;
		}

		Bitmap bitmap = getCanvasBitmap();
		if (!BitmapUtils.isValidBitmap(bitmap)) {
			callback.onFinish(false);
			return;
		}

		int length = bitmap.getWidth() * bitmap.getHeight();
		int[] pixels = new int[length];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		boolean hasPixels = false;

		for (int i=0; i<length; i++) {
			// As ARGB ints, 0 is fully transparent and -1 is opaque white; the scan stops at the
			// first other pixel.
			if (pixels[i] != 0 && pixels[i] != -1) {
				hasPixels = true;
				break;
			}
		}

		callback.onFinish(hasPixels);
	}

	/**
	 * 按当前的mask信息重绘画布
	 */
	protected void refreshMask() {
		drawMaskLines(canvas);
	}

	/**
	 * 将mask信息列表逐条绘制到画布上
	 */
	private void drawMaskLines(Canvas mCanvas) {
		if (maskInfoBeanList == null || !BitmapUtils.isValidBitmap(getCanvasBitmap())) return;
		// 初始化冻结区
		getCanvasBitmap().eraseColor(0);
		for (RoundReshapeInfo.ReshapeInfoBean bean : maskInfoBeanList) {
			// Entries apply in order: a clear entry wipes everything before it, a fill entry
			// covers the canvas with strokeColor, and later lines draw on top.
			if (bean.isClear()) {
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			} else if (bean.isFill()) {
				mCanvas.drawColor(strokeColor);
			} else {
				List<PointF> pointFList = bean.getPointFList();
				float[] bossPoints = new float[pointFList.size() * 2];
				for (int i = 0; i < pointFList.size(); i++) {
					bossPoints[i * 2] = pointFList.get(i).x;
					bossPoints[i * 2 + 1] = pointFList.get(i).y;
				}
				mCanvas.drawLines(bossPoints, bean.getPaint());
			}
		}
	}

	@Override
	public float getCurUseRadius() {
		// Non-freeze types use the separate unfreeze width; freeze types use the inherited radius.
		if (!EditOperation.isFreeze(reshapeType)) return unfreezeRadius;
		return radius;
	}

	public List<RoundReshapeInfo.ReshapeInfoBean> getMaskInfoBeanList() {
		return maskInfoBeanList;
	}

	public float getRadiusUnfreeze() {
		return unfreezeRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCursor(canvas, lastX, lastY);
	}

	public void setMaskInfoBeanList(List<RoundReshapeInfo.ReshapeInfoBean> maskInfoBeanList) {
		this.maskInfoBeanList = maskInfoBeanList;
		// The bitmap is rebuilt from the new list at once; invalidate then schedules the screen
		// update.
		refreshMask();
		invalidate();
	}

	public void setReshapeType(EditOperation reshapeType) {
		this.reshapeType = reshapeType;
		invalidate();
	}

	public void setUnfreezeRadius(float unfreezeRadius) {
		this.unfreezeRadius = unfreezeRadius;
		invalidate();
	}

	public interface FinishCallback {
		void onFinish(boolean hasPixels);
	}
}
