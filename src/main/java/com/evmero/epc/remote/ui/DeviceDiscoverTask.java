/*
 * Runs one of three jobs for the device discovery screen, chosen by action. Code 0 starts a
 * search, code 1 is the connection timeout, and any other value is the search-timeout check that
 * reports when nothing was found. The timeout jobs read the activity's connecting and searching
 * flags when they run, so a job posted earlier does nothing once those flags are cleared. The
 * connection timeout tears down state on the shared BleManager and disconnects the socket before
 * alerting the user.
 */
package com.evmero.epc.remote.ui;

import android.app.Dialog;
import android.os.PowerManager;
import android.util.Log;

import app.connection.BleManager;
import app.connection.BleManagerHolder;
import app.connection.CallbackTask;
import app.connection.SocketManager;
import app.util.LogUtils;

import androidx.appcompat.app.AlertDialog;

import com.evmero.epc.remote.R;

import java.util.UUID;

public final class DeviceDiscoverTask implements Runnable {
    public final int action;
    public final DeviceDiscoverActivity activity;

    public DeviceDiscoverTask(DeviceDiscoverActivity deviceDiscoverActivity, int i) {
        this.action = i;
        this.activity = deviceDiscoverActivity;
    }

    @Override
    public final void run() {
        DeviceDiscoverActivity deviceDiscoverActivity = this.activity;
        switch (action) {
            case 0:
                deviceDiscoverActivity.startScan();
                return;
            case 1:
                // Clearing connecting first means a repeated run of this timeout does nothing.
                if (deviceDiscoverActivity.isConnecting) {
                    deviceDiscoverActivity.isConnecting = false;
                    deviceDiscoverActivity.dismissLoadingDialog();
                    UUID uuid = BleManager.SERVICE_UUID;
                    BleManager bleManager = BleManagerHolder.INSTANCE;
                    Log.d("BleManager", "Disconnecting BLE connection");
                    // autoReconnect and ready are cleared before closeGatt, so from here on
                    // BleManager reads as neither ready nor reconnecting.
                    bleManager.autoReconnect = false;
                    bleManager.ready = false;
                    bleManager.reset();
                    try {
                        // WakeLock.release throws when the lock is not held, so the isHeld check
                        // and the catch stop a release problem from cutting the teardown short.
                        PowerManager.WakeLock wakeLock = bleManager.wakeLock;
                        if (wakeLock != null && wakeLock.isHeld()) {
                            bleManager.wakeLock.release();
                            Log.d("BleManager", "WakeLock released");
                        }
                    } catch (Exception e) {
                        Log.w("BleManager", "Failed to release WakeLock: " + e.getMessage());
                    }
                    bleManager.handler.post(new CallbackTask(bleManager, 0));
                    // The socket is dropped too, so neither link stays open after the timeout.
                    SocketManager.getInstance().disconnect();
                    deviceDiscoverActivity.showAlertDialog(deviceDiscoverActivity.getString(R.string.alert), deviceDiscoverActivity.getString(R.string.bluetooth_connection_failed));
                    LogUtils.error("@DeviceDiscoverActivity", "连接超时，已超过5000ms");
                    return;
                }
                return;
            default:
                // A search that has already stopped turns this check into a no-op.
                if (!deviceDiscoverActivity.isScanning) {
                    return;
                }
                // The dialog appears only when the adapter holds zero devices and the activity is
                // alive. When any device was found, the search keeps running untouched.
                if (deviceDiscoverActivity.deviceAdapter.getCount() == 0 && !deviceDiscoverActivity.isFinishing() && !deviceDiscoverActivity.isDestroyed()) {
                    Dialog dialog = deviceDiscoverActivity.noDeviceDialog;
                    // This guard keeps a second dialog from opening while one is showing, and
                    // DeviceDialogDismissListener clears the field once it closes.
                    if (dialog == null || !dialog.isShowing()) {
                        deviceDiscoverActivity.stopScan();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(deviceDiscoverActivity);
                        alertDialogBuilder.setTitle(R.string.alert);
                        alertDialogBuilder.setMessage(R.string.dialog_bluetooth_no_device_message);
                        alertDialogBuilder.setCancelable(false);
                        // Code 2 of DialogActionListener just dismisses the dialog.
                        alertDialogBuilder.setPositiveButton(R.string.got_it, new DialogActionListener(2));
                        deviceDiscoverActivity.noDeviceDialog = alertDialogBuilder.create();
                        deviceDiscoverActivity.noDeviceDialog.setOnDismissListener(new DeviceDialogDismissListener(deviceDiscoverActivity));
                        deviceDiscoverActivity.noDeviceDialog.show();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
