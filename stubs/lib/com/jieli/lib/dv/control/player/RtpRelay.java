// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Re-sends the stream as RTP to local ports, for a player that reads the session description
 * (SDP) of the stream: JPEG frames as RTP/JPEG (RFC 2435, payload type 26) and 16-bit PCM as L16
 * (payload type 97, 20 ms per packet).
 */
final class RtpRelay {
    static final int PAYLOAD_JPEG = 26;
    static final int PAYLOAD_L16 = 97;
    private static final int MAX_PACKET = 1400;

    private final DatagramSocket mSocket = new DatagramSocket();
    private final InetAddress mHost = InetAddress.getLoopbackAddress();
    private final int mVideoPort;
    private final int mAudioPort;
    private final int mSsrc = new Random().nextInt();
    private int mVideoSeq;
    private int mAudioSeq;
    private long mAudioSamples;

    RtpRelay(int videoPort, int audioPort) throws IOException {
        mVideoPort = videoPort;
        mAudioPort = audioPort;
    }

    /**
     * Sends the scan data of a baseline JPEG (4:2:0, 8-bit tables), its quantization tables in
     * the first packet. Anything else is not relayed.
     */
    void sendJpeg(byte[] jpeg, int width, int height, long timestamp) throws IOException {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        int scan = -1;
        for (int i = 2; i + 4 <= jpeg.length && (jpeg[i] & 0xff) == 0xff; ) {
            int marker = jpeg[i + 1] & 0xff;
            int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (marker == 0xdb) {
                // DQT: each table is one precision/id byte and 64 values
                for (int t = i + 4; t + 65 <= i + 2 + length; t += 65) {
                    tables.write(jpeg, t + 1, 64);
                }
            } else if (marker == 0xda) {
                scan = i + 2 + length;
                break;
            }
            i += 2 + length;
        }
        int end = jpeg.length - 2; // the EOI marker is not sent
        if (scan < 0 || scan >= end) return;
        byte[] q = tables.toByteArray();
        for (int offset = 0; scan + offset < end; ) {
            int header = 12 + 8 + (offset == 0 ? 4 + q.length : 0);
            int size = Math.min(MAX_PACKET - header, end - scan - offset);
            ByteBuffer packet = ByteBuffer.allocate(header + size);
            putRtpHeader(packet, PAYLOAD_JPEG, scan + offset + size >= end, mVideoSeq++, timestamp);
            packet.putInt(offset); // type-specific 0, 24-bit fragment offset
            packet.put((byte) 1).put((byte) 255).put((byte) (width / 8)).put((byte) (height / 8));
            if (offset == 0) {
                packet.put((byte) 0).put((byte) 0).putShort((short) q.length).put(q);
            }
            packet.put(jpeg, scan + offset, size);
            mSocket.send(new DatagramPacket(packet.array(), packet.position(), mHost, mVideoPort));
            offset += size;
        }
    }

    /** Sends little-endian 16-bit mono PCM as big-endian L16 packets of 20 ms. */
    void sendPcm(byte[] pcm, int sampleRate) throws IOException {
        int chunk = Math.max(2, sampleRate / 50 * 2);
        for (int offset = 0; offset + 1 < pcm.length; offset += chunk) {
            int size = Math.min(chunk, pcm.length - offset) & ~1;
            ByteBuffer packet = ByteBuffer.allocate(12 + size);
            putRtpHeader(packet, PAYLOAD_L16, false, mAudioSeq++, mAudioSamples);
            for (int i = offset; i < offset + size; i += 2) {
                packet.put(pcm[i + 1]).put(pcm[i]);
            }
            mAudioSamples += size / 2;
            mSocket.send(new DatagramPacket(packet.array(), packet.position(), mHost, mAudioPort));
        }
    }

    void close() {
        mSocket.close();
    }

    private void putRtpHeader(ByteBuffer packet, int payloadType, boolean marker, int seq, long timestamp) {
        packet.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType))
                .putShort((short) seq).putInt((int) timestamp).putInt(mSsrc);
    }
}
