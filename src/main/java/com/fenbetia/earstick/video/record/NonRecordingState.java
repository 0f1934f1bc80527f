/*
 * Handles user actions while no local recording runs. Fullscreen goes straight to playback, and
 * the fragment-level record action shows a dialog for starting a local recording. Tab switches,
 * back and the activity-level record action do nothing.
 */
package com.fenbetia.earstick.video.record;

import android.view.View;

import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.base.BaseFragment;
import com.fenbetia.earstick.ui.fragment.VideoFragment;

public final class NonRecordingState implements IUserOperation {

    @Override
    public void switchTabGallery(BaseActivity activity, View view) {

    }

    @Override
    public void switchTabSettings(BaseActivity activity, View view) {

    }

    @Override
    public void setFullscreen(BaseFragment fragment) {
        // Any other fragment type, or null, is ignored, because instanceof is false for null.
        if (!(fragment instanceof VideoFragment)) return;
        ((VideoFragment) fragment).goToPlayBack(null);
    }

    @Override
    public void startRecording(BaseFragment fragment) {
        if (!(fragment instanceof VideoFragment)) return;
        VideoFragment videofragment = (VideoFragment) fragment;
        videofragment.showLocalRecordDialog();
    }

    @Override
    public void startRecording(BaseActivity activity) {

    }

    @Override
    public void pressBack(BaseActivity activity) {

    }

}
