/*
 * Receives frame payloads with their command byte, and connection-loss notices.
 */
package app.connection;

/**
 * 数据包监听接口
 */
public interface PacketListener {
    void onPacket(byte[] data, byte cmd);

    void onConnectionLost();
}
