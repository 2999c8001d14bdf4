/*
 * Holds the state of one BLE GATT link in public fields that BleGattCallback updates directly, and
 * runs its callbacks through a main-looper Handler. connect opens the link, and the GATT callback
 * later fills in the characteristics and sets ready. Outgoing payloads wait in sendQueue.
 * processSendQueue moves one into sendBuffer, sendNextChunk writes one MTU-sized slice, and each
 * write acknowledgement advances sendOffset until the buffer is done. Incoming bytes gather in
 * receiveBuffer, and parsePacket extracts framed packets and posts their payloads for
 * dataListener.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import app.tasks.ActionRunnable;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.WifiConfigBleCallback;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manages the BLE GATT connection, chunked writes and parsing of received packets.
 */
public final class BleManager {
    private static final String TAG = "BleManager";

    /**
     * onServicesDiscovered looks these up. The service is also matched by lowercase string when
     * the direct lookup fails.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public Context context;
    public BluetoothDevice device = null;
    public BluetoothGatt gatt = null;
    public BluetoothGattCharacteristic writeCharacteristic = null;
    public BluetoothGattCharacteristic notifyCharacteristic = null;
    public BleCallback pendingCallback = null;
    public boolean connected = false;
    public boolean ready = false;
    public boolean autoReconnect = false;
    /**
     * Every ReportTask, CallbackTask and DataReceiveTask is posted here, so they all run on the
     * main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 23 is the default ATT MTU. Until onMtuChanged reports a larger value, chunks carry 23 - 3 =
     * 20 bytes.
     */
    public int mtuSize = 23;

    public byte[] sendBuffer = null;
    public int sendOffset = 0;
    /**
     * Size of the write currently in flight, recorded before the write so onCharacteristicWrite
     * can add it to sendOffset once it is acknowledged.
     */
    public int chunkSize = 0;
    /**
     * Set by a failed write or by a missing link. Cleared when a new payload starts and by reset.
     */
    public boolean hasError = false;
    public String errorMessage = null;

    /**
     * Pending payloads. processSendQueue polls them one at a time and only while sending is false.
     */
    public final ConcurrentLinkedQueue<byte[]> sendQueue = new ConcurrentLinkedQueue<>();
    public boolean sending = false;

    /**
     * Kept in write mode between notifications; null means nothing is buffered.
     */
    public ByteBuffer receiveBuffer = null;

    public WifiConfigBleCallback dataListener = null;

    public final BleGattCallback gattCallback = new BleGattCallback(this);

    public PowerManager.WakeLock wakeLock;

    public BleManager() {
    }

    /**
     * A null device returns without any callback. context must be non-null because its application
     * context is taken at once. Any earlier GATT client is closed first, so at most one is held.
     */
    public final void connect(BluetoothDevice device, Context context, BleCallback callback) {
        if (device == null) {
            return;
        }

        this.context = context.getApplicationContext();

        this.device = device;
        Log.d(TAG, "========== Starting BLE GATT connection ==========");
        Log.d(TAG, "Device address: " + device.getAddress());
        String deviceName = device.getName();
        Log.d(TAG, "Device name: " + (deviceName != null ? deviceName : "Unknown"));
        int deviceType = device.getType();

        // Only LE, dual-mode and classic types pass. Any other value, such as DEVICE_TYPE_UNKNOWN,
        // is reported through a ReportTask with code 0.
        if (deviceType != BluetoothDevice.DEVICE_TYPE_LE && 
            deviceType != BluetoothDevice.DEVICE_TYPE_DUAL && 
            deviceType != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            String errorMsg = getLocalizedString(R.string.ble_error_device_not_support_ble, Integer.valueOf(deviceType));
            Log.e(TAG, errorMsg);
            handler.post(new ReportTask(callback, errorMsg, 0));
            return;
        }

        if (this.gatt != null) {
            try {
                this.gatt.close();
            } catch (Exception ex) {
                Log.w(TAG, "Error closing old GATT connection: " + ex.getMessage());
            }
            this.gatt = null;
        }

        this.pendingCallback = null;

        if (this.context != null) {
            try {
                PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null && this.wakeLock == null) {
                    // Type 1 is PARTIAL_WAKE_LOCK. It is created only once and reused. With
                    // reference counting off, a single release undoes any number of acquires.
                    this.wakeLock = powerManager.newWakeLock(1, "BleManager::WakeLock");
                    this.wakeLock.setReferenceCounted(false);
                }
                Log.d(TAG, "WakeLock initialized: " + (this.wakeLock != null));
            } catch (Exception ex) {
                Log.w(TAG, "Failed to initialize WakeLock: " + ex.getMessage());
            }
        }

