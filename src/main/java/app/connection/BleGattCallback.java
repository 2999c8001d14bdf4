/*
 * Receives GATT events for one BleManager and applies them directly to that manager's public
 * fields. Connection events set or clear the connected flag. A disconnect or failure cleans up
 * through reset, while a successful connect posts three delayed ServiceDiscoveryTask runs.
 * onServicesDiscovered then resolves the service and both characteristics, enables notifications,
 * asks for a 512-byte MTU and marks the manager ready. Write acknowledgements advance the chunked
 * send state (sendBuffer, sendOffset, chunkSize, sending) that BleManager.sendNextChunk starts,
 * and incoming notifications are appended to receiveBuffer and handed to parsePacket. Results
 * reach the pending BleCallback only through tasks posted to the manager's main-thread handler.
 */
package app.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import app.util.FileUtils;
import app.tasks.MainThreadRunnable;

import com.evmero.epc.remote.R;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public final class BleGattCallback
extends BluetoothGattCallback {
    /**
     * Every callback below reads and writes this manager's fields in place; the callback object
     * keeps no state of its own.
     */
    public final BleManager manager;

    public BleGattCallback(BleManager bleManager) {
        this.manager = bleManager;
    }

    /**
     * Appends each notification to the manager's receiveBuffer and then lets parsePacket pull out
     * as many complete frames as it can, so a frame split over several notifications is rebuilt
     * here.
     */
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        // Null or empty notifications are ignored and leave the buffer untouched.
        if (data != null && data.length > 0) {
            Log.d("BleManager", "Received BLE notification: " + data.length + " bytes");
            try {
                Log.d("BleManager", "handleReceivedData: Received " + data.length + " bytes" + "," + FileUtils.bytesToHex(data));
                // The buffer is created lazily at 10240 bytes and big-endian, so parsePacket's
                // getShort and getInt read the high byte first; a null buffer means nothing is
                // pending.
                if (manager.receiveBuffer == null) {
                    manager.receiveBuffer = ByteBuffer.allocate(10240);
                    manager.receiveBuffer.order(ByteOrder.BIG_ENDIAN);
                }
                // Between calls the buffer is kept in write mode (limit equals capacity, position
                // marks the end of the stored bytes); a buffer left in read mode is compacted back
                // first.
                if (manager.receiveBuffer.limit() != manager.receiveBuffer.capacity()) {
                    manager.receiveBuffer.compact();
                }
                // Growth doubles the larger of the needed size and the current capacity, e.g.
                // capacity 10240, 10000 bytes stored and a 500-byte notification gives max(21000,
                // 20480) = 21000.
                if (manager.receiveBuffer.remaining() < data.length) {
                    int newCapacity = Math.max((manager.receiveBuffer.position() + data.length) * 2, manager.receiveBuffer.capacity() * 2);
                    Log.d("BleManager", "Expanding receive buffer to " + newCapacity + " bytes");
                    // The stored bytes are flipped out and copied into the new buffer, which is
                    // set big-endian again because a fresh ByteBuffer is not tied to the old one's
                    // order.
                    manager.receiveBuffer.flip();
                    byte[] remaining = new byte[manager.receiveBuffer.remaining()];
                    manager.receiveBuffer.get(remaining);
                    manager.receiveBuffer = ByteBuffer.allocate(newCapacity);
                    manager.receiveBuffer.order(ByteOrder.BIG_ENDIAN);
                    manager.receiveBuffer.put(remaining);
                }
                manager.receiveBuffer.put(data);
                int parsedCount = 0;
                // At most 10 frames are parsed per notification; if 12 complete frames are
                // buffered, 2 stay in receiveBuffer until the next notification triggers another
                // pass.
                do {
                    if (parsedCount >= 10 || !manager.parsePacket()) break;
                    ++parsedCount;
                } while (true);
                if (parsedCount > 0) {
                    Log.d("BleManager", "Successfully parsed " + parsedCount + " packet(s)");
                }
            }
            catch (Exception e) {
                Log.e("BleManager", "Error handling received data: " + e.getMessage(), e);
                // Any failure discards everything buffered, so the next notification starts again
                // from an empty 10240-byte buffer.
                manager.receiveBuffer = null;
            }
        }
    }

    /**
     * Runs once per acknowledged chunk. A chunk counts as delivered only here, after the write
     * completes, which is what paces sendNextChunk.
     */
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.d("BleManager", "onCharacteristicWrite: status=" + status + ", offset=" + this.manager.sendOffset + ", total=" + (this.manager.sendBuffer != null ? this.manager.sendBuffer.length : 0));
        // Status 0 is BluetoothGatt.GATT_SUCCESS.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (this.manager.sendBuffer != null) {
                BleManager bleManager = this.manager;
                // The offset advances by the size of the chunk that was just acknowledged, e.g. a
                // 50-byte buffer with 20-byte chunks moves 0, 20, 40, 50. chunkSize is zeroed so a
                // stray second acknowledgement adds nothing.
                bleManager.sendOffset += bleManager.chunkSize;
                this.manager.chunkSize = 0;
                Log.d("BleManager", "Chunk sent successfully, new offset: " + this.manager.sendOffset + "/" + this.manager.sendBuffer.length);
                // With the whole buffer delivered, the send state is released before
                // processSendQueue so that it takes the next queued payload instead of returning
                // early.
                if (this.manager.sendOffset >= this.manager.sendBuffer.length) {
                    Log.d("BleManager", "Current data packet sent completely");
                    this.manager.sendBuffer = null;
                    this.manager.sendOffset = 0;
                    this.manager.sending = false;
                    this.manager.processSendQueue();
                } else {
                    // Bytes remain, so a CallbackTask with code 1 is posted to the main handler 10
                    // ms later instead of writing again from inside this callback.
                    this.manager.handler.postDelayed(new CallbackTask(this.manager, 1), 10L);
                }
            } else {
                // An acknowledgement with no active buffer only releases the sending flag and lets
                // the queue continue.
                this.manager.sending = false;
                this.manager.processSendQueue();
            }
        } else {
            Log.e("BleManager", "Characteristic write failed: status=" + status);
            // A failed write drops the current payload and every queued one and records a
            // localized message. processSendQueue then finds the queue empty, so hasError stays
            // set.
            this.manager.hasError = true;
            this.manager.errorMessage = this.manager.getLocalizedString(R.string.ble_error_characteristic_write_failed, status);
            this.manager.sending = false;
            this.manager.sendBuffer = null;
            this.manager.sendOffset = 0;
            this.manager.chunkSize = 0;
            this.manager.sendQueue.clear();
            this.manager.processSendQueue();
        }
    }

    /**
     * Reacts only to a successful connect, a disconnect, or any non-zero status; other newState
     * values with status 0 fall through and change nothing.
     */
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.d("BleManager", "onConnectionStateChange: status=" + status + ", newState=" + newState);
        Handler handler = manager.handler;
        String errMsg = null;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // newState 2 is BluetoothProfile.STATE_CONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("BleManager", "GATT connected successfully, refreshing cache and discovering services");
                this.manager.connected = true;
                try {
                    // refresh is looked up by reflection and invoked on the manager's stored gatt.
                    // Any failure, including the method being absent, is only logged and the
                    // connection continues.
                    Method refreshMethod = BluetoothGatt.class.getMethod("refresh", new Class[0]);
                    boolean success = (Boolean)refreshMethod.invoke(this.manager.gatt, new Object[0]);
                    Log.d("BleManager", "GATT cache refreshed: " + success);
                }
                catch (Exception e) {
                    Log.w("BleManager", "Failed to refresh GATT cache (normal on some devices): " + e.getMessage());
                }
                // Three ServiceDiscoveryTask runs with indices 0, 1 and 2 are queued on the main
                // handler at 1, 2 and 3 seconds after connecting.
                handler.postDelayed(new ServiceDiscoveryTask(this, 0), 1000L);
                handler.postDelayed(new ServiceDiscoveryTask(this, 1), 2000L);
                handler.postDelayed(new ServiceDiscoveryTask(this, 2), 3000L);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w("BleManager", "GATT disconnected");
                this.manager.connected = false;
                this.manager.ready = false;
                // reset closes the GATT client and clears characteristics, queues and buffers.
                // connected and ready are cleared just above because reset does not touch them.
                this.manager.reset();
                // CallbackTask with code 0 is posted after the cleanup, so it runs on the main
                // thread against the reset state.
                handler.post(new CallbackTask(this.manager, 0));
            }
        } else {
            // Each known status maps to a resource whose suffix is the status in hex, e.g. 10
            // gives ble_gatt_status_0a and 133 gives ble_gatt_status_85.
            switch (status) {
                case 1: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_01);
                    break;
                }
                case 2: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_02);
                    break;
                }
                case 3: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_03);
                    break;
                }
                case 4: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_04);
                    break;
                }
                case 5: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_05);
                    break;
                }
                case 6: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_06);
                    break;
                }
                case 7: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_07);
                    break;
                }
                case 8: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_08);
                    break;
                }
                case 9: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_09);
                    break;
                }
                case 10: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_0a);
                    break;
                }
                case 11: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_0b);
                    break;
                }
                case 12: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_0c);
                    break;
                }
                case 13: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_0d);
                    break;
                }
                case 14: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_0e);
                    break;
                }
                case 15: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_0f);
                    break;
                }
                case 16: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_10);
                    break;
                }
                case 17: {
                    errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_11);
                    break;
                }
                default: {
                    switch (status) {
                        case 133: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_85);
                            break;
                        }
                        case 134: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_86);
                            break;
                        }
                        case 135: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_87);
                            break;
                        }
                        case 136: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_88);
                            break;
                        }
                        case 137: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_89);
                            break;
                        }
                        case 138: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_8a);
                            break;
                        }
                        case 139: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_8b);
                            break;
                        }
                        case 140: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_8c);
                            break;
                        }
                        case 141: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_8d);
                            break;
                        }
                        case 142: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_8e);
                            break;
                        }
                        case 143: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_8f);
                            break;
                        }
                        case 144: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_90);
                            break;
                        }
                        case 145: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_91);
                            break;
                        }
                        case 146: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_92);
                            break;
                        }
                        case 147: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_93);
                            break;
                        }
                        case 148: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_94);
                            break;
                        }
                        case 149: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_95);
                            break;
                        }
                        case 150: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_96);
                            break;
                        }
                        case 151: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_97);
                            break;
                        }
                        case 152: {
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_98);
                            break;
                        }
                        default: {
                            // Any other status is formatted into the unknown-status text as
                            // lowercase hex, e.g. 200 becomes "c8".
                            errMsg = this.manager.getLocalizedString(R.string.ble_gatt_status_unknown, Integer.toHexString(status));
                        }
                    }
                }
            }
            // The message is only logged here. The cleanup and the posted CallbackTask are the
            // same as for an ordinary disconnect.
            Log.e("BleManager", "GATT connection failed: status=" + status + " (" + errMsg + ")");
            this.manager.connected = false;
            this.manager.ready = false;
            this.manager.reset();
            handler.post(new CallbackTask(this.manager, 0));
        }
    }

    /**
     * The descriptor result is logged only. ready has already been set in onServicesDiscovered,
     * and a failure here does not change it.
     */
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.d("BleManager", "onDescriptorWrite: status=" + status + ", UUID=" + descriptor.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("BleManager", "Notification descriptor write successful");
        } else {
            Log.e("BleManager", "Descriptor write failed: status=" + status);
        }
    }

    /**
     * A successful MTU replaces mtuSize, which sendNextChunk reduces by 3 per chunk, e.g. 512
     * gives 509-byte chunks. On failure the previous size, 23 by default, stays in use.
     */
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.manager.mtuSize = mtu;
            Log.d("BleManager", "MTU changed to: " + mtu + " (usable: " + (mtu - 3) + " bytes)");
        } else {
            Log.w("BleManager", "MTU negotiation failed: status=" + status);
        }
    }

    /**
     * Resolves the service and the write and notify characteristics in that order and stops at the
     * first one missing. The pending callback is taken and cleared before its ReportTask is
     * posted, so it is reported at most once; each failure stage passes its own code, 2 to 5.
     */
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service;
        Handler mainHandler = manager.handler;
        super.onServicesDiscovered(gatt, status);
        Log.d("BleManager", "onServicesDiscovered: status=" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            Log.d("BleManager", "Found " + services.size() + " services");
            service = gatt.getService(BleManager.SERVICE_UUID);
            if (service == null) {
                // If the direct lookup fails, the discovered services are compared by lowercase
                // UUID string and the first match is used.
                String targetUuidStr = BleManager.SERVICE_UUID.toString().toLowerCase();
                for (BluetoothGattService s : services) {
                    if (!s.getUuid().toString().toLowerCase().equals(targetUuidStr)) continue;
                    service = s;
                    Log.d("BleManager", "Found service by string matching: " + s.getUuid());
                    break;
                }
            }
            if (service == null) {
                String errMsg = this.manager.getLocalizedString(R.string.ble_error_service_not_found, BleManager.SERVICE_UUID);
                Log.e("BleManager", errMsg);
                BleCallback callback = this.manager.pendingCallback;
                if (callback != null) {
                    this.manager.pendingCallback = null;
                    mainHandler.post(new ReportTask(callback, errMsg, 2));
                }
            } else {
                this.manager.writeCharacteristic = service.getCharacteristic(BleManager.WRITE_CHAR_UUID);
                if (this.manager.writeCharacteristic == null) {
                    String errMsg = this.manager.getLocalizedString(R.string.ble_error_write_char_not_found, BleManager.WRITE_CHAR_UUID);
                    Log.e("BleManager", errMsg);
                    BleCallback callback = this.manager.pendingCallback;
                    if (callback != null) {
                        this.manager.pendingCallback = null;
                        mainHandler.post(new ReportTask(callback, errMsg, 3));
                    }
                } else {
                    this.manager.notifyCharacteristic = service.getCharacteristic(BleManager.NOTIFY_CHAR_UUID);
                    if (this.manager.notifyCharacteristic == null) {
                        String errMsg = this.manager.getLocalizedString(R.string.ble_error_notify_char_not_found, BleManager.NOTIFY_CHAR_UUID);
                        Log.e("BleManager", errMsg);
                        BleCallback callback = this.manager.pendingCallback;
                        if (callback != null) {
                            this.manager.pendingCallback = null;
                            mainHandler.post(new ReportTask(callback, errMsg, 4));
                        }
                    } else {
                        // Notifications are enabled locally and then by writing the descriptor
                        // with ENABLE_NOTIFICATION_VALUE. A missing descriptor is only logged, and
                        // setup continues.
                        boolean notifyResult = gatt.setCharacteristicNotification(this.manager.notifyCharacteristic, true);
                        Log.d("BleManager", "setCharacteristicNotification returned: " + notifyResult);
                        BluetoothGattDescriptor notifyDescriptor = this.manager.notifyCharacteristic.getDescriptor(BleManager.DESCRIPTOR_UUID);
                        if (notifyDescriptor != null) {
                            notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean writeResult = gatt.writeDescriptor(notifyDescriptor);
                            Log.d("BleManager", "writeDescriptor returned: " + writeResult);
                        } else {
                            Log.w("BleManager", "Notification descriptor not found");
                        }
                        // requestMtu is issued right after the descriptor write. Its result
                        // arrives later in onMtuChanged.
                        boolean mtuResult = gatt.requestMtu(512);
                        Log.d("BleManager", "requestMtu(512) returned: " + mtuResult);
                        // ready is set without waiting for the descriptor or MTU results, so
                        // chunks sent before onMtuChanged still use the earlier mtuSize.
                        this.manager.ready = true;
                        Log.d("BleManager", "========== BLE GATT connection established ==========");
                        BleCallback callback = this.manager.pendingCallback;
                        if (callback != null) {
                            this.manager.pendingCallback = null;
                            // On success the callback is wrapped in a MainThreadRunnable with
                            // argument 12 and posted to the main handler.
                            mainHandler.post(new MainThreadRunnable(12, callback));
                        }
                    }
                }
            }
        } else {
            String errMsg = this.manager.getLocalizedString(R.string.ble_error_service_discovery_failed, status);
            Log.e("BleManager", errMsg);
            BleCallback callback = this.manager.pendingCallback;
            if (callback != null) {
                this.manager.pendingCallback = null;
                mainHandler.post(new ReportTask(callback, errMsg, 5));
            }
        }
    }
}
