/*
 * Records a device reported by a UdpScanTask in the discovery activity's devices map. A device
 * that is absent, or stored without a MAC address, is written as a type 1 entry with empty MAC and
 * vendor and the given info as its IP, then the list is refreshed. A device that already has a MAC
 * only gets its lastSeen time updated, so its BLE data is kept.
 */
package com.evmero.epc.remote.ui;

import android.text.TextUtils;

import com.evmero.epc.remote.bean.DisplayInfo;

import java.util.concurrent.ConcurrentHashMap;

public final class DeviceUpdateRunnable implements Runnable {
    public final UdpScanTask owner;

    public final String deviceName;
    public final String deviceInfo;
    public final int rssi;
    public final long timestamp;
    public DeviceUpdateRunnable(UdpScanTask owner,String deviceName,String deviceInfo,int rssi,long timestamp){
        this.owner = owner;
        this.deviceName = deviceName;
        this.deviceInfo = deviceInfo;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        DeviceDiscoverActivity activity = owner.activity;
        ConcurrentHashMap<String, Long> lastSeen = activity.lastSeen;
        ConcurrentHashMap<String, DisplayInfo> devices = activity.devices;
        DisplayInfo existing = devices.get(deviceName);
        // TextUtils.isEmpty treats null and "" alike, so entries written here with "" are replaced
        // again on each later update.
        if (existing == null || TextUtils.isEmpty(existing.getDeviceAddress())) {
            devices.put(deviceName, new DisplayInfo(
                    deviceName,
                    "",
                    rssi,
                    "",
                    deviceInfo, // ipAddress
                    DisplayInfo.TYPE_CONNECTABLE
            ));
            lastSeen.put(deviceName, timestamp);
            activity.refreshDeviceList();
            activity.updateListState();
        } else {
            // 已有带MAC的设备，只更新时间戳
            lastSeen.put(deviceName, timestamp);
        }
    }
}
