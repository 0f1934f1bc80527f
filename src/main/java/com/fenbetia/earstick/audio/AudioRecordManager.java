package com.fenbetia.earstick.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fenbetia.earstick.util.Dbug;

/**
 * Reads the phone microphone as 8 kHz mono 16-bit PCM on its own thread and hands each block to
 * the RecorderListener.
 */
public class AudioRecordManager {
    private static final String TAG = "AudioRecordManager";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static AudioRecordManager instance;

    private RecordThread mRecordThread;
    private volatile RecorderListener mListener;

    public interface RecorderListener {
        /**
         * One block of PCM data; size is the number of valid bytes in data.
         */
        void onRecord(byte[] data, int size);

        /**
         * The microphone stopped by itself; status is the AudioRecord error code.
         */
        void onState(int status, String msg);
    }

    public static synchronized AudioRecordManager getInstance() {
        if (instance == null) {
            instance = new AudioRecordManager();
        }
        return instance;
    }

    private AudioRecordManager() {
    }

    public void setRecordListener(RecorderListener listener) {
        mListener = listener;
    }

    /**
     * @return 1 when the microphone is recording, otherwise a negative error code
     */
    public synchronized int startRecord() {
        if (mRecordThread != null) {
            return 1;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (bufferSize <= 0) {
            Dbug.e(TAG, "Unsupported audio parameters: " + bufferSize);
            return -1;
        }
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Dbug.e(TAG, "AudioRecord is not initialized");
                record.release();
                return -2;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            // SecurityException without the microphone permission, IllegalStateException otherwise.
            Dbug.e(TAG, "startRecord failed: " + e.getMessage());
            if (record != null) {
                record.release();
            }
            return -3;
        }
        mRecordThread = new RecordThread(record, bufferSize);
        mRecordThread.start();
        Dbug.i(TAG, "startRecord: buffer size " + bufferSize);
        return 1;
    }

    /**
     * Stops the microphone; the record thread releases it when its read returns.
     */
    public synchronized void stopRecord() {
        if (mRecordThread != null) {
            mRecordThread.quit();
            mRecordThread = null;
        }
    }

    /**
     * Stops recording and drops this instance; getInstance() then builds a new one.
     */
    public void release() {
        stopRecord();
        mListener = null;
        synchronized (AudioRecordManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private synchronized void onRecordError(RecordThread thread) {
        if (mRecordThread == thread) {
            mRecordThread = null;
        }
    }

    private class RecordThread extends Thread {
        private final AudioRecord record;
        private final int bufferSize;
        private volatile boolean isRunning = true;

        RecordThread(AudioRecord record, int bufferSize) {
            super("AudioRecordThread");
            this.record = record;
            this.bufferSize = bufferSize;
        }

        void quit() {
            isRunning = false;
            try {
                // Stopping returns a read that is waiting for data.
                record.stop();
            } catch (IllegalStateException e) {
                Dbug.e(TAG, "stop failed: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[bufferSize];
            long start = System.nanoTime();
            long total = 0;
            while (isRunning) {
                int read = record.read(buffer, 0, buffer.length);
                if (!isRunning) {
                    break;
                }
                RecorderListener listener = mListener;
                if (read < 0) {
                    Dbug.e(TAG, "read error " + read);
                    onRecordError(this);
                    if (listener != null) {
                        listener.onState(read, "AudioRecord read error");
                    }
                    break;
                }
                if (read > 0 && listener != null) {
                    byte[] data = new byte[read];
                    System.arraycopy(buffer, 0, data, 0, read);
                    listener.onRecord(data, read);
                }
                // A microphone gives SAMPLE_RATE mono 16-bit samples a second; a source that
                // returns at once is paced to that rate.
                total += read;
                long ahead = total * 1000 / (SAMPLE_RATE * 2) - (System.nanoTime() - start) / 1000000;
                if (ahead > 0) {
                    try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
        }
    }
}
