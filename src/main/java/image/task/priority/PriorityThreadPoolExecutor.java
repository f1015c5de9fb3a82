/*
 * A ThreadPoolExecutor whose work queue is a PriorityBlockingQueue that runs higher Prioritized
 * priorities first and, among equal priorities, earlier FairPriorityFutureTask submit times first.
 * submit wraps each Runnable or Callable in a FairPriorityFutureTask stamped with the current time
 * and the task's priority, or 0 when it is not Prioritized. Runnables passed to execute are queued
 * unwrapped, so the comparator gives them a commit time of 0. Because the queue is unbounded,
 * offers always succeed and the pool does not start threads beyond coreLen.
 */
package image.task.priority;

import image.task.Prioritized;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 可按优先级来执行 Runnable/Callable 的线程池
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * 核心池保持活动的时间,这些线程会始终存活, 不受任何超时策略的控制,存在的目的是用来响应任务
     * @param keepAliveTimeOut  超时时间, 超过该时间，非核心池的线程会被回收, 0 , 非核心池的线程马上被回收
     * @param unit 时间颗粒度
     * @param threadFactory  线程创建工厂
     */
    public PriorityThreadPoolExecutor(int coreLen,
                                      int maxLen,
                                      long keepAliveTimeOut,
                                      TimeUnit unit,
                                      ThreadFactory threadFactory) {
        // createQueue is static because it runs as a constructor argument, before the instance
        // exists.
        super(
            coreLen, maxLen, keepAliveTimeOut, unit, createQueue(), threadFactory);
    }

    /**
     * submit with a Runnable reaches here through newTaskFor, and the timestamp is taken at
     * submission.
     */
    protected <T> FairPriorityFutureTask<T> newTaskForRunnable(Runnable runnable, T value) {
        if (runnable instanceof Prioritized) {
            return new FairPriorityFutureTask<>(runnable, value, System.currentTimeMillis(), ((Prioritized) runnable).priority());
        }
        return new FairPriorityFutureTask<>(runnable, value, System.currentTimeMillis(), 0);
    }

    @Override
    protected <T> FairPriorityFutureTask<T> newTaskFor(Runnable runnable, T value) {
        return newTaskForRunnable(runnable, value);
    }

    @Override
    protected <T> FairPriorityFutureTask<T> newTaskFor(Callable<T> callable) {
        if (callable instanceof Prioritized) {
            return new FairPriorityFutureTask<>(callable, System.currentTimeMillis(), ((Prioritized) callable).priority());
        }
        return new FairPriorityFutureTask<>(callable, System.currentTimeMillis(), 0);
    }

    private static PriorityBlockingQueue<Runnable> createQueue() {
        // 11 is only the starting capacity; the queue grows as tasks arrive.
        return new PriorityTaskQueue<>(11, new PriorityRunnableComparator());
    }

    private static final class PriorityRunnableComparator implements Comparator<Runnable> {

        /**
         * Negating the comparison puts higher priority at the head: for priorities 5 and 1 it
         * returns -1, so 5 is polled first. Ties fall back to ascending commit time, earliest
         * first. A task that is not a FairPriorityFutureTask counts as time 0, so it comes before
         * stamped tasks of the same priority.
         */
        @Override
        public int compare(Runnable o1, Runnable o2) {
            int priority1 = (o1 instanceof Prioritized) ? ((Prioritized) o1).priority() : 0;
            int priority2 = (o2 instanceof Prioritized) ? ((Prioritized) o2).priority() : 0;
            int compare = Integer.compare(priority1, priority2);
            if (compare != 0) {
                return -compare;
            }
            long commitTime1 = (o1 instanceof FairPriorityFutureTask) ? ((FairPriorityFutureTask<?>) o1).getCommitTimeMs() : 0;
            long commitTime2 = (o2 instanceof FairPriorityFutureTask) ? ((FairPriorityFutureTask<?>) o2).getCommitTimeMs() : 0;
            int commitTimeCompare = Long.compare(commitTime1, commitTime2);
            return commitTimeCompare;
        }
    }

    /**
     * Each override passes straight through to PriorityBlockingQueue.
     */
    private static final class PriorityTaskQueue<E> extends PriorityBlockingQueue<E> {

        public PriorityTaskQueue(int initialCapacity, Comparator<? super E> comparator) {
            super(initialCapacity, comparator);
        }

        @Override
        public boolean offer(E e) {
            return super.offer(e);
        }

        @Override
        public E poll() {
            E poll = super.poll();
            return poll;
        }

        @Override
        public E take() throws InterruptedException {
            return super.take();
        }

        @Override
        public E poll(long timeout, TimeUnit unit) throws InterruptedException {
            return super.poll(timeout, unit);
        }
    }

}
