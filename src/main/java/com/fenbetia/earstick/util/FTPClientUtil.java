package com.fenbetia.earstick.util;

import android.os.Handler;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads files to the device's FTP server (the device address, port FTP_PORT). Call it off the
 * main thread.
 */
public class FTPClientUtil {
    private static final String TAG = "FTPClientUtil";
    /** Message what for upload progress; arg1 holds the percent. */
    public static final int MSG_UPLOAD_PROGRESS = 21863;
    private static final String USER_NAME = "FTPX";
    private static final String PASSWORD = "12345678";
    private static final int TIMEOUT_MS = 10000;

    /** The device's FTP port; public so another port can be set. */
    public static int FTP_PORT = 21;

    private static final FTPClientUtil ourInstance = new FTPClientUtil();

    public static FTPClientUtil getInstance() {
        return ourInstance;
    }

    private FTPClientUtil() {
    }

    /**
     * Stores the local file as remoteName in the FTP root, sending progress to handler (may be
     * null).
     *
     * @return true when the whole file was stored
     */
    public synchronized boolean uploadFile(String remoteName, String localPath, final Handler handler) {
        final File file = new File(localPath);
        String host = ClientManager.getClient().getAddress();
        FTPClient ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(TIMEOUT_MS);
        ftpClient.setDefaultTimeout(TIMEOUT_MS);
        try {
            ftpClient.connect(host, FTP_PORT);
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(USER_NAME, PASSWORD)) {
                Dbug.e(TAG, "uploadFile: refused by " + host + ":" + FTP_PORT + ", " + ftpClient.getReplyString());
                return false;
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                private int lastPercent = -1;

                @Override
                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                    int percent = file.length() > 0 ? (int) (totalBytesTransferred * 100 / file.length()) : 100;
                    if (percent != lastPercent && handler != null) {
                        lastPercent = percent;
                        handler.obtainMessage(MSG_UPLOAD_PROGRESS, percent, 0).sendToTarget();
                    }
                }
            });
            boolean stored;
            try (InputStream in = new FileInputStream(file)) {
                stored = ftpClient.storeFile(remoteName, in);
            }
            Dbug.i(TAG, "uploadFile: " + remoteName + " stored=" + stored + ", " + ftpClient.getReplyString());
            ftpClient.logout();
            return stored;
        } catch (IOException e) {
            Dbug.e(TAG, "uploadFile: " + e);
            return false;
        } finally {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    Dbug.w(TAG, "disconnect: " + e);
                }
            }
        }
    }
}
