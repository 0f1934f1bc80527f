/*
 * Runs a TCP server on its own thread that listens only on the loopback address. For each client
 * it builds a new SDP text, writes it and closes the connection. The setters fill in the ports,
 * frame rate and sample rate used in that text. Because the text is rebuilt for every connection,
 * a setter changes what later clients receive. stopRunning() closes the listening socket, which
 * ends the blocking accept and the thread.
 */
package com.fenbetia.earstick.task;

import com.fenbetia.earstick.util.Dbug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves the session description (SDP) of the live stream that RealtimeStream relays as RTP to
 * local ports: every connection to the TCP port on this phone gets the description, then is
 * closed. Format 1 is H.264 (payload type 96); any other is JPEG (RFC 2435, payload type 26).
 * Audio is 16-bit mono PCM (L16, payload type 97).
 */
public class SDPServer extends Thread {
    private String tag = getClass().getSimpleName();
    private final int mPort;
    private final int mFormat;
    private int mFrameRate = 30;
    private int mSampleRate = 8000;
    private int mRtpVideoPort;
    private int mRtpAudioPort;
    private volatile boolean isRunning = true;
    private ServerSocket mServerSocket;

    public SDPServer(int port, int format) {
        super("SDPServer");
        mPort = port;
        mFormat = format;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setRtpVideoPort(int port) {
        mRtpVideoPort = port;
    }

    public void setRtpAudioPort(int port) {
        mRtpAudioPort = port;
    }

    /**
     * Built on every call. For format 1 with video port 5000, the media lines read "m=video 5000
     * RTP/AVP 96" and "a=rtpmap:96 H264/90000". Audio at the default rate gives "a=rtpmap:97
     * L16/8000/1". Ports left unset appear as 0.
     */
    String getDescription() {
        boolean h264 = mFormat == 1;
        int videoType = h264 ? 96 : 26;
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                + "s=Live\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "t=0 0\r\n"
                + "m=video " + mRtpVideoPort + " RTP/AVP " + videoType + "\r\n"
                + "a=rtpmap:" + videoType + (h264 ? " H264/90000" : " JPEG/90000") + "\r\n"
                + "a=framerate:" + mFrameRate + "\r\n"
                + "m=audio " + mRtpAudioPort + " RTP/AVP 97\r\n"
                + "a=rtpmap:97 L16/" + mSampleRate + "/1\r\n";
    }

    @Override
    public void run() {
        try {
            // Shares the lock with stopRunning(). If stop comes first, no socket is opened; if it
            // comes later, it finds the socket and closes it.
            synchronized (this) {
                if (!isRunning) return;
                mServerSocket = new ServerSocket(mPort, 5, InetAddress.getLoopbackAddress());
            }
            while (isRunning) {
                Socket socket = mServerSocket.accept();
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(getDescription().getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    Dbug.w(tag, "SDP not sent: " + e);
                } finally {
                    // Closed whether or not the write worked, so a client reads the description up
                    // to the end of the stream.
                    socket.close();
                }
            }
        } catch (IOException e) {
            // A close from stopRunning() also lands here, with isRunning false, so it is not
            // logged as an error.
            if (isRunning) {
                Dbug.e(tag, "SDP server stopped: " + e);
            }
        }
    }

    public synchronized void stopRunning() {
        isRunning = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
