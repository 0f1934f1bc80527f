/*
 * Holds what the stick's description file says: firmware version, product type, whether projection
 * is supported and the stream protocol. It is a plain bean with no logic, so each field keeps
 * whatever value its setter was last given.
 */
package com.fenbetia.earstick.bean;

/**
 * The stick's description file (dev_desc.txt).
 */
public class DeviceDesc {
    private String firmware_version;
    private String product_type;
    private boolean support_projection;
    /**
     * Stream protocol: 0 or 1; -1 while unknown.
     */
    private int netMode = -1;

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public boolean isSupport_projection() {
        return support_projection;
    }

    public void setSupport_projection(boolean support_projection) {
        this.support_projection = support_projection;
    }

    public int getNetMode() {
        return netMode;
    }

    /**
     * netMode stays -1 until a caller sets it, so an unread description can be told apart from
     * protocol 0.
     */
    public void setNetMode(int netMode) {
        this.netMode = netMode;
    }
}
