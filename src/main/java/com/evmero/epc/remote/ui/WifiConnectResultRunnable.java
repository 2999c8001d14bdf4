/*
 * Applies a BLE connection result to the WiFi setup screen on the UI thread: mode 0 ends the
 * connecting state, stops connecting, updates the connected views and shows a success toast; any
 * other mode ends connecting, shows a failure toast and calls onConnectFailed.
 */
package com.evmero.epc.remote.ui;

import app.util.FileUtils;

import com.evmero.epc.remote.R;

/**
 * 在 UI 线程处理 BLE 连接结果（0=成功，其他=失败）
 */
public final class WifiConnectResultRunnable implements Runnable {

    public final WifiConfigBleCallback parent;

    public final int mode;
    public WifiConnectResultRunnable(WifiConfigBleCallback parent,int mode){
        this.mode = mode;
        this.parent = parent;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                parent.activity.dismissConnectingDialog();
                parent.activity.onActivityReady();
                parent.activity.updateConfirmButton();
                FileUtils.showToast(parent.activity, R.string.connection_successful);
                return;
            default:
                parent.activity.dismissConnectingDialog();
                FileUtils.showToast(parent.activity, R.string.bluetooth_connection_failed);
                parent.activity.showBluetoothDisconnectedDialog();
        }
    }
}
