// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.connect.listener;

/**
 * Control channel state, one of the Constants.DEVICE_STATE_* values, on the main thread.
 */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
