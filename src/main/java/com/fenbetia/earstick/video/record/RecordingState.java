/*
 * Handles user actions while a local recording is in progress. Fullscreen first asks the user to
 * confirm stopping; on confirm it stops the recording and opens playback shortly after. The
 * fragment-level record action stops the recording directly. The tab-switch handlers look up the
 * VideoFragment by tag and log, while back and the activity-level record action do nothing.
 */
package com.fenbetia.earstick.video.record;

import android.view.View;

import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.base.BaseFragment;
import com.fenbetia.earstick.interfaces.OnClickStateListener;
import com.fenbetia.earstick.ui.fragment.VideoFragment;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.LogUtils;

import org.mom.imageloader.util.HandlerUtil;

public final class RecordingState implements IUserOperation {

    private String tag = getClass().getSimpleName();

    /**
     * Looks up the fragment tagged with VideoFragment's simple class name and returns it only if
     * it really is a VideoFragment. Otherwise, including when no fragment has that tag, it logs
     * and returns null.
     */
    private BaseFragment checkVideoFragment(BaseActivity activity) {
        BaseFragment fragment = (BaseFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoFragment.class.getSimpleName());
        if (fragment instanceof VideoFragment) {
            return fragment;
        } else {
            Dbug.e(tag, "checkVideoFragment: Not VideoFragment!");
        }
        return null;
    }

    @Override
    public void switchTabGallery(BaseActivity activity, View view) {
        VideoFragment fragment = (VideoFragment) checkVideoFragment(activity);
        if (fragment == null) return;

        LogUtils.e("--switchTabGallery--");
    }

    @Override
    public void switchTabSettings(BaseActivity activity, View view) {
        LogUtils.w("--switchTabSettings--");
        VideoFragment fragment = (VideoFragment) checkVideoFragment(activity);
        if (fragment == null) return;
    }

    @Override
    public void setFullscreen(BaseFragment fragment) {
        if (!(fragment instanceof VideoFragment)) return;
        VideoFragment videofragment = (VideoFragment) fragment;

        // Nothing happens until the user answers the dialog, and cancelling leaves the recording
        // running.
        videofragment.showStopLocalRecordingDialog(new OnClickStateListener() {
            @Override
            public void onConfirm() {
                videofragment.stopLocalRecording();
                // Playback is opened 100 ms after the stop call rather than in the same step.
                HandlerUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videofragment.goToPlayBack(null);
                    }
                }, 100);
            }

            @Override
            public void onCancel() {

            }
        });

    }

    @Override
    public void startRecording(BaseFragment fragment) {
        if (!(fragment instanceof VideoFragment)) return;
        VideoFragment videofragment = (VideoFragment) fragment;
        // The record action toggles here: while recording, it stops the recording without a
        // confirmation dialog.
        videofragment.stopLocalRecording();
    }

    @Override
    public void startRecording(BaseActivity activity) {

    }

    @Override
    public void pressBack(BaseActivity activity) {

    }

}
