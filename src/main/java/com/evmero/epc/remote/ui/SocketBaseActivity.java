/*
 * Base for screens that talk to the device over the shared SocketManager connection, tied together
 * through the lifecycle. onResume makes this activity the socket's data listener and registers a
 * Wi-Fi-only network callback. It also shows a non-cancelable reconnecting dialog when the socket
 * has a recorded host but is no longer connected. onPause unregisters the callback and closes the
 * dialog, and onDestroy also releases the listener slot if this activity still holds it. A single
 * state dialog lives in stateDialog, and each new one dismisses the previous one first.
 * sendCommand reports each send through SendCommandCallback into onCommandSent, an empty hook that
 * subclasses may override like onSocketRecovered.
 */
package com.evmero.epc.remote.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;

import app.connection.PacketListener;
import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.util.FileUtils;
import app.util.LogUtils;

import androidx.appcompat.app.AlertDialog;

import com.evmero.epc.remote.R;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SocketBaseActivity extends AppCompatActivity implements PacketListener {
    public ConnectivityManager connectivityManager;
    public AlertDialog stateDialog;
    public AlertDialog deviceOfflineDialog;
    /**
     * A new callback object is stored on each onResume so onPause and onDestroy can unregister the
     * one that is currently registered.
     */
    public ActivityNetworkCallback networkCallback;

    public final boolean isWifiAvailable() {
        // Fetching the manager lazily lets this method work even if it is called before onCreate
        // assigns the field.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        Network networkCapabilities = connectivityManager.getActiveNetwork();
        if (networkCapabilities == null) {
            LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "isWifiNetworkAvailable: 当前无活动网络");
            return false;
        }
        NetworkCapabilities networkInfo = connectivityManager.getNetworkCapabilities(networkCapabilities);
        // True only when the active network exists and has Wi-Fi transport; an active network that
        // is cellular only returns false.
        boolean hasWifi = networkInfo != null && networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "isWifiNetworkAvailable: 网络可用状态=" + hasWifi);
        return hasWifi;
    }

    public void onSocketRecovered() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onCreate: Activity创建完成");
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    public void onConnectionLost() {
        LogUtils.log(android.util.Log.WARN, "BaseSocketActivity", "onDisconnected: Socket连接断开");
        
        // This class only logs here, and the early return when Wi-Fi is gone leaves any further
        // handling to subclasses.
        if (!isWifiAvailable()) {
            LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onDisconnected: WiFi已断开，跳过重复提示");
            return;
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onSupportNavigateUp: 返回键按下");
        // Up navigation behaves exactly like the back key, and returning true marks the event as
        // handled.
        onBackPressed();
        return true;
    }

    /**
     * SendCommandCallback.onSuccess calls this with the byte that was sent.
     */
    public void onCommandSent(byte command) {
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onPause: 注销网络回调并关闭状态弹窗");
        // Unregistering here pairs with registering in onResume, so the network callback is live
        // only while the activity is resumed.
        unregisterWifiCallback();
        dismissStateDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onResume: 注册Socket监听器与网络状态回调");
        
        // 注册Socket监听
        SocketManager.getInstance().setDataReceiveListener(this);
        
        // 注册网络回调
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        
        // A fresh callback is registered each time, because ConnectivityManager rejects
        // registering an instance that is already registered.
        networkCallback = new ActivityNetworkCallback(1, this);
        
        connectivityManager.registerNetworkCallback(request, networkCallback);
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "registerNetworkCallback: WiFi网络回调注册完成");
        
        // 检查TCP连接状态，TCP断开则恢复弹窗
        SocketManager socketManager = SocketManager.getInstance();
        // A null connectedHost skips the dialog, and the dialog appears only for a disconnected
        // socket that has a recorded host.
        if (!socketManager.isConnected() && socketManager.connectedHost != null) {
            LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onResume: 检测到TCP已断开，立即显示重连等待弹窗");
            if (!isFinishing() && !isDestroyed()) {
                dismissStateDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.connection_lost);
                builder.setMessage(R.string.connection_lost_reconnecting);
                builder.setCancelable(false);
                stateDialog = builder.create();
                stateDialog.show();
                LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "showReconnectingDialog: 重连等待弹窗已显示");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onDestroy: 释放资源");
        dismissStateDialog();
        unregisterWifiCallback();
        SocketManager socketManager = SocketManager.getInstance();
        // The listener is cleared only if it still points here. Another activity resumed later may
        // already hold the slot, and clearing it blindly would cut that activity off.
        if (socketManager.dataReceiveListener == this) {
            socketManager.setDataReceiveListener(null);
            LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "onDestroy: 已清空Socket数据接收监听器");
        }
    }

    /**
     * Shows a non-cancelable dialog whose two buttons go to DisconnectDialogListener codes 0 and
     * 1. It replaces any dialog already held in stateDialog.
     */
    public final void showNetworkDisconnectedDialog() {
        if (isFinishing() || isDestroyed()) {
            LogUtils.log(android.util.Log.WARN, "BaseSocketActivity", "showNetworkDisconnectedDialog: Activity正在销毁，跳过弹窗");
            return;
        }

        dismissStateDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_disconnected_title);
        builder.setMessage(R.string.network_disconnected_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.go_to_network_settings, new DisconnectDialogListener(this, 0));
        builder.setNegativeButton(R.string.exit_app, new DisconnectDialogListener(this, 1));
        stateDialog = builder.create();
        stateDialog.show();
        LogUtils.log(android.util.Log.INFO, "BaseSocketActivity", "showNetworkDisconnectedDialog: 网络断开弹窗已显示");
    }   

    public final void unregisterWifiCallback() {
        if (connectivityManager != null && networkCallback != null) {
            // unregisterNetworkCallback throws when the callback is no longer registered, which
            // happens when onDestroy repeats the unregister already done in onPause. The catch
            // turns that case into a log line.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "unregisterNetworkCallback: WiFi网络回调已注销");
            } catch (Exception e) {
                LogUtils.logException("BaseSocketActivity", "注销网络回调失败", e);
            }
        }
    }

    public final void dismissStateDialog() {
        // The reference is cleared only when the dialog was showing; a dialog that is not showing
        // stays referenced.
        if (stateDialog != null && stateDialog.isShowing()) {
            stateDialog.dismiss();
            stateDialog = null;
            LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "dismissStateDialog: 状态弹窗已关闭");
        }
    }

    /**
     * data may be empty. The command byte and the bytes returned by PacketCodec.pack are logged as
     * hex along with the length before being sent.
     */
    public final void sendCommand(byte commandCode, byte[]... data) {
        byte[] packet = PacketCodec.pack(commandCode, data);
        String command = "0x" + String.format("%02X", commandCode);
        String hex = FileUtils.bytesToHex(packet);
        
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "sendCommand: 指令=" + command + 
                ", 十六进制数据=" + hex + 
                ", 数据长度=" + packet.length);

        SocketManager.getInstance().sendData(packet, new SendCommandCallback(this, commandCode), 5);
    }
}
