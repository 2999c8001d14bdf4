/*
 * Turns a send or connect exception into a localized message through socketManager.getString and
 * passes it to the callback's onError. Kind 0 uses the send-failed string and any other kind the
 * TCP connect-failed string, each with the exception's message inserted.
 */
package app.connection;

import com.evmero.epc.remote.R;

public final class ErrorReporter implements Runnable {
    public final int kind;
    public final Exception error;
    public final SendCallback callback;
    public final SocketManager socketManager;

    public ErrorReporter(SocketManager dispatcher, SendCallback callback, Exception error, int kind) {
        this.kind = kind;
        this.socketManager = dispatcher;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                String message = socketManager.getString(R.string.send_failed_generic, error.getMessage());
                callback.onError(message);
                break;
            default:
                String string = socketManager.getString(R.string.tcp_connect_failed, error.getMessage());
                callback.onError(string);
        }
    }
}
