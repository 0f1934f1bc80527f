// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.utils;

/**
 * States of the control channel reported by DeviceClient.
 */
public final class Constants {
    public static final int DEVICE_STATE_CONNECTED = 0;
    public static final int DEVICE_STATE_CONNECT_FAILED = 1;
    public static final int DEVICE_STATE_CONNECTING = 2;
    public static final int DEVICE_STATE_DISCONNECTED = -1;

    private Constants() {
    }

    public static String getConnectDescription(int state) {
        switch (state) {
            case DEVICE_STATE_CONNECTED:
                return "connected";
            case DEVICE_STATE_CONNECT_FAILED:
                return "connect failed";
            case DEVICE_STATE_CONNECTING:
                return "connecting";
            case DEVICE_STATE_DISCONNECTED:
                return "disconnected";
            default:
                return "unknown state " + state;
        }
    }
}
