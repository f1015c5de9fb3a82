/*
 * Recolours skin in a frame, using a portrait segmentation image as the mask. When enabled and the
 * pool holds a valid skin edit, process decodes the portrait's segment image from disk and uploads
 * it into maskTexture. It copies that image into a pipeline texture sized to the input aspect
 * ratio and passes it as the mask to SkinSmoothRenderer. Blacken and whiten edits map intensity to
 * WB-mode levels below and above 0.5; other edits use colour mode with the parsed colour string.
 * The BodyShaper copy filter is shared through the pipeline context, and on release only the
 * effect that registered it destroys it.
 */
package com.calvinia.muscle.editor.beauty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SkinEditInfo;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.effect.face.SkinSmoothRenderer;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public class SkinEditEffect extends PortraitEffect {
	private SkinSmoothRenderer skinFilter;
	private final List<SkinEditInfo> skinInfos = new ArrayList<>(1);
	/**
	 * -1 means nothing has been uploaded yet; release deletes the texture only when it is set.
	 */
	private int maskTexture = -1;
	private boolean enabled;
	private BodyShaper portraitFilter;
	private RenderPipeline drawer;

	public SkinEditEffect(PipelineContext context) {
		super(context);
	}

	/**
	 * Runs inside setEnabled's queued task, so the filter, copy filter and pipeline exist before
	 * enabled becomes true.
	 */
	private void ensureSkinFilter() {
		if (skinFilter != null) {
			return;
		}
		skinFilter = new SkinSmoothRenderer();
		skinFilter.setModes(SkinSmoothRenderer.SkinMode.MODE_SKIN_COLOR, SkinSmoothRenderer.SkinMode.MODE_SKIN_WB);
		skinFilter.setOption(1);
		// The copy filter is shared through the context; the first effect to create it owns it.
		portraitFilter = pipelineContext.findByClass(BodyShaper.class);
		if (portraitFilter == null) {
			portraitFilter = new BodyShaper();
			pipelineContext.putAdapter(portraitFilter, this);
		}
		drawer = pipelineContext.getFboManager();
	}

	/**
	 * Returns null when there is no portrait, the path is empty or the file does not decode;
	 * process then passes the input through. The mask is decoded again on every processed frame.
	 */
	private GLTexture buildSkinMask() {
		Portrait portrait = buildPortrait(segmentId);
		if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(portrait.segmentPath);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Shortens one side to match the input's aspect ratio: a 1000x1000 image with a 1920x1080
		// input (ratio about 1.78) gives 1000x562. A ratio of exactly 1 keeps the bitmap's size.
		float aspectRatio = (float) inWidth / inHeight;
		if (aspectRatio > 1.0f) {
			height = (int) (width / aspectRatio);
		} else if (aspectRatio < 1.0f) {
			width = (int) (height * aspectRatio);
		}
		// Passing the current id back lets repeated frames go through the same texture id, which
		// release later deletes.
		maskTexture = GlUtils.loadTexture(
				bitmap,
				maskTexture,
				true);
		GLTexture faceTexture = drawer.createTexture(width, height);
		drawer.bindTarget(faceTexture);
		portraitFilter.draw(
				maskTexture,
				GlUtils.DRAW_MATRIX,
				null);
		drawer.unbindFramebuffer();
		return faceTexture;
	}

	@Override
	public GLTexture process(GLTexture texture, int w, int h) {
		if (!enabled) {
			texture.retain();
			return texture;
		}
		SkinEditInfo info = SegmentPool.getInstance().getSkinEditInfo();
		if (info == null || info.invalid()) {
			texture.retain();
			return texture;
		}

		GLTexture skinMask = buildSkinMask();
		if (skinMask != null && skinMask.getTextureId() >= 0) {
			if (info.isBlacken()) {
				skinFilter.setMode(SkinSmoothRenderer.SkinMode.MODE_SKIN_WB);
				float level = info.intensity;
				// With intensity 0.4, blacken gives 0.5 - 0.2 = 0.3 and whiten gives 0.7; an
				// intensity of 0 gives 0.5 either way.
				level = 0.5f - level * 0.5f;
				skinFilter.setIntensity(level);
			} else if (info.isWhiten()) {
				skinFilter.setMode(SkinSmoothRenderer.SkinMode.MODE_SKIN_WB);
				float level = info.intensity;
				level = 0.5f + level * 0.5f;
				skinFilter.setIntensity(level);
			} else {
				skinFilter.setMode(SkinSmoothRenderer.SkinMode.MODE_SKIN_COLOR);
				skinFilter.setIntensity(info.intensity);
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
				skinFilter.setColor(Color.parseColor(info.colorString));
			}
			skinFilter.setMaskTexture(skinMask.getTextureId());
			skinFilter.setPipeline(drawer);
			// The filter's output becomes the return value. The mask is recycled only after the
			// filter has used it.
			texture = skinFilter.apply(texture, w, h);
			drawer.recycleTexture(skinMask);
		} else {
			// With no usable mask, the input is returned retained, as in the early exits.
			texture.retain();
		}
		return texture;
	}

	@Override
	public void release() {
		super.release();
		if (skinFilter != null) {
			skinFilter.destroy();
			skinFilter = null;
		}
		if (maskTexture != -1) {
			GlUtils.deleteTexture(maskTexture);
			maskTexture = -1;
		}
		// Another effect that found the shared filter in the context leaves it for its owner to
		// remove and destroy.
		if (portraitFilter != null
				&& pipelineContext.getAdapter(portraitFilter) == this) {
			pipelineContext.removeAdapter(portraitFilter);
			portraitFilter.destroy();
			portraitFilter = null;
		}
	}

	public boolean hasSkinEdit() {
		// Uses the same validity test as process, without regard to enabled or whether a mask can
		// be built.
		SkinEditInfo skinEditInfo = SegmentPool.getInstance().getSkinEditInfo();
		return skinEditInfo != null && !skinEditInfo.invalid();
	}

	public void setEnabled(boolean enabled) {
		queueTaskFirst(() -> {
			ensureSkinFilter();
			this.enabled = enabled;
		});
	}
}
