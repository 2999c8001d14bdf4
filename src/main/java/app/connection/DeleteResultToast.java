/*
 * Shows the delete result as a toast using the callback's manager context: kind 0 shows success
 * and any other kind shows failure.
 */
package app.connection;

import app.util.FileUtils;

import com.evmero.epc.remote.R;

public final class DeleteResultToast implements Runnable {
    public final DeleteImageCallback callback;
    public final int kind;

    public DeleteResultToast(DeleteImageCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            default:
                FileUtils.showToast(callback.manager.appContext, R.string.delete_failed);
                break;
            case 0:
                FileUtils.showToast(callback.manager.appContext, R.string.delete_success);
                break;

        }
    }
}
