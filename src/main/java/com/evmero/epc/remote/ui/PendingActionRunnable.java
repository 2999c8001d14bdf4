/*
 * Turns one of two completion results into a Runnable so it can run later, picked by the action
 * code that each constructor sets. Action 0 reports a scheduled power on/off command, and action 1
 * reports a ping check of a discovered device. The target field holds the callback that carries
 * the activity to act on, and run casts it back by action, so action and target must stay paired
 * as the constructors set them. In the ping case, run updates the discovery activity's shared
 * pendingPingAddresses and deviceMap, and refreshes the list when an entry changes.
 */
package com.evmero.epc.remote.ui;

import app.connection.SendResultCallback;
import app.util.FileUtils;
import app.util.LogUtils;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DisplayInfo;

import java.util.concurrent.ConcurrentHashMap;

public final class PendingActionRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final boolean success;

    public PendingActionRunnable(DeviceCommandCallback deviceCommandCallback, boolean success) {
        this.action = 0;
        this.target = deviceCommandCallback;
        this.success = success;
    }

    public PendingActionRunnable(boolean success, SendResultCallback deviceInfoCallback) {
        this.action = 1;
        this.success = success;
        this.target = deviceInfoCallback;
    }

    @Override
    public final void run() {
        switch (action) {
            // The save_success toast shows whether success is true or false; success only changes
            // the logged wording, which reads as set when true and closed when false.
            case 0:
                DeviceCommandCallback deviceCommandCallback = (DeviceCommandCallback) target;
                FileUtils.showToastText(deviceCommandCallback.activity, deviceCommandCallback.activity.getString(R.string.save_success));
                LogUtils.log(android.util.Log.INFO, "@DeviceControlActivity", "定时开关机" + (success ? "设置成功" : "已关闭"));
                return;
            default:
                // Any action other than 0 lands here, and the only constructor that sets another
                // value uses 1.
                SendResultCallback deviceInfoCallback = (SendResultCallback) target;
                String deviceAddress = deviceInfoCallback.address;
                DeviceDiscoverActivity deviceDiscoverActivity = (DeviceDiscoverActivity) deviceInfoCallback.activity;
                if (success) {
                    deviceDiscoverActivity.pendingPingAddresses.remove(deviceAddress);
                    ConcurrentHashMap concurrentHashMap = deviceDiscoverActivity.devices;
                    DisplayInfo displayInfo = (DisplayInfo) concurrentHashMap.get(deviceAddress);
                    // Only an existing entry of type 0 is upgraded. It is replaced by a new
                    // DisplayInfo with every field copied except type, which becomes 1. An entry
                    // that is missing or not of type 0 is left alone and the list is not
                    // refreshed.
                    if (displayInfo != null && displayInfo.getType() == DisplayInfo.TYPE_CONFIG) {
                        concurrentHashMap.put(deviceAddress, new DisplayInfo(displayInfo.getDeviceName(), displayInfo.getDeviceAddress(), displayInfo.getRssi(), displayInfo.getSsid(), displayInfo.getIp(), DisplayInfo.TYPE_CONNECTABLE));
                        deviceDiscoverActivity.refreshDeviceList();
                        LogUtils.log(android.util.Log.DEBUG, "@DeviceDiscoverActivity", "Ping验证通过，设备更新为可连接: " + deviceAddress);
                        return;
                    }
                    return;
                }
                // On a failed ping the address only leaves the pending collection, and its
                // deviceMap entry keeps its current type.
                deviceDiscoverActivity.pendingPingAddresses.remove(deviceAddress);
                return;
        }
    }
}
