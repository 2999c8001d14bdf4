/*
 * Wi-Fi name and password that WiFiConfigActivity sends to the device as JSON over BLE.
 */
package com.evmero.epc.remote.bean;

public class WifiConfig {
    public final String ssid;
    public final String password;

    public WifiConfig(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
