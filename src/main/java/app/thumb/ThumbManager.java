/*
 * Owns the machinery ThumbClient instances share: a worker pool for loading and clearing, a
 * Handler on one Looper for notifications, a bitmap memory cache and a RecordCache of frame times.
 * init or initWithLooper must run once before newClient and postNotify do useful work; release
 * cancels clients, drains the pool, waits for clearing tasks and posted notifications, then frees
 * the caches. A non-null looper is the initialized flag, and pendingNotifies, guarded by
 * notifyLock, counts posted notifications not yet finished.
 */
package app.thumb;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Supplier;

import app.thumb.cache.ThumbBitmapCache;
import app.video.keyframe.Extractor;
import app.video.keyframe.KeyframeSource;
import image.format.MediaSource;
import image.task.priority.FairPriorityRunnableWrapper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ThumbManager {
    private static final String TAG = "ThumbManager";
    private static final long MAX_WAIT_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Capped at 10000 entries, shared by all clients and cleared only at the end of release.
     */
    final RecordCache recordCache = new RecordCache(10000);
    ThumbBitmapCache memoryCache;
    UpdateTask executor;
    private final List<ThumbClient> clients = new LinkedList<>();
    private Handler handler;
    private Looper looper;
    private int thumbArea;
    /**
     * Zero-length array used only as a monitor for pendingNotifies and the wait in release.
     */
    private final int[] notifyLock = new int[0];
    private int pendingNotifies = 0;

    /**
     * Null is ignored and an unregistered client throws. The client is abandoned and its pending
     * work cancelled before clearing its thumbs is queued, with the same Integer.MIN_VALUE
     * priority value release uses.
     */
    void abandonClient(ThumbClient client) {
        checkThread();
        if (client == null) {
            return;
        }
        if (!clients.remove(client)) {
            throw new IllegalArgumentException("不是亲生的.");
        }
        client.abandon();
        client.cancelPending();
        executor.execute(new FairPriorityRunnableWrapper(
                client.range::clearThumbs, Integer.MIN_VALUE, System.currentTimeMillis(), "ThumbManager_abandoenVThumbClient->" + client));
    }


    void checkThread() {
        Looper.myLooper();
    }


    @SafeVarargs
    public final ThumbClient newClient(Object mediaStamp, Supplier<Extractor>... mediaProviders) {
        checkThread();
        // The providers keep their order as a list; thumbArea is read here, so a call before init
        // gives the client 0.
        if (mediaStamp == null || mediaProviders == null) {
            throw new NullPointerException();
        }
        ThumbClient thumbClient = new ThumbClient(this, mediaStamp,
                Arrays.asList(mediaProviders), thumbArea);
        clients.add(thumbClient);
        return thumbClient;
    }

    /**
     * The keyframe supplier comes before the MediaSourceExtractor one; both are lambdas, so
     * neither extractor is built here.
     */
    public ThumbClient newThumbClient(MediaSource mediaSource) {
        return newClient(mediaSource.key,
                () -> new KeyframeSource(mediaSource.key),
                () -> new app.video.keyframe.MediaSourceExtractor(mediaSource));
    }

    boolean postNotify(Runnable run) {
        if (!isInitialized()) {
            return false;
        }
        // Counted before posting so a concurrent release waits for this notification.
        synchronized (notifyLock) {
            pendingNotifies++;
        }
        boolean post = handler.post(() -> {
            try {
                // Rechecked on the looper because release may clear the looper after posting; the
                // run is then skipped but still counted down.
                if (isInitialized()) {
                    if (run != null) {
                        run.run();
                    }
                } else {
                    Log.e(TAG, "doNotify: ignore for manager released");
                }
            } finally {
                synchronized (notifyLock) {
                    pendingNotifies--;
                    notifyLock.notifyAll();
                }
            }
        });
        // post returns false when the looper is quitting and the runnable will not run, so the
        // count is dropped here.
        if (!post) {
            synchronized (notifyLock) {
                pendingNotifies--;
                notifyLock.notifyAll();
            }
        }
        return post;
    }

    /**
     * Uses the calling thread's Looper; on a thread without one, myLooper returns null and
     * initWithLooper throws IllegalArgumentException.
     */
    public void init(int parallel, int thumbArea) {
        //noinspection ConstantConditions
        initWithLooper(Looper.myLooper(), parallel, thumbArea);
    }

    public void initWithLooper(Looper looper, int parallel, int thumbArea) {
        if (isInitialized()) {
            throw new IllegalStateException("has initialized.");
        }
        if (looper == null) {
            throw new IllegalArgumentException("looper null.");
        }
        if (parallel <= 0) {
            throw new IllegalArgumentException("nThreads->" + parallel);
        }
        if (thumbArea <= 0) {
            throw new IllegalArgumentException("thumbArea->" + thumbArea);
        }
        this.thumbArea = thumbArea;
        this.looper = looper;
        this.handler = new Handler(looper);
        this.executor = new UpdateTask(parallel,
                60000L, r -> {
            Thread thread = new Thread(r);
            thread.setName("ThumbTask");
            return thread;
        });
        memoryCache = new ThumbBitmapCache();
        // 50 << 20 is 52428800.
        memoryCache.init(50 << 20);
        Log.d(TAG, "init: ");
    }

    public boolean isInitialized() {
        return looper != null;
    }

    /**
     * Null is ignored. Each thumb's cache entry is released on the worker pool with priority value
     * Integer.MAX_VALUE; thumbs without an entry are skipped, and entryRef itself stays set.
     */
    public void cancelRequests(final List<Thumb> all) {
        checkThread();
        if (all == null) {
            return;
        }
        executor.execute(new FairPriorityRunnableWrapper(() -> {
            for (Thumb thumb : all) {
                //清除图片索引
                ThumbBitmapCache.Entry entry = thumb.entryRef;
                if (entry != null) {
                    entry.release();
                }
            }
        }, Integer.MAX_VALUE, System.currentTimeMillis()));
    }

    public void release() {
        Log.d(TAG, "release: ");
        if (!isInitialized()) {
            return;
        }
        checkThread();
        //释放所有client下属的ranges
        int[] clearing = {clients.size()};
        // clearing counts clients whose clearThumbs task has not finished; as a one-element array
        // the lambdas can decrement it, and it doubles as the monitor the waiter sleeps on.
        for (ThumbClient client : clients) {
            client.cancelPending();
            executor.execute(new FairPriorityRunnableWrapper(() -> {
                //排队的任务全部执行完
                client.range.clearThumbs();
                synchronized (clearing) {
                    clearing[0]--;
                    clearing.notifyAll();
                }
            }, Integer.MIN_VALUE,
                    System.currentTimeMillis(),
                    "ThumbManager_release client->" + client));
            client.abandon();
        }
        clients.clear();
        //与线程池的线程放一起会导致线程池永远不释放
        ExecutorService waiter = Executors.newSingleThreadExecutor(
                r -> {
                    Thread thread = new Thread(r);
                    thread.setName("releaseThumbManager");
                    return thread;
                }
        );
        // shutdown still runs already queued tasks, including the clearing tasks above, but
        // rejects new ones, so awaitTermination in the waiter returns once the queue drains.
        executor.shutdown();
        waiter.execute(() -> {
            try {
                //等待排队的任务全部执行完
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
                Log.e(TAG, "release: ", ignore);
            }
            //等待所有释放的client下属的的ranges任务执行完
            synchronized (clearing) {
                while (clearing[0] > 0) {
                    try {
                        clearing.wait();
                    } catch (InterruptedException ignore) {
                        Log.e(TAG, "release: ", ignore);
                    }
                }
            }
            //等待所有提交开的notify执行完
            long interval = TimeUnit.SECONDS.toMillis(1);
            // Gives up with IllegalStateException on the waiter thread when the count stays
            // unchanged for more than MAX_WAIT_MS: each one-second wait without progress adds 1000
            // ms, so after 61 such waits total is 61000 > 60000; any change resets total to 0.
            synchronized (notifyLock) {
                long total = 0;
                while (pendingNotifies != 0) {
                    try {
                        int t = pendingNotifies;
                        notifyLock.wait(interval);
                        if (t == pendingNotifies) {
                            if ((total += interval) > MAX_WAIT_MS) {
                                throw new IllegalStateException("notify thread not quit safely?????");
                            }
                        } else {
                            total = 0;
                        }
                        if (Preconditions.debugLogging) {
                            Log.e(TAG, "release: " + pendingNotifies);
                        }
                    } catch (InterruptedException ignore) {
                        Log.e(TAG, "release: ", ignore);
                    }
                }
            }
            // Reached only after the pool, the clearing tasks and the notifications have finished;
            // the throw above skips it.
            memoryCache.release(true);
            memoryCache = null;
            recordCache.clear();
        });
        // Cleared at once on the calling thread, so isInitialized turns false before the waiter
        // finishes; later postNotify calls return false and already posted ones skip their
        // runnable.
        looper = null;
        handler = null;
    }
}
