/*
 * Runs actions against the SocketBaseActivity read from holder.activity, chosen by mode. Mode 0
 * shows the network‑disconnected dialog. Mode 1 dismisses the state dialog and, 1000 ms later, runs
 * mode 2 on the main looper. Mode 2 asks SocketManager to reconnect only if the activity is still
 * alive.
 */
package com.evmero.epc.remote.ui;

import android.os.Handler;
import android.os.Looper;

import app.connection.SocketManager;

public final class DeferredActionRunnable implements Runnable {
    public final int mode;
    public final ActivityNetworkCallback holder;

    public DeferredActionRunnable(ActivityNetworkCallback activityHolder, int i) {
        mode = i;
        holder = activityHolder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ((SocketBaseActivity) holder.activity).showNetworkDisconnectedDialog();
                return;
            }
            case 1: {
                ((SocketBaseActivity) holder.activity).dismissStateDialog();
                // The delayed step reuses the same holder, so it acts on the same activity.
                new Handler(Looper.getMainLooper()).postDelayed(new DeferredActionRunnable(holder, 2), 1000L);
                return;
            }
            default: {
                SocketBaseActivity socketActivity = (SocketBaseActivity) holder.activity;
                if (!socketActivity.isFinishing() && !socketActivity.isDestroyed()) {
                    SocketManager socketManager = SocketManager.getInstance();
                    // Reconnects only when not connected, not already reconnecting, a target host
                    // is known, and the connection was not closed manually; initLocks is given the
                    // application context and must run before tryReconnect.
                    if (!socketManager.connected.get() && !socketManager.reconnecting.get() && socketManager.targetHost != null && !socketManager.manuallyClosed.get()) {
                        socketManager.initLocks(socketActivity.getApplicationContext());
                        socketManager.tryReconnect();
                    }
                }
                return;
            }
        }
    }
}
