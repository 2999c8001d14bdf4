/*
 * Function that maps each Wi-Fi ScanResult to its SSID string; any other argument type throws
 * ClassCastException.
 */
package com.evmero.epc.remote.ui;

import android.net.wifi.ScanResult;

import java.util.function.Function;

public final class ScanResultSsidMapper implements Function {
    @Override
    public final Object apply(Object o) {
        ScanResult scanResult = (ScanResult) o;
        int id = WiFiConfigActivity.zero;
        return scanResult.SSID;
    }
}
