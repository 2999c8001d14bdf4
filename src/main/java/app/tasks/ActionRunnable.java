/*
 * Runs one of several deferred actions chosen by an integer kind, casting the stored target and
 * argument to the types that kind expects, so a single Runnable type can be posted to handlers, UI
 * threads or executors. The heaviest paths are kind 2 and kind 12. Kind 2 turns a captured camera
 * Image into a rotated, mirrored, cropped and scaled JPEG in the cache directory, then posts kind
 * 3 to hand the file path back as the activity result. Kind 12 writes one image chunk to the
 * socket and resubmits itself until every chunk is sent. The remaining kinds forward results or
 * errors to callbacks, adapters and activities.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DisplayInfo;
import com.evmero.epc.remote.bean.ImageGridItem;
import com.evmero.epc.remote.ui.CameraActivity;
import com.evmero.epc.remote.ui.CameraUiRunnable;
import com.evmero.epc.remote.ui.DeviceDiscoverActivity;
import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.UploadProgressRunnable;
import com.evmero.epc.remote.ui.WiFiConfigActivity;
import com.evmero.epc.remote.ui.WifiConfigBleCallback;

import app.connection.BleCallback;
import app.connection.BleManager;
import app.connection.DeleteImageCallback;
import app.connection.ImageChunks;
import app.connection.ImageListManager;
import app.connection.ListResponseCallback;
import app.connection.SendCallback;
import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.connection.ConnectionRunnable;
import app.device.adapter.DeviceAdapter;
import app.util.FileUtils;
import app.util.LogUtils;

import views.ViewUtil;
import compat.LockedRunner;
import java.util.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The meaning of target and argument depends entirely on kind; a mismatched pairing fails with a
 * ClassCastException when run, and any kind above 12 falls to the default branch.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Parameter order is target, kind, argument, which differs from the field order.
     */
    public ActionRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Fixes kind to 1, with the list as target and the operation as argument.
     */
    public ActionRunnable(ArrayList operations, FragmentViewChange operation, FragmentController controller) {
        this.kind = 1;
        this.target = operations;
        this.argument = operation;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
            case 1:
                ArrayList operations = (ArrayList) this.target;
                FragmentViewChange operation = (FragmentViewChange) this.argument;
                // Acts only if the operation is still in the list, so running the same action
                // twice, or after the operation was removed elsewhere, applies nothing; removing
                // it first keeps it from being handled again.
                if (operations.contains(operation)) {
                    operations.remove(operation);
                    View view = operation.fragment.getView();
                    int finalState = operation.state;
                    // The view must be non-null before the operation's stored state is applied to
                    // it.
                    Objects.requireNonNull(view, "view");
                    ViewUtil.applyState(view, finalState);
                    return;
                }
                return;
            case 2:
                CameraActivity cameraActivity = (CameraActivity) this.target;
                Image image = (Image) this.argument;
                int size;
                byte[] bytes;
                // Copies the first plane's bytes out and closes the Image in finally, so the
                // camera image is released even if the copy throws; the copied array stays usable
                // after close.
                try {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    size = buffer.remaining();
                    bytes = new byte[size];
                    buffer.get(bytes);
                } finally {
                    image.close();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of colour depth
                // and alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, size, options);

                // On decode failure sessionReady is cleared before returning, and no file is
                // written.
                if (bitmap == null) {
                    LogUtils.error("CameraActivity", "图片解码失败");
                    cameraActivity.sessionReady = false;
                    return;
                }

                int rotationDegrees = 0;
                try {
                    Integer sensorOrientation = cameraActivity.cameraManager.getCameraCharacteristics(cameraActivity.cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
                    if (sensorOrientation != null) {
                        // Maps the display rotation constants 0 to 3 onto 0, 90, 180 and 270
                        // degrees; any other value yields 0.
                        int rotation = cameraActivity.getWindowManager().getDefaultDisplay().getRotation();
                        int displayDegrees = 0;
                        if (rotation != 0) {
                            if (rotation == 1) {
                                displayDegrees = 90;
                            } else if (rotation != 2) {
                                displayDegrees = rotation != 3 ? 0 : 270;
                            } else {
                                displayDegrees = 180;
                            }
                        }
                        // lensFacing 0 is the Camera2 front camera, where the display rotation adds
                        // to the sensor's clockwise turn instead of being taken from it. Example:
                        // front sensor 270 with display 0 gives (270 + 0) % 360 = 270, while back
                        // sensor 90 with display 0 gives (90 - 0 + 360) % 360 = 90.
                        if (cameraActivity.lensFacing == 0) {
                            rotationDegrees = (sensorOrientation.intValue() + displayDegrees) % 360;
                        } else {
                            rotationDegrees = (sensorOrientation.intValue() - displayDegrees + 360) % 360;
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    rotationDegrees = 0;
                }

                boolean rotate = rotationDegrees != 0;
                boolean mirror = cameraActivity.lensFacing == 0;
                Bitmap rotatedBitmap;
                // Front-camera frames are always transformed because mirroring applies even at 0
                // degrees; postScale appends to the matrix, so the horizontal flip happens after
                // the rotation.
                if (!rotate && !mirror) {
                    rotatedBitmap = bitmap;
                } else {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationDegrees);
                    if (mirror) {
                        matrix.postScale(-1.0f, 1.0f);
                    }
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                Bitmap croppedBitmap = rotatedBitmap;
                if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
                    RectF cropRect = cameraActivity.viewBinding.viewCropOverlay.getCropRect();
                    int viewWidth = cameraActivity.viewBinding.textureViewPreview.getWidth();
                    int viewHeight = cameraActivity.viewBinding.textureViewPreview.getHeight();
                    // Cropping is skipped when the preview has no size yet or the overlay
                    // rectangle is empty, leaving the full rotated bitmap.
                    if (viewWidth != 0 && viewHeight != 0 && !cropRect.isEmpty()) {
                        int bitmapWidth = rotatedBitmap.getWidth();
                        int bitmapHeight = rotatedBitmap.getHeight();
                        float viewAspect = (float) viewWidth / viewHeight;
                        int visibleWidth;
                        int visibleTop;
                        int visibleLeft;
                        int visibleHeight;
                        // Region of the bitmap that matches the preview's aspect ratio (center crop)
                        if ((float) bitmapWidth / bitmapHeight > viewAspect) {
                            // Example: a 1200x1600 bitmap shown in a 1080x1920 view (aspect
                            // 0.5625) is wider than the view, so visibleWidth = 1600 * 0.5625 =
                            // 900 and visibleLeft = 150, trimming 150 pixels from each side.
                            visibleWidth = (int) (bitmapHeight * viewAspect);
                            visibleLeft = (bitmapWidth - visibleWidth) / 2;
                            visibleTop = 0;
                            visibleHeight = bitmapHeight;
                        } else {
                            // Otherwise the bitmap is taller than the view, and equal strips are
                            // trimmed from the top and bottom instead.
                            visibleHeight = (int) (bitmapWidth / viewAspect);
                            visibleTop = (bitmapHeight - visibleHeight) / 2;
                            visibleLeft = 0;
                            visibleWidth = bitmapWidth;
                        }
                        // The overlay rectangle becomes fractions of the view size, which are then
                        // mapped onto the visible region; in the example above, a left edge at 108
                        // gives ratio 0.1 and cropX = 150 + 0.1 * 900 = 240.
                        float leftRatio = cropRect.left / viewWidth;
                        float topRatio = cropRect.top / viewHeight;
                        float widthRatio = cropRect.width() / viewWidth;
                        float heightRatio = cropRect.height() / viewHeight;
                        int cropX = Math.max(0, visibleLeft + ((int) (leftRatio * visibleWidth)));
                        int cropY = Math.max(0, visibleTop + ((int) (topRatio * visibleHeight)));
                        // Width and height are clamped so the crop never runs past the bitmap's
                        // right or bottom edge; a non-positive result leaves the uncropped bitmap
                        // in use.
                        int cropWidth = Math.min((int) (visibleWidth * widthRatio), bitmapWidth - cropX);
                        int cropHeight = Math.min((int) (visibleHeight * heightRatio), bitmapHeight - cropY);
                        if (cropWidth > 0 && cropHeight > 0) {
                            croppedBitmap = Bitmap.createBitmap(rotatedBitmap, cropX, cropY, cropWidth, cropHeight);
                        }
                    }
                }
                // The decoded bitmap is recycled only when rotation produced a separate bitmap;
                // when no transform ran, rotatedBitmap and possibly croppedBitmap are that same
                // object and must stay alive.
                if (rotatedBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                if (croppedBitmap == null || croppedBitmap.isRecycled()) {
                    LogUtils.error("CameraActivity", "裁剪后图片为空");
                    cameraActivity.sessionReady = false;
                    return;
                }
                // Scales to the device's width and height, stretching if the aspect ratios differ,
                // so the JPEG has exactly the device's pixel size.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, cameraActivity.epcDevice.getWidth(), cameraActivity.epcDevice.getHeight(), true);
                // createScaledBitmap can return the same bitmap when the size already matches, so
                // croppedBitmap is recycled only when a new one was made.
                if (scaledBitmap != croppedBitmap && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
                // The millisecond timestamp gives each capture its own cache file name unless two
                // captures land in the same millisecond.
                File file = new File(cameraActivity.getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
                String absolutePath = null;

                // absolutePath is set only after compress and flush complete, so any exception
                // leaves it null and no result is delivered.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                    fileOutputStream.flush();
                    absolutePath = file.getAbsolutePath();
                } catch (Exception e) {
                    LogUtils.logException("CameraActivity", "图片保存异常", e);
                    e.printStackTrace();
                }

                if (!scaledBitmap.isRecycled()) {
                    scaledBitmap.recycle();
                }
                // sessionReady is cleared whether or not saving succeeded.
                cameraActivity.sessionReady = false;
                if (absolutePath != null) {
                    // The path is posted as kind 3 so the activity result is set on the UI thread.
                    cameraActivity.runOnUiThread(new ActionRunnable(cameraActivity, 3, absolutePath));
                } else {
                    LogUtils.error("CameraActivity", "图片保存失败");
                }
                // Only when the flash is on and available and the back camera (lensFacing 1) is in
                // use, a CameraUiRunnable of kind 2 is posted to the background handler.
                if (cameraActivity.flashOn && cameraActivity.flashAvailable && cameraActivity.lensFacing == 1) {
                    cameraActivity.backgroundHandler.post(new CameraUiRunnable(cameraActivity, 2));
                }
                return;
            case 3:
                Activity resultActivity = (CameraActivity) this.target;
                String croppedPath = (String) this.argument;
                Intent intent = new Intent();
                intent.putExtra("cropped_image_path", croppedPath);
                // Returns the saved path under the extra key with result code 1001, then closes
                // the camera screen.
                resultActivity.setResult(1001, intent);
                resultActivity.finish();
                return;
            case 4:
                DeviceDiscoverActivity deviceDiscoverActivity = (DeviceDiscoverActivity) this.target;
                ArrayList displayInfos = (ArrayList) this.argument;
                DeviceAdapter deviceAdapter = deviceDiscoverActivity.deviceAdapter;
                // Both lists are cleared first so the adapter shows exactly the new results rather
                // than appending; entries of type 1 go to devices and every other type goes to
                // extraDevices.
                deviceAdapter.devices.clear();
                deviceAdapter.extraDevices.clear();
                Iterator it = displayInfos.iterator();
                while (it.hasNext()) {
                    DisplayInfo displayInfo = (DisplayInfo) it.next();
                    if (displayInfo.getType() == DisplayInfo.TYPE_CONNECTABLE) {
                        deviceAdapter.devices.add(displayInfo);
                    } else {
                        deviceAdapter.extraDevices.add(displayInfo);
                    }
                }
                deviceAdapter.notifyDataSetChanged();
                return;
            case 5:
                WifiConfigBleCallback wifiConfigBleCallback = (WifiConfigBleCallback) this.target;
                String error = (String) this.argument;
                WiFiConfigActivity wiFiConfigActivity = wifiConfigBleCallback.activity;
                // Clears the pending flag, cancels its timeout and dismisses the loading dialog
                // before the toast, which appends the error text to the failed_send string.
                wiFiConfigActivity.wifiListPending = false;
                wiFiConfigActivity.cancelWifiListTimeout();
                wiFiConfigActivity.dismissLoadingDialog();
                FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.failed_send) + error);
                return;
            case 6:
                LockedRunner lockedRunner = (LockedRunner) this.target;
                Runnable task = (Runnable) this.argument;
                try {
                    // scheduleNext runs in finally, so the runner moves on even when the task
                    // throws.
                    task.run();
                    return;
                } finally {
                    lockedRunner.scheduleNext();
                }
            case 7:
                ((BleCallback) this.argument).onError(((BleManager) this.target).getLocalizedString(R.string.ble_error_send_not_ready));
                return;
            case 8:
                ImageListManager imageListManager = (ImageListManager) this.target;
                ImageGridItem item = (ImageGridItem) this.argument;
                // The received count goes up even when no activity is attached; otherwise the new
                // item is appended and only its last position is announced to the adapter.
                imageListManager.receivedCount++;
                DisplayImageActivity displayImageActivity = imageListManager.activity;
                if (displayImageActivity != null) {
                    ArrayList imageItems = displayImageActivity.imageItems;
                    imageItems.add(item);
                    displayImageActivity.imageAdapter.notifyItemInserted(imageItems.size() - 1);
                    displayImageActivity.updateSelectAllMenu();
                    imageListManager.activity.updateImageListProgress(imageListManager.receivedCount, imageListManager.totalCount);
                    return;
                }
                return;
            case 9:
                // Kinds 9 and 10 both pass the error message to the activity when one is attached
                // and otherwise drop it.
                displayImageActivity = ((ListResponseCallback) this.target).manager.activity;
                if (displayImageActivity != null) {
                    displayImageActivity.onImageListLoadFailed((String) this.argument);
                    return;
                }
                return;
            case 10:
                displayImageActivity = ((ListResponseCallback) this.target).manager.activity;
                if (displayImageActivity != null) {
                    displayImageActivity.onImageListLoadFailed((String) this.argument);
                    return;
                }
                return;
            case 11:
                DeleteImageCallback deleteImageCallback = (DeleteImageCallback) this.target;
                Object[] formatArgs = {(String) this.argument};
                ImageListManager failedManager = deleteImageCallback.manager;
                // The pending timeout for this download is removed before the failure is counted;
                // failedCount then grows and loadNext continues, so one failed image does not stop
                // the remaining ones.
                failedManager.handler.removeCallbacks(failedManager.nextTask);
                Context context = failedManager.appContext;
                FileUtils.showToastText(context, context.getString(R.string.download_failed, formatArgs));
                failedManager.currentIndex++;
                failedManager.loadNextImage();
                return;
            case 12:
                SocketManager socketManager = (SocketManager) this.target;
                ImageChunks imageChunks = (ImageChunks) this.argument;
                Handler handler = socketManager.mainHandler;
                try {
                    // Fails fast with an IOException when the socket is missing, closed or
                    // unconnected, or has no output stream, which routes to the disconnect
                    // handling below.
                    if (socketManager.socket == null || socketManager.socket.isClosed() || !socketManager.socket.isConnected() || socketManager.outputStream == null) {
                        throw new IOException(socketManager.getString(R.string.tcp_connection_unavailable));
                    }
                    try {
                        // available() serves as a probe; an IOException from it is rethrown with
                        // its message wrapped in the localized text.
                        socketManager.socket.getInputStream().available();
                    } catch (IOException e) {
                        throw new IOException(socketManager.getString(R.string.tcp_connection_maybe_disconnected, e.getMessage()));
                    }
                    int chunkIndex = imageChunks.chunkIndex;
                    byte[] data = imageChunks.data;
                    int chunkCount = imageChunks.chunkCount;
                    // Chunks are 10240 bytes and the last one is shorter. Example: a 25000-byte
                    // image in 3 chunks gives chunk 2 a start of 20480 and a length of 4520.
                    int start = chunkIndex * 10240;
                    int length = Math.min(start + 10240, data.length) - start;
                    byte[] chunk = new byte[length];
                    System.arraycopy(data, start, chunk, 0, length);

                    // 在分块传输前添加类型标识（1字节）
                    byte type = (byte) (chunkIndex == chunkCount - 1 ? 0x18 : 0x17); // 最后一块为最终状态，其他为中间状态
                    byte[] finalData;
                    // The first chunk carries a 12-byte big-endian header of index, count and name
                    // length, then the name bytes (platform default charset) and the data; later
                    // chunks carry only index and count (8 bytes). Both are passed with the type
                    // byte to PacketCodec.pack.
                    if (chunkIndex == 0) {
                        byte[] nameBytes = imageChunks.name.getBytes();
                        ByteBuffer buffer = ByteBuffer.allocate(nameBytes.length + 12 + length);
                        buffer.order(ByteOrder.BIG_ENDIAN);
                        buffer.putInt(chunkIndex);
                        buffer.putInt(chunkCount);
                        buffer.putInt(nameBytes.length);
                        buffer.put(nameBytes);
                        buffer.put(chunk);
                        byte[] contentData = buffer.array();
                        finalData = PacketCodec.pack(type, contentData);
                    } else {
                        ByteBuffer buffer = ByteBuffer.allocate(length + 8);
                        buffer.order(ByteOrder.BIG_ENDIAN);
                        buffer.putInt(chunkIndex);
                        buffer.putInt(chunkCount);
                        buffer.put(chunk);
                        byte[] contentData = buffer.array();
                        finalData = PacketCodec.pack(type, contentData);
                    }

                    int sentChunks = imageChunks.chunkIndex + 1;
                    Log.d("SocketManager", "Sending chunk " + sentChunks + "/" + chunkCount + ", size: " + finalData.length);
                    int written = 0;
                    // Writes in slices of at most 65536 bytes, checking the socket before each
                    // slice, and flushes whenever the running total is a multiple of 262144 and
                    // always after the last slice.
                    while (written < finalData.length) {
                        if (socketManager.socket.isClosed() || !socketManager.socket.isConnected()) {
                            throw new IOException(socketManager.getString(R.string.connection_broken_during_write));
                        }
                        int writeSize = Math.min(65536, finalData.length - written);
                        socketManager.outputStream.write(finalData, written, writeSize);
                        written += writeSize;
                        // 减少flush频率
                        if (written % (256 * 1024) == 0 || written == finalData.length) {
                            socketManager.outputStream.flush();
                        }
                    }
                    // Progress counts raw chunk bytes, not framed bytes; with offset starting at
                    // 0, a 25000-byte image reports 40, 81 and then 100 percent.
                    imageChunks.offset += length;
                    int progress = (int) ((float) imageChunks.offset / imageChunks.size * 100.0f);
                    handler.post(new UiUpdateRunnable(progress, 4, imageChunks));
                    Log.d("SocketManager", "Chunk " + sentChunks + "/" + chunkCount + " sent successfully, progress: " + progress + "%");
                    // The index advances only after a successful write, so each chunk is sent by
                    // its own resubmitted task until chunkCount is reached; then the callback gets
                    // an UploadProgressRunnable of kind 1 on the main handler.
                    imageChunks.chunkIndex++;
                    if (imageChunks.chunkIndex < chunkCount) {
                        socketManager.submit(new ActionRunnable(socketManager, 12, imageChunks), 10);
                        return;
                    } else {
                        handler.post(new UploadProgressRunnable(imageChunks.callback, 1));
                        return;
                    }
                } catch (IOException e) {
                    Log.e("SocketManager", "Image chunk send failed: " + e.getMessage(), e);
                    // compareAndSet lets only the first failure close the socket and trigger
                    // disconnect handling; the error is posted to the main handler either way,
                    // with kind 12 for I/O errors and 13 for anything else.
                    if (socketManager.connected.compareAndSet(true, false)) {
                        socketManager.closeSocket();
                        socketManager.handleDisconnect();
                    }
                    handler.post(new ConnectionRunnable(socketManager, imageChunks, e, 12));
                    return;
                } catch (Exception e) {
                    Log.e("SocketManager", "Image chunk send unexpected error: " + e.getMessage(), e);
                    handler.post(new ConnectionRunnable(socketManager, imageChunks, e, 13));
                    return;
                }
            default:
                // Any unlisted kind reports through the SendCallback that the TCP connection
                // cannot send.
                SocketManager socketManager2 = (SocketManager) this.target;
                ((SendCallback) this.argument).onError(socketManager2.getString(R.string.tcp_not_connected_cannot_send));
                return;
        }
    }
}
