/*
 * Lazily creates one RealtimeStream per protocol key and keeps it in a static map, so every caller
 * asking with the same key gets the same stream object.
 */
package com.fenbetia.earstick.util;

import android.util.SparseArray;

import com.jieli.lib.dv.control.player.RealtimeStream;

/**
 * One live stream per network protocol of the device (0 = TCP, 1 = UDP).
 */
public class LiveStreamManager {
    private static final SparseArray<RealtimeStream> sStreams = new SparseArray<>();

    /**
     * Synchronized so two threads asking for a new key at once cannot each create and store their
     * own stream.
     */
    public static synchronized RealtimeStream getInstance(int protocol) {
        RealtimeStream stream = sStreams.get(protocol);
        if (stream == null) {
            stream = new RealtimeStream();
            sStreams.put(protocol, stream);
        }
        return stream;
    }
}
