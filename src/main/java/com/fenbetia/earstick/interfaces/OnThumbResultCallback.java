/*
 * Thumbnail result callbacks: prepare, bytes on success, error code, finish.
 */
package com.fenbetia.earstick.interfaces;

public interface OnThumbResultCallback {
    void onPrepare();

    void onSuccess(byte[] result);

    void onFailure(int errorCode, String message);

    void onFinish();
}
