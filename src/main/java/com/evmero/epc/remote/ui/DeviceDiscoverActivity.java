/*
 * Launcher: asks for the permissions that scanning needs, then finds display devices by BLE
 * (BleScanCallback) and by their UDP announcements on port 8888 (UdpScanTask), keyed by device
 * name in devices, and lists them through DeviceAdapter. Devices not heard from are dropped, the
 * search reports when nothing was found, and a pull on the list scans again. A tap
 * (DeviceItemClickListener) connects over TCP and opens DisplayImageActivity, or over BLE and
 * opens WiFiConfigActivity for a device without Wi-Fi.
 */
package com.evmero.epc.remote.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.adapter.DeviceAdapter;
import app.dialog.LoadingDialog;
import app.util.LogUtils;
import app.connection.SendResultCallback;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DisplayInfo;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceDiscoverActivity extends BaseStateActivity {
    public binding.ActivityScanBinding binding;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DeviceAdapter deviceAdapter;
    public LoadingDialog loadingDialog;
    public Dialog noDeviceDialog;
    public BluetoothAdapter bluetoothAdapter;
    public BleScanCallback bleScanCallback;
    public final Runnable connectTimeoutTask = new DeviceDiscoverTask(this, 1);
    public final Runnable searchTimeoutTask = new DeviceDiscoverTask(this, 2);
    public final ExecutorService udpExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public DatagramSocket udpSocket;

    public volatile boolean isConnecting = false;
    public volatile boolean isScanning = false;
    public volatile boolean isUdpListening = false;
    public int retryCount = 0;

    /** Devices by name, from BLE and UDP. */
    public final ConcurrentHashMap<String, DisplayInfo> devices = new ConcurrentHashMap<>();
    /** Last time each device name was heard from. */
    public final ConcurrentHashMap<String, Long> lastSeen = new ConcurrentHashMap<>();
    /** UDP senders: IP to device name, last time and RSSI. */
    public final ConcurrentHashMap<String, String> udpDeviceNames = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> udpLastSeen = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> udpRssi = new ConcurrentHashMap<>();
    /** Names whose announced IP is being probed. */
    public final Set<String> pendingPingAddresses = ConcurrentHashMap.newKeySet();

    public static String[] scanPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean isTargetDevice(String name) {
        return name != null && name.startsWith("EPC");
    }

    public static boolean isValidIp(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4 || "0.0.0.0".equals(ip)) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !TextUtils.isDigitsOnly(part) || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_scan, null, false);
        binding = new binding.ActivityScanBinding((LinearLayout) view,
                view.findViewById(R.id.refresh_layout), view.findViewById(R.id.lv_devices));
        setContentView(view);
        DeviceItemClickListener clickListener = new DeviceItemClickListener(this);
        deviceAdapter = new DeviceAdapter(this, clickListener);
        ((ListView) binding.gridView).setAdapter(deviceAdapter);
        ((SwipeRefreshLayout) binding.refreshLayout).setOnRefreshListener(clickListener::onRefreshFinished);
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        bleScanCallback = new BleScanCallback(this);
        if (checkPermissions(scanPermissions())) {
            startScan();
        } else {
            requestPermissions(scanPermissions(), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (checkPermissions(scanPermissions())) {
            startScan();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_required)
                .setMessage(R.string.permission_required)
                .setPositiveButton(R.string.confirm, new DialogConfirmListener(this, scanPermissions(), 1))
                .setNegativeButton(R.string.exit_app, new DialogActionListener(1))
                .show();
    }

    /** The BLE scanner when Bluetooth is on and scanning is allowed, else null. */
    private BluetoothLeScanner bleScanner() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !checkPermissions(scanPermissions())) {
            return null;
        }
        return bluetoothAdapter.getBluetoothLeScanner();
    }

    /** Starts BLE and UDP discovery, the offline check and the search timeout. */
    public final void startScan() {
        if (isScanning) {
            return;
        }
        isScanning = true;
        BluetoothLeScanner scanner = bleScanner();
        if (scanner != null) {
            scanner.startScan(bleScanCallback);
        }
        if (!isUdpListening) {
            isUdpListening = true;
            udpExecutor.execute(new UdpScanTask(this, 1));
        }
        handler.postDelayed(new UdpScanTask(this, 0), 2000L);
        handler.postDelayed(searchTimeoutTask, 10000L);
        handler.postDelayed(new ScanTimeoutTask(), 10000L);
        LogUtils.log(android.util.Log.DEBUG, "@DeviceDiscoverActivity", "开始扫描设备");
    }

    public final void stopScan() {
        isScanning = false;
        handler.removeCallbacks(searchTimeoutTask);
        BluetoothLeScanner scanner = bleScanner();
        if (scanner != null) {
            scanner.stopScan(bleScanCallback);
        }
        isUdpListening = false;
        DatagramSocket socket = udpSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /** Hands the current devices to the adapter on the main thread (ActionRunnable kind 4). */
    public final void refreshDeviceList() {
        handler.post(new app.tasks.ActionRunnable(this, 4, new ArrayList<>(devices.values())));
    }

    /** A listed device makes the no-device notice obsolete. */
    public final void updateListState() {
        if (noDeviceDialog != null && noDeviceDialog.isShowing() && !devices.isEmpty()) {
            noDeviceDialog.dismiss();
        }
    }

    /** A device reporting this phone's Wi-Fi network can be reached over TCP. */
    public final boolean isKnownVendor(String ssid) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (TextUtils.isEmpty(ssid) || wifiManager == null || wifiManager.getConnectionInfo() == null) {
            return false;
        }
        String current = wifiManager.getConnectionInfo().getSSID();
        return current != null && (current.equals(ssid) || current.equals("\"" + ssid + "\""));
    }

    /** Checks once per device whether the IP that it announced over BLE answers on port 8889. */
    public final void probeDevice(String deviceName, String ip) {
        if (!pendingPingAddresses.add(deviceName)) {
            return;
        }
        SendResultCallback callback = new SendResultCallback(this, deviceName, ip, 1, false);
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, 8889), 1000);
                callback.onSuccess();
            } catch (Exception e) {
                callback.onError(e.getMessage());
            }
        }).start();
    }

    public final void showAlertDialog(String title, String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.got_it, new DialogActionListener(2)).show();
    }

    public final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    /** Ends a connection attempt: timeout cancelled, dialog closed, taps accepted again. */
    public final void finishConnecting() {
        handler.removeCallbacks(connectTimeoutTask);
        dismissLoadingDialog();
        isConnecting = false;
    }

    @Override
    public void onActivityReady() {
        stopScan();
    }

    @Override
    public void onBluetoothStateChanged() {
        refreshDeviceList();
    }

    @Override
    public void onDestroy() {
        stopScan();
        handler.removeCallbacksAndMessages(null);
        udpExecutor.shutdownNow();
        super.onDestroy();
    }
}
