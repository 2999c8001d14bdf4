/*
 * SocketManager's heartbeat (kind 10): every 2 seconds while connected it sends a heartbeat frame
 * (command 0x30, the command that the device answers with); when nothing has been received for
 * 6 seconds the link is taken as lost and handed to handleDisconnect.
 */
package app.connection;

import android.util.Log;

public final class HeartbeatRunnable implements Runnable {
    public final int kind;
    public final SocketManager manager;

    public HeartbeatRunnable(int kind, SocketManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.connected.get()) {
            return;
        }
        if (System.currentTimeMillis() - manager.lastHeartbeatTime > 6000L) {
            Log.w("SocketManager", "Heartbeat timeout, connection lost");
            if (manager.connected.compareAndSet(true, false)) {
                manager.closeSocket();
                manager.handleDisconnect();
            }
            return;
        }
        manager.sendData(PacketCodec.pack((byte) 0x30), null, 1);
        manager.mainHandler.postDelayed(this, 2000L);
    }
}
