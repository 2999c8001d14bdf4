/*
 * Runs actions against the SocketBaseActivity read from holder.b, chosen by mode. Mode 0 shows the
 * network‑disconnected dialog. Mode 1 dismisses the state dialog and, 1000 ms later, runs mode 2
 * on the main looper. Mode 2 asks SocketManager to reconnect only if the activity is still alive.
 */
package com.evmero.epc.remote.ui;

import android.os.Handler;
import android.os.Looper;

import app.connection.SocketManager;

public final class DeferredActionRunnable implements Runnable {
    public final int mode;
    public final com.bumptech.glide.manager.k_2 holder;

    public DeferredActionRunnable(com.bumptech.glide.manager.k_2 activityHolder, int i) {
        mode = i;
        holder = activityHolder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ((SocketBaseActivity) holder.b).showNetworkDisconnectedDialog();
                return;
            }
            case 1: {
                com.bumptech.glide.manager.k_2 h = holder;
                ((SocketBaseActivity) h.b).dismissStateDialog();
                // The delayed step reuses the same holder, so it acts on the same activity.
                new Handler(Looper.getMainLooper()).postDelayed(new DeferredActionRunnable(h, 2), 1000L);
                return;
            }
            default: {
                SocketBaseActivity socketActivity = (SocketBaseActivity) holder.b;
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
