/*
 * Runs a worker thread that takes thumbnail requests from a LinkedBlockingQueue one at a time and
 * passes each to a RequestCallback. When the callback returns true, the thread waits on the queue
 * monitor until another thread calls wake(), so the next request is not handled before that. A
 * request whose list is null serves as the stop marker.
 */
package com.fenbetia.earstick.device.thumb;

import com.fenbetia.earstick.util.Dbug;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Video Thumb processing thread
 */
public final class VideoThumbQueueTask extends Thread {

    private String tag = getClass().getSimpleName();

    private final BlockingQueue<ThumbRequest> queue = new LinkedBlockingQueue<>();
    private volatile boolean isRunning = false;
    private boolean isWaiting;
    private RequestCallback<ThumbRequest> requestCallback;

    public VideoThumbQueueTask(RequestCallback<ThumbRequest> requestCallback) {
        isWaiting = false;
        this.requestCallback = requestCallback;
    }

    @Override
    public void run() {
        isRunning = true;
        Dbug.i(tag, "VideoThumbTask running...");
        while (isRunning) {
            boolean shouldWait;
            try {
                // take() blocks while the queue is empty. It runs outside the queue monitor, so
                // wake() does not block meanwhile.
                final ThumbRequest request = queue.take();
                // The null-list marker added by stopRunning ends the loop at once.
                if (request.list == null) {
                    break;
                }
                synchronized (queue) {
                    // onRequest runs while holding the queue monitor, so a wake() from another
                    // thread during it blocks until wait() frees the monitor, and the notify is
                    // not missed.
                    shouldWait = requestCallback != null && requestCallback.onRequest(request);
                    if (shouldWait) {
                        Dbug.i(tag, "Wait...");
                        isWaiting = true;
                        queue.wait();
                        isWaiting = false;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Dbug.i(tag, "VideoThumbTask stopping...");
        queue.clear();
    }

    public void wake() {
        synchronized (queue) {
            queue.notify();
        }
    }

    public void add(ThumbRequest request) {
        Dbug.i(tag, "VideoThumbTask size=" + queue.size() + ", isWaiting=" + isWaiting);
        boolean added = queue.add(request);
        Dbug.w(tag, "VideoThumbTask size=" + queue.size() + ", ret=" + added + ", isWaiting=" + isWaiting);
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void stopRunning() {
        isRunning = false;
        // The marker frees a thread blocked in take(), and notifyAll frees one blocked in wait();
        // either way the loop then finds isRunning false and exits.
        add(new ThumbRequest(null, null));
        synchronized (queue) {
            queue.notifyAll();
        }
    }
}
