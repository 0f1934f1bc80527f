/*
 * Holds one process-wide current action handler and forwards each call to it, so the same user
 * action does different things depending on which implementation setState last installed. It
 * starts with NonRecordingState, and isRecording reports whether a RecordingState is installed.
 */
package com.fenbetia.earstick.video.record;

import android.view.View;

import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.base.BaseFragment;

public enum LocalRecording {
    INSTANCE;

    private IUserOperation userOperation = new NonRecordingState();

    public void setState(IUserOperation operation) {
        this.userOperation = operation;
    }

    public void gotoGallery(BaseActivity activity, View view) {
        userOperation.switchTabGallery(activity, view);
    }

    public void gotoSettings(BaseActivity activity, View view) {
        userOperation.switchTabSettings(activity, view);
    }

    public void gotoFullscreen(BaseFragment fragment) {
        userOperation.setFullscreen(fragment);
    }

    public void startRecording(BaseFragment fragment) {
        userOperation.startRecording(fragment);
    }

    public void startRecording(BaseActivity activity) {
        userOperation.startRecording(activity);
    }

    public void returnBack(BaseActivity activity) {
        userOperation.pressBack(activity);
    }

    /**
     * This is a type check, not a flag: any installed implementation other than RecordingState
     * counts as not recording.
     */
    public boolean isRecording() {
        return userOperation instanceof RecordingState;
    }

}
