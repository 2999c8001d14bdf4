/*
 * Writes one image packet, built by PacketCodec.packImage from the format string and image bytes,
 * to the manager's output stream on the calling thread. Percentage progress and the final result
 * are posted to the main handler. IO failures also tear down the connection once, while other
 * exceptions only report the failure.
 */
package app.connection;

import android.os.Handler;
import android.util.Log;

import app.tasks.UiUpdateRunnable;
import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DisplayImageResultCallback;
import com.evmero.epc.remote.ui.UploadProgressRunnable;

import java.io.IOException;

public final class ImageSendTask implements Runnable {
    private static final String TAG = "SocketManager";

    public final SocketManager manager;
    public final String format;
    public final byte[] imageData;
    public final SendResultCallback callback;
    public final DisplayImageResultCallback progressListener;

    public ImageSendTask(SocketManager manager, String format, byte[] imageData, SendResultCallback callback, DisplayImageResultCallback progressListener) {
        this.manager = manager;
        this.format = format;
        this.imageData = imageData;
        this.callback = callback;
        this.progressListener = progressListener;
    }

    @Override
    public void run() {
        Handler mainHandler = manager.mainHandler;
        try {
            byte[] packet = PacketCodec.packImage(format, imageData);
            Log.d(TAG, "Sending small image, size: " + packet.length);
            int totalWritten = 0;
            // Writes in 65536-byte chunks and checks the socket before each one, so a connection
            // lost mid-send surfaces as an IOException instead of further writes.
            while (totalWritten < packet.length) {
                if (manager.socket.isClosed() || !manager.socket.isConnected()) {
                    throw new IOException(manager.getString(R.string.connection_broken_during_write));
                }
                int chunkSize = Math.min(65536, packet.length - totalWritten);
                manager.outputStream.write(packet, totalWritten, chunkSize);
                totalWritten += chunkSize;
                // Progress is truncated: a 200000-byte packet reports 32 after its first chunk
                // (65536/200000 = 32.77%), then 65, 98 and finally 100.
                int progress = (int) ((totalWritten / (float) packet.length) * 100);
                mainHandler.post(new UiUpdateRunnable(progress, 3, progressListener));
                // Every chunk but the last is full, so this flushes after every fourth chunk
                // (262144 bytes) and once at the end, e.g. at 262144 and 300000 for a 300000-byte
                // packet.
                if (totalWritten % 262144 == 0 || totalWritten == packet.length) {
                    manager.outputStream.flush();
                }
            }
            mainHandler.post(new UploadProgressRunnable(callback, 1));
        } catch (IOException e) {
            Log.e(TAG, "Small image send failed: " + e.getMessage(), e);
            // compareAndSet lets only the first thread to see the failure close the socket and
            // report the disconnect; the callback is told of the failure either way.
            if (manager.connected.compareAndSet(true, false)) {
                manager.closeSocket();
                manager.handleDisconnect();
            }
            mainHandler.post(new IoErrorNotifier(manager, callback, e, 1));
        } catch (Exception e) {
            Log.e(TAG, "Small image send unexpected error: " + e.getMessage(), e);
            mainHandler.post(new SendErrorNotifier(manager, callback, e, 1));
        }
    }
}
