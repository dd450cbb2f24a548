/*
 * Keeps a linked hash map whose String keys are stored lower-cased with Locale.ROOT, so a lookup
 * in any case finds the same entry. Iteration yields the folded keys in insertion order, and each
 * overridden method folds its key before it calls the parent map.
 */
package com.nortetix.shared;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A map whose String keys match regardless of case; entries keep their insertion order. */
public class CaseInsensitiveMap<V> extends LinkedHashMap<String, V> {
    /**
     * Null and any non-String key fold to null, so they all share the single null-keyed entry.
     */
    private static String fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : null;
    }

    @Override
    public V put(String key, V value) {
        return super.put(fold(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        // Goes through put so that every incoming key is folded too.
        map.forEach(this::put);
    }

    @Override
    public V putIfAbsent(String key, V value) {
        return super.putIfAbsent(fold(key), value);
    }

    @Override
    public V get(Object key) {
        return super.get(fold(key));
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        return super.getOrDefault(fold(key), defaultValue);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(fold(key));
    }

    @Override
    public V remove(Object key) {
        return super.remove(fold(key));
    }
}
