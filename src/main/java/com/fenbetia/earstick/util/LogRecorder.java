package com.fenbetia.earstick.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Copies the system log (the logcat command) into files of a limited size. Only lines of the given
 * process, at or above the given level and, if tags were added, of those tags are kept. Where the
 * logcat command cannot be run, start() logs the failure and the recorder stays not running.
 */
public class LogRecorder {
    private static final String TAG = "LogRecorder";

    private final String mFolderPath;
    private final String mFilePrefix;
    private final long mFileSizeBytes;
    private final int mLevel;
    private final List<String> mTags;
    private final Pattern mPidPattern;

    private volatile boolean isRunning;
    private Process mProcess;

    private LogRecorder(Builder builder) {
        mFolderPath = builder.folderPath;
        mFilePrefix = builder.filePrefix;
        mFileSizeBytes = builder.fileSizeKb * 1024L;
        mLevel = builder.level;
        mTags = builder.tags;
        // "-v time" lines look like "12-17 12:00:00.000 I/Tag( 1234): text".
        mPidPattern = builder.pid > 0 ? Pattern.compile("\\(\\s*" + builder.pid + "\\):") : null;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public synchronized void start() {
        if (isRunning) {
            return;
        }
        List<String> command = new ArrayList<>();
        command.add("logcat");
        command.add("-v");
        command.add("time");
        char level = "VVVDIWEF".charAt(Math.max(Log.VERBOSE, Math.min(mLevel, Log.ASSERT)));
        if (mTags.isEmpty()) {
            command.add("*:" + level);
        } else {
            for (String tag : mTags) {
                command.add(tag + ":" + level);
            }
            command.add("*:S");
        }
        try {
            mProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            Dbug.e(TAG, "Cannot run logcat: " + e.getMessage());
            return;
        }
        isRunning = true;
        final Process process = mProcess;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(process);
            }
        }, TAG).start();
    }

    public synchronized void stop() {
        isRunning = false;
        if (mProcess != null) {
            mProcess.destroy();
            mProcess = null;
        }
    }

    private void record(Process process) {
        Writer out = null;
        long written = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while (isRunning && (line = reader.readLine()) != null) {
                if (mPidPattern != null && !mPidPattern.matcher(line).find()) {
                    continue;
                }
                // A new file is begun once the current one reaches the size limit.
                if (out == null || written >= mFileSizeBytes) {
                    if (out != null) {
                        out.close();
                    }
                    out = new FileWriter(newLogFile());
                    written = 0;
                }
                out.write(line);
                out.write('\n');
                out.flush();
                written += line.length() + 1;
            }
        } catch (IOException e) {
            Dbug.e(TAG, "Log recording stopped: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            isRunning = false;
        }
    }

    private File newLogFile() throws IOException {
        File folder = new File(mFolderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + mFolderPath);
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(folder, mFilePrefix + "_" + time + ".log");
    }

    public static class Builder {
        private String folderPath;
        private String filePrefix = "log";
        private int fileSizeKb = 1024;
        private int level = Log.VERBOSE;
        private int pid;
        private final List<String> tags = new ArrayList<>();

        /**
         * The folder defaults to <external files>/logs of the context.
         */
        public Builder(Context context) {
            File dir = context.getExternalFilesDir(null);
            folderPath = (dir != null ? dir : context.getFilesDir()).getAbsolutePath() + "/logs";
        }

        public Builder setLogFolderPath(String path) {
            folderPath = path;
            return this;
        }

        public Builder setLogFileNamePrefix(String prefix) {
            filePrefix = prefix;
            return this;
        }

        /**
         * Size of each log file in KB.
         */
        public Builder setLogFileSizeLimitation(int sizeKb) {
            fileSizeKb = sizeKb;
            return this;
        }

        /**
         * Lowest level kept, as android.util.Log.VERBOSE .. Log.ASSERT.
         */
        public Builder setLogLevel(int level) {
            this.level = level;
            return this;
        }

        /**
         * Keeps only lines of the added tags; a null or empty tag adds nothing.
         */
        public Builder addLogFilterTag(String tag) {
            if (tag != null && !tag.isEmpty()) {
                tags.add(tag);
            }
            return this;
        }

        /**
         * Keeps only lines of this process id; 0 keeps all.
         */
        public Builder setPID(int pid) {
            this.pid = pid;
            return this;
        }

        public LogRecorder build() {
            return new LogRecorder(this);
        }
    }
}
