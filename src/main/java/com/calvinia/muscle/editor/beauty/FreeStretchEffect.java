/*
 * Applies the pool's single free-stretch edit to a frame. process passes the input through unless
 * adjustedFlag is set and stretchFlag is clear. Otherwise it copies the input into a new texture,
 * runs FreeStretchFilter on that copy with the portrait mask points, and copies the filter result
 * into another new texture, which it returns. Intermediates are recycled. setAdjusted queues
 * creation of the filter, the copy drawer and the pipeline ahead of the flag change, so they exist
 * once adjustedFlag is true.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.model.FreeStretchEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.freestretch.FreeStretchFilter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public class FreeStretchEffect extends PortraitEffect {
	/**
	 * Holds at most one entry: process clears it and adds the pool's current free-stretch info if
	 * there is one.
	 */
	protected final List<FreeStretchEditInfo> infos = new ArrayList<>(5);
	protected boolean stretchFlag;
	protected boolean adjustedFlag;
	private FreeStretchFilter stretchFilter;
	private BodyShaper paintTarget;
	private RenderPipeline drawer;

	public FreeStretchEffect(PipelineContext context) {
		super(context);
	}

	private void ensureStretch() {
		if (stretchFilter == null) {
			stretchFilter = new FreeStretchFilter();
		}
		if (paintTarget == null) {
			paintTarget = new BodyShaper();
		}
		drawer = pipelineContext.getFboManager();
	}

	@Override
	public GLTexture process(GLTexture texture, int w, int h) {
		// A set stretchFlag suppresses the edit even when an adjustment exists.
		if (!adjustedFlag || stretchFlag) {
			texture.retain();
			return texture;
		}
		infos.clear();
		FreeStretchEditInfo freeStretchEditInfo = SegmentPool.getInstance().getFreeStretchEditInfo();
		if (freeStretchEditInfo != null) {
			infos.add(freeStretchEditInfo);
		}
		if (!infos.isEmpty()) {
			// The list holds at most one element, so this is the info just added. An info that
			// reports no adjustment still leads to a pass-through.
			FreeStretchEditInfo info = infos.get(infos.size() - 1);
			if (!info.adjusted()) {
				texture.retain();
				return texture;
			}
			// The filter works on a copy in a pipeline texture, not on the caller's texture.
			GLTexture target = drawer.createTexture(w, h);
			drawer.bindTarget(target);
			paintTarget.draw(texture.getTextureId(), null, GlUtils.COPY_MATRIX);
			drawer.unbindFramebuffer();
			// May be null; it is passed to the filter as it is.
			float[] points = getPortraitMask(segmentId);
			stretchFilter.setSize(w, h);
			stretchFilter.setDrawer(paintTarget);
			stretchFilter.setOutputBuffer(drawer);
			GLTexture stretchTexture = stretchFilter.process(target, w, h,
					info, points);
			// Recycles the intermediate copy unless it is the caller's input.
			if (!target.equals(texture)) {
				drawer.recycleTexture(target);
			}
			// The filter result is copied into a new texture, so stretchTexture can be recycled
			// before the copy is returned.
			GLTexture retTexture = drawer.createTexture(w, h);
			drawer.bindTarget(retTexture);
			paintTarget.draw(stretchTexture.getTextureId(), null, GlUtils.COPY_MATRIX);
			drawer.unbindFramebuffer();
			if (!stretchTexture.equals(texture)) {
				drawer.recycleTexture(stretchTexture);
			}
			return retTexture;
		}
		texture.retain();
		return texture;
	}

	@Override
	public void release() {
		super.release();
		if (stretchFilter != null) {
			stretchFilter.destroy();
			stretchFilter = null;
		}
		if (paintTarget != null) {
			paintTarget.destroy();
			paintTarget = null;
		}
	}

	@Override
	public boolean isAdjusted2() {
		// Only the presence of an info counts here; unlike process, info.adjusted() is not
		// checked.
		FreeStretchEditInfo freeStretchEditInfo = SegmentPool.getInstance().getFreeStretchEditInfo();
		return freeStretchEditInfo != null;
	}

	public void setStretchFlag(boolean stretchFlag) {
		queueTaskFirst(() -> this.stretchFlag = stretchFlag);
	}

	public void setAdjusted(boolean adjusted) {
		// Skips queuing when the value matches the current flag. Otherwise ensureStretch runs
		// inside the queued task, before the flag flips.
		if (adjustedFlag == adjusted) {
			return;
		}
		queueTaskFirst(() -> {
			ensureStretch();
			this.adjustedFlag = adjusted;
		});
	}
}
