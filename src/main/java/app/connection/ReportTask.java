/*
 * Runnable that passes its message to a BleCallback's onError when it runs.
 */
package app.connection;

public final class ReportTask implements Runnable {
    public final BleCallback callback;
    public final String message;
    public final int type;

    public ReportTask(BleCallback callback, String message, int type) {
        this.type = type;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        // Every type value, including ones not listed, ends in the same onError call with message,
        // so the outcome does not depend on type.
        switch (type) {
            case 0:
                callback.onError(message);
                break;
            case 1:
                callback.onError(message);
                break;
            case 2:
                callback.onError(message);
                break;
            case 3:
                callback.onError(message);
                break;
            case 4:
                callback.onError(message);
                break;
            default:
                callback.onError(message);
                break;
        }
    }
}
