// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.utils;

/**
 * Error types the stick puts in a message ("errorType"; 0 means success).
 */
public final class Code {

    private Code() {
    }

    public static String getCodeDescription(int code) {
        switch (code) {
            case 0:
                return "success";
            case 1:
                return "access refused";
            case 2:
                return "no SD card";
            case 11:
                return "open file failed";
            case 15:
                return "rear camera stream is not open";
            case 16:
                return "rear camera not supported";
            case 17:
                return "stream is busy";
            default:
                return "error " + code;
        }
    }
}
