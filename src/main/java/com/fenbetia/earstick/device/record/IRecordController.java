package com.fenbetia.earstick.device.record;

import android.content.Context;
import android.os.PowerManager;
import android.widget.ImageView;

/**
 * Record State
 */
public interface IRecordController {

    /**
     * Start recording
     */
    void record(Context context);

    /**
     * The device is offline
     */
    void offline(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control);

    /**
     * Update UI
     */
    void updateUI(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control);

    /**
     * Record one file
     */
    void recordOneFile(Context context);
}
