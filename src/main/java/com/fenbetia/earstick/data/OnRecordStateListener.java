package com.fenbetia.earstick.data;

/**
 * States of a recording, reported on the main thread by the recorders (the surface recorder
 * and LiveRecordManager).
 */
public interface OnRecordStateListener {

    /**
     * The output file is open and frames are being written.
     */
    void onPrepared();

    /**
     * The file at path is closed and complete.
     */
    void onCompletion(String path);

    /**
     * Recording has ended, whether or not a file was kept.
     */
    void onStop();

    void onError(String errorMsg);
}
