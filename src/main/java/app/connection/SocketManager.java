/*
 * Process-wide TCP client that connects to a host and port, sends data and images through a
 * single-thread priority executor, runs a heartbeat on a main-thread Handler and reconnects
 * automatically while a data listener is registered. The connect thread, the send thread and the
 * main thread share state through the atomic flags connected, reconnecting, autoReconnect and
 * manuallyClosed. initLocks should come first because it sets appContext; without it WiFi checks
 * assume a connection and getString returns an empty string. disconnect marks the session manually
 * closed, which blocks later reconnects. I/O failures go through handleIoError and
 * handleDisconnect, which either schedule a reconnect or post a disconnect notice.
 */
package app.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DisplayImageResultCallback;
import com.evmero.epc.remote.ui.NamedThreadFactory;
import com.evmero.epc.remote.ui.SocketBaseActivity;

import app.tasks.ActionRunnable;
import app.tasks.UiUpdateRunnable;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SocketManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile SocketManager instance;

    /**
     * targetHost and targetPort hold the most recently requested endpoint and are what
     * tryReconnect checks before retrying.
     */
    public String targetHost;
    public int targetPort;
    public Socket socket;
    public Context appContext;
    /**
     * connectedHost and connectedPort are compared in connect to recognise a repeat request for
     * the current endpoint.
     */
    public String connectedHost;
    public int connectedPort;
    public final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Counts attempts within one reconnect cycle; reset to 0 by tryReconnect, by connect when
     * switching devices, by disconnect and when the listener is removed.
     */
    public int reconnectAttempts = 0;
    /**
     * Claimed with compareAndSet in tryReconnect so only one reconnect cycle runs at a time.
     */
    public final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Turned on by setting a listener and off by clearing it; handleDisconnect and
     * scheduleReconnect require it.
     */
    public final AtomicBoolean autoReconnect = new AtomicBoolean(false);
    /**
     * Set by disconnect; while true, handleDisconnect, scheduleReconnect and
     * setDataReceiveListener do not reconnect.
     */
    public final AtomicBoolean manuallyClosed = new AtomicBoolean(false);
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    /**
     * Reset to the current time whenever setDataReceiveListener restarts the heartbeat.
     */
    public long lastHeartbeatTime = 0;
    /**
     * Posted on mainHandler 2000 ms after a listener attaches to a live connection and removed by
     * stopHeartbeat.
     */
    public final HeartbeatRunnable heartbeatTask = new HeartbeatRunnable(10, this);

    public OutputStream outputStream;
    public InputStream inputStream;
    public PacketListener dataReceiveListener;

    /**
     * Results, reconnect timers and the heartbeat are all posted here, so
     * removeCallbacksAndMessages(null) drops every one of them at once, pending callbacks to
     * callers included.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One worker thread over an unbounded PriorityBlockingQueue, so sends run one at a time in
     * priority order; connect and submit replace it once it is shut down.
     */
    public ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(),
            new NamedThreadFactory(1)
    );

    public static SocketManager getInstance() {
        // The unsynchronized check skips locking once the instance exists; the inner check stops
        // two threads from both creating one.
        if (instance == null) {
            synchronized (SocketManager.class) {
                if (instance == null) {
                    instance = new SocketManager();
                }
            }
        }
        return instance;
    }

    public void acquireLocks() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                // Timed acquire: the wake lock lapses after 10 × 60 × 1000 = 600000 ms even if it
                // is never released.
                wakeLock.acquire(10 * 60 * 1000L);
                Log.d("SocketManager", "WakeLock acquired");
            }

            // Null checks cover initLocks not having run or having failed to create a lock.
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.d("SocketManager", "WifiLock acquired");
            }
        } catch (Exception e) {
            Log.w("SocketManager", "Failed to acquire locks: " + e.getMessage());
        }
    }

    public void closeSocket() {
        // The heartbeat is removed first so it does not fire after the socket is gone.
        stopHeartbeat();

        // All three closes share one try, so a throw from one skips the rest of this block; the
        // fields are set to null afterwards either way.
        try {
            if (socket != null) {
                socket.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.w("SocketManager", "Error cleaning up socket resources: " + e.getMessage());
        }

        socket = null;
        outputStream = null;
        inputStream = null;

        try {
            // Releasing only when held avoids an exception; initLocks made both locks
            // non-reference-counted, so one release frees each.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d("SocketManager", "WakeLock released");
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Log.d("SocketManager", "WifiLock released");
            }
        } catch (Exception e) {
            Log.w("SocketManager", "Failed to release locks: " + e.getMessage());
        }
    }

    public void connect(String host, int port, Context context, SendCallback callback) {
        // Recorded before any check so a later reconnect aims at this endpoint even if this
        // connect fails.
        targetHost = host;
        targetPort = port;
        Handler ui = mainHandler;

        // When already connected, the same endpoint returns early by posting ExecutorShutdownTask
        // with code 1, and a different endpoint tears down the old link first.
        if (connected.get() && socket != null && outputStream != null) {
            if (host.equals(connectedHost) && port == connectedPort) {
                Log.d("SocketManager", "TCP already connected to same target, returning success");
                ui.post(new ExecutorShutdownTask(callback, 1));
                return;
            }
            Log.d("SocketManager", "Switching to new device, disconnect old connection first");
            try {
                // connected is cleared before closing so a read error raised by the close finds it
                // false in handleIoError and does not start a reconnect to the old device.
                connected.set(false);
                stopHeartbeat();
                reconnecting.set(false);
                reconnectAttempts = 0;
                // Drops every pending main-thread post, including reconnect timers and the
                // heartbeat.
                ui.removeCallbacksAndMessages(null);
                closeSocket();
                postDisconnect();
                Log.d("SocketManager", "Internal disconnect completed");
            } catch (Exception e) {
                Log.e("SocketManager", "Internal disconnect failed", e);
            }
        }

        // A shut-down executor rejects new tasks, so a fresh single-thread priority executor is
        // built before connecting.
        if (sendExecutor.isShutdown() || sendExecutor.isTerminated()) {
            sendExecutor = new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new PriorityBlockingQueue<>(),
                    new NamedThreadFactory(3)
            );
            Log.d("SocketManager", "Send executor recreated");
        }

        // Connecting runs on a new plain thread rather than the send executor, so it does not wait
        // behind queued sends.
        new Thread(new ConnectTask(this, host, port, context, callback)).start();
    }

    public void disconnect() {
        try {
            // Set first so any disconnect handling triggered during teardown sees a manual close
            // and skips reconnecting.
            manuallyClosed.set(true);
            reconnecting.set(false);
            reconnectAttempts = 0;
            mainHandler.removeCallbacksAndMessages(null);
            stopHeartbeat();
            connected.set(false);
            closeSocket();
            // The notice is posted after the handler was cleared above, so it survives that clear.
            postDisconnect();
            Log.d("SocketManager", "TCP connection closed successfully");
        } catch (Exception e) {
            Log.e("SocketManager", "Failed to close TCP connection", e);
        }
    }

    public void sendData(byte[] data, SendCallback callback, int priority) {
        Handler ui = mainHandler;
        // When not connected, ActionRunnable with code 13 is posted for the callback and nothing
        // is sent.
        if (!connected.get() || socket == null || outputStream == null) {
            ui.post(new ActionRunnable(this, 13, callback));
            return;
        }
        // Only isShutdown is checked here; submit below would otherwise rebuild the executor.
        if (sendExecutor.isShutdown()) {
            ui.post(new ExecutorShutdownTask(callback, 0));
            return;
        }
        if (data != null && data.length > 0) {
            StringBuilder hexLog = new StringBuilder();
            // Logs at most the first 32 bytes as hex, e.g. bytes 0x0A and 0xFF become "0A FF ",
            // with "..." added when the payload is longer.
            int logLen = Math.min(data.length, 32);
            for (int i = 0; i < logLen; i++) {
                hexLog.append(String.format("%02X ", data[i] & 0xFF));
            }
            if(data.length > 32) hexLog.append("...");
            Log.d("SocketManager", "sendData: Data to send (first " + logLen + " bytes): " + hexLog.toString());
        }
        // The write itself happens on the send executor at the caller's priority.
        submit(new ConnectionRunnable(this, data, callback, 14), priority);
    }

    public void setDataReceiveListener(SocketBaseActivity listener) {
        Log.d("SocketManager", "setDataReceiveListener: " +
                (listener != null ? listener.getClass().getSimpleName() : "null") +
                " (previous: " + (dataReceiveListener != null ? dataReceiveListener.getClass().getSimpleName() : "null") + ")");
        dataReceiveListener = listener;
        Handler ui = mainHandler;
        if (listener != null) {
            // Attaching a listener turns on auto-reconnect; if the link is down, a target is
            // known, no reconnect is running and the user did not disconnect, a reconnect cycle
            // starts immediately.
            autoReconnect.set(true);
            if (!connected.get() && !reconnecting.get() && targetHost != null && !manuallyClosed.get()) {
                tryReconnect();
            }
            // On a live connection the heartbeat is removed and then posted again after 2000 ms,
            // so two copies never run together.
            if (connected.get()) {
                stopHeartbeat();
                lastHeartbeatTime = System.currentTimeMillis();
                ui.postDelayed(heartbeatTask, 2000);
                Log.d("SocketManager", "Standard heartbeat started, interval=2000ms");
            }
        } else {
            // Detaching a listener turns off reconnect and clears all main-thread posts, pending
            // reconnect timers and heartbeat included.
            autoReconnect.set(false);
            reconnecting.set(false);
            reconnectAttempts = 0;
            ui.removeCallbacksAndMessages(null);
            stopHeartbeat();
        }
    }

    public void stopHeartbeat() {
        mainHandler.removeCallbacks(heartbeatTask);
        Log.d("SocketManager", "Heartbeat stopped");
    }

    public boolean isConnected() {
        // Cheap flag and field checks come first, then a probe of the socket.
        if (!connected.get() || socket == null || outputStream == null) return false;
        try {
            if (socket.isConnected() && !socket.isClosed()) {
                // available() throws on a broken stream, and that failure clears connected.
                socket.getInputStream().available();
                return true;
            }
        } catch (Exception e) {
            Log.w("SocketManager", "TCP connection check failed: " + e.getMessage());
            connected.set(false);
            return false;
        }
        // A socket that is not connected or is already closed returns false but leaves the
        // connected flag unchanged.
        return false;
    }

    public boolean isWifiConnected() {
        // A missing context, a missing ConnectivityManager or an exception all report WiFi as
        // present, so a failed check does not block a reconnect.
        if (appContext == null) {
            Log.w("SocketManager", "appContext is null, cannot check WiFi state, assume connected");
            return true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network network = cm.getActiveNetwork();
            // No active network, or an active one without WiFi transport (for example mobile data
            // only), returns false.
            if (network == null) return false;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            Log.w("SocketManager", "Check WiFi state failed: " + e.getMessage());
            return true;
        }
    }

    public String getString(int resId, Object... args) {
        // Returns an empty string until initLocks has set appContext.
        if (appContext == null) return "";
        if (args.length == 0) return appContext.getString(resId);
        return appContext.getString(resId, args);
    }

    public void handleDisconnect() {
        stopHeartbeat();
        // WiFi is checked first; without it no reconnect is tried and only a disconnect notice is
        // posted.
        boolean wifiOk = isWifiConnected();
        Log.d("SocketManager", "Disconnect event triggered, WiFi connected: " + wifiOk);

        if (!wifiOk) {
            Log.i("SocketManager", "WiFi disconnected, skip auto reconnect");
            postDisconnect();
            return;
        }

        // A reconnect needs auto-reconnect on, no manual close and a listener present; otherwise
        // only the notice is posted.
        if (!autoReconnect.get() || manuallyClosed.get() || dataReceiveListener == null) {
            postDisconnect();
            return;
        }

        tryReconnect();
    }

    public void tryReconnect() {
        // compareAndSet makes the cycle single-entry: a caller arriving while reconnecting is
        // already true returns at once.
        if (!reconnecting.compareAndSet(false, true)) return;
        // Reconnecting needs a known host and a positive port.
        if (targetHost == null || targetPort <= 0) {
            postDisconnect();
            return;
        }
        // Each cycle numbers its attempts from 1.
        reconnectAttempts = 0;
        scheduleReconnect();
    }

    public void scheduleReconnect() {
        // Rechecked before every attempt, so a disconnect or a listener removal between attempts
        // ends the cycle and clears reconnecting.
        if (!reconnecting.get() || !autoReconnect.get() || manuallyClosed.get()) {
            reconnecting.set(false);
            return;
        }

        if (!isWifiConnected()) {
            Log.i("SocketManager", "WiFi lost during reconnect, abort reconnect");
            reconnecting.set(false);
            postDisconnect();
            return;
        }

        // Pre-increment makes the first attempt 1 and the second 2; the number goes to
        // UiUpdateRunnable with code 2 when a listener is present.
        int attempt = ++reconnectAttempts;
        if (dataReceiveListener != null) {
            mainHandler.post(new UiUpdateRunnable(attempt, 2, this));
        }

        // The attempt runs 2000 ms later as SocketWorker with code 1 on the main Handler.
        mainHandler.postDelayed(new SocketWorker(this, 1), 2000);
    }

    public void postDisconnect() {
        // Posting SocketWorker with code 2 moves the work onto the main thread, whichever thread
        // calls this.
        SocketWorker socketWorker = new SocketWorker(this, 2);
        mainHandler.post(socketWorker);
    }

    public void sendImage(String name, byte[] data, SendResultCallback callback, DisplayImageResultCallback listener) {
        Handler ui = mainHandler;
        try {
            // Checks the socket itself rather than the connected flag, and turns an unusable
            // socket into an IOException so it takes the same error path below.
            if (socket == null || socket.isClosed() || !socket.isConnected() || outputStream == null) {
                String message = getString(R.string.tcp_connection_unavailable);
                throw new IOException(message);
            }
            // Payloads up to 10240 bytes go as one ImageSendTask at priority 5; larger ones become
            // an ImageChunks job at priority 10, so a small image queued alongside one runs first.
            if (data.length <= 10240) {
                submit(new ImageSendTask(this, name, data, callback, listener), 5);
                return;
            }
            // Larger images are sent in chunks
            ImageChunks job = new ImageChunks(name, data, callback, listener);
            submit(new ActionRunnable(this, 12, job), 10);
        } catch (IOException e) {
            Log.e("SocketManager", "Image send failed: " + e.getMessage(), e);
            // compareAndSet lets only the path that flips connected from true close the socket and
            // run disconnect handling.
            if (connected.compareAndSet(true, false)) {
                closeSocket();
                handleDisconnect();
            }
            // Both catch branches report to the caller's callback on the main thread.
            ui.post(new IoErrorNotifier(this, callback, e, 0));
        } catch (Exception e) {
            Log.e("SocketManager", "Image send unexpected error: " + e.getMessage(), e);
            ui.post(new SendErrorNotifier(this, callback, e, 0));
        }
    }

    public void handleIoError(Exception e) {
        // Read timeouts return before the connected flag is touched, so they do not count as
        // disconnects.
        if (e instanceof SocketTimeoutException) {
            Log.w("SocketManager", "TCP read timeout: " + e.getMessage());
            return;
        } else if (e instanceof EOFException) {
            Log.w("SocketManager", "TCP connection closed (EOF)");
        } else if (e instanceof SocketException) {
            String msg = e.getMessage();
            if (msg != null && (msg.contains("Connection reset") || msg.contains("Broken pipe") || msg.contains("socket closed"))) {
                Log.w("SocketManager", "TCP connection reset: " + msg);
            }
        }
        // Only an error seen while connected triggers handleDisconnect; later errors find the flag
        // already false.
        if (connected.get()) {
            connected.set(false);
            handleDisconnect();
        }
    }

    public void initLocks(Context context) {
        // The application context is stored rather than the given context, so the singleton keeps
        // no activity reference.
        appContext = context.getApplicationContext();
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Each lock is created once; later calls keep the existing ones.
            if (powerManager != null && wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TcpSocketManager::WakeLock");
                // Non-reference-counted, so repeated acquire calls in acquireLocks need only one
                // release.
                wakeLock.setReferenceCounted(false);
            }

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiLock == null) {
                // WIFI_MODE_FULL_HIGH_PERF keeps the WiFi radio in its high-performance mode while
                // held.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TcpSocketManager::WifiLock");
                wifiLock.setReferenceCounted(false);
            }

            Log.d("SocketManager", "Locks initialized: WakeLock=" + (wakeLock != null) + ", WifiLock=" + (wifiLock != null));
        } catch (Exception e) {
            Log.w("SocketManager", "Failed to initialize locks: " + e.getMessage());
        }
    }

    public void submit(Runnable task, int priority) {
        // Rebuilds the executor when it is shut down or terminated, so the task is not handed to a
        // dead executor.
        if (sendExecutor.isShutdown() || sendExecutor.isTerminated()) {
            sendExecutor = new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new PriorityBlockingQueue<>(),
                    new NamedThreadFactory(2)
            );
            Log.d("SocketManager", "Send executor recreated with priority queue");
        }
        // PriorityBlockingQueue orders its elements by Comparable, so tasks are wrapped in
        // PrioritizedTask to carry their priority.
        sendExecutor.execute(new PrioritizedTask(task, priority));
    }
}
