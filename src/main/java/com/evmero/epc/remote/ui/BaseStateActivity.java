/*
 * Base activity that watches Bluetooth on/off broadcasts and Wi-Fi network callbacks, and turns
 * lost connectivity into a blocking, non-cancelable dialog. Both listeners are created in
 * onCreate. The broadcast receiver is registered in onResume and unregistered in onPause, while
 * the network callback is registered in onResume and unregistered in onDestroy. The current dialog
 * is kept in stateDialog, and each show method dismisses any showing one first. Subclasses
 * implement onActivityReady and onBluetoothStateChanged and may override onWifiStateChanged.
 */
package com.evmero.epc.remote.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.evmero.epc.remote.R;

import androidx.core.content.PermissionChecker;

import app.util.LogUtils;

/**
 * 状态监听基类
 * 负责处理蓝牙和网络（Wi-Fi）的状态变化，提供统一的状态检查和错误提示逻辑
 */
public abstract class BaseStateActivity extends AppCompatActivity {

	/**
	 * Holds the currently shown Bluetooth or Wi-Fi dialog, and is reset to null when
	 * dismissStateDialog closes it.
	 */
	public AlertDialog stateDialog;

	public StateChangeReceiver stateReceiver;

	public ConnectivityManager connectivityManager;

	/**
	 * An ActivityNetworkCallback built with 2 and this activity; it is the object registered with
	 * ConnectivityManager for Wi-Fi networks.
	 */
	public ActivityNetworkCallback networkCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.log(
				android.util.Log.DEBUG, "BaseStateActivity", "onCreate: 初始化状态监听器");
		// 初始化系统服务
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 初始化广播处理器
		stateReceiver = new StateChangeReceiver(0, this);
		// Both listeners are built here, before onResume registers them, so the same instances are
		// later passed to the unregister calls.
		networkCallback = new ActivityNetworkCallback(2, this);
	}

	/**
	 * 状态监听器注册配置
	 * 注册蓝牙、WiFi监听器，检查初始状态
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.log(
				android.util.Log.DEBUG, "BaseStateActivity", "onResume: 注册状态监听器并检查初始状态");

		// 注册蓝牙广播
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// This is registered on every resume and paired with unregisterReceiver in onPause.
		registerReceiver(stateReceiver, filter);

		// 注册WiFi网络回调
		NetworkRequest request =
				new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
		// The request matches only networks with Wi-Fi transport, so other transports do not reach
		// networkCallback.
		connectivityManager.registerNetworkCallback(request, networkCallback);

		LogUtils.log(
				android.util.Log.DEBUG, "BaseStateActivity", "registerStateListeners: 所有监听器注册完成");

		LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "checkInitialState: 检查蓝牙与WiFi状态");
		// Bluetooth is checked before Wi-Fi and returns early, so with both off only the Bluetooth
		// dialog appears. A missing BluetoothManager or adapter counts as Bluetooth off.
		BluetoothAdapter adapter = null;
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		if (manager != null) {
			adapter = manager.getAdapter();
		}

		// 检查蓝牙状态
		if (adapter == null || !adapter.isEnabled()) {
			LogUtils.log(android.util.Log.WARN, "BaseStateActivity", "checkInitialState: 蓝牙未开启");
			showBluetoothDisabledDialog();
			return;
		}

		// 检查WiFi状态
		if (!isWifiConnected()) {
			LogUtils.log(android.util.Log.WARN, "BaseStateActivity", "checkInitialState: WiFi未连接");
			showWifiDisconnectedDialog();
		}
	}

	/**
	 * 注销蓝牙广播并关闭状态弹窗
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogUtils.log(
				android.util.Log.DEBUG, "BaseStateActivity", "onPause: 注销状态监听器并关闭弹窗");
		// 注销蓝牙广播
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. That case is logged and ignored, so onPause still goes on to dismiss the
			// dialog.
			unregisterReceiver(stateReceiver);
			LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "unregisterStateListeners: 蓝牙广播已注销");
		} catch (IllegalArgumentException e) {
			LogUtils.log(android.util.Log.WARN, "BaseStateActivity", "蓝牙广播已注销，无需重复操作");
		}
		// onResume registers the Wi-Fi callback again, and a second registration throws; the
		// repeat in onDestroy only logs.
		connectivityManager.unregisterNetworkCallback(networkCallback);

		// 关闭状态弹窗
		dismissStateDialog();
	}

	public abstract void onActivityReady();

	public abstract void onBluetoothStateChanged();

	/**
	 * Empty by default. StateTask calls it after showing the Wi-Fi disconnected dialog for any
	 * mode other than 0.
	 */
	public void onWifiStateChanged() {}

	/** 显示蓝牙关闭弹窗 */
	public final void showBluetoothDisabledDialog() {
		// On a finishing or destroyed activity the call does nothing, leaving any current dialog
		// in place.
		if (isFinishing() || isDestroyed()) return;

		// Dismissing first keeps stateDialog pointing at one dialog instead of stacking a second
		// one over the first.
		dismissStateDialog();

		var builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bluetooth_disabled_title);
		builder.setMessage(R.string.bluetooth_disabled_message);

		builder.setCancelable(false);

		builder.setPositiveButton(R.string.go_to_bluetooth_settings, new SettingsNavigationListener(this, 1));
		builder.setNegativeButton(R.string.exit_app, new DialogActionListener(1));

		stateDialog = builder.create();
		stateDialog.show();
		LogUtils.log(
				android.util.Log.INFO, "BaseStateActivity", "showBluetoothDisabledDialog: 蓝牙关闭弹窗已显示");
	}

	/** 显示WiFi断开弹窗 */
	public final void showWifiDisconnectedDialog() {
		if (isFinishing() || isDestroyed()) return;

		dismissStateDialog();

		var builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.network_disconnected_title);
		builder.setMessage(R.string.network_disconnected_message);

		builder.setCancelable(false);

		builder.setPositiveButton(R.string.go_to_network_settings, new SettingsNavigationListener(this, 0));
		builder.setNegativeButton(R.string.exit_app, new DialogActionListener(0));

		stateDialog = builder.create();
		stateDialog.show();
		LogUtils.log(
				android.util.Log.INFO, "BaseStateActivity", "showWifiDisconnectedDialog: WiFi断开弹窗已显示");
	}

	/** 关闭BLE连接中弹窗 */
	public final void dismissConnectingDialog() {
		if (isFinishing() || isDestroyed()) return;

		// The fragment is found by the tag "BleConnectingDialog"; if none is attached, nothing
		// happens.
		var dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("BleConnectingDialog");
		if (dialog != null) {
			dialog.dismiss();
			LogUtils.log(
					android.util.Log.DEBUG, "BaseStateActivity", "dismissBleConnectingDialog: 蓝牙连接中弹窗已关闭");
		}
	}

	/** 检查权限授予状态 */
	public final boolean checkPermissions(String[] perms) {
		int permission;
		// The loop stops at the first permission not granted and returns false. An empty array
		// never enters the loop and returns true.
		for (String perm : perms) {
			permission = PermissionChecker.checkSelfPermission(this, perm);
			if (permission != PackageManager.PERMISSION_GRANTED) {
				LogUtils.log(
						android.util.Log.DEBUG, "BaseStateActivity", "checkPermissions: 权限未授予 - " + perm);
				return false;
			}
		}
		LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "checkPermissions: 所有权限均已授予");
		return true;
	}

	/**
	 * 检查Wi-Fi连接状态
	 * 仅校验网络是否可用且为Wi-Fi传输通道
	 */
	public final boolean isWifiConnected() {
		// 检查系统服务是否初始化
		if (this.connectivityManager == null) {
			// This is false when called before onCreate has set the service.
			return false;
		}
		// 获取当前活跃网络
		var activeNetwork = this.connectivityManager.getActiveNetwork();

		// 验证网络有效性
		if (activeNetwork == null) {
			return false;
		}
		// 获取网络能力信息
		var capabilities =
				this.connectivityManager.getNetworkCapabilities(activeNetwork);

		// 验证Wi-Fi传输通道和网络可用性
		boolean state =
				capabilities != null
						&& (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
						&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

		LogUtils.log(
				android.util.Log.DEBUG, "BaseStateActivity", "isWifiConnected: WiFi连接状态=" + state);

		// The result is true only with both Wi-Fi transport and NET_CAPABILITY_VALIDATED, so a
		// Wi-Fi network that the system has not validated reports false.
		return state;
	}

	/** 关闭状态弹窗（蓝牙/WiFi断开弹窗） */
	public final void dismissStateDialog() {
		// The isShowing check skips a dialog already closed some other way, and in that case
		// stateDialog keeps its reference.
		if (stateDialog != null && stateDialog.isShowing()) {
			stateDialog.dismiss();
			// Clearing the field after dismiss lets the next show method start from an empty slot.
			stateDialog = null;
			LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "dismissStateDialog: 状态弹窗已关闭");
		}
	}

	/** 资源释放，注销网络回调 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "onDestroy: 释放资源");

		dismissStateDialog();

		// 注销WiFi网络回调
		if (connectivityManager != null && networkCallback != null) {
			try {
				connectivityManager.unregisterNetworkCallback(networkCallback);
				LogUtils.log(android.util.Log.DEBUG, "BaseStateActivity", "onDestroy: WiFi网络回调已注销");
			} catch (Exception e) {
				LogUtils.logException(
						"BaseStateActivity", "注销WiFi网络回调出错", e);
			}
		}
	}
}
