/*
 * Holds the state for fetching a device's image list and then downloading images one at a time.
 * reset clears the counters and queued timeouts and sends the list request. loadNextImage walks
 * imageMetas by currentIndex, opening a fresh buffer and arming a 10-second nextTask before each
 * requestImage. All scheduling goes through one main-looper Handler, so timeouts and posted
 * runnables run on the UI thread. The activity field can be null, and the runnables that use it
 * check for null first.
 */
package app.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evmero.epc.remote.bean.EPCDevice;
import com.evmero.epc.remote.bean.ImageMeta;
import com.evmero.epc.remote.ui.DisplayImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class ImageListManager {
    public final Context appContext;
    /**
     * Per-image buffer: loadNextImage creates a new one for each image, and closeStream closes it
     * and sets it to null.
     */
    public ByteArrayOutputStream buffer;
    public final EPCDevice device;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<ImageMeta> imageMetas = new ArrayList<>();
    public int currentIndex = 0;
    public String currentFileName;
    public boolean loading = false;
    /** Set once the device answers the image list request with JSON metadata. */
    public boolean newProtocol = false;
    public int totalCount = 0;
    public int receivedCount = 0;
    /**
     * Kept as fields so removeCallbacks can cancel exactly these instances.
     */
    public final ImageListRunnable timeoutTask = new ImageListRunnable(this, 2);
    public final ImageListRunnable nextTask = new ImageListRunnable(this, 3);

    public ImageListManager(DisplayImageActivity hostActivity, EPCDevice device, DisplayImageActivity activity) {
        this.appContext = hostActivity.getApplicationContext();
        this.device = device;
        this.activity = activity;
    }
    public DisplayImageActivity activity;

    public void closeStream() {
        if (this.buffer != null) {
            try {
                this.buffer.close();
            } catch (IOException e) {
                Log.e("@ImageListManager", "关闭图片流失败", e);
            }
            this.buffer = null;
        }
    }


    /**
     * Both pending timeouts are cancelled first, so a stale one cannot fire against the cleared
     * state.
     */
    public void reset() {
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.removeCallbacks(this.nextTask);

        this.totalCount = 0;
        this.receivedCount = 0;

        this.imageMetas.clear();
        this.currentIndex = 0;
        this.loading = false;
        closeStream();

        byte[] packet = PacketCodec.pack((byte) 39);
        SocketManager.getInstance().sendData(packet, new ListResponseCallback(this, 0), 5);
    }

    public void requestImage(String fileName, int index) {
        // 请求体：4字节索引（大端）+ UTF-8 文件名
        int packetSize = 1 + 4 + fileName.getBytes(StandardCharsets.UTF_8).length;
        // Allocates packetSize - 1 bytes, the index plus the name only: "a.jpg" gives packetSize
        // 1+4+5=10 and a 9-byte body.
        ByteBuffer buffer = ByteBuffer.allocate(packetSize - 1);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(index);
        buffer.put(fileName.getBytes(StandardCharsets.UTF_8));
        byte[] body = buffer.array();

        byte[] packet = PacketCodec.pack((byte) 40, body);
        SocketManager.getInstance().sendData(packet, new DeleteImageCallback(this, fileName, 0), 5);
    }

    public void loadNextImage() {
        // Also reached for an empty list. It stops the download timeout and posts kind 1 to report
        // the list as loaded.
        if (this.currentIndex >= this.imageMetas.size()) {
            this.handler.removeCallbacks(this.nextTask);
            this.handler.post(new ImageListRunnable(this, 1));
            return;
        }

        ImageMeta imageMeta = this.imageMetas.get(this.currentIndex);
        this.currentFileName = imageMeta.fileName;
        this.buffer = new ByteArrayOutputStream();

        // Remove then re-post, so only one 10-second timeout is pending per image.
        this.handler.removeCallbacks(this.nextTask);
        this.handler.postDelayed(this.nextTask, 10000L);
        requestImage(imageMeta.fileName, 0);
    }

}
