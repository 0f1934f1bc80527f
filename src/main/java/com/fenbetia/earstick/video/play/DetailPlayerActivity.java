/*
 * Plays one video from the path or URL in the intent with VideoView and a media controller, shows
 * the given name above it, and stops playback when the activity is destroyed.
 */
package com.fenbetia.earstick.video.play;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenbetia.earstick.R;
import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.util.Dbug;

/**
 * Plays the video file of the "url" extra, titled by the "videoname" extra.
 */
public class DetailPlayerActivity extends BaseActivity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_player);
        String url = getIntent().getStringExtra("url");
        TextView tvName = findViewById(R.id.tv_video_name);
        tvName.setText(getIntent().getStringExtra("videoname"));
        mVideoView = findViewById(R.id.video_view);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Dbug.e(tag, "play error " + what + "/" + extra + ": " + url);
                // Returning false leaves the error to VideoView, which then shows its own error
                // dialog; this listener only logs what, extra and the url.
                return false;
            }
        });
        Dbug.i(tag, "play " + url);
        mVideoView.setVideoPath(url);
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        // stopPlayback releases the MediaPlayer, so no playback continues after the activity ends.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
