/*
 * Work item of the connection code, chosen by kind:
 * 5 sends data over BLE: queues it on the BleManager, waits for the queue to drain and reports
 *   the BleCallback on the main thread;
 * 7 adds an image that the device pushed (old list protocol) to the image grid;
 * 10, 11 report a failed connect (message or interruption) to an upload callback;
 * 12, 13 report a failed chunked image send (IO or other error) to its callback;
 * 14 writes a frame to the socket and reports the SendCallback on the main thread.
 */
package app.connection;

import android.graphics.Bitmap;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.ImageGridItem;
import com.evmero.epc.remote.ui.DisplayImageActivity;

import java.io.IOException;

public final class ConnectionRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public ConnectionRunnable(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                BleManager manager = (BleManager) owner;
                BleCallback callback = (BleCallback) second;
                manager.sendQueue.add((byte[]) first);
                manager.handler.post(manager::processSendQueue);
                // Real time, not SystemClock's: a host with a paused clock would skip the wait.
                long deadline = System.currentTimeMillis() + 10000L;
                do {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                } while ((manager.sending || !manager.sendQueue.isEmpty()) && System.currentTimeMillis() < deadline);
                boolean failed = manager.hasError || manager.sending || !manager.sendQueue.isEmpty();
                String error = manager.errorMessage != null ? manager.errorMessage
                        : manager.getLocalizedString(R.string.ble_error_gatt_not_ready);
                manager.handler.post(() -> {
                    if (failed) {
                        callback.onError(error);
                    } else {
                        callback.onSuccess();
                    }
                });
                return;
            }
            case 7: {
                ImageListManager manager = (ImageListManager) owner;
                DisplayImageActivity activity = manager.activity;
                manager.receivedCount++;
                if (activity == null) {
                    return;
                }
                if (second != null) {
                    activity.imageItems.add(new ImageGridItem((String) first, (Bitmap) second));
                    activity.imageAdapter.notifyItemInserted(activity.imageItems.size() - 1);
                    activity.updateSelectAllMenu();
                }
                activity.updateImageListProgress(manager.receivedCount, manager.totalCount);
                if (manager.receivedCount >= manager.totalCount) {
                    activity.onImageListLoaded();
                }
                return;
            }
            case 10:
                ((SendResultCallback) first).onFailure((String) second);
                return;
            case 11:
                ((SendResultCallback) first).onFailure(((Exception) second).getMessage());
                return;
            case 12:
            case 13: {
                SocketManager manager = (SocketManager) owner;
                ((ImageChunks) first).callback.onFailure(
                        manager.getString(R.string.image_send_failed, ((Exception) second).getMessage()));
                return;
            }
            default: {
                SocketManager manager = (SocketManager) owner;
                SendCallback callback = (SendCallback) second;
                try {
                    manager.outputStream.write((byte[]) first);
                    manager.outputStream.flush();
                    if (callback != null) {
                        manager.mainHandler.post(callback::onSuccess);
                    }
                } catch (IOException | RuntimeException e) {
                    if (callback != null) {
                        String message = manager.getString(R.string.failed_send) + e.getMessage();
                        manager.mainHandler.post(() -> callback.onError(message));
                    }
                    if (e instanceof IOException) {
                        manager.handleIoError(e);
                    }
                }
            }
        }
    }
}
