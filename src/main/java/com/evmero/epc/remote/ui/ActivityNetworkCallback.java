/*
 * Network callback that an activity registers with ConnectivityManager. Mode 1 serves a
 * SocketBaseActivity (DeferredActionRunnable 0 on loss, 1 on return), mode 2 a BaseStateActivity
 * (StateTask 1 on loss, 0 on return); either runs on the activity's UI thread.
 */
package com.evmero.epc.remote.ui;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;

public final class ActivityNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Activity activity;

    public ActivityNetworkCallback(int mode, Activity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        activity.runOnUiThread(mode == 1 ? new DeferredActionRunnable(this, 1) : new StateTask(this, 0));
    }

    @Override
    public void onLost(Network network) {
        activity.runOnUiThread(mode == 1 ? new DeferredActionRunnable(this, 0) : new StateTask(this, 1));
    }
}
