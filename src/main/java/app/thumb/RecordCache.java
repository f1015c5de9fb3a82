/*
 * Bounded LRU map from a (key object, time in microseconds) pair to a long frame time, with
 * RecordKey and LongValue objects taken from pools so lookups do not allocate. getValue and
 * putIfAbsent fill a pooled scratch RecordKey to query the cache, relying on value equality, and
 * evicted entries return their key and value to the pools. clear, getValue and putIfAbsent
 * synchronize on the instance.
 */
package app.thumb;

import androidx.collection.LruCache;

import image.pool.simple.SimpleObjPool;
import image.util.ObjectUtils;

public final class RecordCache {
    private final LruCache<RecordKey, LongValue> lru;
    private final SimpleObjPool<RecordKey> recordPool;
    private final SimpleObjPool<LongValue> valuePool;


    public RecordCache(int recordLimit) {
        if (recordLimit <= 0) {
            throw new IllegalArgumentException("recordLimit->" + recordLimit);
        }
        // LruCache's default sizeOf counts each entry as 1, so recordLimit is an entry count. Only
        // evictions recycle into the pools, and evictAll in clear reports its removals as
        // evictions.
        lru = new LruCache<RecordKey, LongValue>(recordLimit) {
            @Override
            protected void entryRemoved(boolean evicted, RecordKey key,
                             LongValue oldValue, LongValue newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (evicted) {
                    recordPool.recycle(key);
                    valuePool.recycle(oldValue);
                }
            }
        };

        recordPool = new SimpleObjPool<>(recordLimit, RecordKey::new);
        valuePool = new SimpleObjPool<>(recordLimit, LongValue::new);
    }


    public synchronized void clear() {
        lru.evictAll();
        recordPool.clear();
        valuePool.clear();
    }

    synchronized long getValue(Object key, long timeUs, long defValue) {
        RecordKey record = recordPool.acquire();
        record.key = key;
        record.time = timeUs;
        LongValue longValue = lru.get(record);
        // The scratch key is never stored on this path, so it goes straight back to the pool.
        recordPool.recycle(record);
        return longValue == null ? defValue : longValue.value;
    }

    synchronized void putIfAbsent(Object key, long timeUs, long frameTimeUs) {
        RecordKey record = recordPool.acquire();
        record.key = key;
        record.time = timeUs;
        LongValue longValue = lru.get(record);
        if (longValue == null) {
            longValue = valuePool.acquire();
            longValue.value = frameTimeUs;
            // On a miss the scratch key becomes the stored key and is therefore not recycled; on a
            // hit the existing value is left unchanged.
            lru.put(record, longValue);
        } else {
            recordPool.recycle(record);
        }
    }

    private static class LongValue {
        long value;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LongValue longValue = (LongValue) o;
            return value == longValue.value;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(value);
        }
    }

    private static class RecordKey {
        Object key;
        long time;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RecordKey recordKey = (RecordKey) o;
            return time == recordKey.time && ObjectUtils.deepEquals(key, recordKey.key);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(key, time);
        }
    }


}
