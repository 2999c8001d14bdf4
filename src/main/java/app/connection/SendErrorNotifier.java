/*
 * Gives the same failure report as IoErrorNotifier but for any Exception; ImageSendTask posts it
 * for errors that are not IOExceptions, which leave the connection open.
 */
package app.connection;

import com.evmero.epc.remote.R;

public final class SendErrorNotifier implements Runnable {
    public final SocketManager manager;
    public final SendResultCallback callback;
    public final Exception error;
    public final int type;

    public SendErrorNotifier(SocketManager manager, SendResultCallback callback, Exception error, int type) {
        this.type = type;
        this.manager = manager;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        // Every type value leads to the same onFailure call.
        switch (this.type) {
            case 0:
                callback.onFailure(manager.getString(R.string.image_send_failed, new Object[]{error.getMessage()}));
                break;

            default:
                callback.onFailure(manager.getString(R.string.image_send_failed, new Object[]{error.getMessage()}));
        }
    }
}
