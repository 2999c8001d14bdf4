/*
 * SendCallback for commands sent from DeviceControlActivity, where enabled is the requested state.
 * Mode 0 covers the Bluetooth on/off command; other modes, judging by UiResultRunnable mode 1,
 * cover the timer setting. Results that touch views are handed to runOnUiThread, which runs them
 * immediately on the UI thread or posts them there.
 */
package com.evmero.epc.remote.ui;

import android.util.Log;

import app.connection.SendCallback;
import app.util.LogUtils;

public final class DeviceCommandCallback implements SendCallback {
    public final int mode;
    public final DeviceControlActivity activity;
    public final boolean enabled;

    public DeviceCommandCallback(DeviceControlActivity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void onSuccess() {
        switch (mode) {
            case 0: {
                LogUtils.log(
                        Log.DEBUG, "@DeviceControlActivity", "蓝牙" + (enabled ? "开启" : "关闭") + "指令发送成功"
                );
                return;
            }
            // PendingActionRunnable receives this callback, and through it the activity, along
            // with the requested state.
            default: {
                PendingActionRunnable pendingActionRunnable = new PendingActionRunnable(this, enabled);
                activity.runOnUiThread(pendingActionRunnable);
                return;
            }
        }
    }

    @Override
    public final void onError(String errorMsg) {
        switch (mode) {
            case 0: {
                LogUtils.error(
                        "@DeviceControlActivity", "蓝牙" + (enabled ? "开启" : "关闭") + "失败：" + errorMsg
                );
                // Mode 0 UiResultRunnable logs nothing more and reverts the Bluetooth switch.
                activity.runOnUiThread(new UiResultRunnable(this, errorMsg, enabled));
                return;
            }
            default: {
                // Every non‑zero callback mode maps to UiResultRunnable mode 1, which reverts the
                // timer switch.
                activity.runOnUiThread(new UiResultRunnable(this, enabled, errorMsg, 1));
                return;
            }
        }
    }
}
