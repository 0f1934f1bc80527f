package com.fenbetia.earstick.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * The versionName of the app's manifest, or "" if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Dbug.e("PackageUtils", "getVersionName: " + e.getMessage());
            return "";
        }
    }
}
