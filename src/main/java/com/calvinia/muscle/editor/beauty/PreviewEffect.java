/*
 * Draws the frame into whatever framebuffer is bound, at the view size, and serves one-shot pixel
 * read requests. process first flushes any pending request, then draws the input with paintTarget
 * through a quad and returns the input retained. setReadRect and setReadPoint queue a request with
 * a callback. The next process call renders the frame at the output size into an offscreen texture
 * via maskTarget, reads a bitmap region or one pixel color from it, and hands the result to the
 * callback. updateQuad centres the output rectangle in the view in -1..1 coordinates;
 * updateTransformQuad maps view-pixel points into the same coordinates.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

public class PreviewEffect extends PortraitEffect {
	protected BodyShaper paintTarget;
	private Callback callback;
	private boolean pendingRect;
	private boolean pendingPoint;
	private Rect rectArea;
	private Point pointArea;
	private BodyShaper maskTarget;
	private RenderPipeline drawer;

	/**
	 * Both hooks do nothing here; a caller overrides the one that matches its request. Either hook
	 * runs on the thread that calls process.
	 */
	public static class Callback {
		protected void onBitmapReady(Bitmap bitmap) {
		}

		protected void onColorReady(int color) {
		}
	}

	public PreviewEffect(PipelineContext context) {
		super(context);
		onInit();
	}

	/**
	 * Output size is clamped to at least 1x1 so createTexture never gets a zero dimension. The
	 * read happens while textureBitmap is bound as the target.
	 */
	private void flushPending(GLTexture texture) {
		int w = outWidth;
		int h = outHeight;
		int outW = Math.max(1, w);
		int outH = Math.max(1, h);
		GLTexture textureBitmap = drawer.createTexture(outW, outH);
		drawer.bindTarget(textureBitmap);
		maskTarget.draw(texture.getTextureId(), GlUtils.DRAW_MATRIX, null);
		Bitmap b;
		// A rect request takes priority over a point request. A null rectArea reads the whole outW
		// x outH frame.
		if (callback != null && pendingRect) {
			if (rectArea != null) {
				b = GlUtils.readBitmapRegion(rectArea.left, rectArea.top, rectArea.width(), rectArea.height(), false);
			} else {
				b = GlUtils.readBitmap(outW, outH, false);
			}
			drawer.unbindFramebuffer();
			drawer.recycleTexture(textureBitmap);
			callback.onBitmapReady(b);
		} else if (callback != null && pendingPoint) {
			int color = GlUtils.readPixelColor(pointArea.x, pointArea.y);
			drawer.unbindFramebuffer();
			drawer.recycleTexture(textureBitmap);
			callback.onColorReady(color);
		}
		// Requests are one-shot: the flags and callback are cleared after each flush, so later
		// frames deliver nothing until a new request.
		pendingRect = false;
		pendingPoint = false;
		callback = null;
	}

	private void ensureMask() {
		if (maskTarget == null) {
			maskTarget = new BodyShaper();
		}
	}

	public void setTransformPoints(float[] points) {
		if (points == null) {
			return;
		}
		queueTaskFirst(() -> updateTransformQuad(points));
	}

	protected void updateTransformQuad(float[] points) {
		if (points == null) {
			return;
		}
		// Maps view pixels to -1..1: with viewWidth 1000, x 250 gives (250 - 500) / 500 = -0.5.
		// points[0] and points[1] give left and top, points[2] gives right and points[5] gives
		// bottom, so at least six values are needed.
		float left = (points[0] - viewWidth / 2f) / (viewWidth / 2f);
		float right = (points[2] - viewWidth / 2f) / (viewWidth / 2f);
		float top = (points[1] - viewHeight / 2f) / (viewHeight / 2f);
		float bottom = (points[5] - viewHeight / 2f) / (viewHeight / 2f);
		if (paintTarget != null) {
			paintTarget.setVertexCoords(new float[]{
					left, bottom,
					right, bottom,
					left, top,
					right, top
			});
		}
	}

	public void setTransformQuad(float[] points) {
		if (points == null) {
			return;
		}
		queueTaskFirst(() -> updateTransformQuad(points));
	}

	@Override
	public GLTexture process(GLTexture texture, int w, int h) {
		if (pendingPoint || pendingRect) {
			flushPending(texture);
		}
		// Set every frame, so this draw covers the view size whatever viewport earlier rendering
		// left.
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		paintTarget.draw(texture.getTextureId(), GlUtils.DRAW_MATRIX, null);
		texture.retain();
		return texture;
	}

	@Override
	protected void onInit() {
		super.onInit();
		paintTarget = new BodyShaper();
		paintTarget.setClearColor(0.95f, 0.95f, 0.95f, 1.0f);
		drawer = pipelineContext.getFboManager();
	}

	@Override
	public void onSizeChanged(int vw, int vh, int ow, int oh) {
		super.onSizeChanged(vw, vh, ow, oh);
		updateQuad();
	}

	@Override
	public void release() {
		super.release();
		if (paintTarget != null) {
			paintTarget.destroy();
			paintTarget = null;
		}
	}

	protected void updateQuad() {
		// Centres the output in the view: with a view 1000 wide and an output 800 wide, l = 200 /
		// 1000 - 1 = -0.8 and r = -0.8 + 1.6 = 0.8, a 100-pixel margin on each side. Clamping
		// keeps an output larger than the view at the view's edges.
		float l = (viewWidth - outWidth) * 1.0f / viewWidth - 1.0f;
		float t = (viewHeight - outHeight) * 1.0f / viewHeight - 1.0f;
		float r = (l + 2.0f * outWidth / (float) viewWidth);
		float b = (t + 2.0f * outHeight / (float) viewHeight);
		l = FloatUtils.clamp(l, -1.0f, 1.0f);
		t = FloatUtils.clamp(t, -1.0f, 1.0f);
		r = FloatUtils.clamp(r, -1.0f, 1.0f);
		b = FloatUtils.clamp(b, -1.0f, 1.0f);
		if (paintTarget != null) {
			paintTarget.setVertexCoords(new float[]{
					l, b,
					r, b,
					l, t,
					r, t
			});
		}
	}

	public void setReadRect(Rect rect, Callback callback) {
		// A later request replaces any pending one. Rect and point requests exclude each other.
		queueTaskFirst(() -> {
			ensureMask();
			this.callback = callback;
			pendingRect = true;
			pendingPoint = false;
			rectArea = rect;
		});
	}

	public void setReadPoint(Point point, Callback callback) {
		queueTaskFirst(() -> {
			ensureMask();
			this.callback = callback;
			pointArea = point;
			pendingPoint = true;
			pendingRect = false;
		});
	}

	public Size getSurfaceSize() {
		return new Size(outWidth, outHeight);
	}

	/**
	 * Order: view width, view height, output width, output height.
	 */
	public int[] getViewport() {
		return new int[]{viewWidth, viewHeight, outWidth, outHeight};
	}
}
