package com.huawei.ngcbs.dbmanproxydriver.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Map whose reads take no lock. Each write copies the current map, changes the copy and publishes
 * it, so a reader always sees one whole snapshot while entries come and go.
 */
public class CopyOnWriteMap<K, V> {
    private volatile Map<K, V> internalMap = new HashMap<>();

    /**
     * Returns the value of key in the current snapshot, or null.
     *
     * @param key the key
     * @return the value, or null if there is none
     */
    public V get(Object key) {
        return internalMap.get(key);
    }

    /**
     * Returns the values of the current snapshot. Later writes do not show in it.
     *
     * @return read-only values
     */
    public Collection<V> values() {
        return Collections.unmodifiableCollection(internalMap.values());
    }

    /**
     * Returns the number of entries in the current snapshot.
     *
     * @return the entry count
     */
    public int size() {
        return internalMap.size();
    }

    /**
     * Publishes a copy that maps key to value.
     *
     * @param key   the key
     * @param value the value
     * @return the value key had before, or null
     */
    public synchronized V put(K key, V value) {
        Map<K, V> copy = new HashMap<>(internalMap);
        V old = copy.put(key, value);
        internalMap = copy;
        return old;
    }

    /**
     * Publishes a copy without key.
     *
     * @param key the key
     * @return the value key had, or null
     */
    public synchronized V remove(Object key) {
        Map<K, V> copy = new HashMap<>(internalMap);
        V old = copy.remove(key);
        internalMap = copy;
        return old;
    }
}
