// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main thread, where the library delivers its callbacks.
 */
public final class ClientContext {

    private ClientContext() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
