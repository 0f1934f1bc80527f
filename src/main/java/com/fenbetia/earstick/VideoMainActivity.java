package com.fenbetia.earstick;

import android.os.Bundle;

import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.ui.fragment.VideoFragment;

/**
 * Hosts the live view, VideoFragment, under the tag VideoFragment.class.getSimpleName().
 */
public class VideoMainActivity extends BaseActivity {

    /**
     * False while the live view opens another screen of the app (the album); true otherwise, in
     * which case leaving the screen (home, screen off) closes the live view.
     */
    private boolean mIsNormal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_main);
        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            changeFragment(R.id.video_main_container, new VideoFragment(), VideoFragment.class.getSimpleName());
        }
    }

    public void setNormal(boolean normal) {
        mIsNormal = normal;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsNormal = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mIsNormal && !isChangingConfigurations()) {
            finish();
        }
    }
}
