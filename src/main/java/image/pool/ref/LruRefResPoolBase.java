/*
 * Keeps reference-counted holders of resources keyed by K, split between an in-use map and an
 * LruCache of idle holders, all guarded by one reentrant lock. init must run first and sets the
 * size limit. acquire and getCached hand out holders, and releaseRef moves a holder whose count
 * reaches zero into the cache. A holder's recycle runs only on eviction from the cache or in
 * release. curSize and holderCount count holders in both places, and trimIfFull halves the cache
 * once curSize reaches the limit.
 */
package image.pool.ref;

import android.util.Log;
import android.util.LruCache;

import image.util.Preconditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 引用计数归零时,放回至LruCache, 并不真实回收资源;
 *
 */
public abstract class LruRefResPoolBase<K, T> {

    /**
     * Set by init and cleared by release; releaseRef and recycleHolder check it before touching
     * the cache.
     */
    private volatile boolean initialized;

    /** 最大 cache 容量*/
    private int limitSize;

    /** 当前 cache 容量 */
    private int curSize;

    /** 当前 AbsRefHolder 个数 */
    private int holderCount;

    /**
     * Called by acquire only when the key is not cached and must not return null; a new holder
     * starts with a reference count of zero.
     */
    protected abstract  AbsRefHolder createHolder(K k, T res);

    protected final String tag = this.getClass().getSimpleName();

    /** 当前被使用的对象 */
    private final Map<K, AbsRefHolder> inUse = new HashMap<>();

    /** 当前被缓存并可被使用的对象 */
    private LruCache<K, AbsRefHolder> availableLruTrimHelper;

    /**
     * The lock is reentrant because locked methods nest: acquire calls addRef, and releaseRef
     * calls recycleHolder, which reaches trimToSize, and each of these locks again.
     */
    private final ReentrantLock reentrantLock = new ReentrantLock();

    /**
     * Moves into the cache any holder still in inUse with a count of zero, such as one left there
     * by addRef(0) on an idle holder. iterator.remove lets entries go without a
     * ConcurrentModificationException. The caller holds the lock.
     */
    private void moveUnusedToLru() {
        final Set<Map.Entry<K, AbsRefHolder>> entries = inUse.entrySet();
        for (Iterator<Map.Entry<K, AbsRefHolder>> iterator = entries.iterator(); iterator.hasNext();) {
            final Map.Entry<K, AbsRefHolder> entry = iterator.next();
            final AbsRefHolder reusableHolder = entry.getValue();
            if (reusableHolder.getRefCount() == 0) {
                iterator.remove();
                availableLruTrimHelper.put(entry.getKey(), reusableHolder);
            }
        }
    }

    /**
     * Throws when the pool is not initialized, which is how releaseRef(false) fails after release.
     * At zero the holder must be in inUse; it moves to the cache, which may evict it at once if
     * the cache is over its limit.
     */
    private void recycleHolder(AbsRefHolder holder) {
        Preconditions.checkTrue(() -> "" + initialized, () -> initialized);
        if (holder.getRefCount() == 0) {
            final AbsRefHolder remove = inUse.remove(holder.getKey());
            Preconditions.checkTrue(() -> holder + " " + holder.getKey(), () -> remove != null);
            availableLruTrimHelper.put(holder.getKey(), holder);
            trimIfFull();
        }
    }

    private void trimIfFull() {
        // Example: with limit 100 and curSize 100 the cache is trimmed to 50. Only idle holders
        // can be dropped, so curSize can stay at or above the limit while most holders are in use.
        if (curSize >= limitSize) {
            trimToSize((int) (limitSize / 2f));
        }
    }

    public AbsRefHolder acquire(final K pathKey, final T res, int initRefCount) {
        try {
            lockPool();
            AbsRefHolder r;
            // The duplicate check comes first, so a key already in use throws
            // IllegalStateException even when the count is also invalid.
            if (inUse.containsKey(pathKey)) {
                throw new IllegalStateException("key: " + pathKey + " already existed!");
            }
            if (pathKey == null || initRefCount <= 0) {
                throw new IllegalArgumentException("key->" + pathKey + " initRefCount->" + initRefCount);
            }
            // LruCache.remove is not an eviction, so curSize and holderCount stay unchanged. A
            // cached holder keeps its old value, and res is then ignored.
            r = availableLruTrimHelper.remove(pathKey);
            final boolean cached = r != null;
            if (r == null) {
                r = createHolder(pathKey, res);
            }
            if (r == null) {
                throw new IllegalStateException("constructRefHolder return null!");
            }
            // The holder's count starts at zero, so addRef also enters it in inUse.
            r.addRef(initRefCount);
            // Only a new holder adds its size; a cached one was counted when it was created.
            if (!cached) {
                curSize += sizeOfRes(pathKey, res);
                holderCount++;
            }
            // Trimming can evict idle holders but never the one being returned, because it is now
            // in inUse with a count of at least one.
            trimIfFull();
            return r;
        } finally {
            unlockPool();
        }
    }

    /**
     * Returns the holder with one more reference, taking it back from the cache if it is idle, or
     * null when the key is in neither place. Unlike acquire, it never creates a holder.
     */
    public AbsRefHolder getCached(K k) {
        try {
            lockPool();
            AbsRefHolder secondGet = inUse.get(k);
            if (secondGet == null) {
                secondGet = availableLruTrimHelper.remove(k);
            }
            if (secondGet != null) {
                secondGet.acquire();
            }
            return secondGet;
        } finally {
            unlockPool();
        }
    }

