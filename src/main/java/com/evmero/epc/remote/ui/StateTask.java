/*
 * Runnable that applies a network state change to the BaseStateActivity of an
 * ActivityNetworkCallback, choosing the action by mode.
 */
package com.evmero.epc.remote.ui;

// 网络状态变化后在主线程更新界面：0 为网络可用，其他为网络断开
public final class StateTask implements Runnable {

    public final int mode;
    public final ActivityNetworkCallback callback;

    public StateTask(ActivityNetworkCallback callback, int value) {
        this.mode = value;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Mode 0 clears any state dialog and calls onBluetoothStateChanged. Any other mode shows
        // the Wi-Fi disconnected dialog and then calls onWifiStateChanged.
        switch (mode) {
            case 0:
                BaseStateActivity activity = (BaseStateActivity) callback.activity;
                activity.dismissStateDialog();
                activity.onBluetoothStateChanged();
                break;
            default:
                BaseStateActivity wifiActivity = (BaseStateActivity) callback.activity;
                wifiActivity.showWifiDisconnectedDialog();
                wifiActivity.onWifiStateChanged();
        }
    }
}
