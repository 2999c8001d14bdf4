/*
 * Runs one of three jobs for a SocketManager, chosen by mode: 0 is the TCP receive loop, 1 is a
 * guarded reconnect attempt, and any other value tells the data listener the connection was lost.
 * The receive loop parses big-endian frames from the manager's input stream: header, version,
 * command, 4-byte length, payload, checksum and tail. It rebuilds each frame into one array for
 * PacketCodec.isValid and posts accepted non-heartbeat payloads to the manager's main handler. It
 * shares the manager's connected flag, socket and streams with other threads, so clearing the flag
 * or closing the socket ends the loop.
 */
package app.connection;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SocketWorker implements Runnable {
    private static final String TAG = "SocketManager";

    /**
     * Selects the branch in run(); ConnectTask starts mode 0 on its own new thread.
     */
    public final int mode;
    public final SocketManager manager;

    public SocketWorker(SocketManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Same AtomicBoolean object as manager.connected, so another thread clearing it
                // stops this loop at the next check.
                AtomicBoolean atomicBoolean = manager.connected;
                try {
                    DataInputStream dataInputStream = new DataInputStream(manager.inputStream);
                    Log.d(TAG, "TCP receive thread started");
                    // Each pass reads one frame. With the 3000 ms read timeout ConnectTask sets, a
                    // silent stream throws SocketTimeoutException from the header read, and the
                    // inner catch hands it to handleIoError before looping again. The rest of a
                    // frame is read without a timeout, so a slow payload is not cut in two; a
                    // stalled one ends when the heartbeat or a disconnect closes the socket.
                    while (atomicBoolean.get() && manager.inputStream != null) {
                        Socket socket = manager.socket;
                        if (socket == null || socket.isClosed()) {
                            break;
                        }

                        try {
                            if (!manager.socket.isClosed() && manager.socket.isConnected()) {
                                // readShort is big-endian and signed, hence the (short) cast on
                                // 0xAA55 in the comparison below.
                                manager.socket.setSoTimeout(3000);
                                short magic = dataInputStream.readShort();
                                manager.socket.setSoTimeout(0);

                                // Frame layout: header(2) version(1) command(1) length(4) data checksum(2) tail(1)
                                if (magic != (short) 0xAA55) {
                                    // Only these two bytes are consumed, so the next pass reads
                                    // the following two as a fresh header.
                                    Log.e(TAG, "Invalid frame header: " + String.format("0x%04X", magic));
                                } else {
                                    byte version = dataInputStream.readByte();

                                    if (version != 1) {
                                        Log.e(TAG, "Unsupported protocol version: " + version);
                                    } else {
                                        byte commandId = dataInputStream.readByte();
                                        int dataLength = dataInputStream.readInt();

                                        // Accepts 0 to 10485760 bytes; for a length outside that
                                        // range nothing more of this frame is read.
                                        if (dataLength >= 0 && dataLength <= 10 * 1024 * 1024) {
                                            byte[] data = new byte[dataLength];
                                            if (dataLength > 0) {
                                                // Payloads over 1048576 bytes are read in 8192-byte
                                                // steps so a cleared connected flag or a closed
                                                // socket can stop the read midway; smaller ones use
                                                // readFully.
                                                if (dataLength > 1024 * 1024) {
                                                    int totalRead = 0;
                                                    while (totalRead < dataLength && atomicBoolean.get()) {
                                                        if (manager.socket.isClosed()) {
                                                            break;
                                                        }
                                                        // read may return fewer bytes than asked, so
                                                        // totalRead advances by the real count; for 2000000
                                                        // bytes, 244 full steps reach 1998848 and the last
                                                        // asks min(8192, 1152) = 1152.
                                                        int toRead = Math.min(8192, dataLength - totalRead);
                                                        int read = manager.inputStream.read(data, totalRead, toRead);
                                                        if (read == -1) {
                                                            throw new EOFException("Unexpected end of stream");
                                                        }
                                                        totalRead += read;
                                                    }
                                                    // Reached when the loop stopped early on the flag or
                                                    // a closed socket; the IOException goes to the inner
                                                    // catch.
                                                    if (totalRead != dataLength) {
                                                        Log.e(TAG, "Incomplete data read: expected " + dataLength + ", got " + totalRead);
                                                        throw new IOException("Incomplete data read");
                                                    }
                                                } else {
                                                    dataInputStream.readFully(data);
                                                }
                                            }

                                            short checksum = dataInputStream.readShort();
                                            byte tail = dataInputStream.readByte();

                                            if (tail != 0x55) {
                                                Log.e(TAG, "Invalid frame tail: " + String.format("0x%02X", tail));
                                            } else {
                                                // 11 fixed bytes plus the payload (2+1+1+4 before
                                                // it, 2+1 after), so a 5-byte payload gives a
                                                // 16-byte array.
                                                ByteBuffer buffer = ByteBuffer.allocate(11 + dataLength);
                                                buffer.order(ByteOrder.BIG_ENDIAN);
                                                buffer.putShort(magic);
                                                buffer.put(version);
                                                buffer.put(commandId);
                                                buffer.putInt(dataLength);
                                                if (dataLength > 0) {
                                                    buffer.put(data);
                                                }
                                                buffer.putShort(checksum);
                                                buffer.put(tail);

                                                // The whole rebuilt frame, header through tail, is
                                                // passed to PacketCodec.isValid; a false result
                                                // drops the frame.
                                                if (!PacketCodec.isValid(buffer.array())) {
                                                    Log.e(TAG, "Checksum verification failed");
                                                } else {
                                                    // Every frame that gets this far refreshes the
                                                    // keepalive timestamp, not only heartbeat responses.
                                                    manager.lastHeartbeatTime = System.currentTimeMillis();
                                                    // 0x30 is the heartbeat response command
                                                    if (commandId == 0x30) {
                                                        Log.d(TAG, "Received heartbeat response, keepalive timestamp updated");
                                                    } else {
                                                        Log.d(TAG, "Received TCP packet: command=0x" + String.format("%02X", commandId) + ", length=" + dataLength);
                                                        // Delivery runs on the main handler's thread, where
                                                        // DataReceiveTask looks up the listener, so a reply
                                                        // that arrives while an activity is still starting
                                                        // reaches it once it has registered in onResume.
                                                        manager.mainHandler.post(new DataReceiveTask(this.manager, data, commandId, 1));
                                                    }
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "Invalid data length: " + dataLength);
                                        }
                                    }
                                }
                            } else {
                                Log.w(TAG, "Socket closed, stopping receive thread");
                                break;
                            }
                        } catch (Exception e) {
                            // Per-frame failures, including timeouts and EOF, go to the manager,
                            // and the loop goes on while the flag and socket allow.
                            manager.handleIoError(e);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Fatal error in TCP receive thread", e);
                    // Clears and reports only if the flag is still set, so a disconnect another
                    // thread already marked is not started again here.
                    if (atomicBoolean.get()) {
                        atomicBoolean.set(false);
                        manager.handleDisconnect();
                    }
                } finally {
                    Log.d(TAG, "TCP receive thread exiting");
                    // Covers loop exits where the flag is still set but the socket is null or
                    // closed; with an open socket the flag is left as it is.
                    if (atomicBoolean.get()) {
                        Socket socket = manager.socket;
                        if (socket == null || socket.isClosed()) {
                            atomicBoolean.set(false);
                            manager.handleDisconnect();
                        }
                    }
                }
            } break;

            case 1: {
                // Reconnects only while all three conditions hold; otherwise the reconnecting flag
                // is cleared so no further attempt follows from here.
                if (manager.reconnecting.get() && manager.autoReconnect.get() && !manager.manuallyClosed.get()) {
                    manager.connect(manager.targetHost, manager.targetPort, manager.appContext, new ResultDispatcher(28, manager));
                } else {
                    manager.reconnecting.set(false);
                }
            } break;

            default:
                // Any mode other than 0 or 1 tells the listener the connection is lost, if one is
                // set.
                if (manager.dataReceiveListener != null) {
                    manager.dataReceiveListener.onConnectionLost();
                }
        }
    }
}
