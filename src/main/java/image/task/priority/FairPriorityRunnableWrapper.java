/*
 * Wraps a Runnable with a priority, a submission time and an optional debug name. run calls the
 * wrapped task and does nothing when it is null. The debug name appears only in toString.
 */
package image.task.priority;

import image.task.Prioritized;

public final class FairPriorityRunnableWrapper implements Runnable, Prioritized,
    Comparable<FairPriorityRunnableWrapper> {
    private final Runnable real;

    private final int priority;

    private final long commitTimeMs;

    private final String debugName;

    public FairPriorityRunnableWrapper(Runnable real, int priority, long commitTimeMs) {
        this(real, priority, commitTimeMs, null);
    }

    @Override
    public int compareTo(FairPriorityRunnableWrapper another) {
        int compare = Integer.compare(priority, another.priority);
        if (compare != 0) {
            return compare;
        }
        // This uses the same ordering as FairPriorityFutureTask: higher priority compares greater,
        // and on ties the earlier commit time compares greater. The executor's queue comparator
        // reads only this wrapper's priority and never its commitTimeMs.
        return -Long.compare(commitTimeMs, another.commitTimeMs);
    }

    public FairPriorityRunnableWrapper(Runnable real, int priority, long commitTimeMs, String debugName) {
        this.real = real;
        this.priority = priority;
        this.commitTimeMs = commitTimeMs;
        this.debugName = debugName;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public void run() {
        if (real != null) {
            real.run();
        }
    }

    @Override
    public String toString() {
        return "FairPriorityRunnableWrapper{" +
            "real=" + real +
            ", priority=" + priority +
            ", commitTimeMs=" + commitTimeMs +
            ", debugName='" + debugName + '\'' +
            '}';
    }
}
