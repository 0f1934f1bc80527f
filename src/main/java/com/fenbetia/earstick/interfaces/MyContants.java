/*
 * Public static, non-final strings: two Wi-Fi values and an update address.
 */
package com.fenbetia.earstick.interfaces;

public class MyContants {
    public static String WIFI = "wifi";
    public static String WIFI_NAME = "walfront-";
    public static String UPDATEAPP_PATH = "http://updates.example:89/app/update.xml";
}