    /**
     * Must run once before other pool calls; a second call throws until release clears
     * initialized. The value becomes both limitSize and the LruCache maximum, measured in
     * sizeOfRes units.
     */
    public final boolean init(int memSizeInByte) {
        try {
            lockPool();
            if (initialized) {
                throw new IllegalStateException("has initialized before.");
            }
            if (memSizeInByte <= 0) {
                throw new IllegalArgumentException("memSizeInByte->" + memSizeInByte);
            }
            this.limitSize = memSizeInByte;
            availableLruTrimHelper = new LruCache<K, AbsRefHolder>(limitSize) {
                @Override
                protected void entryRemoved(boolean evicted, K key, AbsRefHolder oldValue,
                                            AbsRefHolder newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    // Only true evictions, from trimming or evictAll, free a holder. remove and
                    // replacing puts report evicted as false, so holders taken back for use keep
                    // their resource.
                    if (evicted) {
                        curSize -= sizeOfRes(key, oldValue.getValue());
                        oldValue.recycle();
                        holderCount--;
                    }
                }

                @Override
                protected int sizeOf(K key, AbsRefHolder value) {
                    return sizeOfRes(key, value.getValue());
                }
            };
            initialized = true;
            return true;

        } finally {
            unlockPool();
        }
    }

    public final void lockPool() {
        reentrantLock.lock();
    }

    /**
     * Must give the same size for the same key and resource every time, because both the cache and
     * curSize add and subtract it.
     */
    public abstract int sizeOfRes(K k, T res);

    /**
     * With false, it throws while any holder is still in inUse and leaves the pool untouched. With
     * true, it recycles in-use holders without changing their counts. evictAll then recycles every
     * cached holder before the counters reset, after which init may run again.
     */
    public void release(boolean forceRecycleInUse) {
        try {
            lockPool();
            if (forceRecycleInUse) {
                for (AbsRefHolder sizeRefHolder : inUse.values()) {
                    sizeRefHolder.recycle();
                }
            } else {
                if (!inUse.isEmpty()) {
                    Log.e(tag, "release: " + inUse);
                    throw new IllegalStateException("mem leak: " + inUse.size());
                }
            }
            inUse.clear();
            availableLruTrimHelper.evictAll();
            availableLruTrimHelper = null;
            limitSize = 0;
            curSize = 0;
            holderCount = 0;
            initialized = false;
        } finally {
            unlockPool();
        }
    }

    /**
     * The class is inner rather than static, so each holder uses the lock and inUse map of the
     * pool that created it.
     */
    public abstract class AbsRefHolder {

        private int refCount = 0;

        protected K key;

        protected T value;

        protected AbsRefHolder(K key, T t) {
            this.key = key;
            this.value = t;
        }

        public T getValue() {
            return value;
        }

        public K getKey() {
            return key;
        }

        public void acquire() {
            addRef(1);
        }


        /**
         * A negative count throws. A holder going from zero is entered in inUse, and this also
         * happens when byCount is 0.
         */
        public void addRef(int byCount) {
            try {
                lockPool();
                if (byCount < 0) {
                    throw new IllegalArgumentException("ref cnt -> " + byCount);
                }
                final int oldRefCnt = refCount;
                refCount += byCount;
                if (oldRefCnt == 0) {
                    inUse.put(getKey(), this);
                }
            } finally {
                unlockPool();
            }
        }

        public int getRefCount() {
            return refCount;
        }

        public void release() {
            releaseRef(true);
        }

        /**
         * Each call removes one reference. With false on an uninitialized pool, recycleHolder
         * throws instead of the call returning quietly.
         */
        public void releaseRef(boolean byCount) {
            try {
                lockPool();
                // 为 true 时, 池未初始化则忽略本次释放
                if (byCount && !initialized) {
                    return;
                }
                refCount--;
                recycleHolder(this);
            } finally {
                unlockPool();
            }
        }

        @Override
        public String toString() {
            return "AbsRefHolder{" +
                "refCount=" + refCount +
                '}';
        }

        /**
         * Frees the underlying resource. The pool calls it under its lock, on eviction from the
         * cache and on forced release.
         */
        protected abstract void recycle();
    }
    public final int getHolderCount() {
        return holderCount;
    }

    @Override
    public String toString() {
        return "LruRefResPoolBase{" +
            "TAG='" + tag + '\'' +
            ", initialized=" + initialized +
            ", limitSize=" + limitSize +
            ", curSize=" + curSize +
            ", curRefHolderCnt=" + holderCount +
            ", inUse=" + inUse +
            ", availableLruTrimHelper=" + availableLruTrimHelper +
            ", reentrantLock=" + reentrantLock +
            '}';
    }

    /**
     * First moves idle holders from inUse to the cache so they can be trimmed as well. init must
     * have run first.
     */
    public final void trimToSize(int size) {
        try {
            lockPool();
            moveUnusedToLru();
            availableLruTrimHelper.trimToSize(size);
        } finally {
            unlockPool();
        }

    }

    public final void unlockPool() {
        reentrantLock.unlock();
    }
}
