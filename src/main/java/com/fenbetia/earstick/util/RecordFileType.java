/*
 * Int type codes 0 to 3 for recording files; 0 is INVALID.
 */
package com.fenbetia.earstick.util;

/**
 * Function: 录音文件类型<p>
 */
public final class RecordFileType {
    public static final int INVALID = 0;
    public static final int NORMAL = 1;
    public static final int EMERGENCY = 2;
    public static final int LATENCY = 3;
}
