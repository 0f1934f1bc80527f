/*
 * Holds the single app-wide recording state object, starting as a NonRecordState, and forwards
 * every command and UI update to whichever state is current. The state changes only through
 * setState, and none of the forwarding methods replaces it, so the behaviour a call gets depends
 * on the last setState.
 */
package com.fenbetia.earstick.device.record;

import android.content.Context;
import android.os.PowerManager;
import android.widget.ImageView;

/**
 * Device recording
 */
public enum DeviceRecording {
    INSTANCE;

    private IRecordController state;

    DeviceRecording() {
        this.state = new NonRecordState();
    }

    public void setState(IRecordController state) {
        this.state = state;
    }

    public IRecordController getState() {
        return state;
    }

    /**
     * Start recording
     */
    public void startRecording(Context context) {
        state.record(context);
    }

    /**
     * Record one file
     */
    public void recordOneFile(Context context) {
        state.recordOneFile(context);
    }

    /**
     * The device is offline
     */
    public void offline(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control) {
        state.offline(wakeLock, imageView, control);
    }

    /**
     * Update UI status
     */
    public void updateUiState(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control) {
        state.updateUI(wakeLock, imageView, control);
    }

    /**
     * Determine if you are recording
     *
     * @return true is recording
     */
    public boolean isRecording() {
        // Recording means the current state is a RecordingState; any other implementation of
        // IRecordController counts as not recording.
        return state instanceof RecordingState;
    }
}
