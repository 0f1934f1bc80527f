package com.fenbetia.earstick.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.jieli.lib.dv.control.connect.response.SendResponse;

/**
 * Sends the keep-alive to the device every period, on the main thread. Each beat counts as missed
 * until the device's keep-alive answer resets the count; a beat that finds the allowed misses used
 * up broadcasts the heartbeat timeout and stops.
 */
public class HeartbeatTask implements Runnable {
    private String tag = getClass().getSimpleName();
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isRunning;
    private int mPeriod;
    private int mAllowedMisses;
    private int mTimeoutCount;

    public HeartbeatTask(Context context) {
        mContext = context;
    }

    public void start() {
        isRunning = true;
        mHandler.post(this);
    }

    /**
     * @param period  milliseconds between beats; no beat is sent while it is 0 or less
     * @param timeout how many unanswered beats are allowed
     */
    public void setPeriodAndTimeout(int period, int timeout) {
        mPeriod = period;
        mAllowedMisses = timeout;
        mTimeoutCount = 0;
        mHandler.removeCallbacks(this);
        if (isRunning) {
            mHandler.post(this);
        }
    }

    public void resetTimeoutCount() {
        mTimeoutCount = 0;
    }

    public void stopRunning() {
        isRunning = false;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!isRunning || mPeriod <= 0) {
            return;
        }
        if (mTimeoutCount >= mAllowedMisses) {
            Dbug.e(tag, "heartbeat timeout after " + mTimeoutCount + " missed beats");
            stopRunning();
            mContext.sendBroadcast(new Intent("com.jieli.dv.running2_heartbeat_timeout"));
            return;
        }
        mTimeoutCount++;
        ClientManager.getClient().tryToKeepAlive(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Dbug.e(tag, "keep-alive not sent");
                }
            }
        });
        mHandler.postDelayed(this, mPeriod);
    }
}
