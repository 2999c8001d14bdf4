/*
 * Send callback for ImageListManager requests. With kind 0, which reset uses for the list request,
 * success arms the manager's timeoutTask. Errors of any kind are posted to the main thread as an
 * ActionRunnable, with code 9 for kind 0 and 10 otherwise.
 */
package app.connection;

import app.tasks.ActionRunnable;

public final class ListResponseCallback implements SendCallback {
    public final int kind;
    public final ImageListManager manager;

    public ListResponseCallback(ImageListManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onError(String message) {
        switch (this.kind) {
            case 0:
                this.manager.handler.post(new ActionRunnable(this, 9, message));
                break;

            default:
                this.manager.handler.post(new ActionRunnable(this, 10, message));

                break;
        }
    }

    @Override
    public final void onSuccess() {
        switch (this.kind) {
            case 0:
                final ImageListManager imageListManager = this.manager;
                // Unless removed within 3000 ms, timeoutTask (ImageListRunnable kind 2) reports a
                // list timeout.
                imageListManager.handler.postDelayed(imageListManager.timeoutTask, 3000L);
                break;

        }
    }
}
