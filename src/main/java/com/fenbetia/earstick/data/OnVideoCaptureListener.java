package com.fenbetia.earstick.data;

/**
 * Result of taking a photo from the live view.
 */
public interface OnVideoCaptureListener {

    /**
     * The photo was written to path.
     */
    void onCompleted(String path);

    void onFailed();
}
