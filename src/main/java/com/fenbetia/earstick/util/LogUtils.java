/*
 * Sends messages at info, warning and error level to android.util.Log, accepting any object as the
 * message.
 */
package com.fenbetia.earstick.util;

import android.util.Log;

/**
 * Logging over android.util.Log; the one-argument forms use the app's tag.
 */
public class LogUtils {
    private static final String TAG = "EarStick";

    public static void i(String tag, Object msg) {
        // String.valueOf turns the object into text, so a null message is logged as "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
