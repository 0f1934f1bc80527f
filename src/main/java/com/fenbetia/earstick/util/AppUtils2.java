package com.fenbetia.earstick.util;

import android.text.TextUtils;

import com.fenbetia.earstick.ui.MainApplication;

import java.io.File;

public class AppUtils2 {

    /**
     * The folder <external files>/appName/uuid/cameraDir/dirName, leaving out null or empty
     * parts, created if missing.
     */
    public static String splicingFilePath(String appName, String uuid, String cameraDir, String dirName) {
        MainApplication app = MainApplication.getApplication();
        File dir = app.getExternalFilesDir(null);
        if (dir == null) {
            dir = app.getFilesDir();
        }
        for (String part : new String[]{appName, uuid, cameraDir, dirName}) {
            if (!TextUtils.isEmpty(part)) {
                dir = new File(dir, part);
            }
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Dbug.e("AppUtils2", "Cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }
}
