/*
 * Records a live stream to an MP4 in the album's Download folder. The stream listener queues
 * incoming JPEG frames only while a recording thread exists. That thread decodes each frame,
 * encodes it with VideoRecorder at 640x480 and closes the file when stopped. start() and destroy()
 * bracket one recording and are synchronized with each other. Results are posted through
 * ClientContext as prepared, error, completion and stop, and one recorder is shared per stream
 * until destroy().
 */
package com.fenbetia.earstick.video;

import android.graphics.Bitmap;

import com.fenbetia.earstick.data.OnRecordStateListener;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.ImgUtils;
import com.fenbetia.earstick.widget.draw.VideoRecorder;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the JPEG frames of a live stream to an MP4 file in the album folder. Frames are queued
 * by the stream listener and encoded on a thread of their own; states reach the
 * OnRecordStateListener on the main thread.
 */
public final class LiveRecordManager extends AbsOutputStream {
    private static final String TAG = "LiveRecordManager";
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /**
     * Frames beyond this backlog are dropped, so a slow encoder cannot use up the memory.
     */
    private static final int MAX_PENDING_FRAMES = 30;

    private static LiveRecordManager instance;

    private final RealtimeStream mStream;
    private final BlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<>();
    private volatile RecordThread mRecordThread;

    private final OnRealTimeListener mStreamListener = new OnRealTimeListener() {
        @Override
        public void onVideo(int type, int channel, byte[] data, long sequence, long timestamp) {
            // Frames are accepted only while recording and while fewer than 30 are waiting; with
            // 30 queued, a new frame is dropped rather than stored.
            if (data != null && mRecordThread != null && mFrames.size() < MAX_PENDING_FRAMES) {
                mFrames.offer(data);
            }
        }

        @Override
        public void onStateChanged(int state) {
            Dbug.i(TAG, "stream state " + state);
        }

        @Override
        public void onError(int what, String msg) {
            Dbug.w(TAG, "stream error " + what + ": " + msg);
        }
    };

    /**
     * The recorder of this stream; a new one after the previous was destroyed.
     */
    public static synchronized LiveRecordManager getInstance(RealtimeStream stream) {
        // A different stream, or a destroyed previous recorder, yields a new recorder; the same
        // stream gets the current one back.
        if (instance == null || instance.mStream != stream) {
            instance = new LiveRecordManager(stream);
        }
        return instance;
    }

    private LiveRecordManager(RealtimeStream stream) {
        mStream = stream;
    }

    @Override
    public OnRealTimeListener getStreamListener() {
        return mStreamListener;
    }

    @Override
    public synchronized void start() {
        // A second start() while recording is ignored, so only one thread writes the file.
        if (mRecordThread != null) {
            return;
        }
        // Without incoming data no thread or file is created, and only an error is posted.
        if (!mStream.isReceiving()) {
            dispatchError("The stream is not receiving");
            return;
        }
        MainApplication app = MainApplication.getApplication();
        // The path joins the app's album folders for this camera and Download with a generated
        // .mp4 file name.
        String path = AppUtils.splicingFilePath(app.getAppName(), app.getUUID(), app.getCameraDir(), "Download")
                + File.separator + AppUtils.createFilenameWidthTime(1, ".mp4");
        mRecordThread = new RecordThread(path);
        mRecordThread.start();
    }

    @Override
    public synchronized void destroy() {
        if (mRecordThread != null) {
            // quit() stops and interrupts the thread without waiting; the thread finishes the file
            // and reports on its own.
            mRecordThread.quit();
            mRecordThread = null;
        }
        synchronized (LiveRecordManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void dispatchPrepared() {
        // The listener is captured on the calling thread and the call is posted through
        // ClientContext, so listener code does not run on the recording thread.
        final OnRecordStateListener listener = mOnRecordStateListener;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPrepared();
                }
            }
        });
    }

    private void dispatchError(final String error) {
        final OnRecordStateListener listener = mOnRecordStateListener;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Reports the finished file (null when nothing was kept), then the end of recording.
     */
    private void dispatchStop(final String path) {
        final OnRecordStateListener listener = mOnRecordStateListener;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // onCompletion is skipped when path is null, so an empty or failed recording
                    // gets only onStop.
                    if (path != null) {
                        listener.onCompletion(path);
                    }
                    listener.onStop();
                }
            }
        });
    }

    private final class RecordThread extends Thread {
        private final String path;
        private volatile boolean isRunning = true;

        RecordThread(String path) {
            super(TAG);
            this.path = path;
        }

        void quit() {
            isRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                Dbug.e(TAG, "Cannot create " + dir);
            }
            VideoRecorder recorder;
            try {
                recorder = new VideoRecorder(path, WIDTH, HEIGHT);
            } catch (IOException e) {
                Dbug.e(TAG, "Cannot open recorder: " + e.getMessage());
                // When the recorder cannot open, only onError is posted, never onPrepared or
                // onStop.
                dispatchError(e.getMessage());
                return;
            }
            dispatchPrepared();
            int count = 0;
            String error = null;
            while (isRunning) {
                byte[] data;
                try {
                    // take() blocks until a frame arrives. quit() interrupts it, and the continue
                    // then rechecks isRunning to leave the loop.
                    data = mFrames.take();
                } catch (InterruptedException e) {
                    continue;
                }
                Bitmap bitmap = ImgUtils.bytes2Bitmap(data);
                // Frames that do not decode are skipped without being counted.
                if (bitmap == null) {
                    continue;
                }
                try {
                    recorder.addFrame(bitmap);
                    count++;
                } catch (IOException e) {
                    error = e.getMessage();
                    break;
                } finally {
                    // Each bitmap is recycled after encoding, even when addFrame fails, so decoded
                    // frames do not pile up in memory.
                    bitmap.recycle();
                }
            }
            // Frames still queued at stop are discarded, not encoded.
            mFrames.clear();
            try {
                recorder.close();
            } catch (IOException e) {
                // A close failure is reported only when no encoding error came first.
                if (error == null) {
                    error = e.getMessage();
                }
            }
            Dbug.i(TAG, "recorded " + count + " frames to " + path);
            if (error != null) {
                dispatchError(error);
            }
            // With no frame encoded, the empty file is removed. If 3 frames are written before
            // addFrame throws, the file is kept, but onError is posted, then onStop without
            // onCompletion.
            if (count == 0 && file.delete()) {
                Dbug.w(TAG, "No frame recorded, file deleted");
            }
            dispatchStop(error == null && count > 0 ? path : null);
        }
    }
}
