/*
 * Finds the sync-frame (keyframe) timestamps of videos on one background thread and caches them
 * per MediaSource. enqueue puts a source on a blocking queue. The worker takes each source, marks
 * it as decoding and extracts the times with MediaExtractor. Then, under the lock, it stores the
 * list or records a failure and wakes any waiters. getKeyFrameTimes returns cached results,
 * enqueues unseen sources, and otherwise blocks until the worker has finished that source. The
 * constructor starts the worker, and enqueue starts another whenever the running flag is false.
 */
package app.video.keyframe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.prilaren.utils.AppContext;
import app.media.util.AssetFileManager;
import app.media.util.UriUtils;
import image.format.MediaSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class KeyFrameTimesManager {
    public static final KeyFrameTimesManager instance = new KeyFrameTimesManager();
    private final Object lock = new Object();
    /**
     * Written only by the worker, under lock; other methods also read it without the lock.
     */
    private final HashMap<MediaSource, ArrayList<Long>> keyFrameCache = new HashMap<>();
    private final BlockingQueue<MediaSource> pendingQueue = new LinkedBlockingQueue();
    private final List<MediaSource> decodingList = Collections.synchronizedList(new ArrayList());
    /**
     * Once a source is listed here, getKeyFrameTimes returns an empty list for it and never
     * retries it.
     */
    private final List<MediaSource> failedList = Collections.synchronizedList(new ArrayList());
    /**
     * Set by the worker when its loop starts and cleared when the loop ends; volatile so enqueue
     * sees the current value.
     */
    private volatile boolean running = false;

    private KeyFrameTimesManager() {
        startWorker();
    }

    private ArrayList<Long> extractKeyFrames(MediaSource source) {
        // A null result is recorded by the worker as a failure.
        if (TextUtils.isEmpty(source.path)) {
            return null;
        }
        // Duplicate queue entries end here, because the second run finds the list the first run
        // stored.
        if (keyFrameCache.keySet().contains(source)) {
            return keyFrameCache.get(source);
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            try {
                // If openAssetFd returns null, the next line throws NullPointerException, and the
                // catch below turns it into a failure.
                if (source.type == 1) {
                    AssetFileDescriptor afd = AssetFileManager.instance.openAssetFd(source.path);
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } else if (UriUtils.isContentOrFileUri(source.path)) {
                    Uri path = Uri.parse(source.path);
                    ParcelFileDescriptor fd = AppContext.context.getContentResolver().openFileDescriptor(path, "r");
                    if (fd == null) {
                        return null;
                    }
                    extractor.setDataSource(fd.getFileDescriptor());
                } else {
                    extractor.setDataSource(source.path);
                }
                // Takes the first track whose MIME type starts with "video"; any audio tracks are
                // skipped.
                int trackIndex = findVideoTrack(extractor);
                if (trackIndex < 0) {
                    throw new Exception("No track found for video");
                }
                extractor.selectTrack(trackIndex);
                MediaFormat mf = extractor.getTrackFormat(trackIndex);
                // A format without durationUs throws, which the catch below turns into a failure.
                long duration = mf.getLong("durationUs");
                ArrayList<Long> list = new ArrayList<>();
                // Step through the video every 500 ms and record the next sync sample time
                for (long time = 0; time < duration; time += 500000) {
                    // Mode 1 is SEEK_TO_NEXT_SYNC, so each step lands on the first sync sample at
                    // or after the given time, and getSampleTime gives -1 when no sync sample
                    // follows. Several steps inside one group of pictures land on the same
                    // keyframe, and the contains check keeps only one of them. Example: keyframes
                    // at 0, 2 s and 4 s with a 5 s duration give [0, 2000000, 4000000, -1].
                    extractor.seekTo(time, 1);
                    long offset = extractor.getSampleTime();
                    if (!list.contains(Long.valueOf(offset))) {
                        list.add(Long.valueOf(offset));
                    }
                }
                // The trailing -1 is replaced by the duration, so the example becomes [0, 2000000,
                // 4000000, 5000000]. A zero duration leaves the list empty, and get(-1) throws,
                // which counts as a failure.
                if (list.get(list.size() - 1).longValue() < 0) {
                    list.set(list.size() - 1, Long.valueOf(duration));
                } else {
                    list.add(Long.valueOf(duration));
                }
                return list;
            } catch (Exception ex) {
                return null;
            }
        } finally {
            // Releases the extractor on every exit, including the early null return and the
            // failure path.
            extractor.release();
        }
    }

    private int findVideoTrack(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            if (extractor.getTrackFormat(index).getString("mime").startsWith("video")) {
                return index;
            }
        }
        return -1;
    }

    private void startWorker() {
        Executors.newSingleThreadExecutor(
                (Runnable r) -> {
                    Thread t = new Thread(r);
                    t.setName("VideoKeyFrameTimesManag");
                    // The empty handler drops uncaught exceptions from the worker without any
                    // logging.
                    t.setUncaughtExceptionHandler(
                            (th, ex) -> {
                            });
                    return t;
                })
                .execute(
                        () -> {
                            running = true;
                            MediaSource source;
                            // An interrupt during take is caught, and take clears the interrupt
                            // flag, so the loop keeps running.
                            while (!Thread.interrupted()) {
                                try {
                                    source = pendingQueue.take();
                                    // Marked as decoding before extraction, so getKeyFrameTimes
                                    // does not enqueue it again while it is in progress.
                                    decodingList.add(source);
                                    ArrayList<Long> list = extractKeyFrames(source);
                                    // The result is stored and the decoding mark removed under the
                                    // same lock, so a woken waiter sees the source either cached
                                    // or failed.
                                    synchronized (lock) {
                                        if (list != null) {
                                            keyFrameCache.put(source, list);
                                        } else {
                                            failedList.add(source);
                                        }
                                        decodingList.remove(source);
                                        lock.notifyAll();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            running = false;
                        });
    }

    public void enqueue(MediaSource source) {
        // Does not check the pending or decoding lists, so repeat calls can queue a source twice;
        // the cache check in extractKeyFrames absorbs the second run.
        if (!TextUtils.isEmpty(source.path) && !keyFrameCache.keySet().contains(source)) {
            if (!running) {
                startWorker();
            }
            pendingQueue.add(source);
        }
    }

    public ArrayList<Long> getKeyFrameTimes(MediaSource source) {
        if (TextUtils.isEmpty(source.path)) {
            return new ArrayList<>();
        }
        if (failedList.contains(source)) {
            return new ArrayList<>();
        }
        // This fast path returns the cached list itself, whereas the waiting path below returns a
        // copy, so callers must not modify the result.
        if (keyFrameCache.keySet().contains(source)) {
            return keyFrameCache.get(source);
        }
        if (!pendingQueue.contains(source)
                && !decodingList.contains(source)
                && !failedList.contains(source)
                && !keyFrameCache.keySet().contains(source)) {
            enqueue(source);
        }
        synchronized (lock) {
            // Waits in 300 ms slices and rechecks each time, so even a missed notification only
            // delays the caller. There is no overall timeout: the call blocks until the worker
            // caches or fails this source.
            while (!failedList.contains(source)) {
                if (keyFrameCache.keySet().contains(source)) {
                    break;
                }
                try {
                    lock.wait(300L, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Returns a clone so that the caller cannot change the cached list.
            return (!failedList.contains(source) && keyFrameCache.keySet().contains(source))
                    ? (ArrayList<Long>) keyFrameCache.get(source).clone()
                    : new ArrayList<>();
        }
    }
}
