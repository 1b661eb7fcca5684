/*
 * Mutable holder for an integer type, a name and a BLE MAC string, set through the three-argument
 * constructor or the setters.
 */
package com.melraren.snapcam.utils;

/**
 * 记录蓝牙设备一些额外的信息
 */
public class IONType {
    private int type;
    private String name;
    private String bleMac;


    public IONType() {
    }

    /**
     * The mac argument is stored as bleMac.
     */
    public IONType(int type, String name, String mac) {
        this.type = type;
        this.name = name;
        this.bleMac = mac;

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBleMac() {
        return bleMac;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
