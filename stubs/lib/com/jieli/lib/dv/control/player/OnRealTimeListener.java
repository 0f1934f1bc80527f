// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.player;

/**
 * Listener of a RealtimeStream. onVideo runs on the stream's receiving thread; onStateChanged
 * (2 = first frame arrived, 5 = the stream ended) and onError run on the main thread.
 */
public interface OnRealTimeListener {
    void onVideo(int type, int channel, byte[] data, long sequence, long timestamp);

    void onStateChanged(int state);

    void onError(int what, String msg);
}
