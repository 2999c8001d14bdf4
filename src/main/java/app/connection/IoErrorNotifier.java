/*
 * Reports a failed image send to the callback, putting the IOException's message into the
 * image_send_failed string.
 */
package app.connection;

import com.evmero.epc.remote.R;

import java.io.IOException;

public final class IoErrorNotifier implements Runnable {
    public final SocketManager manager;
    public final SendResultCallback callback;
    public final IOException error;
    /**
     * ImageSendTask passes 1, which takes the default branch.
     */
    public final int type;

    public IoErrorNotifier(SocketManager manager, SendResultCallback callback, IOException error, int type) {
        this.type = type;
        this.manager = manager;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        // Both type values produce the same message.
        switch (this.type) {
            case 0:
                callback.onFailure(manager.getString(R.string.image_send_failed, new Object[]{error.getMessage()}));
                break;

            default:
                callback.onFailure(manager.getString(R.string.image_send_failed, new Object[]{error.getMessage()}));
        }
    }
}
