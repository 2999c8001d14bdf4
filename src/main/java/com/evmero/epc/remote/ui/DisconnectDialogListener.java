/*
 * Handles button clicks for the disconnect dialogs of a SocketBaseActivity; judging by its log
 * text, modes 0 and 1 belong to the network‑disconnected dialog and mode 2 and above to the
 * device‑offline dialog. One choice opens Wi‑Fi settings, one restarts device discovery, and both
 * exit choices close every activity in the task and end the process.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import app.util.LogUtils;

public final class DisconnectDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SocketBaseActivity activity;

    public DisconnectDialogListener(SocketBaseActivity activity, int i) {
        mode = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (mode) {
            case 0: {
                LogUtils.log(
                        Log.INFO, "BaseSocketActivity", "showNetworkDisconnectedDialog: 跳转网络设置页面"
                );
                // Opens the system Wi‑Fi settings while leaving this activity in place.
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return;
            }
            case 1: {
                LogUtils.log(
                        Log.INFO, "BaseSocketActivity", "showNetworkDisconnectedDialog: 用户选择退出应用"
                );
                // finishAffinity closes this task's activities, then System.exit ends the process.
                activity.finishAffinity();
                System.exit(0);
                return;
            }
            case 2: {
                LogUtils.log(Log.INFO, "BaseSocketActivity", "showDeviceOfflineDialog: 重新搜索设备");
                Intent intent = new Intent(activity, DeviceDiscoverActivity.class);
                // NEW_TASK together with CLEAR_TASK makes the discovery screen the only activity
                // in a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            default: {
                LogUtils.log(Log.INFO, "BaseSocketActivity", "showDeviceOfflineDialog: 用户选择退出应用");
                activity.finishAffinity();
                System.exit(0);
                return;
            }
        }
    }
}
