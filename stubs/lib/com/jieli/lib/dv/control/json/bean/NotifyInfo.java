// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.json.bean;

import java.util.Map;

/**
 * A message received from the stick.
 */
public class NotifyInfo extends CmdInfo {

    public NotifyInfo(String topic, int errorType, Map<String, String> params) {
        this.topic = topic;
        this.errorType = errorType;
        this.params = params;
    }
}
