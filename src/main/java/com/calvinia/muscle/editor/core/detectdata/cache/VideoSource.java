/*
 * Drives a GlPlayer over the configured range and forwards each frame time and the end of playback
 * to one listener. start and seek both build a new player running from the given time to endTime,
 * releasing any previous player first. release drops both the player and the listener. start,
 * seek, release and removeDetector share the instance lock.
 */
package com.calvinia.muscle.editor.core.detectdata.cache;

import android.graphics.RectF;
import android.net.Uri;

import com.calvinia.muscle.editor.landmark.tracking.frame.GlPlayer;

import java.util.HashSet;
import java.util.Set;

/**
 * 视频帧时间源：按解码顺序通知每一帧的时间，结束时通知 onFinished
 */
public class VideoSource {

    private final Uri uri;
    private final String path;
    /**
     * An owned rect updated with set, so later changes to the caller's rect do not reach it.
     */
    private final RectF cropRect = new RectF(0, 0, 1, 1);
    private final Set<Object> removedDetectors = new HashSet<>();
    /**
     * Both stay -1 until setTimeRange is called and are passed to the player unchanged.
     */
    private long startTime = -1;
    private long endTime = -1;
    private VideoSourceListener listener;
    private GlPlayer player;

    public VideoSource(Uri uri) {
        this.uri = uri;
        this.path = null;
    }

    public VideoSource(String path) {
        this.uri = null;
        this.path = path;
    }

    public void setCropRect(RectF rect) {
        cropRect.set(rect);
    }

    public void setTimeRange(long start, long end) {
        this.startTime = start;
        this.endTime = end;
    }

    public void setListener(VideoSourceListener listener) {
        this.listener = listener;
    }

    public synchronized void removeDetector(Object detector) {
        removedDetectors.add(detector);
    }

    public synchronized void start() {
        startFrom(startTime);
    }

    public synchronized void seek(long timeUs) {
        startFrom(timeUs);
    }

    private void startFrom(long timeUs) {
        if (player != null) {
            player.release();
        }
        // A uri, when given, takes precedence over the path; each constructor sets only one of
        // them.
        player = uri != null ? new GlPlayer(uri) : new GlPlayer(path);
        player.setPlayRange(timeUs, endTime);
        player.setCallback(new GlPlayer.Callback() {
            @Override
            public void onFinished() {
                // listener is read when the callback fires, so after release sets it to null,
                // further callbacks are dropped.
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public boolean shouldRender(long playTimeUs) {
                if (listener != null) {
                    listener.onFrame(playTimeUs);
                }
                // Returns false for every frame; the source only reports frame times.
                return false;
            }
        });
        player.play();
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        listener = null;
    }

    public interface VideoSourceListener {
        void onFrame(long time);

        void onFinished();
    }
}
