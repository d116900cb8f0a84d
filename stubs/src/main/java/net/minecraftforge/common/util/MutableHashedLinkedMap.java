package net.minecraftforge.common.util;

import it.unimi.dsi.fastutil.Hash;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Forge's {@code MutableHashedLinkedMap}: an ordered map whose keys are compared by a
 * strategy, with entries that can be put first, before or after another key.
 */
public class MutableHashedLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    private final Hash.Strategy<? super K> strategy;
    private final List<Map.Entry<K, V>> entries = new ArrayList<>();

    public MutableHashedLinkedMap(Hash.Strategy<? super K> strategy) {
        this.strategy = strategy;
    }

    private int indexOf(K key) {
        for (int i = 0; i < entries.size(); i++) {
            if (strategy.equals(entries.get(i).getKey(), key)) {
                return i;
            }
        }
        return -1;
    }

    private void insert(int index, K key, V value) {
        remove(key);
        entries.add(Math.min(index, entries.size()), new AbstractMap.SimpleEntry<>(key, value));
    }

    /** Puts at the end, or replaces the value where the key already is. */
    public V put(K key, V value) {
        int i = indexOf(key);
        if (i >= 0) {
            return entries.get(i).setValue(value);
        }
        entries.add(new AbstractMap.SimpleEntry<>(key, value));
        return null;
    }

    public void putFirst(K key, V value) { insert(0, key, value); }

    /** Puts right after {@code after}, or at the end when that key is absent. */
    public void putAfter(K after, K key, V value) {
        remove(key);
        int i = indexOf(after);
        insert(i < 0 ? entries.size() : i + 1, key, value);
    }

    /** Puts right before {@code before}, or at the end when that key is absent. */
    public void putBefore(K before, K key, V value) {
        remove(key);
        int i = indexOf(before);
        insert(i < 0 ? entries.size() : i, key, value);
    }

    public V remove(K key) {
        int i = indexOf(key);
        return i < 0 ? null : entries.remove(i).getValue();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() { return entries.iterator(); }
}
