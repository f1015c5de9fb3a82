/*
 * A bounded free list of reusable objects. acquire takes the oldest pooled object or builds a new
 * one with the supplier. recycle keeps returned objects until maxPoolSize are held, and logs and
 * drops the rest. All access synchronizes on one private lock.
 */
package image.pool.simple;

import android.util.Log;

import androidx.core.util.Supplier;

import java.util.LinkedList;

public final class SimpleObjPool<T> {
    private final int[] poolLock = new int[0];

    private final LinkedList<T> pool = new LinkedList<>();

    private final int maxPoolSize;

    private final Supplier<T> creator;

    private static final String TAG = "SimpleObjPool";

    public SimpleObjPool(int maxPoolSize, Supplier<T> creator) {
        this.maxPoolSize = maxPoolSize;
        this.creator = creator;
    }

    public void clear() {
        synchronized (poolLock) {
            pool.clear();
        }
    }

    public T acquire() {
        synchronized (poolLock) {
            if (!pool.isEmpty()) {
                return pool.removeFirst();
            }
            // The supplier runs while the lock is held, so a slow creator blocks every other
            // caller of the pool.
            return creator.get();
        }
    }

    public void recycle(T obj) {
        synchronized (poolLock) {
            if (obj == null) {
                Log.e(TAG, "onRecycle: null");
                return;
            }
            if (pool.size() < maxPoolSize) {
                pool.addLast(obj);
            } else {
                Log.e(TAG, "doRecycle: reach maxPoolSize limit! " + maxPoolSize);
            }
        }
    }
}