        // The callback is stored before connectGatt, so onServicesDiscovered can find and report
        // it.
        this.pendingCallback = callback;
        try {
            if (this.context == null) {
                throw new Exception(getLocalizedString(R.string.ble_error_context_required));
            }
            
            try {
                // autoConnect is false, so this is a direct connection attempt on the LE
                // transport. If that overload throws, the call without a transport argument is
                // tried.
                this.gatt = device.connectGatt(this.context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                Log.d(TAG, "GATT connection initiated with TRANSPORT_LE");
            } catch (Exception ex) {
                Log.w(TAG, "TRANSPORT_LE failed, fallback to default transport: " + ex.getMessage());
                this.gatt = device.connectGatt(this.context, false, this.gattCallback);
            }
            if (this.gatt == null) {
                throw new Exception(getLocalizedString(R.string.ble_error_gatt_create_failed));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to initiate GATT connection: " + ex.getMessage(), ex);
            String errorMsg = getLocalizedString(R.string.ble_error_connection_failed, ex.getMessage());
            // Any failure to start the connection is reported through a ReportTask with code 1.
            handler.post(new ReportTask(callback, errorMsg, 1));
        }
    }

    /**
     * If the link is not ready, an ActionRunnable with code 7 is posted and nothing is sent.
     * Otherwise up to 32 bytes are logged as hex, e.g. a 40-byte payload logs 32 bytes and "...".
     * The send then continues on a new thread running a ConnectionRunnable built from the data and
     * callback.
     */
    public final void sendData(byte[] data, BleCallback callback) {
        if (!isReady()) {
            ActionRunnable task = new ActionRunnable(this, 7, callback);
            handler.post(task);
            return;
        }

        if (data != null && data.length > 0) {
            StringBuilder hexString = new StringBuilder();
            int maxBytesToLog = Math.min(data.length, 32);
            for (int i = 0; i < maxBytesToLog; i++) {
                hexString.append(String.format("%02X ", data[i] & 0xFF));
            }
            if (data.length > 32) {
                hexString.append("...");
            }
            Log.d(TAG, "sendData: Data to send (first " + maxBytesToLog + " bytes): " + hexString.toString());
        }

        new Thread(new ConnectionRunnable(this, data, callback, 5)).start();
    }

    public final boolean isReady() {
        // All three must hold: connected comes from onConnectionStateChange, while ready and
        // writeCharacteristic come from onServicesDiscovered.
        return this.connected && this.ready && this.writeCharacteristic != null;
    }

    public final void setDataReceiveListener(WifiConfigBleCallback listener) {
        Log.d(TAG, "setDataReceiveListener: " + (listener != null ? WifiConfigBleCallback.class.getSimpleName() : "null") + 
              " (previous: " + (this.dataListener != null ? this.dataListener.getClass().getSimpleName() : "null") + ")");
        // DataReceiveTask is posted only while a listener is set. Frames parsed with no listener
        // are dropped.
        this.dataListener = listener;
    }

    /**
     * Called after each completed payload, after a failure and from sendNextChunk. The sending
     * flag makes repeated calls return while a payload is in progress.
     */
    public final void processSendQueue() {
            if (this.sending) {
                Log.d(TAG, "Already sending, waiting for completion");
                return;
            }
            
            // Without a usable link the whole queue is dropped and an error recorded. hasError is
            // only set if something was actually queued.
            if (!this.ready || this.writeCharacteristic == null) {
                Log.e(TAG, "GATT not ready, cannot process send queue");
                if (!this.sendQueue.isEmpty()) {
                    this.hasError = true;
                    this.errorMessage = getLocalizedString(R.string.ble_error_gatt_not_ready);
                    this.sendQueue.clear();
                }
                this.sending = false;
                return;
            }
            
            // A partly sent buffer is resumed before anything new is taken from the queue.
            if (this.sendBuffer != null && this.sendOffset < this.sendBuffer.length) {
                sendNextChunk();
                return;
            }
            
            byte[] nextData = this.sendQueue.poll();
            if (nextData == null) {
                Log.d(TAG, "Send queue empty");
                this.sending = false;
                return;
            }
            
            Log.d(TAG, "Starting to send new data, size: " + nextData.length);
            // sending is set before the first chunk, so processSendQueue calls from the write
            // callbacks wait for this payload.
            this.sending = true;
            this.sendBuffer = nextData;
            this.sendOffset = 0;
            this.chunkSize = 0;
            this.hasError = false;
            this.errorMessage = null;
            sendNextChunk();
    }

    /**
     * Leaves connected, ready, pendingCallback, dataListener, device and mtuSize as they are, so
     * callers clear connected and ready themselves.
     */
    public final void reset() {
        if (this.gatt != null) {
            try {
                this.gatt.close();
            } catch (Exception ex) {
                Log.w(TAG, "Error closing GATT: " + ex.getMessage());
            }
            this.gatt = null;
        }
        
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.sendQueue.clear();
        this.sending = false;
        this.sendBuffer = null;
        this.sendOffset = 0;
        this.chunkSize = 0;
        this.hasError = false;
        this.errorMessage = null;
        this.receiveBuffer = null;
    }

    /**
     * Never returns null. A null context gives "Operation failed", and a failed lookup gives
     * "Unknown error". With no arguments the plain resource text is used without formatting.
     */
    public final String getLocalizedString(int resourceId, Object... formatArgs) {
        if (this.context == null) {
            Log.w(TAG, "Context is null, return fallback error message");
            return "Operation failed";
        }
        try {
            return formatArgs.length == 0 ? this.context.getString(resourceId) : this.context.getString(resourceId, formatArgs);
        } catch (Exception ex) {
            Log.w(TAG, "Get string resource failed: " + ex.getMessage());
            return "Unknown error";
        }
    }

    /**
     * A frame is AA 55, a byte equal to 1, a command byte, a 4-byte length, the payload, 2 more
     * bytes and 0x55, which is length + 11 bytes, e.g. a 4-byte payload makes a 15-byte frame.
     * Returns true when at least 11 bytes remain for another try, and false when more data is
     * needed. Every path that reaches the buffer leaves it compacted in write mode.
     */
    public final boolean parsePacket() {
        if (this.receiveBuffer == null) {
            return false;
        }
        
        // A buffer in write mode is flipped so the stored bytes can be read from the start.
        if (this.receiveBuffer.limit() == this.receiveBuffer.capacity()) {
            this.receiveBuffer.flip();
        }
        
        if (this.receiveBuffer.remaining() < 11) {
            this.receiveBuffer.compact();
            return false;
        }
        
        int startPos = this.receiveBuffer.position();
        
        try {
            short header = this.receiveBuffer.getShort();
            // Because the buffer is big-endian, the short 0xaa55 matches the bytes AA then 55.
            if (header != (short) 0xaa55) {
                // On a bad header the parser skips exactly one byte and compacts, so it can find
                // the next AA 55 even inside garbage.
                this.receiveBuffer.position(startPos + 1);
                this.receiveBuffer.compact();
                if (this.receiveBuffer.position() < 11) {
                    return false;
                }
                return true;
            }
            
            byte reserved = this.receiveBuffer.get();
            if (reserved != 1) {
                this.receiveBuffer.position(startPos + 1);
                this.receiveBuffer.compact();
                if (this.receiveBuffer.position() < 11) {
                    return false;
                }
                return true;
            }
            
            byte command = this.receiveBuffer.get();
            int dataLength = this.receiveBuffer.getInt();
            
            // Lengths below 0 or above 10 MiB are treated as a bad frame and skipped by one byte,
            // like a bad header.
            if (dataLength < 0 || dataLength > 10 * 1024 * 1024) {
                this.receiveBuffer.position(startPos + 1);
                this.receiveBuffer.compact();
                if (this.receiveBuffer.position() < 11) {
                    return false;
                }
                return true;
            }
            
            // The rest of the frame needs the payload plus 3 bytes. If they have not all arrived,
            // the position is rewound to the frame start so the partial frame is kept for the next
            // notification.
            if (this.receiveBuffer.remaining() < dataLength + 3) {
                this.receiveBuffer.position(startPos);
                this.receiveBuffer.compact();
                return false;
            }
            
            byte[] packetData = new byte[dataLength];
            if (dataLength > 0) {
                this.receiveBuffer.get(packetData);
            }
            
            short checksum = this.receiveBuffer.getShort();
            byte endFlag = this.receiveBuffer.get();
            
            if (endFlag != 0x55) {
                this.receiveBuffer.position(startPos + 1);
                this.receiveBuffer.compact();
                if (this.receiveBuffer.position() < 11) {
                    return false;
                }
                return true;
            }
            
            // The whole frame, including the already-read header, is read again so
            // PacketCodec.isValid receives all dataLength + 11 bytes.
            this.receiveBuffer.position(startPos);
            byte[] completePacket = new byte[dataLength + 11];
            this.receiveBuffer.get(completePacket);
            
            // A false result from PacketCodec.isValid is handled like a bad header: one byte is
            // skipped and the scan goes on.
            if (!PacketCodec.isValid(completePacket)) {
                Log.e(TAG, "Checksum verification failed for command: 0x" + String.format("%02X", command));
                this.receiveBuffer.position(startPos + 1);
                this.receiveBuffer.compact();
                if (this.receiveBuffer.position() < 11) {
                    return false;
                }
                return true;
            }
    
            // Compacting here discards the consumed frame and leaves any following bytes at the
            // front.
            this.receiveBuffer.compact();

            Log.d(TAG, "Received BLE packet: command=0x" + String.format("%02X", command) + ", length=" + dataLength);

            if (this.dataListener != null) {
                handler.post(new DataReceiveTask(this, packetData, command, 0));
            }
            
            if (this.receiveBuffer.position() < 11) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing BLE packet: " + e.getMessage(), e);
            // Compacts from wherever reading stopped, so the bytes read in this attempt are
            // dropped.
            this.receiveBuffer.compact();
            return false;
        }
    }

    /**
     * Writes one slice of sendBuffer starting at sendOffset. It does not advance the offset
     * itself; onCharacteristicWrite does that after the acknowledgement.
     */
    public final void sendNextChunk() {
        // If the link is gone, the current payload is abandoned. processSendQueue then also drops
        // the queue because the link is not ready.
        if (this.gatt == null || this.writeCharacteristic == null || !this.ready) {
            Log.e(TAG, "GATT not ready, cannot send chunk");
            this.hasError = true;
            this.errorMessage = getLocalizedString(R.string.ble_error_gatt_not_ready);
            this.sending = false;
            this.sendBuffer = null;
            this.sendOffset = 0;
            processSendQueue();
            return;
        }
        if (this.sendBuffer == null || this.sendOffset >= this.sendBuffer.length) {
            Log.w(TAG, "No data to send or already complete");
            this.sending = false;
            processSendQueue();
            return;
        }
        int remaining = this.sendBuffer.length - this.sendOffset;
        int maxPayload = this.mtuSize - 3;
        // The slice is the smaller of the MTU payload and what remains, e.g. with mtuSize 23 a
        // 50-byte buffer goes out as 20, 20 and 10 bytes.
        int currentChunkSize = Math.min(maxPayload, remaining);
        byte[] chunk = new byte[currentChunkSize];
        System.arraycopy(this.sendBuffer, this.sendOffset, chunk, 0, currentChunkSize);

        StringBuilder hexString = new StringBuilder();
        int maxBytesToLog = Math.min(currentChunkSize, 16);
        for (int i = 0; i < maxBytesToLog; i++) {
            hexString.append(String.format("%02X ", chunk[i] & 0xFF));
        }
        if (currentChunkSize > 16) {
            hexString.append("...");
        }
        Log.d(TAG, "Sending BLE chunk: offset=" + this.sendOffset + ", size=" + currentChunkSize + ", data: " + hexString.toString());

        this.chunkSize = currentChunkSize;

        this.writeCharacteristic.setValue(chunk);

        // WRITE_TYPE_DEFAULT is a write with response, so onCharacteristicWrite is called for
        // each chunk.
        this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        boolean writeResult = this.gatt.writeCharacteristic(this.writeCharacteristic);
        // A false result means the stack is busy with another GATT operation, so the same chunk is
        // tried again 10 ms later; sendOffset and chunkSize keep their values.
        if (!writeResult) {
            Log.e(TAG, "writeCharacteristic returned false, retrying");
            this.handler.postDelayed(new CallbackTask(this, 1), 10L);
        } else {
            Log.d(TAG, "writeCharacteristic initiated successfully");
        }
    }
}
