/*
 * Applies face reshaping to a frame, one FaceWarper pass per face edit stored for the current
 * segment, each pass taking the previous pass's output as input. Nothing is drawn unless the
 * effect is enabled and the first value of the portrait mask array is at least 1. setEnabled
 * queues creation of the warper and the shared pipeline before the flag changes, so both exist
 * once process sees enabled as true. Intermediate outputs are recycled, and when the input itself
 * is returned it is retained first.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.FaceEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.gl.shader.reshape.face.warp.FaceWarper;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public class FaceEditEffect extends PortraitEffect {
	/**
	 * Receives this segment's face edit infos from SegmentPool.getFaceEditInfo on each process
	 * call.
	 */
	private final List<FaceEditInfo> faceInfos = new ArrayList<>(5);
	private RenderPipeline faceFilter;
	private boolean enabled;
	private FaceWarper faceDrawer;

	public FaceEditEffect(PipelineContext context) {
		super(context);
	}

	/**
	 * Runs inside setEnabled's queued task, so the warper and faceFilter are set before enabled
	 * can become true; later calls return at once.
	 */
	private void ensureFaceDrawer() {
		if (faceDrawer != null) {
			return;
		}
		faceDrawer = new FaceWarper();
		faceFilter = pipelineContext.getFboManager();
	}

	@Override
	public GLTexture process(GLTexture texture, int w, int h) {
		// Each return of the unchanged input retains it first, so the caller can release the
		// result the same way whether or not an edit ran.
		if (!enabled) {
			texture.retain();
			return texture;
		}
		float[] points = getPortraitMask(segmentId);
		if (points == null || points[0] < 1.0f) {
			texture.retain();
			return texture;
		}
		SegmentPool.getInstance().getFaceEditInfo(faceInfos, segmentId);
		GLTexture current = texture;
		// Scratch arrays of 212 and 4 floats, filled by extractFace for one face per iteration and
		// reused for every face.
		float[] dst = new float[212];
		float[] indexes = new float[4];
		for (FaceEditInfo info : faceInfos) {
			// A face whose data extractFace cannot produce is skipped, leaving current as it was.
			if (!extractFace(points, info.targetIndex, dst, indexes)) {
				continue;
			}

			faceDrawer.setParams(dst, indexes, w, h, info.shapeMode, info.leftIntensities, info.rightIntensities);
			faceDrawer.setPipeline(faceFilter);
			GLTexture faceTexture = faceDrawer.apply(current, w, h,
					info.leftIntensities, info.rightIntensities);
			// Recycles the previous pass's output but never the caller's input: with two faces,
			// the first warp's output is recycled right after the second warp has read it.
			if (!current.equals(texture)) {
				faceFilter.recycleTexture(current);
			}
			current = faceTexture;
		}
		// If every face was skipped, current is still the input and is retained, as in the early
		// returns.
		if (current.equals(texture)) {
			texture.retain();
		}
		return current;
	}

	@Override
	public void release() {
		super.release();
		if (faceDrawer != null) {
			faceDrawer.release();
			faceDrawer = null;
		}
	}

	@Override
	public boolean isAdjusted2() {
		// True if any face segment in the pool has non-default intensities; the loop does not stop
		// at the first match, but the result is the same.
		boolean adjusted = false;
		List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
		for (EditSegment segment : segments) {
			FaceEditInfo info = (FaceEditInfo) segment.editInfo;
			if (!info.intensitiesIsDefault()) {
				adjusted = true;
			}
		}
		return adjusted;
	}

	public void setEnabled(boolean enabled) {
		queueTaskFirst(() -> {
			ensureFaceDrawer();
			this.enabled = enabled;
		});
	}
}
