// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.json.bean;

/**
 * A command built by the app and sent with DeviceClient.tryToPut.
 */
public class SettingCmd extends CmdInfo {
    private String operation;

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
