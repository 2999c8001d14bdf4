/*
 * Broadcast receiver shared by two users and picked by action. Action 0 follows Bluetooth adapter
 * state for a BaseStateActivity, and any other value calls i on the target. The target is cast on
 * every receive, so its type must match the action given at construction.
 */
package com.evmero.epc.remote.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.LogUtils;

public final class StateChangeReceiver extends BroadcastReceiver {
    public final int action;
    public final Object target;

    public StateChangeReceiver(int action, Object target) {
        super();
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (action) {
            case 0:
                BaseStateActivity baseStateActivity = (BaseStateActivity) target;
                // Broadcasts with any other action are ignored.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // The Integer.MIN_VALUE default means a missing extra matches neither branch
                    // and is only logged.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "蓝牙状态变化，当前状态码：" + state);
                    // Only STATE_OFF and STATE_ON are handled; the turning-on and turning-off
                    // states fall through unhandled. On off, the disabled dialog is shown before
                    // onActivityReady is called.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        LogUtils.log(android.util.Log.WARN, "BaseStateActivity", "蓝牙已关闭");
                        baseStateActivity.showBluetoothDisabledDialog();
                        baseStateActivity.onActivityReady();
                        return;
                    }
                    if (state == BluetoothAdapter.STATE_ON) {
                        LogUtils.log(android.util.Log.INFO, "BaseStateActivity", "蓝牙已开启");
                        baseStateActivity.dismissStateDialog();
                        return;
                    }
                    return;
                }
                return;
            default:
                ((Runnable) target).run();
                return;
        }
    }
}
