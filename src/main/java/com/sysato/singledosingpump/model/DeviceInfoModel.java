/*
 * Plain holder for one pump's mac, name, serial and group strings, with a getter and setter for
 * each and no validation; being Serializable, it can be passed in an Intent extra.
 */
package com.sysato.singledosingpump.model;

import java.io.Serializable;

/**
 * One stored pump; group is "" until the device is put in a group.
 */
public class DeviceInfoModel implements Serializable {
    private String mac;
    private String name;
    private String sn;
    /**
     * Only this field has a default; setGroup still accepts null.
     */
    private String group = "";

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
