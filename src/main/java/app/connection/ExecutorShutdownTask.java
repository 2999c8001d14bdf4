/*
 * Runs a SendCallback outcome: type 0 calls onError with a fixed shutdown message, and any other
 * type calls onSuccess, as ConnectTask posts with 1 after connecting.
 */
package app.connection;

public final class ExecutorShutdownTask implements Runnable {
    public final SendCallback executor;
    public final int type;

    public ExecutorShutdownTask(SendCallback executor, int type) {
        this.type = type;
        this.executor = executor;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                executor.onError("Send executor is shutdown");
                break;

            default:
                executor.onSuccess();
        }
    }
}
