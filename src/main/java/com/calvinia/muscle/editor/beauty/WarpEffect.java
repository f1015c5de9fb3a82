/*
 * Feeds the current frame to detectors when the settings need face, segmentation or body data that
 * DetectManager does not yet hold for the frame's time. process uses segmentId as that time. For
 * face and segmentation it reads the frame back as RGBA bytes, at most once per call through
 * readPixels; for body it renders the frame at PoseDetector's size. The data then goes to
 * FaceDetector or VideoDetectManager. The input is returned unchanged and retained, so this effect
 * only triggers detection. FaceDetector is rebuilt whenever the frame size changes.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.detectdata.VideoDetectManager;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.detect.FaceDetector;
import com.calvinia.muscle.editor.detect.PoseDetector;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.video.player.BodyEffect;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

import java.nio.ByteBuffer;

public class WarpEffect extends PortraitEffect {
	/**
	 * Decides which kinds of detection the enabled effects need.
	 */
	private final BodyEffect settings;
	private final RenderPipeline framebufferPool;
	private BodyShaper drawer;

	public WarpEffect(PipelineContext context, BodyEffect settings) {
		super(context);
		this.settings = settings;
		framebufferPool = context.getFboManager();
		drawer = new BodyShaper();
	}

	/**
	 * Built lazily for the current frame size; reset to null, with cachedWidth and cachedHeight at
	 * 0, when the size changes or on release.
	 */
	private FaceDetector warpFilter;
	/**
	 * Cache for readPixels. process resets it to null, so a frame is read back at most once even
	 * when face and segmentation detection both need it.
	 */
	private byte[] pixelBuffer;
	private GLTexture source;
	private int width;
	private int height;
	private int cachedWidth;
	private int cachedHeight;

	/**
	 * Draws the frame at PoseDetector's dimensions and reads it back for body detection; the
	 * ByteBuffer is handed over as it is, without the array copy readPixels makes.
	 */
	private void renderWarp(GLTexture texture, long timeUs) {
		int h = PoseDetector.getHeight();
		int w = PoseDetector.getWidth();
		GLTexture warpTexture = framebufferPool.createTexture(h, w);
		framebufferPool.bindTarget(warpTexture);
		drawer.draw(texture.getTextureId(), GlUtils.DRAW_MATRIX, null);
		ByteBuffer buffer = GlUtils.readPixelBuffer(0, 0, h, w);
		framebufferPool.unbindFramebuffer();
		warpTexture.release();
		VideoDetectManager.getInstance().detectBodyFromBuffer(buffer, h, w, timeUs);
	}

	private void applyWarp(byte[] pixels, int w, int h, long timeUs) {
		// A size change, e.g. from 720x1280 to 1080x1920, drops the detector so ensureWarpFilter
		// builds one for the new size.
		if (w != cachedWidth || h != cachedHeight) {
			releaseWarpFilter();
		}
		ensureWarpFilter(w, h);
		warpFilter.detectFace(pixels, w, h, timeUs, 0);
		VideoDetectManager.getInstance().notifyFrame(timeUs);
	}

	private void applyPixels(byte[] pixels, int w, int h, long timeUs) {
		VideoDetectManager.getInstance().detectHumanSegmentFromBytes(pixels, w, h, timeUs);
	}

	// Reads the source texture back as RGBA bytes, at most once per frame.
	private byte[] readPixels() {
		if (pixelBuffer == null) {
			GLTexture warpTexture = framebufferPool.createTexture(width, height);
			framebufferPool.bindTarget(warpTexture);
			drawer.draw(source.getTextureId(), GlUtils.DRAW_MATRIX, null);
			ByteBuffer buffer = GlUtils.readPixelBuffer(0, 0, width, height);
			framebufferPool.unbindFramebuffer();
			warpTexture.release();

			// Four bytes per pixel: a 720x1280 frame needs 3,686,400 bytes.
			byte[] bytes = new byte[width * height * 4];
			buffer.get(bytes);
			pixelBuffer = bytes;
		}
		return pixelBuffer;
	}

	private void ensureWarpFilter(int w, int h) {
		if (warpFilter == null) {
			warpFilter = new FaceDetector(DetectManager.getInstance().getFaceCache());
			warpFilter.reset();
			cachedWidth = w;
			cachedHeight = h;
		}
	}

	private boolean shouldRenderWarp(long timeUs) {
		// Detection runs only when no body landmarks exist for this time and at least one effect
		// needs a pose.
		BodyLandmarks landmarks = DetectManager.getInstance().getBodyAt(timeUs);
		if (landmarks != null) {
			return false;
		}
		return settings.getShapeEffect().needsPose()
				|| settings.getSlimEffect().needsBodyPose()
				|| settings.getStretchEffect().needsPose()
				|| settings.getMuscleEffect().usesPose();
	}

	private boolean shouldApplyMesh(long timeUs) {
		if (DetectManager.getInstance().getFaceAt(timeUs) != null) {
			return false;
		}
		return settings.needsFaceDetection();
	}

	private boolean shouldApplyPixels(long timeUs) {
		if (DetectManager.getInstance().getHumanSegmentAt(timeUs) != null) {
			return false;
		}
		return settings.getSegmentEffect().needsSegment();
	}

	private void releaseWarpFilter() {
		if (warpFilter != null) {
			warpFilter.stop();
			warpFilter = null;
			cachedWidth = 0;
			cachedHeight = 0;
		}
	}

	@Override
	public GLTexture process(GLTexture texture, int w, int h) {
		source = texture;
		width = w;
		height = h;
		pixelBuffer = null;
		// segmentId is used as the frame time for every lookup and detection call.
		long timeUs = segmentId;
		// Face and segmentation checks run before the pose check; both can share one readback.
		if (shouldApplyMesh(timeUs)) {
			applyWarp(readPixels(), w, h, timeUs);
		}
		if (shouldApplyPixels(timeUs)) {
			applyPixels(readPixels(), w, h, timeUs);
		}
		if (shouldRenderWarp(timeUs)) {
			renderWarp(texture, timeUs);
		}
		// Retained because the input is returned unchanged.
		texture.retain();
		return texture;
	}

	@Override
	public void release() {
		super.release();
		releaseWarpFilter();
		if (drawer != null) {
			drawer.destroy();
			drawer = null;
		}
	}
}
