/*
 * Network callback that an activity registers with ConnectivityManager. Mode 1 serves a
 * SocketBaseActivity (DeferredActionRunnable 0 on loss, 1 on return), mode 2 a BaseStateActivity
 * (StateTask 1 on loss, 0 on return); either runs on the activity's UI thread.
 */
package com.bumptech.glide.manager;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;

import com.evmero.epc.remote.ui.DeferredActionRunnable;
import com.evmero.epc.remote.ui.StateTask;

public final class k_2 extends ConnectivityManager.NetworkCallback {
    public final int a;
    public final Object b;

    public k_2(int mode, Object activity) {
        this.a = mode;
        this.b = activity;
    }

    @Override
    public void onAvailable(Network network) {
        ((Activity) b).runOnUiThread(a == 1 ? new DeferredActionRunnable(this, 1) : new StateTask(this, 0));
    }

    @Override
    public void onLost(Network network) {
        ((Activity) b).runOnUiThread(a == 1 ? new DeferredActionRunnable(this, 0) : new StateTask(this, 1));
    }
}
