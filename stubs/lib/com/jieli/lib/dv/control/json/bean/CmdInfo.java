// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.json.bean;

import java.util.Map;

/**
 * One control message: topic, parameters (strings) and the stick's error type (0 = success).
 */
public class CmdInfo {
    String topic;
    int errorType;
    Map<String, String> params;

    public String getTopic() {
        return topic;
    }

    public int getErrorType() {
        return errorType;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "{topic=" + topic + ", errorType=" + errorType + ", params=" + params + "}";
    }
}
