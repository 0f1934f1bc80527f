/*
 * Eager singleton that plays one bundled click sound through a SoundPool. init must run before
 * play, and release drops both the pool and the id map, so play needs init again after release.
 */
package com.fenbetia.earstick.util;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.fenbetia.earstick.R;
import com.fenbetia.earstick.ui.MainApplication;

public class SoundPoolHelper {
    private static final SoundPoolHelper ourInstance = new SoundPoolHelper();

    private SoundPool soundpool;
    private SparseIntArray sparseIntArray;

    public static SoundPoolHelper getInstance() {
        return ourInstance;
    }

    public void init(){
        sparseIntArray = new SparseIntArray();
        // A single stream (maxStreams 1) on the music stream; a new play may take the place of one
        // still sounding.
        soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);

        // load is asynchronous, so play called before loading completes may produce no sound.
        int clickSoundId = soundpool.load(MainApplication.getApplication(),R.raw.camera_click, 1);

        // Key 1 is the only slot; play reads the same key to find the loaded sample id.
        sparseIntArray.put(1, clickSoundId);

    }

    public void play(){
        // Full left and right volume, priority 10, loop 0 (play once), rate 1 (normal speed).
        soundpool.play(sparseIntArray.get(1), 1, 1, 10, 0, 1);
    }

    public void release(){
        if (soundpool!=null){
            sparseIntArray.clear();
            sparseIntArray=null;
            soundpool.release();
            soundpool = null;
        }
    }

}
