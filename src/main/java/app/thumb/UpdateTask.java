/*
 * Thumbnail update pool built on a priority executor, with core and maximum size both set to
 * parallel. Each UpdateRunnable carries the four longs s, e, g and eg for
 * ThumbClient.range.updateRangeAndGap. It also carries a fixed priority, which it exposes through
 * Prioritized.priority() for the executor.
 */
package app.thumb;

import android.util.Log;

import image.task.Prioritized;
import image.task.priority.PriorityThreadPoolExecutor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 缩略图更新线程池
 */
final class UpdateTask extends PriorityThreadPoolExecutor {

    UpdateTask(int parallel, long keepAliveMs, ThreadFactory threadFactory) {
        super(parallel, parallel, keepAliveMs, TimeUnit.MILLISECONDS, threadFactory);
    }

    /**
     * 更新一个 {@link ThumbClient} 的范围与间隔并提取缩略图
     */
    static final class UpdateRunnable implements Runnable, Prioritized {
        private final ThumbClient client;
        private final long s;
        private final long e;
        private final long g;
        private final long eg;
        private final int priority;

        UpdateRunnable(ThumbClient client, long s, long e, long g, long eg, int priority) {
            this.client = client;
            this.s = s;
            this.e = e;
            this.g = g;
            this.eg = eg;
            this.priority = priority;
        }

        @Override
        public int priority() {
            return priority;
        }

        @Override
        public void run() {
            // A BrakeException ends this update early and is only logged, so the worker thread
            // survives and later queued updates still run.
            try {
                client.range.updateRangeAndGap(s, e, g, eg);
            } catch (ThumbClient.BrakeException ex) {
                Log.d("UpdateTask", "run: " + ex.getMessage());
            }
        }
    }
}
