/*
 * Reports a connection problem to a SendResultCallback using a localized message chosen
 * by kind. Kind 0 means no IP, kind 1 a connection timeout, and any other kind a connected but
 * abnormal state. LatchWaitRunnable posts kinds 1 and 2 to the main handler.
 */
package app.connection;

import com.evmero.epc.remote.R;

public final class ConnectionStatusRunnable implements Runnable {
    public final int kind;
    public final SendResultCallback callback;
    public final SocketManager socketManager;

    public ConnectionStatusRunnable(SocketManager dispatcher, SendResultCallback callback, int kind) {
        this.kind = kind;
        this.socketManager = dispatcher;
        this.callback = callback;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                callback.onError(socketManager.getString(R.string.not_connected_no_ip));

                break;
            case 1:
                callback.onError(socketManager.getString(R.string.connection_timeout_check_network));
                break;
            default:
                callback.onError(socketManager.getString(R.string.connected_but_state_abnormal));
                break;
        }
    }
}
