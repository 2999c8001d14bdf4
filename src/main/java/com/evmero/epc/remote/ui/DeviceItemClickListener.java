/*
 * Starts a connection to the device at a tapped list position and restarts scanning after a
 * pull-to-refresh, working only through the fields and helpers of the DeviceDiscoverActivity it
 * holds. connectItem sets the activity's isConnecting flag, shows a non-cancelable loading dialog,
 * arms a 5-second timeout task on the activity handler, and then branches. Type 1 items connect
 * over a socket to the item's IP on port 8889, and other items connect over Bluetooth by address.
 * Both failure branches after the flag is set undo the flag, the dialog and the timeout before
 * showing an alert.
 */
package com.evmero.epc.remote.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DisplayInfo;

import app.connection.BleManager;
import app.connection.BleManagerHolder;
import app.connection.SocketManager;
import app.connection.ResultDispatcher;
import app.connection.SendResultCallback;

import app.dialog.LoadingDialog;

import listener.ResultCallback;

import app.util.FileUtils;

import java.util.UUID;

public final class DeviceItemClickListener implements ResultCallback {

    public final DeviceDiscoverActivity activity;

    public DeviceItemClickListener(DeviceDiscoverActivity activity) {
        this.activity = activity;
    }

    public void connectItem(int position) {
        DeviceDiscoverActivity device = this.activity;
        Runnable scanTask = device.connectTimeoutTask;
        Handler mainHandler = device.handler;

        // 正在连接时忽略重复点击
        if (device.isConnecting) {
            return;
        }

        DisplayInfo item = (DisplayInfo) device.deviceAdapter.getItem(position);
        // A null item is reported before isConnecting is set, so the flag stays false and later
        // taps still work.
        if (item == null) {
            device.showAlertDialog(device.getString(R.string.alert), "设备信息异常，请刷新后重试");
            return;
        }

        // The flag is set before any dialog or connection work, so a second tap during this
        // attempt returns at the guard above. Each failure branch below resets it to false.
        device.isConnecting = true;

        // The dialog is created and shown only while the activity is alive. On a finishing or
        // destroyed activity this block is skipped, but the timeout and connection still go ahead.
        if (!device.isFinishing() && !device.isDestroyed()) {
            // One LoadingDialog is created lazily and kept on the activity, so later attempts
            // reuse it.
            if (device.loadingDialog == null) {
                LoadingDialog dialog = new LoadingDialog();

                Bundle bundle = new Bundle();
                // The message is passed as a string resource id under the key "arg_message".
                bundle.putInt("arg_message", R.string.connecting_please_wait);
                dialog.setArguments(bundle);

                device.loadingDialog = dialog;
                var window = dialog.getDialog();
                if (window != null) {
                    window.setCancelable(false);
                }
                Dialog touchWindow = device.loadingDialog.getDialog();
                if (touchWindow != null) {
                    touchWindow.setCanceledOnTouchOutside(false);
                }
            }

            if (!device.loadingDialog.isAdded()) {
                device.loadingDialog.show(device.getSupportFragmentManager(), "LoadingDialog");
            }
        }

        // Timeout Task
        mainHandler.removeCallbacks(scanTask);
        // removeCallbacks runs first so repeated attempts do not leave two timeout tasks pending.
        // The single task fires 5000 ms after this call.
        mainHandler.postDelayed(scanTask, 5000L);
        // UDP连接
        if (item.getType() == DisplayInfo.TYPE_CONNECTABLE) {

            // TextUtils.isEmpty is true for both null and "", and in either case the attempt is
            // rolled back: the dialog is dismissed, the flag cleared and the timeout cancelled.
            if (TextUtils.isEmpty(item.getIp())) {
                device.dismissLoadingDialog();
                device.isConnecting = false;
                mainHandler.removeCallbacks(scanTask);
                device.showAlertDialog(device.getString(R.string.alert), "设备IP无效，无法连接");
                return;
            }

            String targetIp = item.getIp();
            String deviceName = item.getDeviceName();

            // retryCount restarts at zero for each attempt, and any previous socket session is
            // disconnected before the new connect.
            device.retryCount = 0;
            SocketManager.getInstance().disconnect();
            SendResultCallback socketCallback = new SendResultCallback(device, targetIp, deviceName, 2, false);
            SocketManager.getInstance().connect(targetIp, 8889, device, socketCallback);

        } else {
            // Items of any type other than 1 are treated as Bluetooth and looked up by their
            // stored address.
            BluetoothDevice bleDevice = device.bluetoothAdapter.getRemoteDevice(item.getDeviceAddress());
            if (bleDevice == null) {
                device.dismissLoadingDialog();
                device.isConnecting = false;
                mainHandler.removeCallbacks(scanTask);
                device.showAlertDialog(device.getString(R.string.alert), "蓝牙设备无效，无法连接");
                return;
            }

            device.stopScan();

            // deviceInfoMap is looked up here by the Bluetooth device name, and a missing entry
            // skips the signal check. For example, an RSSI of -75 is below -70 and shows the
            // toast, while -65 does not.
            DisplayInfo info = device.devices.get(bleDevice.getName());
            if (info != null && info.getRssi() < -70) {
                // 信号较弱时提示靠近设备
                FileUtils.showToastText(device, device.getString(R.string.ble_keep_close_to_device));
            }

            UUID uuid = BleManager.SERVICE_UUID;
            BleManagerHolder.INSTANCE
                    .connect(
                            bleDevice,
                            device,
                            new ResultDispatcher(8, device));
        }
    }

    @Override
    public void onRefreshFinished() {
        // The refresh spinner is ended first. Scanning is then stopped before it is restarted, so
        // the new scan does not run on top of the old one. If the adapter is missing or off, the
        // Bluetooth-disabled dialog is shown and no scan starts.
        DeviceDiscoverActivity device = this.activity;
        ((SwipeRefreshLayout) device.binding.refreshLayout).setRefreshing(false);
        device.stopScan();
        BluetoothAdapter adapter = device.bluetoothAdapter;
        if (adapter != null && adapter.isEnabled()) {
            device.startScan();
        } else {
            device.showBluetoothDisabledDialog();
        }
    }
}
