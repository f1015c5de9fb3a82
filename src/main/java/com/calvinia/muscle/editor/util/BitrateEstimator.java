/*
 * Estimates an encoder bitrate from frame rate and resolution, then turns it into an expected
 * output size in megabytes.
 */
package com.calvinia.muscle.editor.util;

public class BitrateEstimator {

    public static int estimateBitrate(int fps, int width, int height) {
        float normalizeRatio = 0.4f;
        int bitrate = (int) (normalizeRatio * fps * width * height);
        int maxBitrate = 20000000;
        int minBitrate = 4000000;
        // Clamps to the 4–20 Mbps range; 30 fps at 1280x720 gives 0.4*30*921600 = 11,059,200,
        // which is inside it.
        bitrate = Math.min(maxBitrate, Math.max(minBitrate, bitrate));
        return bitrate;
    }

    public static double estimateSizeMb(int width, int height, int fps, long durationUs, long audioSizeBytes) {
        double MB = 1024d * 1024d;
        double audioSizeMB = audioSizeBytes / MB;
        int estimatedVideoBitrate = estimateBitrate(fps, width, height);
        double videoSizeMB = 1f * estimatedVideoBitrate / MB;
        double estimatedFileSizeMB = (videoSizeMB + audioSizeMB) * (durationUs / 1e6d) / 8d;
        return estimatedFileSizeMB;
    }

}
