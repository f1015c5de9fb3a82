/*
 * Runs a callback loop on its own thread: until isDone returns true, it calls onThreshold on each
 * pass after the first threshold passes, then waits on a private lock for timeoutMs. Nothing in
 * this class notifies the lock, so each pass waits the full timeout. The running flag, changed
 * only under the lock, keeps one thread in the loop.
 */
package ai.processor;

public class WaitLoop implements Runnable {

    private final Object lock = new Object();
    private final long timeoutMs;
    private final LoopCallback callback;

    private boolean running; // 加锁后才能更改
    private int threshold;

    public WaitLoop(long timeoutMs, LoopCallback callback) {
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }

    private void waitForSignal() {
        synchronized (lock) {
            try {
                // releases the lock while waiting, until notified or timed out
                lock.wait(timeoutMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public WaitLoop setThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public void start() {
        // run() repeats the check, so a second thread started before the first set running returns
        // at once.
        synchronized (lock) {
            if (!running) {
                new Thread(this).start();
            }
        }
    }

    @Override
    public void run() {
        int count = 0;
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }
        // isDone is checked before every pass, so if it is already true at start onThreshold never
        // runs.
        while (!(callback.isDone())) {
            count++;
            // Passes up to threshold only wait; e.g. threshold 1 skips the first pass.
            if (count > threshold) {
                callback.onThreshold();
            }
            waitForSignal();
        }
        synchronized (lock) {
            running = false;
        }
    }

    public interface LoopCallback {

        void onThreshold();

        boolean isDone();
    }
}
