/*
 * Registers files the app saved with the system media scanner so they appear in the gallery. Each
 * public method fixes the MIME type and shares one scan routine, whose result is only logged.
 */
package com.fenbetia.earstick.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Adds photos and videos saved by the app to the phone's media store.
 */
public class ScanFilesHelper {
    private final Context mContext;

    public ScanFilesHelper(Context context) {
        // The application context is kept so that the helper never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    public void saveImage(String path) {
        scan(path, "image/jpeg");
    }

    public void saveVideo(String path) {
        scan(path, "video/mp4");
    }

    private void scan(String path, String mimeType) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(mContext, new String[]{path}, new String[]{mimeType},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        Dbug.i("ScanFilesHelper", "scanned " + scannedPath + " -> " + uri);
                    }
                });
    }
}
