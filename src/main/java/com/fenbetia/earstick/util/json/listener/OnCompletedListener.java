package com.fenbetia.earstick.util.json.listener;

/**
 * Receives the outcome of a finished operation.
 */
public interface OnCompletedListener<T> {
    void onCompleted(T result);
}
