/*
 * Receives BLE replies and send results for the WiFi setup screen and turns them into calls on the
 * owning WiFiConfigActivity. handleBleData dispatches on the command byte: command 11 carries a
 * configuration result made of a status byte and an IPv4 address, and on success a socket
 * connection to that address on port 8889 is started; command 49 carries the WiFi list. onSuccess
 * and onError act on the mode given at construction. Exceptions while handling data close a
 * pending list request or end configuration through the activity's timeout path.
 */
package com.evmero.epc.remote.ui;

import android.widget.TextView;

import com.evmero.epc.remote.R;

import app.connection.BleCallback;
import app.connection.SocketManager;
import app.connection.ResultDispatcher;
import app.connection.SendResultCallback;
import app.dialog.LoadingDialog;
import app.tasks.ActionRunnable;
import app.util.LogUtils;

import java.net.InetAddress;

/**
 * BLE回调监听器，处理设备返回的数据及指令发送结果
 */
public final class WifiConfigBleCallback implements BleCallback {

    public final WiFiConfigActivity activity;

    /**
     * mode selects how onSuccess and onError react: 1 for the WiFi-list command, 2 for the
     * configuration command, any other value for the connection result.
     */
    public WifiConfigBleCallback(WiFiConfigActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    public final int mode;

    public void handleBleData(byte[] data, byte command) {
        // data.length is read outside the try block, so a null array throws to the caller instead
        // of reaching the catch below.
        LogUtils.log(android.util.Log.DEBUG, "@WiFiConfigActivity", "收到BLE数据，命令字: 0x" + String.format("%02X", command) + ", 数据长度: " + data.length);

        try {
            switch (command) {
                case 11:
                    // The configuration timeout is cancelled first, so a reply, good or bad, is
                    // not also reported later as a timeout.
                    activity.cancelConfigTimeout();
                    if (data.length >= 5) {  // 至少需要1字节成功状态 + 4字节IP地址
                        boolean success = (data[0] == 1);  // 第一位：成功状态
                        // 提取IP地址（4字节）
                        byte[] ipBytes = new byte[4];
                        System.arraycopy(data, 1, ipBytes, 0, 4);

                        String ipAddress = InetAddress.getByAddress(ipBytes).getHostAddress();

                        // An all-zero address counts as failure even when the status byte reports
                        // success.
                        if (success && (ipAddress != null && !ipAddress.equals("0.0.0.0"))) {
                            String message = activity.getString(R.string.connecting_device);
                            // The text of the dialog found under the tag "WifiConfigLoading" is
                            // changed only when that dialog and its binding exist.
                            LoadingDialog loadingDialog = (LoadingDialog) activity.getSupportFragmentManager().findFragmentByTag("WifiConfigLoading");
                            if (loadingDialog != null) {
                                ResultDispatcher binding = loadingDialog.binding;
                                if (binding != null) {
                                    ((TextView) binding.target).setText(message);
                                }
                            }
                            SocketManager.getInstance().connect(ipAddress, 8889, activity, new SendResultCallback(this, ipAddress, 12, false));
                        } else {
                            activity.onConfigTimeout();
                        }
                    } else {
                        activity.getString(R.string.wifi_configuration_response_empty);
                        // Replies shorter than five bytes also end configuration as a timeout.
                        activity.onConfigTimeout();
                    }
                    break;
                case 49:
                    // The timeout is cancelled and the pending flag cleared before parsing, so if
                    // parsing throws, the catch block skips its list branch because the flag is
                    // already false.
                    activity.cancelWifiListTimeout();
                    activity.wifiListPending = false;
                    activity.dismissLoadingDialog();
                    WiFiConfigActivity.onWifiListReceived(activity, data);
                    break;
            }
        } catch (Exception e) {
            LogUtils.logException("@WiFiConfigActivity", "处理BLE数据异常", e);
            // A list request still pending when an exception occurs is closed and the currently
            // known list is shown.
            if (activity.wifiListPending) {
                activity.wifiListPending = false;
                activity.cancelWifiListTimeout();
                activity.dismissLoadingDialog();
                activity.showAvailableWifiList();
            }
            // Configuration failures are reported only while configuring and before a device
            // connection exists.
            if (!activity.deviceConnected && activity.configuring) {
                e.getMessage();
                activity.onConfigTimeout();
            }
        }
    }

    @Override
    public void onSuccess() {
        Runnable r;
        switch (mode){
            case 1:
                LogUtils.log(android.util.Log.DEBUG, "@WiFiConfigActivity", "获取WiFi列表指令发送成功");
                return;
            case 2:
                LogUtils.log(android.util.Log.DEBUG, "@WiFiConfigActivity", "WiFi配置指令发送成功");
                return;
            default:
                // Modes 1 and 2 only log; any other mode posts result 0 (success) through
                // runOnUiThread so the view work runs on the UI thread.
                r = new WifiConnectResultRunnable(this,0);
                activity.runOnUiThread(r);
                return;
        }
    }

    @Override
    public void onError(String error) {
        Runnable r;
        switch (mode){
            case 1:
                // The WiFi-list failure is handed to ActionRunnable with code 5 and the error
                // text, on the UI thread.
                r = new ActionRunnable(this,5,error);
                activity.runOnUiThread(r);
                return;
            case 2:
                // A failed configuration send cancels the timeout and, unless a device is already
                // connected, ends configuration through onConfigTimeout.
                activity.cancelConfigTimeout();
                if (!activity.deviceConnected)
                {
                    activity.getString(R.string.failed_send);
                    activity.onConfigTimeout();
                }
                return;
            default:
                // Result 1 makes WifiConnectResultRunnable take its failure path.
                r = new WifiConnectResultRunnable(this,1);
                activity.runOnUiThread(r);
        }
    }
}
