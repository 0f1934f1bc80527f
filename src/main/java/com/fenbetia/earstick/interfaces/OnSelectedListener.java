/*
 * Generic callback that hands over the one selected item.
 */
package com.fenbetia.earstick.interfaces;

/**
 * Select Listener
 */
public interface OnSelectedListener<T> {
    void onSelected(T t);
}
