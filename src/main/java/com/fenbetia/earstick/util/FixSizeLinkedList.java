package com.fenbetia.earstick.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in insertion order that keeps only its newest maxSize entries.
 */
public class FixSizeLinkedList<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public FixSizeLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
