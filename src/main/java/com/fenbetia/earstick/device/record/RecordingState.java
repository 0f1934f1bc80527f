/*
 * Behaviour while the device is recording: record sends the stop request, recordOneFile sends
 * tryToSaveCycVideo, updateUI holds the wake lock and blinks the indicator, and offline restores
 * the idle look exactly as NonRecordState.updateUI does.
 */
package com.fenbetia.earstick.device.record;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.fenbetia.earstick.R;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.jieli.lib.dv.control.connect.response.SendResponse;

/**
 * Recording
 */
public class RecordingState implements IRecordController {
    private String tag = getClass().getSimpleName();

    @Override
    public void record(Context context) {
        // false is the stop form of the same request that NonRecordState sends with true; a result
        // other than 1 is only logged.
        ClientManager.getClient().tryToRecordVideo(false, new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                if (result != 1) {
                    Dbug.e(tag, "Send failed");
                }
            }
        });
    }

    @Override
    public void offline(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
        control.setImageResource(R.drawable.drawable_record_control);
    }

    @Override
    public void updateUI(PowerManager.WakeLock wakeLock, ImageView imageView, ImageView control) {
        if (wakeLock != null) {
            // The timeout form makes the lock release itself after 216000 ms, that is 216 seconds,
            // even if no offline or idle update arrives.
            wakeLock.acquire(216000L);
        }
        imageView.setVisibility(View.VISIBLE);
        control.setImageResource(R.mipmap.ic_record_selected);
        // Alpha runs from 1 to 0 in 500 ms and, with REVERSE and INFINITE repeats, back again, so
        // the indicator blinks once a second until clearAnimation stops it.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        imageView.startAnimation(animation);
    }

    @Override
    public void recordOneFile(Context context) {
        ClientManager.getClient().tryToSaveCycVideo(new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                if (result != 1) {
                    Dbug.e(tag, "Send failed");
                }
            }
        });
    }
}
