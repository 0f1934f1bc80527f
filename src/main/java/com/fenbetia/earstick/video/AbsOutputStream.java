package com.fenbetia.earstick.video;

import com.fenbetia.earstick.data.OnRecordStateListener;
import com.jieli.lib.dv.control.player.OnRealTimeListener;

/**
 * Something that writes the frames of a live stream somewhere. The owner registers
 * getStreamListener() on the stream, then calls start(), and destroy() when done.
 */
public abstract class AbsOutputStream {

    protected OnRecordStateListener mOnRecordStateListener;

    public void setOnRecordStateListener(OnRecordStateListener listener) {
        mOnRecordStateListener = listener;
    }

    /**
     * The listener to register on the stream whose frames are written.
     */
    public abstract OnRealTimeListener getStreamListener();

    public abstract void start();

    /**
     * Ends the output; the result is reported through the OnRecordStateListener.
     */
    public abstract void destroy();
}
