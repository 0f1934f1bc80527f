/*
 * Encodes frames into a video file on its own thread. The constructor fixes the output path. run
 * then opens a 640x480 VideoRecorder, posts onPrepared, and takes bitmaps from a queue, encoding
 * and recycling each one. addBitMap feeds that queue. finish, called from another thread, closes
 * the encoder under the same lock that encoding holds, then reports onCompletion with the file
 * path, or onError if closing fails. Each listener callback is sent through ClientContext.post.
 */
package com.fenbetia.earstick.widget.draw;

import android.graphics.Bitmap;

import com.fenbetia.earstick.data.OnRecordStateListener;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.RecordFileType;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 录像流程
 */

public class RecordTaskExecutor extends Thread {
    String TAG = getClass().getSimpleName();
    private boolean isRunning = true;
    long count = 0;

    public RecordTaskExecutor() {
        String filePath = AppUtils.splicingFilePath(MainApplication.getApplication().getAppName(), MainApplication.getApplication().getUUID(), MainApplication.getApplication().getCameraDir(), "Download");
        filePath += File.separator + AppUtils.createFilenameWidthTime(RecordFileType.NORMAL, ".mp4");
        out = new File(filePath);
        LogUtils.w(TAG, "输出路径=" + out.getAbsolutePath());
        jpgPath = AppUtils.splicingFilePath(MainApplication.getApplication().getAppName(), MainApplication.getApplication().getUUID(), MainApplication.getApplication().getCameraDir(), "Record");
        jpgPath += File.separator;
    }

    public synchronized void start() {
        super.start();
    }

    /**
     * 完成任务
     * It holds the lock that run() holds while encoding a frame, so the encoder is not closed in
     * the middle of one.
     */
    public synchronized void finish() {
        isRunning = false;
        // The encoder is null if finish runs before run has opened it, after an earlier finish, or
        // after a failed open. In each case only the running flag is cleared and no callback is
        // posted.
        if (encoder == null) {
            return;
        }
        try {
            encoder.close();
            encoder = null;
            // Completion is reported only when close succeeds; a failure goes to onError instead.
            onCompletion();
            LogUtils.e(count + "录像完成" + out.getAbsolutePath());
        } catch (Exception e) {
            // The encoder is cleared even when close fails, so the encoding loop's null check ends
            // the thread at its next frame.
            this.encoder = null;
            e.printStackTrace();
            if (onStreamRecordListener != null) {
                dispatchError(e.getMessage());
            }
            onStreamRecordListener = null;
        }


    }

    /**
     * Null until run opens it and again after finish. Read and written under this object's lock.
     */
    VideoRecorder encoder;


    File out;
    String jpgPath;

    public void quit() {
        isRunning = false;
        interrupt();
    }


    private BlockingQueue<Bitmap> taskQueue = new LinkedBlockingQueue<>();

    @Override
    public void run() {
        try {
            // If opening fails, the encoder stays null and the error is posted. onPrepared is
            // still posted, and the loop then returns at the first frame it takes.
            encoder = new VideoRecorder(out.getAbsolutePath(), 640, 480);
        } catch (IOException e) {
            e.printStackTrace();
            if (onStreamRecordListener != null) {
                dispatchError(e.getMessage());
            }
        }
        prepared();
        while (isRunning) {
            Bitmap bitmap = null;
            try {
                bitmap = taskQueue.take();
                // Counts every frame taken from the queue, including ones never encoded; finish
                // logs it.
                count++;
            } catch (InterruptedException e) {
                if (!isRunning) {
                    interrupt();
                    break;
                }
                continue;
            }
            // A frame taken after quit or finish ends the thread without being encoded.
            if (!isRunning) {
                return;
            }
            try {
                System.currentTimeMillis();
                synchronized (this) {
                    // A null encoder here means finish already closed it, so the thread stops
                    // rather than writing to a closed file.
                    if (encoder == null) {
                        return;
                    }
                    encoder.addFrame(bitmap);
                }
                // After encoding, the frame is recycled, so a bitmap passed to addBitMap belongs
                // to this thread and the caller must not use it again.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                // With a listener set, the first encoding error is reported and ends the thread.
                // Without one, the error is only printed and the loop goes on with the next frame.
                if (onStreamRecordListener != null) {
                    dispatchError(e.getMessage());
                    return;
                }
                e.printStackTrace();
            }


        }
    }

    private OnRecordStateListener onStreamRecordListener = null;

    public void setOnRecordStateListener(OnRecordStateListener onStreamRecordListener) {
        this.onStreamRecordListener = onStreamRecordListener;
    }

    void prepared() {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (onStreamRecordListener != null) {
                    onStreamRecordListener.onPrepared();
                }
            }
        });
    }

    /**
     * The listener is read when the error is posted, as finish() clears it right after.
     */
    void dispatchError(final String error) {
        final OnRecordStateListener listener = onStreamRecordListener;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    void onCompletion() {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (onStreamRecordListener != null) {
                    // The path is read from out when the posted task runs; the listener is then
                    // cleared on the posting thread's side.
                    onStreamRecordListener.onCompletion(out.getAbsolutePath());
                }
                onStreamRecordListener = null;
            }
        });
    }


    public void addBitMap(Bitmap frame) {
        // At most two frames wait at a time. With two already queued, a new frame is dropped, so
        // encoding that falls behind skips frames instead of building a backlog.
        if (taskQueue.size() > 1) {
            return;
        }

        taskQueue.add(frame);

    }
}
