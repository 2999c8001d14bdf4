/*
 * Opens a fresh TCP connection for a SocketManager on the calling thread and publishes its streams
 * and state. It then schedules the heartbeat, starts the receive loop and reports success or
 * failure to the SendCallback through the main handler. Any exception in these steps marks the
 * manager disconnected and closes the socket.
 */
package app.connection;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectTask implements Runnable {
    private static final String TAG = "SocketManager";

    public final SocketManager manager;
    public final String host;
    public final int port;
    public final Context context;
    public final SendCallback callback;

    public ConnectTask(SocketManager manager, String host, int port, Context context, SendCallback callback) {
        this.manager = manager;
        this.host = host;
        this.port = port;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Handler mainHandler = manager.mainHandler;
        AtomicBoolean connected = manager.connected;
        try {
            Log.d(TAG, "Connecting to TCP server: " + host + ":" + port);
            // Errors closing the previous socket are only logged so they cannot abort the new
            // connection.
            if (manager.socket != null) {
                try {
                    manager.socket.close();
                } catch (Exception e) {
                    Log.w(TAG, "Error closing old socket: " + e.getMessage());
                }
            }

            manager.socket = new Socket();
            // The connect waits at most 3000 ms; the same value as read timeout makes blocked
            // reads in the receive loop throw SocketTimeoutException after 3 s of silence.
            manager.socket.connect(new InetSocketAddress(host, port), 3000);
            manager.socket.setKeepAlive(true);
            manager.socket.setTcpNoDelay(true);
            manager.socket.setSoTimeout(3000);
            manager.socket.setSendBufferSize(262144);
            manager.socket.setReceiveBufferSize(262144);
            manager.socket.setSoLinger(false, 0);

            manager.outputStream = manager.socket.getOutputStream();
            manager.inputStream = manager.socket.getInputStream();

            // This state is set before the receive thread starts, because its loop needs connected
            // to be true and wraps inputStream once when it begins.
            connected.set(true);
            manager.connectedHost = host;
            manager.connectedPort = port;
            manager.lastHeartbeatTime = System.currentTimeMillis();
            manager.manuallyClosed.set(false);
            manager.reconnectAttempts = 0;
            manager.reconnecting.set(false);

            if (context != null) {
                manager.initLocks(context.getApplicationContext());
                manager.acquireLocks();
            } else {
                Log.w(TAG, "Context is null, WakeLock/WifiLock not initialized");
            }

            Log.d(TAG, "TCP connection established: " + host);
            mainHandler.post(new ExecutorShutdownTask(callback, 1));
            // Any earlier heartbeat is stopped and the timestamp refreshed, so the first scheduled
            // heartbeat run, 2000 ms later, measures from now.
            manager.stopHeartbeat();
            manager.lastHeartbeatTime = System.currentTimeMillis();
            mainHandler.postDelayed(manager.heartbeatTask, 2000L);
            Log.d(TAG, "Standard heartbeat started, interval=2000ms");

            // Each successful connect starts a new thread running SocketWorker mode 0.
            new Thread(new SocketWorker(this.manager, 0)).start();
        } catch (Exception e) {
            Log.e(TAG, "TCP connection failed: " + e.getMessage());
            connected.set(false);
            manager.closeSocket();
            mainHandler.post(new ErrorReporter(this.manager, this.callback, e, 1));
        }
    }
}
