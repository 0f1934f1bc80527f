/*
 * Receives each queued request; returning true makes the queue task wait.
 */
package com.fenbetia.earstick.device.thumb;

public interface RequestCallback<T> {
    boolean onRequest(T t);
}
