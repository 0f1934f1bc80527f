// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

/**
 * Every message the stick sends on the control channel, on the main thread.
 */
public interface OnNotifyListener {
    void onNotify(NotifyInfo info);
}
