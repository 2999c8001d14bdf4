/*
 * Builds and checks the frames that the app and the device exchange over TCP and BLE:
 * header 0xAA55 (2), version 1 (1), command (1), big-endian payload length (4), payload,
 * checksum (2) and tail 0x55 (1). The checksum is the 16-bit sum of every byte before it.
 */
package app.connection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketCodec {
    /**
     * Frames the command with the given payload parts joined in order; no part gives an empty
     * payload.
     */
    public static byte[] pack(byte command, byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer frame = ByteBuffer.allocate(11 + length).order(ByteOrder.BIG_ENDIAN);
        frame.putShort((short) 0xAA55);
        frame.put((byte) 1);
        frame.put(command);
        frame.putInt(length);
        for (byte[] part : parts) {
            frame.put(part);
        }
        frame.putShort(checksum(frame.array(), 8 + length));
        frame.put((byte) 0x55);
        return frame.array();
    }

    /**
     * Frames a whole image as the single, final chunk 0 of 1 (command 0x18), laid out like the
     * first chunk of a chunked upload: index, count, name length, name bytes, image bytes.
     */
    public static byte[] packImage(String name, byte[] data) {
        byte[] nameBytes = name.getBytes();
        ByteBuffer body = ByteBuffer.allocate(12 + nameBytes.length + data.length).order(ByteOrder.BIG_ENDIAN);
        body.putInt(0);
        body.putInt(1);
        body.putInt(nameBytes.length);
        body.put(nameBytes);
        body.put(data);
        return pack((byte) 0x18, body.array());
    }

    /**
     * True when the whole frame has its header, version, length, tail and checksum right.
     */
    public static boolean isValid(byte[] frame) {
        if (frame == null || frame.length < 11) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getShort(0) != (short) 0xAA55 || frame[2] != 1 || buffer.getInt(4) != frame.length - 11
                || frame[frame.length - 1] != 0x55) {
            return false;
        }
        return buffer.getShort(frame.length - 3) == checksum(frame, frame.length - 3);
    }

    private static short checksum(byte[] bytes, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (short) sum;
    }
}
