/*
 * Draws queued bitmaps onto a SurfaceHolder on its own thread and hands off capture and recording.
 * run takes each bitmap from the queue, scales it to the surface width, centres it, draws a circle
 * outline over it, posts the canvas, then recycles both bitmaps. startCapture arms a one-shot
 * capture that saveCapture carries out on a copy in a CaptureTaskExecutor. startRecord makes run
 * start a RecordTaskExecutor, addRecordBitmap feeds it and stopRecord finishes it. Listeners set
 * here are handed to each new capture or record task.
 */
package com.fenbetia.earstick.widget.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.fenbetia.earstick.data.OnRecordStateListener;
import com.fenbetia.earstick.data.OnVideoCaptureListener;
import com.fenbetia.earstick.util.LogUtils;

import java.util.concurrent.BlockingQueue;

/**
 * 这个类就是弄一个   bitmap 队列然后拿出来绘制在surfaceView上面
 */

public class TaskExecutor extends Thread {

    private boolean isRunning = true;
    private BlockingQueue<Bitmap> taskQueue;
    /**
     * Both flags are volatile because they are set from callers' threads and read by the drawing
     * thread and by whichever thread calls saveCapture or addRecordBitmap.
     */
    volatile boolean enableCapture = false;
    volatile boolean enableRecord = false;
    SurfaceHolder holder;
    private final Paint mPaint;

    public TaskExecutor(BlockingQueue<Bitmap> taskQueue, SurfaceHolder holder) {
        this.taskQueue = taskQueue;
        this.holder = holder;
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Recording is stopped first, so the video file is closed and onCompletion is posted before
     * the drawing thread ends.
     */
    public void quit() {
        if (enableRecord) {
            stopRecord();
        }
        isRunning = false;
        this.interrupt();
    }

    private CaptureTaskExecutor mCaptureTask;
    private RecordTaskExecutor mRecordTask;

    @Override
    public void run() {
        while (isRunning) {
            Bitmap bitmap = null;
            try {
                bitmap = taskQueue.take();
            } catch (InterruptedException e) {
                if (!isRunning) {
                    this.interrupt();
                    break;
                }
                continue;
            }
            // With no holder, frames are still taken from the queue but not drawn.
            if (holder != null) {
                Canvas canvas = holder.lockCanvas();
                if (canvas == null) {
                    // A null canvas means the surface is not available for now, so this frame is
                    // dropped and the thread goes on with the next one.
                    bitmap.recycle();
                    continue;
                }
                // The filter clears no flags and adds anti-aliasing and bitmap filtering to every
                // draw on this canvas.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                Rect frame = holder.getSurfaceFrame();
                int surfaceWidth = frame.width();
                int surfaceHeight = frame.height();

                int bitmapWidth = bitmap.getWidth();
                // Width decides the scale for both axes, so the aspect ratio is kept: a 540-wide
                // bitmap on a 1080-wide surface gives scale 2.0.
                float scale = (float) surfaceWidth / bitmapWidth;
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                // 如果后面的参数为true，则需要对图片进行过滤处理
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The offsets centre the scaled bitmap. On a 1080x1920 surface, a 1080x1080 bitmap
                // gets startWidth 0 and startHeight 420.
                int startWidth = (surfaceWidth - scaledBitmap.getWidth()) / 2;
                int startHeight = (surfaceHeight - scaledBitmap.getHeight()) / 2;
                if (canvas == null) {
                    return;
                }
                canvas.drawBitmap(scaledBitmap, startWidth, startHeight, mPaint);
                // The circle uses the scaled width for both its centre axes and its radius, which
                // matches a square frame. In the example above, it is centred at (540, 960) with
                // radius 538.
                canvas.drawCircle(startWidth + scaledBitmap.getWidth() / 2, startHeight + scaledBitmap.getWidth() / 2, scaledBitmap.getWidth()/2-2, mPaint);
                holder.unlockCanvasAndPost(canvas);

                // The recording thread starts lazily at the next drawn frame after startRecord.
                // Until then, addRecordBitmap drops frames. The lock keeps a stopRecord from
                // another thread from running between the check and the start.
                synchronized (this) {
                    if (enableRecord && mRecordTask == null) {
                        //开启录像
                        mRecordTask = new RecordTaskExecutor();
                        mRecordTask.setOnRecordStateListener(onStreamRecordListener);
                        mRecordTask.start();

                    }
                }

                // At scale 1.0, Bitmap.createBitmap may return the source object itself. The
                // isRecycled checks keep that single bitmap from being recycled twice.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (!scaledBitmap.isRecycled()) {
                    scaledBitmap.recycle();
                }
            }


        }
    }


    String mCurrentFilePath;
    OnVideoCaptureListener onCaptureListener = null;

    /**
     * Called for every frame but acts only when armed. The flag is cleared first, so one
     * startCapture yields one photo. The frame is copied because the original is also handed on
     * for recording, where it is recycled once encoded.
     */
    public void saveCapture(Bitmap bitmap) {
        if (enableCapture) {
            enableCapture = false;
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            mCaptureTask = new CaptureTaskExecutor(copy);
            mCaptureTask.setOnCaptureListener(onCaptureListener);
            mCaptureTask.start();
        }
    }

    public void startCapture() {
        enableCapture = true;
    }


    public boolean isRecord() {
        return enableRecord;
    }

    public void addRecordBitmap(Bitmap bitmap) {
        // The field is read once, as stopRecord() may clear it from another thread meanwhile.
        RecordTaskExecutor recordTask = mRecordTask;
        // Frames that arrive before the record thread has started, or after stopRecord, are
        // ignored.
        if (enableRecord && recordTask != null) {
            recordTask.addBitMap(bitmap);
        }
    }

    public void startRecord() {
        enableRecord = true;
    }

    /**
     * Synchronized with the start check in run, so a stop cannot slip between that check and the
     * start. finish runs on the caller's thread and waits for any frame being encoded.
     */
    public synchronized void stopRecord() {
        enableRecord = false;

        if (mRecordTask != null) {
            mRecordTask.finish();
            mRecordTask = null;
        }

    }

    public void setOnCaptureListener(OnVideoCaptureListener onCaptureListener) {
        this.onCaptureListener = onCaptureListener;
        // The listener must not be null, since it is logged through toString.
        LogUtils.w("setOnCaptureListener设置=" + onCaptureListener.toString());
    }

    private OnRecordStateListener onStreamRecordListener = null;

    public void setOnRecordStateListener(OnRecordStateListener onStreamRecordListener) {
        this.onStreamRecordListener = onStreamRecordListener;
        // The listener must not be null here either, and it is passed only to record tasks started
        // after this call.
        LogUtils.w("setOnRecordStateListener设置=" + onStreamRecordListener.toString());
    }
}
