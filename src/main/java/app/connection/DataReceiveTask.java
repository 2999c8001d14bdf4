/*
 * Runnable that hands received bytes and a code to a manager's current listener. Type 0 means
 * target is a BleManager and its dataListener gets the data; any other type means target is a
 * SocketManager and its dataReceiveListener gets it.
 */
package app.connection;

import android.util.Log;

import com.evmero.epc.remote.ui.WifiConfigBleCallback;

public final class DataReceiveTask implements Runnable {
    public final byte[] data;
    public final byte code;
    public final int type;
    public final Object target;

    public DataReceiveTask(Object target, byte[] data, byte code, int type) {
        this.type = type;
        this.target = target;
        this.data = data;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                // The cast relies on target matching type; a mismatch throws ClassCastException
                // before the try block is reached.
                BleManager manager = (BleManager) target;
                WifiConfigBleCallback listener = manager.dataListener;
                // The listener is read when the task runs, not when it was created, so clearing
                // the listener in between drops the data.
                if (listener != null) {
                    try {
                        // Exceptions from listener code are logged and swallowed so they do not
                        // propagate into whatever thread runs this task.
                        listener.handleBleData(data, code);
                    } catch (Exception e) {
                        Log.e("BleManager", "Error in BLE data receive listener", e);
                    }
                }
                break;
            default:
                SocketManager socketManager = (SocketManager) target;
                PacketListener packetListener = socketManager.dataReceiveListener;
                if (packetListener != null) {
                    try {
                        packetListener.onPacket(data, code);
                    } catch (Exception e) {
                        Log.e("SocketManager", "Error in data receive listener", e);
                    }
                }
        }
    }
}
