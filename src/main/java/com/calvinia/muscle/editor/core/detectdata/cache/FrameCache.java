/*
 * Keeps values in an access-ordered LinkedHashMap under the instance lock, capped at MAX_FRAMES
 * entries. A put that pushes the size past the cap removes the least recently accessed entry
 * inside the lock and reports it to the listener after leaving the lock.
 */
package com.calvinia.muscle.editor.core.detectdata.cache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按帧缓存检测数据，超出容量时最久未用的帧交给 EvictionListener（写入数据库）
 */
public class FrameCache<K, V> {

    private static final int MAX_FRAMES = 1000;

    /**
     * With access order set to true, get and put move a key to the end, so iteration starts at the
     * least recently used key; containsKey does not reorder.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);
    private final EvictionListener<K, V> listener;

    public FrameCache() {
        this(null);
    }

    public FrameCache(EvictionListener<K, V> listener) {
        this.listener = listener;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public boolean contains(K key) {
        return containsKey(key);
    }

    public void put(K key, V value) {
        Map.Entry<K, V> evicted = null;
        synchronized (this) {
            map.put(key, value);
            // A put adds at most one key, so removing one entry restores the cap; replacing an
            // existing key never evicts.
            if (map.size() > MAX_FRAMES) {
                Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
                evicted = it.next();
                it.remove();
            }
        }
        // Called outside the lock, so listener work does not block other callers.
        if (evicted != null && listener != null) {
            listener.onEvict(evicted.getKey(), evicted.getValue());
        }
    }

    public void putAll(Map<? extends K, ? extends V> values) {
        if (values == null) return;
        for (Map.Entry<? extends K, ? extends V> entry : values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized Set<K> keySet() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new HashSet<>(map.keySet());
    }

    public synchronized int size() {
        return map.size();
    }

    public synchronized void clear() {
        map.clear();
    }

    public interface EvictionListener<K, V> {
        void onEvict(K key, V value);
    }
}
