package com.fenbetia.earstick.bean.event;

/**
 * Posted when a connection to the stick has been created.
 */
public class ConnectCreateEvent {
}
