/*
 * Holds an image payload with its name, its callbacks and the cursor state for sending it in
 * 10240-byte chunks.
 */
package app.connection;

import com.evmero.epc.remote.ui.DisplayImageResultCallback;

public final class ImageChunks {
    public final String name;
    public final byte[] data;
    public final int size;
    public final int chunkCount;
    public final SendResultCallback callback;
    public final DisplayImageResultCallback listener;
    /**
     * chunkIndex and offset are the only mutable fields and start at zero.
     */
    public int chunkIndex = 0;
    public int offset = 0;

    public ImageChunks(String name, byte[] data, SendResultCallback callback, DisplayImageResultCallback listener) {
        this.name = name;
        this.data = data;
        this.callback = callback;
        this.listener = listener;
        this.size = data.length;
        // Rounds up so a partial tail counts as a chunk: 25000 bytes gives 25000 / 10240 = 2.44,
        // hence 3 chunks; an empty array gives 0.
        this.chunkCount = (int) Math.ceil((double) data.length / 10240);
    }
}
