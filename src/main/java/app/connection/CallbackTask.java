/*
 * Runnable over a BleManager: type 0 posts work for the data listener onto its activity's UI
 * thread, and any other type asks the manager to send its next chunk.
 */
package app.connection;

import app.tasks.MainThreadRunnable;
import com.evmero.epc.remote.ui.WifiConfigBleCallback;

public final class CallbackTask implements Runnable {
    public final BleManager device;
    public final int type;

    public CallbackTask(BleManager device, int type) {
        this.type = type;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                WifiConfigBleCallback listener = device.dataListener;
                // With no listener registered at run time, nothing is posted.
                if (listener != null) {
                    listener.activity.runOnUiThread(new MainThreadRunnable(8, listener));
                }
                break;

            default:
                this.device.sendNextChunk();
        }
    }
}
