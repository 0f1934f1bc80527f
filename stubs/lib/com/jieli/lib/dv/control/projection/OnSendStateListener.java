// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.projection;

/**
 * Reports on the main thread that a sender to the stick stopped because sending failed.
 */
public interface OnSendStateListener {
    void onState(int state, String msg);
}
