/*
 * Turns each BLE scan result into an entry of the activity's devices map, keyed by device name.
 * Results without a device, or whose name fails isTargetDevice, are dropped; otherwise
 * manufacturer data under id 0x8888 is parsed into an optional vendor string and an IPv4 address.
 * The entry's type becomes 1 when the vendor is known, or when a valid IP arrives for a device
 * already stored as type 1. A valid IP for any other device triggers probeDevice after the list is
 * refreshed, and lastSeen gets the time of each accepted result.
 */
package com.evmero.epc.remote.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import app.util.LogUtils;

import com.evmero.epc.remote.bean.DisplayInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE 扫描结果回调
 * <p>
 * 处理每个扫描到的设备，过滤目标设备名称，解析厂商WiFi数据，更新设备列表。
 */
public final class BleScanCallback extends ScanCallback {

    public final DeviceDiscoverActivity activity;

    public BleScanCallback(DeviceDiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        LogUtils.error("@DeviceDiscoverActivity", "蓝牙扫描失败，错误码：" + errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ConcurrentHashMap<String, DisplayInfo> deviceNames = activity.devices;
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        if (device == null) return;

        String macAddress = device.getAddress();
        int rssi = result.getRssi();
        final long timestamp = System.currentTimeMillis();
        final String deviceName = device.getName();

        // Devices without a name are dropped before any parsing.
        if (deviceName == null || !DeviceDiscoverActivity.isTargetDevice(deviceName))
            return;

        String vendor = null;
        String ip = null;

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            byte[] manufacturerData = result.getScanRecord().getManufacturerSpecificData(0x8888);
            // Five bytes is the smallest valid record: the length byte plus four address bytes
            // with an empty vendor string.
            if (manufacturerData != null && manufacturerData.length >= 5) {
                try {
                    // 格式：1字节长度 + 字符串 + 4字节IP
                    ByteBuffer buffer = ByteBuffer.wrap(manufacturerData);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    // Masking with 0xFF reads the length as 0 to 255 instead of a negative number.
                    int vendorLen = buffer.get() & 0xFF;
                    if (buffer.remaining() >= vendorLen + 4) {
                        if (vendorLen > 0) {
                            byte[] vendorBytes = new byte[vendorLen];
                            buffer.get(vendorBytes);
                            vendor = new String(vendorBytes, StandardCharsets.UTF_8);
                        }
                        byte[] ipBytes = new byte[4];
                        buffer.get(ipBytes);
                        // Each byte is masked so that, for example, (byte) 0xC0 prints as 192
                        // rather than -64; Locale.ROOT keeps ASCII digits in any phone locale.
                        ip = String.format(Locale.ROOT, "%d.%d.%d.%d", ipBytes[0] & 0xFF, ipBytes[1] & 0xFF, ipBytes[2] & 0xFF, ipBytes[3] & 0xFF);
                    }
                } catch (Exception e) {
                    LogUtils.logException("@DeviceDiscoverActivity", "解析厂商WiFi数据失败", e);
                    // Any parse failure leaves both fields null, as if no manufacturer data were
                    // present.
                    vendor = null;
                    ip = null;
                }
            }
        }

        // The previous entry is read before it is overwritten so that an earlier type 1 can be
        // kept.
        DisplayInfo deviceInfo = deviceNames.get(deviceName);
        boolean needNetwork = false;
        boolean foundWifiAp = false;
        // A known vendor wins over the IP check, so no probe is made for such a device.
        if (activity.isKnownVendor(vendor)) {
            foundWifiAp = true;
        } else if (!TextUtils.isEmpty(ip) && DeviceDiscoverActivity.isValidIp(ip)) {
            // 已记录为类型 1 的设备不再处理 IP
            if (deviceInfo != null && deviceInfo.getType() == DisplayInfo.TYPE_CONNECTABLE)
                foundWifiAp = true;
            else
                needNetwork = true;
        }

        // Each accepted result replaces the whole entry, so MAC, RSSI, vendor and IP come from the
        // latest advertisement.
        deviceNames.put(deviceName, new DisplayInfo(
                deviceName,
                macAddress,
                rssi,
                vendor,
                ip,
                foundWifiAp ? DisplayInfo.TYPE_CONNECTABLE : DisplayInfo.TYPE_CONFIG
        ));
        activity.lastSeen.put(deviceName, timestamp);
        activity.refreshDeviceList();
        activity.updateListState();

        // The probe is started only after the entry is stored and the list refreshed.
        if (needNetwork) {
            activity.probeDevice(deviceName, ip);
        }
    }
}
