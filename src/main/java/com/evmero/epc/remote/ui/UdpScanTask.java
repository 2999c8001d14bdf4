/*
 * Runnable with two jobs chosen by mode, both working on the maps of a DeviceDiscoverActivity.
 * Mode 0 drops devices not heard from for more than 5 seconds and reposts itself on the activity
 * handler while scanning. Any other mode blocks on a UDP socket bound to port 8888 and reads
 * messages until listening stops or the thread is interrupted. For each matching device it records
 * the time and RSSI, then posts a DeviceUpdateRunnable to the handler.
 */
package com.evmero.epc.remote.ui;

import android.text.TextUtils;

import app.util.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

// UDP任务：模式0为设备离线检测，其他为UDP广播监听
public final class UdpScanTask implements Runnable {
	public final int mode;
	public final DeviceDiscoverActivity activity;

	public UdpScanTask(DeviceDiscoverActivity device, int value) {
		this.mode = value;
		this.activity = device;
	}

	@Override
	public final void run() {
		int udpTask = this.mode;
		DeviceDiscoverActivity device = this.activity;

		switch (udpTask) {
			case 0:
				// UDP设备超时离线检测
				ConcurrentHashMap ip = device.udpDeviceNames;
				// 当前时间戳
				long currentTime = System.currentTimeMillis();
				List<String> offlineIps = new ArrayList<>();
				ConcurrentHashMap lastSeen = device.lastSeen;

				for (Map.Entry _ip : (Set<Map.Entry>) lastSeen.entrySet()) {
					// A device is offline once more than 5000 ms have passed since its lastSeenMap
					// timestamp. For example, seen at 10000 and checked at 15001 it is removed,
					// but checked at 15000 it stays.
					if (currentTime - (Long) _ip.getValue() > 5000L) {
						offlineIps.add((String) _ip.getKey());
					}
				}

				// 移除离线设备
				for (String offlineIp : offlineIps) {
					lastSeen.remove(offlineIp);
					device.devices.remove(offlineIp);
					// Removing the entry inside this loop is followed at once by break, so
					// iteration does not continue over the changed map.
					for (Map.Entry entry : (Set<Map.Entry>) ip.entrySet()) {
						if (offlineIp.equals(entry.getValue())) {
							device.udpLastSeen.remove(entry.getKey());
							device.udpRssi.remove(entry.getKey());
							ip.remove(entry.getKey());
							break;
						}
					}

					LogUtils.log(
							android.util.Log.DEBUG, "@DeviceDiscoverActivity", "设备离线移除：" + offlineIp);
				}

				// The list is rebuilt only when something was removed, so checks that remove
				// nothing cause no list refresh.
				if (!offlineIps.isEmpty()) {
					device.refreshDeviceList();
				}

				// 循环检测（每2秒）
				if (device.isScanning) {
					// Once isScanning is false this check does not repost, which ends the loop.
					device.handler.postDelayed(this, 10 * 200);
				}
				break;
			default:
				DatagramSocket udpSocket = null;
				try {
					// 创建UDP Socket
					udpSocket = new DatagramSocket(8888);
					// Once stored on the activity, the socket can be closed from another thread.
					// That makes the blocked receive throw SocketException, which is caught below.
					device.udpSocket = udpSocket;

					// 初始化临时变量
					byte[] buffer = new byte[1024];
					// One 1024-byte buffer and packet are reused for every message, and longer
					// datagrams are truncated to 1024 bytes.
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

					// 判断是否停止
					while (device.isUdpListening && !Thread.currentThread().isInterrupted()) {
						// receive blocks until a datagram arrives, so the loop condition is
						// rechecked only between messages.
						udpSocket.receive(packet);

						// 提取设备IP
						String srcIp = packet.getAddress().getHostAddress();
						// Only the first getLength bytes are decoded, so bytes left in the buffer
						// from a longer earlier message are not included.
						String udpMsg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);

						String deviceName = udpMsg;
						int rssi = -100;

						// A JSON message supplies deviceName and, if present, wifiRssi. Plain text
						// keeps the raw message as the name with RSSI -100. JSON without
						// deviceName gives an empty name and is dropped by the check below.
						try {
							var jsonObject = new JSONObject(udpMsg);
							// 解析设备名称和RSSI
							deviceName = jsonObject.optString("deviceName");
							if (jsonObject.has("wifiRssi")) {
								rssi = jsonObject.optInt("wifiRssi", -100);
							}
						} catch (Exception ignored) {
							// 非JSON消息时以原始内容作为设备名
						}

						// 校验设备合法性并回传信息
						if (!TextUtils.isEmpty(deviceName) && DeviceDiscoverActivity.isTargetDevice(deviceName)) {
							long deviceScanTime = System.currentTimeMillis();

							boolean isNewDevice = device.udpLastSeen.containsKey(srcIp);

							device.udpLastSeen.put(srcIp, deviceScanTime);
							device.udpRssi.put(srcIp, rssi);

							device.handler.post(new DeviceUpdateRunnable(this, deviceName, srcIp, rssi, deviceScanTime));

							if (!isNewDevice) {
								device.udpDeviceNames.put(srcIp, deviceName);
								LogUtils.log(
										android.util.Log.INFO,
										"@DeviceDiscoverActivity",
										"UDP发现新设备：" + deviceName + "，IP：" + srcIp);
							}

							// receive shrinks the packet length to the size of the last datagram.
							// The length is reset to 1024 on both branches, otherwise a short
							// message would cap the length of every later one.
							packet.setLength(1024);
						} else {
							packet.setLength(1024);
						}
					}
				} catch (SocketException se) {
					// When isUdpListening is already false, the exception is logged as a normal
					// close; otherwise it is logged as a warning.
					if (device.isUdpListening) {
						LogUtils.log(
								android.util.Log.WARN, "@DeviceDiscoverActivity", "UDP Socket异常：" + se.getMessage());
					} else {
						LogUtils.log(android.util.Log.DEBUG, "@DeviceDiscoverActivity", "UDP Socket正常关闭");
					}
				} catch (IOException e) {
					LogUtils.logException("@DeviceDiscoverActivity", "UDP搜索IO异常", e);
				} finally {
					// This cleanup runs on every exit, leaving the socket closed, the activity
					// field null and isUdpListening false, so a later listener can bind port 8888
					// again.
					if (udpSocket != null && !udpSocket.isClosed()) {
						udpSocket.close();
					}
					device.udpSocket = null;
					device.isUdpListening = false;
				}
		}
	}
}
