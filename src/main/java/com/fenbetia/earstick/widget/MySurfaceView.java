/*
 * A SurfaceView that hands capture and recording to a TaskExecutor worker bound to its surface
 * holder. Bitmaps added to the queue from getQueue reach the worker, which receives that same
 * queue. Until the first surfaceCreated there is no worker, so every forwarding method quietly
 * does nothing. The listeners are copied into a worker only when it is created, so they must be
 * set before the surface appears; setting them later does not reach a running worker.
 */
package com.fenbetia.earstick.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fenbetia.earstick.data.OnRecordStateListener;
import com.fenbetia.earstick.data.OnVideoCaptureListener;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.widget.draw.TaskExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MySurfaceView extends SurfaceView {

    /**
     * Created once per view and handed to every worker, so the queue outlives surface recreation.
     */
    private BlockingQueue<Bitmap> mTaskQueue;
    private SurfaceCallback mSurfaceCallback;
    /**
     * Null until the first surfaceCreated. It is replaced on each surfaceCreated and is not
     * cleared on surfaceDestroyed.
     */
    private TaskExecutor mTask;
    private OnRecordStateListener onStreamRecordListener=null;
    OnVideoCaptureListener onCaptureListener = null;

    public MySurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }




    /**
     * Runs from every constructor and registers the callback that creates and quits the worker.
     */
    private void initView(Context context) {

        mTaskQueue = new LinkedBlockingQueue<>();
        mSurfaceCallback = new SurfaceCallback();
        getHolder().addCallback(mSurfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    public BlockingQueue<Bitmap> getQueue() {
        return mTaskQueue;
    }



    public void setOnCaptureListener(OnVideoCaptureListener onCaptureListener) {
        this.onCaptureListener = onCaptureListener;
    }

    public void setOnRecordStateListener(OnRecordStateListener recordStateListener){
        this.onStreamRecordListener=recordStateListener;
    }

    public void startCapture(){
        if(mTask!=null){
            mTask.startCapture();
        }
    }

    public void stopRecord(){
        if(mTask!=null){
            mTask.stopRecord();
        }
    }

    /**
     * Reports false before any worker exists.
     */
    public boolean isRecord(){
        if(mTask!=null){
            return mTask.isRecord();
        }
        return false;
    }

    public void addRecordBitmap(Bitmap bitmap){
        if(mTask!=null){
            mTask.addRecordBitmap(bitmap);
        }
    }

    public void saveCapture(Bitmap bitmap){
        if(mTask!=null){
            mTask.saveCapture(bitmap);
        }
    }

    public void startRecord(){
        if(mTask!=null){
            mTask.startRecord();
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MySurfaceView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);

        // AccessibilityNodeInfo.setClassName exists only from API 14, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            info.setClassName(MySurfaceView.class.getName());
        }
    }

    private static final class InternalSurfaceHolder {
        private SurfaceHolder mSurfaceHolder;
        private MySurfaceView mSurfaceView;

        public InternalSurfaceHolder(MySurfaceView surfaceView, SurfaceHolder surfaceHolder) {
            this.mSurfaceView = surfaceView;
            this.mSurfaceHolder = surfaceHolder;
        }

    }


    private class SurfaceCallback implements SurfaceHolder.Callback {

        private static final int X = 0;
        private static final int Y = 1;
        private static final float SIZE = 300;
        private static final int SEGS = 32;
        private SurfaceHolder mSurfaceHolder;
        private float[] mPts;
        String TAG="SurfaceCallback";

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The previous worker, if any, is told to quit before its replacement is built on the
            // same queue.
            mSurfaceHolder = holder;
            if(mTask!=null)
                mTask.quit();
            mTask = new TaskExecutor(mTaskQueue , mSurfaceHolder);
            // The listener values are read now, so later setter calls do not affect this worker.
            mTask.setOnCaptureListener(onCaptureListener);
            mTask.setOnRecordStateListener(onStreamRecordListener);
            mTask.start();


            LogUtils.w(TAG , "-----------------------surfaceCreated------------------------------");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            // The reference is kept after quitting, so forwarding calls keep reaching the quit
            // worker until the next surfaceCreated.
            mTask.quit();
            LogUtils.w(TAG , "-----------------------surfaceDestroyed------------------------------");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Only the stored holder is refreshed; new size or format values are not passed to the
            // worker.
            mSurfaceHolder = holder;
            LogUtils.w(TAG , "-----------------------surfaceChanged------------------------------");
        }

    }
}
