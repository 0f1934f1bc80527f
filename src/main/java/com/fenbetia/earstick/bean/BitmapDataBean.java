package com.fenbetia.earstick.bean;

/**
 * One received stream frame and the angle to draw it at.
 */
public class BitmapDataBean {
    public int type;
    public int channel;
    public byte[] data;
    public long sequence;
    public long timestamp;
    public float Angle;
}
