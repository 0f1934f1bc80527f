package com.fenbetia.earstick.util;

import com.fenbetia.earstick.interfaces.MyContants;

public interface IConstant {
    /**
     * Start of the stick's Wi-Fi name (its SSID prefix).
     */
    String WIFI_PREFIX = MyContants.WIFI_NAME;

    /**
     * Folders of the front (camera type 0) and rear (camera type 1) camera's files.
     */
    String DIR_FRONT = "front";
    String DIR_REAR = "rear";
}
