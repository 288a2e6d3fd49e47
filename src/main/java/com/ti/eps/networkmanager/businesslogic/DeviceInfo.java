/*
 * Holds one cradle's identity and state; parseArray builds it from one entry of
 * CommunicationCommands.getDeviceList, and getId derives the numeric device ID from the MAC
 * through ConfigurationSettingsValidator.
 */
package com.ti.eps.networkmanager.businesslogic;

import com.ti.et.education.commproxy.INodeID;

/**
 * A cradle: its MAC, hardware type and name as the access point lists them, and its state.
 */
public class DeviceInfo {

    private String  mac;
    private String  hwType;
    private String  name;
    private boolean status;
    private int     signalValue;
    private int     batteryValue;
    private boolean configured;
    private String  connectionType;
    private INodeID nodeID;

    /**
     * Builds a device from an access point device-list entry: MAC, hardware type, name.
     */
    public static DeviceInfo parseArray(String[] deviceArray) {
        // Entries from getDeviceList always have exactly three fields; a shorter array throws
        // ArrayIndexOutOfBoundsException and extra fields are ignored. Only MAC, hardware type and
        // name are set, so status and the other fields keep their Java defaults: false, 0 or null.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMac(deviceArray[0]);
        deviceInfo.setHwType(deviceArray[1]);
        deviceInfo.setName(deviceArray[2]);
        return deviceInfo;
    }

    /**
     * The device ID derived from the MAC, as a number.
     */
    public String getId() {
        // Returned in decimal: the MAC 00:1A:2B:3C:4D:5E gives 0x3C4D5E, which is "3951966". A MAC
        // that is still null throws NullPointerException here.
        return Integer.toString(ConfigurationSettingsValidator.convertMacToDeviceID(mac));
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getHwType() {
        return hwType;
    }

    public void setHwType(String hwType) {
        this.hwType = hwType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setSignalValue(int signalValue) {
        this.signalValue = signalValue;
    }

    public void setBatteryValue(int batteryValue) {
        this.batteryValue = batteryValue;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setNodeID(INodeID nodeID) {
        this.nodeID = nodeID;
    }
}
