/*
 * Reports a thumbnail request's start, a failure message, or the item with result bytes.
 */
package com.fenbetia.earstick.device.thumb;

/**
 * RequestListener
 */
public interface OnRequestListener<T> {
    void onStart();

    void onFailure(String message);

    void onCompleted(T t, byte[] result);
}
