/*
 * Immutable record of one discovered display: name, address, signal strength, network name, IP and
 * a kind code, all fixed at construction.
 */
package com.evmero.epc.remote.bean;

public class DisplayInfo {
    /**
     * Named values for the type field; the constructor stores any int without checking it against
     * them.
     */
    public static final int TYPE_CONFIG = 0;
    public static final int TYPE_CONNECTABLE = 1;

    private final String deviceName;
    private final String deviceAddress;
    private final int rssi;
    private final String ssid;
    private final String ip;
    private final int type;

    public DisplayInfo(String deviceName, String deviceAddress, int rssi, String ssid, String ip, int type) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.rssi = rssi;
        this.ssid = ssid;
        this.ip = ip;
        this.type = type;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public String getIp() {
        return ip;
    }

    public int getType() {
        return type;
    }
}
