/*
 * A FutureTask that carries a priority and a submission time, built by PriorityThreadPoolExecutor
 * so its queue comparator can read both.
 */
package image.task.priority;

import image.task.Prioritized;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class FairPriorityFutureTask<V> extends FutureTask<V> implements Runnable, Prioritized, Comparable<FairPriorityFutureTask<V>> {
    private final long commitTimeMs;

    private final int priority;

    public long getCommitTimeMs() {
        return commitTimeMs;
    }

    @Override
    public int compareTo(FairPriorityFutureTask<V> another) {
        int compare = Integer.compare(priority, another.priority);
        if (compare != 0) {
            return compare;
        }
        // On equal priority, the earlier commit time compares greater: times 100 and 200 give a
        // positive result for the task at 100. The executor's queue uses its own comparator and
        // does not call this method.
        return -Long.compare(commitTimeMs, another.commitTimeMs);
    }

    public FairPriorityFutureTask(Runnable runnable, V result, long commitTimeMs, int priority) {
        super(runnable, result);
        this.commitTimeMs = commitTimeMs;
        this.priority = priority;
    }

    public FairPriorityFutureTask(Callable<V> task, long commitTimeMs, int priority) {
        super(task);
        this.commitTimeMs = commitTimeMs;
        this.priority = priority;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public String toString() {
        return "FairPriorityFutureTask{" +
            "commitTimeMs=" + commitTimeMs +
            ", priority=" + priority +
            '}';
    }
}
