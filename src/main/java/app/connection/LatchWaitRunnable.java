/*
 * Blocks for up to 5 seconds on a CountDownLatch, then either sends an image or reports why it
 * cannot. successHolder and errorHolder are read only after the latch opens, so values written
 * before countDown are visible here. A timeout posts ConnectionStatusRunnable kind 1, and a
 * recorded failure posts a ConnectionRunnable with the error text. A live connection with socket
 * and output stream leads to sendImage; otherwise kind 2 is posted.
 */
package app.connection;

import android.os.Handler;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DisplayImageResultCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class LatchWaitRunnable implements Runnable {
    public final String fileName;
    public final byte[] imageData;
    public final SocketManager socketManager;
    public final SendResultCallback callback;

    public LatchWaitRunnable(SocketManager dispatcher, CountDownLatch latch, SendResultCallback callback, boolean[] successHolder, String[] errorHolder, String requestName, byte[] payload, DisplayImageResultCallback resultCallback) {
        this.socketManager = dispatcher;
        this.latch = latch;
        this.callback = callback;
        this.successHolder = successHolder;
        this.errorHolder = errorHolder;
        this.fileName = requestName;
        this.imageData = payload;
        this.resultCallback = resultCallback;
    }

    public final CountDownLatch latch;
    public final boolean[] successHolder;
    public final String[] errorHolder;
    public final DisplayImageResultCallback resultCallback;

    @Override
    public final void run() {
        final SendResultCallback  actualCallback = callback;
        final boolean[] actualSuccess = successHolder;
        final String[] actualError = errorHolder;
        final DisplayImageResultCallback actualResultCallback = resultCallback;
        final SocketManager dispatcher = socketManager;
        final Handler mainHandler = dispatcher.mainHandler;
        try {
            // await returns false when the 5 seconds pass before the count reaches zero.
            if (!latch.await(5L, TimeUnit.SECONDS)) {
                mainHandler.post(new ConnectionStatusRunnable(dispatcher, actualCallback, 1));
                return;
            }
            if (!actualSuccess[0]) {
                String errorMsg = actualError[0];

                // A failure without a recorded message falls back to the generic unknown-error
                // string.
                if (errorMsg == null) {
                    errorMsg = dispatcher.getString(R.string.unknown_error);
                }
                mainHandler.post(new ConnectionRunnable(dispatcher, actualCallback, errorMsg, 10));
                return;
            }
            // Success alone is not enough: connected, socket and outputStream must all hold, or
            // kind 2 reports an abnormal state.
            if (dispatcher.connected.get() && dispatcher.socket != null && dispatcher.outputStream != null) {
                // sendImage is called on this thread, not through the handler.
                dispatcher.sendImage(fileName, imageData, actualCallback, actualResultCallback);
                return;
            }
            mainHandler.post(new ConnectionStatusRunnable(dispatcher, actualCallback, 2));
        } catch (InterruptedException e) {
            // An interruption is passed to ConnectionRunnable as the exception itself rather than
            // as a message string.
            mainHandler.post(new ConnectionRunnable(dispatcher, actualCallback, e, 11));
        }
        return;

    }
}
