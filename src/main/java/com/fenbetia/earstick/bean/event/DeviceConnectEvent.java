package com.fenbetia.earstick.bean.event;

/**
 * Posted when the stick's connection is confirmed (isConnect true) or failed.
 */
public class DeviceConnectEvent {
    public boolean isConnect;
}
