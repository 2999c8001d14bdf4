/*
 * Stand-in for an EPC display device, which these machines lack. It announces itself every second
 * by UDP to port 8888 of this machine (127.0.0.1, or the host given) as {"deviceName","wifiRssi"},
 * and on TCP port 8889 speaks the app's frames (0xAA55, version 1, command, length, payload,
 * 16-bit sum, 0x55): it answers heartbeats (0x30), device info (15, JSON), the image list (39,
 * JSON metadata with md5) and image downloads in chunks (40); it stores uploads (0x17/0x18),
 * deletes (0x13), refreshes (32), and keeps carousel state (98 sets it, 22 reads it), battery (28)
 * and effect (25 sets it, 41 reads it), and image parameters as ImageAdjustment JSON (43 saves them,
 * 42 reads them, neutral until saved). It answers the log request (14) with a line for each
 * command it received. Other commands are recorded without a reply.
 * Run: java stubs/standin/StandInDevice.java [host] [image files to preload...]
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInDevice {
    public static final int UDP_PORT = 8888;
    public static final int TCP_PORT = 8889;
    public static final int CHUNK = 10240;

    public final String name;
    public final String host;
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    public volatile boolean carousel = false;
    public volatile int effect = 0;
    public volatile int battery = 80;
    public volatile String imageParams = "{\"hue_offset\":0.0,\"sat_offset\":0.0,\"bright_offset\":0.0,\"contrast_offset\":0.0,\"gamma\":1.0}";
    /** Whether the device info offers refresh effects (epdCapacity with isMagicFullRefresh). */
    public volatile boolean magicFullRefresh = false;
    public volatile boolean running = true;
    /** Last payload received for each command. */
    public final Map<Integer, byte[]> received = new java.util.concurrent.ConcurrentHashMap<>();
    private final StringBuffer log = new StringBuffer();
    private final java.util.Set<Socket> clients = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private DatagramSocket udp;
    private Thread acceptor;

    public StandInDevice(String name, String host) {
        this.name = name;
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        StandInDevice device = new StandInDevice("EPC1330-StandIn", args.length > 0 ? args[0] : "127.0.0.1");
        for (int i = 1; i < args.length; i++) {
            Path file = Path.of(args[i]);
            device.images.put(file.getFileName().toString(), Files.readAllBytes(file));
        }
        device.start();
        System.out.println(device.name + " announcing to " + device.host + ":" + UDP_PORT + ", serving TCP " + TCP_PORT);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket(TCP_PORT);
        udp = new DatagramSocket();
        thread(this::announce);
        acceptor = thread(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    clients.add(socket);
                    thread(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Returns once the TCP port is free again: the listening socket is released when its accept thread ends. */
    public void stop() throws IOException, InterruptedException {
        running = false;
        server.close();
        acceptor.join();
        udp.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private static Thread thread(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void announce() {
        byte[] message = ("{\"deviceName\":\"" + name + "\",\"wifiRssi\":-45}").getBytes(StandardCharsets.UTF_8);
        while (running) {
            try {
                udp.send(new DatagramPacket(message, message.length, InetAddress.getByName(host), UDP_PORT));
                Thread.sleep(1000);
            } catch (Exception e) {
                return;
            }
        }
    }

    public static byte[] frame(int command, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(11 + payload.length);
        frame.putShort((short) 0xAA55).put((byte) 1).put((byte) command).putInt(payload.length).put(payload);
        int sum = 0;
        for (int i = 0; i < 8 + payload.length; i++) {
            sum += frame.get(i) & 0xFF;
        }
        return frame.putShort((short) sum).put((byte) 0x55).array();
    }

    private void serve(Socket socket) {
        String uploadName = null;
        java.io.ByteArrayOutputStream upload = new java.io.ByteArrayOutputStream();
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            OutputStream out = socket.getOutputStream();
            while (running) {
                if (in.readShort() != (short) 0xAA55 || in.readByte() != 1) {
                    continue;
                }
                int command = in.readByte() & 0xFF;
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                in.readShort();
                in.readByte();
                received.put(command, payload);
                log.append("command ").append(command).append(", ").append(payload.length).append(" bytes\n");
                ByteBuffer body = ByteBuffer.wrap(payload);
                byte[] reply = null;
                switch (command) {
                    case 0x30:
                        reply = frame(0x30, new byte[0]);
                        break;
                    case 15:
                        reply = frame(15, ("{\"name\":\"" + name + "\",\"productType\":\"EPC1330\",\"model\":\"EPC1330\","
                                + "\"batteryLevel\":" + battery + ",\"carousel\":" + carousel + ",\"magicIndex\":" + effect
                                + ",\"epdCapacity\":\"{\\\"isMagicFullRefresh\\\":" + magicFullRefresh + "}\""
                                + ",\"ip\":\"" + socket.getLocalAddress().getHostAddress() + "\"}").getBytes(StandardCharsets.UTF_8));
                        break;
                    case 39:
                        reply = frame(39, imageList().getBytes(StandardCharsets.UTF_8));
                        break;
                    case 40: {
                        int index = body.getInt();
                        byte[] image = images.get(new String(payload, 4, payload.length - 4, StandardCharsets.UTF_8));
                        if (image == null) {
                            reply = frame(40, new byte[]{0});
                            break;
                        }
                        int total = Math.max(1, (image.length + CHUNK - 1) / CHUNK);
                        int start = Math.min(index * CHUNK, image.length);
                        int end = Math.min(start + CHUNK, image.length);
                        ByteBuffer chunk = ByteBuffer.allocate(9 + end - start).put((byte) 1).putInt(total).putInt(index);
                        reply = frame(40, chunk.put(image, start, end - start).array());
                        break;
                    }
                    case 0x17:
                    case 0x18: {
                        int index = body.getInt();
                        body.getInt();
                        if (index == 0) {
                            byte[] nameBytes = new byte[body.getInt()];
                            body.get(nameBytes);
                            uploadName = new String(nameBytes, StandardCharsets.UTF_8);
                            upload.reset();
                        }
                        upload.write(payload, body.position(), body.remaining());
                        if (command == 0x18 && uploadName != null) {
                            synchronized (images) {
                                images.put(uploadName, upload.toByteArray());
                            }
                            uploadName = null;
                        }
                        break;
                    }
                    case 0x13:
                        synchronized (images) {
                            images.remove(new String(payload, StandardCharsets.UTF_8));
                        }
                        break;
                    case 32:
                        reply = frame(32, new byte[]{(byte) (images.containsKey(new String(payload, StandardCharsets.UTF_8)) ? 0 : 1)});
                        break;
                    case 98:
                        carousel = payload.length > 0 && payload[0] == 1;
                        break;
                    case 22:
                        reply = frame(22, new byte[]{(byte) (carousel ? 1 : 0)});
                        break;
                    case 28:
                        reply = frame(28, new byte[]{(byte) battery});
                        break;
                    case 25:
                        effect = payload.length > 0 ? payload[0] : 0;
                        break;
                    case 41:
                        reply = frame(41, new byte[]{(byte) effect});
                        break;
                    case 43:
                        imageParams = new String(payload, StandardCharsets.UTF_8);
                        break;
                    case 42:
                        reply = frame(42, imageParams.getBytes(StandardCharsets.UTF_8));
                        break;
                    case 14:
                        reply = frame(14, log.toString().getBytes(StandardCharsets.UTF_8));
                        break;
                    default:
                }
                if (reply != null) {
                    synchronized (out) {
                        out.write(reply);
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private String imageList() {
        StringBuilder json = new StringBuilder("[");
        synchronized (images) {
            for (Map.Entry<String, byte[]> image : images.entrySet()) {
                json.append(json.length() > 1 ? "," : "").append("{\"fileName\":\"").append(image.getKey())
                        .append("\",\"md5\":\"").append(md5(image.getValue())).append("\",\"size\":")
                        .append(image.getValue().length).append(",\"modifyTime\":0}");
            }
        }
        return json.append(']').toString();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
