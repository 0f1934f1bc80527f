/*
 * Behaviour while the device is not recording: record asks the device to start, recordOneFile only
 * shows a tip, and updateUI returns the indicator to its idle look.
 */
package com.fenbetia.earstick.device.record;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import com.fenbetia.earstick.R;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;

/**
 * no record
 */
public final class NonRecordState implements IRecordController {
    private String tag = getClass().getSimpleName();

    @Override
    public void record(Context context) {
        // true is the start form of the request; any response other than 1 is logged as a send
        // failure, and nothing else happens.
        ClientManager.getClient().tryToRecordVideo(true, new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                if (result != 1) {
                    Dbug.e(tag, "Send failed");
                }
            }
        });
    }

    /**
     * Left empty, since this state never starts a wake lock or the blinking indicator that offline
     * would undo.
     */
    @Override
    public void offline(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control) {

    }

    @Override
    public void updateUI(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control) {
        // The lock is released only when held, because release on an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
        control.setImageResource(R.drawable.drawable_record_control);
    }

    @Override
    public void recordOneFile(Context context) {
        ToastUtil.showToastShort(context.getString(R.string.no_video_tip));
    }
}
