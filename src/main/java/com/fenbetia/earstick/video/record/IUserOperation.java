/*
 * Declares the user actions that can be handled differently depending on recording state, so
 * callers can swap one implementation for another without changing call sites.
 */
package com.fenbetia.earstick.video.record;

import android.view.View;

import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.base.BaseFragment;

public interface IUserOperation {

    void switchTabGallery(BaseActivity activity, View view);

    void switchTabSettings(BaseActivity activity, View view);

    void setFullscreen(BaseFragment fragment);

    void startRecording(BaseFragment fragment);

    void startRecording(BaseActivity activity);

    void pressBack(BaseActivity activity);

}
