/*
 * Shows short or long toasts from any thread. It checks whether the caller runs on the main
 * looper, and otherwise posts the toast through the application's handler.
 */
package com.fenbetia.earstick.util;

import android.os.Looper;
import android.widget.Toast;

import com.fenbetia.earstick.ui.MainApplication;

/**
 * Toasts that may be requested from any thread; they are shown on the main thread.
 */
public class ToastUtil {

    public static void showToastShort(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        final MainApplication app = MainApplication.getApplication();
        // On the main thread the toast is shown at once; any other thread does not touch the toast
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, duration).show();
        } else {
            app.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, msg, duration).show();
                }
            });
        }
    }
}
