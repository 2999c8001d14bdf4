/*
 * Handles a dialog button on the Wi-Fi configuration screen, with the action code given at
 * construction choosing the behaviour. Code 0 starts a BLE connection to the device held by the
 * shared BleManager, code 1 closes every activity in the task and ends the process, and any other
 * value asks again for the activity's permissions. The connect path shows one tagged connecting
 * dialog and hands the connection outcome to a WifiConfigBleCallback built with code 3.
 */
package com.evmero.epc.remote.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import app.connection.BleManager;
import app.connection.BleManagerHolder;
import app.dialog.BleConnectingDialog;
import app.util.FileUtils;
import app.util.LogUtils;

import com.evmero.epc.remote.R;

import java.util.UUID;

public final class WiFiConfigClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final WiFiConfigActivity activity;

    public WiFiConfigClickListener(WiFiConfigActivity wiFiConfigActivity, int i) {
        this.action = i;
        this.activity = wiFiConfigActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        WiFiConfigActivity wiFiConfigActivity = this.activity;
        switch (action) {
            case 0: {
                int ignored = WiFiConfigActivity.zero;
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                // A missing adapter is handled like a disabled one, so connect is never attempted
                // unless an adapter exists and is enabled.
                if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
                    wiFiConfigActivity.showBluetoothDisabledDialog();
                    return;
                } else {
                    // UI work is skipped once the activity is finishing or destroyed, but the
                    // connect attempt below still runs.
                    if (!wiFiConfigActivity.isFinishing() && !wiFiConfigActivity.isDestroyed()) {
                        wiFiConfigActivity.dismissStateDialog();
                        // The tag lookup keeps repeated clicks from stacking a second connecting
                        // dialog on top of the first.
                        if (wiFiConfigActivity.getSupportFragmentManager().findFragmentByTag("BleConnectingDialog") == null) {
                            new BleConnectingDialog().show(wiFiConfigActivity.getSupportFragmentManager(), "BleConnectingDialog");
                            LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "showBleConnectingDialog: 蓝牙连接中弹窗已显示");
                        }
                    }
                    try {
                        UUID uuid = BleManager.SERVICE_UUID;
                        BleManager bleManager = BleManagerHolder.INSTANCE;
                        WifiConfigBleCallback callback = new WifiConfigBleCallback(wiFiConfigActivity, 3);
                        bleManager.connect(bleManager.device, wiFiConfigActivity, callback);
                    } catch (Exception e) {
                        wiFiConfigActivity.dismissConnectingDialog();
                        FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.connection_failed) + e.getMessage());
                        wiFiConfigActivity.dismissDialog();
                    }
                    return;
                }
            }
            case 1: {
                int ignored = WiFiConfigActivity.zero;
                // finishAffinity finishes this task's activities before System.exit(0) ends the
                // process.
                wiFiConfigActivity.finishAffinity();
                System.exit(0);
                return;
            }
            default:
                // 1001 is the request code the activity's permission-result handling receives
                // back.
                wiFiConfigActivity.requestPermissions(wiFiConfigActivity.permissions, 1001);
                return;
        }
    }
}
