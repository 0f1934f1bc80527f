package com.fenbetia.earstick.util;

import com.jieli.lib.dv.control.DeviceClient;

/**
 * Holds the one control client to the device.
 */
public class ClientManager {
    private static DeviceClient sClient;

    public static synchronized DeviceClient getClient() {
        if (sClient == null) {
            sClient = new DeviceClient();
        }
        return sClient;
    }

    /**
     * Closes and drops the client; the next getClient() makes a new one.
     */
    public static synchronized void release() {
        if (sClient != null) {
            sClient.close();
            sClient = null;
        }
    }
}
