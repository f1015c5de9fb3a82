/*
 * Copies an external texture into an ordinary pipeline texture. onInit, run from the constructor,
 * creates the external texture id, its renderer and the pipeline. process ignores the texture it
 * receives and draws the external texture into a new texture of the requested size. The draw uses
 * the transform matrix copied from a SurfaceTexture and a coordinate buffer that setCropRect
 * rewrites.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import com.calvinia.muscle.editor.render.shader.ExternalTextureRenderer;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

import java.nio.FloatBuffer;

public class TextureEffect extends FboAdapter {
	private int textureId = -1;
	private ExternalTextureRenderer textureFilter;
	private RenderPipeline drawer;
	/**
	 * Filled by updateTransform; all zeros until the first call with a non-null SurfaceTexture.
	 */
	private final float[] transformMatrix = new float[16];
	/**
	 * Starts from GlUtils.TEX_COORDS; setCropRect replaces its contents.
	 */
	private final FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(GlUtils.TEX_COORDS);

	public TextureEffect(PipelineContext context) {
		super(context);
		onInit();
	}

	@Override
	public GLTexture process(GLTexture texture, int w, int h) {
		// The input texture is neither used nor retained; the result is always a newly created
		// texture.
		GLTexture target = drawer.createTexture(w, h);
		drawer.bindTarget(target);
		textureFilter.drawExternal(textureId, GlUtils.EXTERNAL_MATRIX, transformMatrix, vertexBuffer);
		drawer.unbindFramebuffer();
		return target;
	}

	@Override
	protected void onInit() {
		super.onInit();
		textureId = GlUtils.createExternalTexture();
		textureFilter = new ExternalTextureRenderer();
		drawer = pipelineContext.getFboManager();
	}

	@Override
	public void release() {
		super.release();
		if (textureFilter != null) {
			textureFilter.destroy();
			textureFilter = null;
		}
		if (textureId != -1) {
			GlUtils.deleteTexture(textureId);
			textureId = -1;
		}
	}

	public void setCropRect(RectF cropRect) {
		// Queued with queueTask, not queueTaskFirst as the other setters are, so the buffer is
		// rewritten on the task thread rather than during a draw.
		queueTask(() -> {
			// Flips y so a crop measured from the top maps to coordinates measured from the
			// bottom: top 0.1 becomes 0.9 and bottom 0.9 becomes 0.1. Corners are written
			// bottom-left, bottom-right, top-left, top-right.
			float top = 1 - cropRect.top;
			float bottom = 1 - cropRect.bottom;
			vertexBuffer.clear();
			vertexBuffer.put(new float[]{
					cropRect.left, bottom,
					cropRect.right, bottom,
					cropRect.left, top,
					cropRect.right, top,
			});
			// put leaves the position at the end, so the buffer is rewound for the renderer to
			// read from the first value.
			vertexBuffer.position(0);
		});
	}

	public int getTextureId() {
		return textureId;
	}

	public void updateTransform(SurfaceTexture surfaceTexture) {
		// A null SurfaceTexture is ignored and the previous matrix kept. Unlike setCropRect, this
		// runs on the calling thread.
		if (surfaceTexture != null) {
			surfaceTexture.getTransformMatrix(transformMatrix);
		}
	}
}
