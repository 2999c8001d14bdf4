/*
 * Runnable that applies a network state change to the BaseStateActivity stored in field b of the
 * k_2 holder, choosing the action by mode.
 */
package com.evmero.epc.remote.ui;

import com.bumptech.glide.manager.k_2;

// 网络状态变化后在主线程更新界面：0 为网络可用，其他为网络断开
public final class StateTask implements Runnable {

    public final int mode;
    public final k_2 manager;

    public StateTask(k_2 holder, int value) {
        this.mode = value;
        this.manager = holder;
    }

    @Override
    public final void run() {
        int taskType = this.mode;
        k_2 taskHolder = this.manager;
        // Mode 0 clears any state dialog and calls onBluetoothStateChanged. Any other mode shows
        // the Wi-Fi disconnected dialog and then calls onWifiStateChanged.
        switch (taskType) {
            case 0:
                BaseStateActivity activity = (BaseStateActivity) taskHolder.b;
                activity.dismissStateDialog();
                activity.onBluetoothStateChanged();
                break;
            default:
                BaseStateActivity wifiActivity = (BaseStateActivity) taskHolder.b;
                wifiActivity.showWifiDisconnectedDialog();
                wifiActivity.onWifiStateChanged();
        }
    }
}
