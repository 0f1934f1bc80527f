package com.fenbetia.earstick.bean.event;

/**
 * Posted when the Wi-Fi connection changes or the stick powers off.
 */
public class WiFiChangeEvent {
}
