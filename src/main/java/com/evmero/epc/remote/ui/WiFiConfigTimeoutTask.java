/*
 * One Runnable with three behaviours chosen by mode, all working on the owning WiFiConfigActivity.
 * Mode 0 is the 30‑second configuration timeout and mode 1 is the device Wi‑Fi list timeout; each
 * does nothing if its flag was already cleared, so a late run is harmless. Any other mode only
 * closes the loading dialog, which the activity uses to move that step onto the UI thread.
 */
package com.evmero.epc.remote.ui;

import com.evmero.epc.remote.R;

import app.util.LogUtils;

public final class WiFiConfigTimeoutTask implements Runnable {
    public final int mode;
    public final WiFiConfigActivity activity;

    public WiFiConfigTimeoutTask(WiFiConfigActivity wiFiConfigActivity, int i) {
        mode = i;
        activity = wiFiConfigActivity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // 配网超时
                if (activity.configuring) {
                    if (!activity.deviceConnected) {
                        activity.getString(R.string.configuration_timed_out);
                        activity.onConfigTimeout();
                    } else {
                        activity.clearConfiguringState();
                        activity.dismissLoadingDialog();
                    }
                }
                return;
            case 1:
                // 获取设备端WiFi列表超时
                if (activity.wifiListPending) {
                    // The flag is cleared first, so a later onActivityReady does not close the
                    // dialog a second time.
                    activity.wifiListPending = false;
                    activity.dismissLoadingDialog();
                    LogUtils.error("@WiFiConfigActivity", "获取设备端WiFi列表超时，降级显示本地WiFi列表");
                    activity.showAvailableWifiList();
                }
                return;
            default:
                activity.dismissLoadingDialog();
                return;
        }
    }

}
