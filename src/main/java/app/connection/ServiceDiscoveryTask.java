package app.connection;

import android.util.Log;

/**
 * Runnable that starts GATT service discovery on the manager behind a BleGattCallback. Type 0, 1
 * and anything higher map to attempt numbers 1, 2 and 3, which appear only in the log text.
 */
public final class ServiceDiscoveryTask implements Runnable {
    public final BleGattCallback connection;
    public final int type;

    public ServiceDiscoveryTask(BleGattCallback connection, int type) {
        this.type = type;
        this.connection = connection;
    }

    @Override
    public final void run() {
        int attempt;
        switch (type) {
            case 0:
                attempt = 1;
                break;
            case 1:
                attempt = 2;
                break;
            default:
                attempt = 3;
        }

        // Without a GATT handle or a live connection the task does nothing, so one that runs after
        // a disconnect has no effect.
        if (connection.manager.gatt != null && connection.manager.connected) {
            if (type == 0) {
                Log.d("BleManager", "Starting service discovery (attempt " + attempt + ")");
                connection.manager.gatt.discoverServices();
            } else if (!connection.manager.ready) {
                Log.d("BleManager", "Retry service discovery (attempt " + attempt + ")");
                connection.manager.gatt.discoverServices();
            }
        }
    }
}
