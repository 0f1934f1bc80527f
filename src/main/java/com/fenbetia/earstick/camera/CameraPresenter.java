/*
 * Streams the phone camera to the stick. open() picks the supported preview size nearest to
 * 480x272 and records it, and startPreview() makes this object the preview callback.
 * setDeviceState(true) starts a SendThread. Each preview frame is copied into a one-slot queue,
 * and the sender thread takes it, converts the NV21 data to JPEG and sends it as one UDP datagram
 * to port 2231 at the client address. close() turns the sender off before releasing the camera.
 */
package com.fenbetia.earstick.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.TextUtils;

import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Projection: opens the phone camera, previews it into a SurfaceTexture and, while the device
 * state is on, sends each preview frame as one JPEG datagram to the stick's projection port.
 */
public class CameraPresenter implements Camera.PreviewCallback {
    private static final String TAG = "CameraPresenter";
    /**
     * UDP port on which the stick takes projected frames, one JPEG per datagram.
     */
    private static final int PROJECTION_PORT = 2231;
    /**
     * The size the projection is asked for (VideoFragment's NET_SCR request); the nearest
     * preview size the camera supports is used.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 272;
    /**
     * JPEG quality runs from 0 to 100. A lower value gives smaller frames, which helps each frame
     * stay under MAX_DATAGRAM.
     */
    private static final int JPEG_QUALITY = 60;
    /**
     * 65507 is the largest UDP payload over IPv4: 65535 less the 8-byte UDP header and the 20-byte
     * IP header. A larger JPEG cannot fit in one datagram, so the sender skips it.
     */
    private static final int MAX_DATAGRAM = 65507;

    private Camera mCamera;
    private int mWidth;
    private int mHeight;
    /**
     * Volatile because onPreviewFrame may read it on a different thread from the one that calls
     * setDeviceState.
     */
    private volatile boolean isDeviceOn;
    private SendThread mSendThread;

    public void open() {
        if (mCamera != null) {
            return;
        }
        try {
            // Returns null rather than throwing when there is no back-facing camera, and the check
            // below catches that case.
            mCamera = Camera.open();
            if (mCamera == null && Camera.getNumberOfCameras() > 0) {
                // No back camera: the first one, usually the front camera.
                mCamera = Camera.open(0);
            }
        } catch (RuntimeException e) {
            Dbug.e(TAG, "open camera failed: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The score is the sum of the width and height differences. Example: 640x480
                // scores 160+208=368 and 320x240 scores 160+32=192, so 320x240 wins. On a tie the
                // strict < keeps the earlier size in the list.
                if (best == null || Math.abs(size.width - WIDTH) + Math.abs(size.height - HEIGHT)
                        < Math.abs(best.width - WIDTH) + Math.abs(best.height - HEIGHT)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            mCamera.setParameters(parameters);
        }
        // The size is read back from the camera instead of taken from best. This way mWidth and
        // mHeight match the frames the camera actually delivers, even when no size list was
        // returned.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mWidth = size.width;
        mHeight = size.height;
        Dbug.i(TAG, "camera opened, preview " + mWidth + "x" + mHeight);
    }

    public void startPreview(SurfaceTexture texture) {
        if (mCamera == null) {
            Dbug.e(TAG, "startPreview: camera is not open");
            return;
        }
        try {
            mCamera.setPreviewTexture(texture);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Dbug.e(TAG, "startPreview failed: " + e.getMessage());
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            // The callback is cleared first, so no more frames are delivered to this object once
            // the preview stops.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public void close() {
        // The sender is turned off first, so it stops taking frames before the camera is released.
        setDeviceState(false);
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Frames go to the stick only while this is on; the sender runs as long as it is.
     */
    public synchronized void setDeviceState(boolean on) {
        isDeviceOn = on;
        // Turning the state on twice keeps a single sender, and turning it off with no sender does
        // nothing. The address is read only when a sender starts, so a changed client address
        // takes effect only after an off and on.
        if (on && mSendThread == null) {
            mSendThread = new SendThread(ClientManager.getClient().getAddress());
            mSendThread.start();
        } else if (!on && mSendThread != null) {
            mSendThread.quit();
            mSendThread = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // mSendThread is copied to a local first, so a concurrent switch-off cannot null it
        // between the check and the offer.
        SendThread sendThread = mSendThread;
        // offer returns false instead of blocking when the queue is full, so the camera callback
        // never waits on the network. The clone keeps the queued frame independent of the array
        // the camera passed in.
        if (isDeviceOn && data != null && sendThread != null) {
            // The frame is dropped while the previous one is still being sent.
            sendThread.frames.offer(new Frame(data.clone(), mWidth, mHeight));
        }
    }

    private static final class Frame {
        final byte[] nv21;
        final int width;
        final int height;

        Frame(byte[] nv21, int width, int height) {
            this.nv21 = nv21;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Turns an NV21 preview frame (the camera's default format) into JPEG bytes.
     */
    private static byte[] toJpeg(Frame frame) {
        int width = frame.width;
        int height = frame.height;
        byte[] nv21 = frame.nv21;
        // NV21 holds a full-size Y plane followed by interleaved V/U samples at quarter
        // resolution, so a frame needs width*height*3/2 bytes. For 480x272 that is
        // 130560+65280=195840; a shorter array returns null and the frame is skipped.
        if (nv21.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two image rows, hence y>>1. With width 480, rows 0 and 1 both
            // use the chroma row that starts at byte 130560.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Integer form of the BT.601 conversion, scaled by 1024: 1192≈1.164 for luma,
                // 1634≈1.596 for V in red, 833 and 400 for green, and 2066≈2.018 for U in blue.
                // The >>10 divides the scale back out.
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                // x & ~1 rounds x down to an even number, so one V/U pair serves two neighbouring
                // pixels. V comes before U in NV21.
                int uv = uvRow + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    private static final class SendThread extends Thread {
        /**
         * A capacity of 1 keeps at most one frame waiting; any frame offered while it is full is
         * dropped.
         */
        final BlockingQueue<Frame> frames = new ArrayBlockingQueue<>(1);
        private final String address;
        private volatile boolean isRunning = true;

        SendThread(String address) {
            super(TAG);
            this.address = address;
        }

        void quit() {
            isRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            // With no address the thread ends without opening a socket or sending anything.
            if (TextUtils.isEmpty(address)) {
                Dbug.e(TAG, "No device address");
                return;
            }
            // try-with-resources closes the socket on every exit path.
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress host = InetAddress.getByName(address);
                while (isRunning) {
                    // take() blocks until a frame arrives. quit() interrupts it, ending the loop
                    // through the InterruptedException branch, because clearing isRunning alone
                    // would not wake a blocked take.
                    byte[] jpeg = toJpeg(frames.take());
                    if (jpeg == null || jpeg.length > MAX_DATAGRAM) {
                        Dbug.w(TAG, "frame not sent: " + (jpeg == null ? "bad frame" : jpeg.length + " bytes"));
                        continue;
                    }
                    // A send failure leaves the loop through the IOException branch. Nothing more
                    // is sent until setDeviceState turns the state off and on again.
                    socket.send(new DatagramPacket(jpeg, jpeg.length, host, PROJECTION_PORT));
                }
            } catch (InterruptedException e) {
                Dbug.i(TAG, "projection sender stopped");
            } catch (IOException e) {
                Dbug.e(TAG, "projection send failed: " + e.getMessage());
            }
        }
    }
}
