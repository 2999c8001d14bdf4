/*
 * Collects a Wi‑Fi SSID and password and sends them to the device over the BLE link held by
 * BleManagerHolder. onCreate checks the layout, wires the text watcher and button listeners, asks
 * for location permission and prefills the SSID with the phone's current network. Sending sets the
 * configuring flag, shows a loading dialog tagged "WifiConfigLoading" and posts a 30‑second
 * timeout on the main‑thread handler; onActivityReady or the timeout task later clear that state.
 * SSID candidates come either from a device‑supplied JSON list (onWifiListReceived) or from a
 * local scan. Each sent password is stored under its SSID in the "blufi_conf_aps" preferences,
 * which is then used to refill the password when that SSID is picked again.
 */
package com.evmero.epc.remote.ui;

import androidx.appcompat.app.AlertDialog;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import binding.FormBinding;
import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.WifiConfig;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.connection.BleManagerHolder;
import app.connection.PacketCodec;
import app.dialog.LoadingDialog;
import app.util.FileUtils;
import app.util.LogUtils;

public class WiFiConfigActivity extends BaseStateActivity {

	/**
	 * Built in onCreate; below, its fields are cast and used as the confirm button (a), password
	 * input (b), SSID field (c) and SSID layout (d).
	 */
	public FormBinding binding;

	public static final int zero = 0;
    public WifiManager wifiManager;
    /**
     * Last result list read by showAvailableWifiList, kept after the dialog is shown.
     */
    public List<ScanResult> scanResults;

    /**
     * Checked before any local scan and requested in onCreate with request code 1001.
     */
    public final String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
	/**
	 * SSIDs parsed from the device's JSON reply; onWifiListReceived refills it, and
	 * showSavedSsidList falls back to a local scan while it is empty.
	 */
	public final ArrayList<String> wifiSsidList = new ArrayList<>();

    /**
     * Maps each SSID to the last password sent for it; written in sendWifiConfig and read by
     * WifiSsidSelectListener.
     */
    public SharedPreferences savedConfigs;

    /**
     * Disconnect dialog built by showBluetoothDisconnectedDialog; dismissDialog dismisses it and
     * sets it back to null.
     */
    public AlertDialog dialog;

	/**
	 * Main‑looper handler, so both timeout tasks run on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mode 0 is the 30‑second configuration timeout, posted by sendWifiConfig and re‑armed in
     * onResume.
     */
    public final WiFiConfigTimeoutTask configTimeoutTask = new WiFiConfigTimeoutTask(this, 0);

    /**
     * Mode 1 falls back to a local scan if wifiListPending is still set when it runs; it is
     * removed in onPause and onDestroy.
     */
    public final WiFiConfigTimeoutTask wifiListTimeoutTask = new WiFiConfigTimeoutTask(this, 1);
    /**
     * True from sendWifiConfig until clearConfiguringState; while true, the confirm button stays
     * disabled.
     */
    public boolean configuring = false;
    public boolean wifiListPending = false;
    /**
     * Set by onActivityReady and by showBluetoothDisconnectedDialog, and reset by dismissDialog;
     * when true, onConfigTimeout shows no failure toast.
     */
    public boolean deviceConnected = false;

    /**
     * Mode 0 instance, registered as the data listener in onResume and unregistered in onDestroy.
     */
    public final WifiConfigBleCallback connectionCallback = new WifiConfigBleCallback(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_wifi_config, null, false);
        // 依次查找布局中的必需视图，任一缺失时抛出异常
        int missingId = R.id.btn_confirm_config;
        FormBinding viewBinding = null;
        Button confirmButton = (Button) view.findViewById(R.id.btn_confirm_config);
        if (confirmButton != null) {
            missingId = R.id.et_station_password;
            TextInputEditText passwordInput = (TextInputEditText) view.findViewById(R.id.et_station_password);
            if (passwordInput != null) {
                missingId = R.id.et_station_ssid;
                AppCompatAutoCompleteTextView ssidInput = (AppCompatAutoCompleteTextView) view.findViewById(R.id.et_station_ssid);
                if (ssidInput != null) {
                    missingId = R.id.ll_station_options;
                    if ((LinearLayout) view.findViewById(R.id.ll_station_options) != null) {
                        missingId = R.id.sv_form;
                        if ((ScrollView) view.findViewById(R.id.sv_form) != null) {
                            missingId = R.id.til_station_password;
                            if ((TextInputLayout) view.findViewById(R.id.til_station_password) != null) {
                                missingId = R.id.til_station_ssid;
                                TextInputLayout ssidLayout = (TextInputLayout) view.findViewById(R.id.til_station_ssid);
                                if (ssidLayout != null) {
                                    viewBinding = new FormBinding((CoordinatorLayout) view, confirmButton,
                                            passwordInput, ssidInput, ssidLayout);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Still null if any lookup in the chain above failed.
        if (viewBinding == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(missingId)));
        }
        binding = viewBinding;
        setContentView((CoordinatorLayout) view);

        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        savedConfigs = getSharedPreferences("blufi_conf_aps", MODE_PRIVATE);

        wifiManager = (WifiManager) getApplicationContext().
                getSystemService(WIFI_SERVICE);

        // A single watcher instance is shared by the SSID and password fields.
        TextChangeWatcher textChangeWatcher = new TextChangeWatcher(this, 0);
        ((AppCompatAutoCompleteTextView) binding.secondField).addTextChangedListener(textChangeWatcher);
        ((TextInputEditText) binding.firstField).addTextChangedListener(textChangeWatcher);

        // Runs only when a permission is missing: the loop stops at the first permission for which
        // the check returns true, which leads to an explanatory dialog instead of a direct
        // request.
        if (!checkPermissions(permissions)) {
            boolean shouldShowRationale = false;
            for (String permission : permissions) {
                if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }

            if (shouldShowRationale) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_required);
                builder.setMessage(R.string.location_permission_required_for_wifi);
                builder.setPositiveButton(R.string.confirm, new WiFiConfigClickListener(this, 2));
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            } else {
                // 1001 is the code that onRequestPermissionsResult looks for.
                requestPermissions(permissions, 1001);
            }
        }

		((TextInputLayout) binding.thirdField).setEndIconOnClickListener(new WiFiConfigButtonListener(this, 0));

		((Button) binding.confirmButton).setOnClickListener(new WiFiConfigButtonListener(this, 1));

		((AppCompatAutoCompleteTextView) binding.secondField).setText(getCurrentSsid());
		// Runs after the prefill so the button reflects the filled SSID.
		updateConfirmButton();
	}

	@Override
	public final boolean onSupportNavigateUp() {
		// Returning true marks up‑navigation as handled after it is turned into a back press.
		onBackPressed();
		return true;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// 设置数据回调监听器
		BleManagerHolder.INSTANCE.setDataReceiveListener(connectionCallback);
		
		// 更新UI状态
		updateConfirmButton();

		// onPause removed the timeout, so a still‑pending configuration gets a fresh full 30
		// seconds rather than the time that was left.
		if (configuring) {
			cancelConfigTimeout(); 
			handler.postDelayed(configTimeoutTask, 30 * 1000); 
		}
	}

    @Override
    public final void onPause() {
        super.onPause();
        // Prevents either timeout from firing while the screen is in the background.
        cancelConfigTimeout();
        cancelWifiListTimeout();
    }
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Detaches this screen from the shared manager before its dialogs and timers are torn
		// down.
		BleManagerHolder.INSTANCE.setDataReceiveListener(null);
		cancelConfigTimeout();
        cancelWifiListTimeout();
        dismissLoadingDialog();
        dismissDialog();

	}

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);
        // The first denied result shows a toast and stops; only when no result is a denial does
        // the SSID get refilled, which also happens when grantResults is empty.
        if (requestCode == 1001) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    FileUtils.showToastText(this, getString(R.string.wifi_permission_required));
                    return;
                }
            }
            ((AppCompatAutoCompleteTextView) binding.secondField).setText(getCurrentSsid());
        }
    }

	@Override
	public final void onBluetoothStateChanged() {
		((AppCompatAutoCompleteTextView) binding.secondField).setText(getCurrentSsid());
		updateConfirmButton();
	}

    @Override
    public final void onActivityReady() {
        // 标记设备已就绪，并结束等待中的加载状态
        deviceConnected = true;
		if (wifiListPending) {
			wifiListPending = false;
			dismissLoadingDialog();
		}
        if (configuring) {
            clearConfiguringState();
            dismissLoadingDialog();
        }
    }
	
	/**
	 * Enabled only if nothing is being configured, the BLE manager is ready, the SSID is non‑empty
	 * and the trimmed password has at least 8 characters; for example, " abc1234 " trims to 7
	 * characters and keeps the button off. The SSID itself is not trimmed.
	 */
	public final void updateConfirmButton() {
        boolean isBluetoothEnabled = BleManagerHolder.INSTANCE.isReady();
        boolean isSsidEmpty = TextUtils.isEmpty(((AppCompatAutoCompleteTextView) binding.secondField).getText());
        String password = ((TextInputEditText) binding.firstField).getText().toString().trim();
        // WiFi密码长度至少为8位
        boolean isPasswordValid = !TextUtils.isEmpty(password) && password.length() >= 8;
        
		((Button) binding.confirmButton).setEnabled(!configuring && isBluetoothEnabled && !isSsidEmpty && isPasswordValid);
	}

    /**
     * The flag, button state, dialog and timeout are all set before sending, so the 30‑second
     * window covers the whole send.
     */
    public final void sendWifiConfig(String wifiSSID, String wiFiPassword) {
        configuring = true;
        updateConfirmButton();
        showLoadingDialog(getString(R.string.configuring_wifi) + wifiSSID + "...");
        cancelConfigTimeout();
        handler.postDelayed(configTimeoutTask, 30 * 1000);
        // The WifiConfig object is encoded with the codec, turned into bytes with the platform
        // default charset, and then passed with the value 11 to the helper that builds the
        // outgoing message.
        byte[] data = new com.google.gson.Gson().toJson(new WifiConfig(wifiSSID, wiFiPassword)).getBytes();
        byte[] msg = PacketCodec.pack((byte) 11, new byte[][]{data});
        // Saved before the send, so the password is kept even if sending fails.
        savedConfigs.edit().putString(wifiSSID, wiFiPassword).apply();
        BleManagerHolder.INSTANCE.sendData(msg, new WifiConfigBleCallback(this, 2));
    }

    /**
     * 本地获取WiFi热点列表
     */
    public final void showAvailableWifiList() {
        // 首先检查位置权限（扫描WiFi需要位置权限）
        if (!checkPermissions(permissions)) {
            // Without location permission, scanning is not attempted at all.
            FileUtils.showToastText(this, getString(R.string.get_wifi_list_failed));
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // 扫描 WiFi 热点
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        LogUtils.log(Log.DEBUG, "@WiFiConfigActivity", "本地WiFi扫描完成，共扫描到 " + (scanResults != null ? scanResults.size() : 0) + " 个热点");
        if (scanResults == null || scanResults.isEmpty()) {
            FileUtils.showToastText(this, getString(R.string.no_wifi_found));
            return;
        }

        // Hidden networks (empty SSID) are dropped and SSIDs repeated across access points are
        // merged in first‑seen order; for example, ["Home", "", "Home", "Cafe"] becomes ["Home",
        // "Cafe"].
        String[] wifiListArray = scanResults.stream().map(result ->
                result.SSID).filter(ssid -> !TextUtils.isEmpty(ssid)).distinct().toArray(String[]::new);

        // Reached when every result had an empty SSID.
        if(wifiListArray.length==0){
            FileUtils.showToastText(this, getString(R.string.no_wifi_found));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_from_list);
        // Mode 0 listener, which indexes this same array by the tapped position.
        WifiSsidSelectListener listener = new WifiSsidSelectListener(this, wifiListArray, 0);
        builder.setItems(wifiListArray, listener);
        builder.show();
    }

	/**
     * 显示设备端返回的WiFi列表
     */
    public final void showSavedSsidList() {
    	// With no device‑supplied SSIDs, this falls back to the local scan.
    	if (wifiSsidList.isEmpty()) {
			showAvailableWifiList();
			return;
		}
		// A copy of the list, so the dialog's indexes stay valid even if wifiSsidList is refilled
		// later.
		String[] wifiListArray = wifiSsidList.toArray(new String[wifiSsidList.size()]);
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
    	builder.setTitle(R.string.select_from_list);
    	WifiSsidSelectListener listener = new WifiSsidSelectListener(this, wifiListArray, 1);
    	builder.setItems(wifiListArray, listener);
    	builder.show();
	}

    /**
     * 配网超时处理
     */
    public final void onConfigTimeout() {
        // The state is cleared before the dialog closes, so the button becomes usable again; the
        // toast appears only when no device‑ready signal arrived.
        clearConfiguringState();
        dismissLoadingDialog();
        if (!deviceConnected) {
            FileUtils.showToastText(this, getString(R.string.wifi_configuration_failed));
        }
    }
	
    public final void cancelConfigTimeout() {
        // Has no effect when nothing is posted, so callers can call it unconditionally.
        handler.removeCallbacks(configTimeoutTask);
    }

	public final void cancelWifiListTimeout() {
		handler.removeCallbacks(wifiListTimeoutTask);
	}

    public final void clearConfiguringState() {
        configuring = false;
        updateConfirmButton();
    }

    public final void showLoadingDialog(String message) {
        // The tag lookup allows at most one loading dialog at a time; nothing is shown while the
        // activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed() && getSupportFragmentManager().findFragmentByTag("WifiConfigLoading") == null) {
            LoadingDialog.newInstance(message).show(getSupportFragmentManager(), "WifiConfigLoading");
        }
    }

    public final void dismissLoadingDialog() {
        // 非主线程时切换到主线程再关闭
        if (Thread.currentThread() != getMainLooper().getThread()) {
            // Mode 2 of the task simply calls back into this method, which then runs on the main
            // thread.
            runOnUiThread(new WiFiConfigTimeoutTask(this, 2));
            return;
        }
        androidx.fragment.app.DialogFragment loadingDialog = (androidx.fragment.app.DialogFragment) getSupportFragmentManager().findFragmentByTag("WifiConfigLoading");
        // When no dialog carries the tag, nothing happens.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

	/**
	 * Expects data[0] as a status byte, where 1 means success, followed by a UTF‑8 JSON array of
	 * objects with a "ssid" key; for example, 0x01 then [{"ssid":"Home"}] yields ["Home"]. Every
	 * failure path falls back to a local scan.
	 */
	public static void onWifiListReceived(WiFiConfigActivity activity, byte[] data) {
		ArrayList<String> wifiSsidList = activity.wifiSsidList;
		// 如果数据为空，显示可用WiFi列表
		if (data.length < 1) {
			activity.showAvailableWifiList();
			return;
		}
		byte status = data[0];
		// 如果状态不是成功或数据长度不够，显示可用WiFi列表
		if (status != 1 || data.length <= 1) {
			activity.showAvailableWifiList();
			return;
		}
		try {
			// 解析设备端返回的WiFi SSID列表（JSON格式）
			String wifiListJson = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
			LogUtils.log(
					Log.DEBUG, "@WiFiConfigActivity", 
					"设备端WiFi列表JSON: " + wifiListJson
			);

			// 解析JSON数组
			com.google.gson.Gson jsonCodec = new com.google.gson.Gson();
			// The anonymous subclass keeps the full generic type List<Map<String, Object>>
			// available at runtime for the codec.
			Type listType = new com.google.gson.reflect.TypeToken<List<Map<String, Object>>>() {}.getType();
			List<Map<String, Object>> wifiConfigList =
					(List<Map<String, Object>>) jsonCodec.fromJson(wifiListJson, com.google.gson.reflect.TypeToken.get(listType));
			// Cleared only after parsing succeeds, so a parse error leaves the previous list in
			// place.
			wifiSsidList.clear();
			for (Map<String, Object> config : wifiConfigList) {
				// A non‑string "ssid" value throws ClassCastException, which the catch below turns
				// into the local‑scan fallback; entries with a missing or empty SSID are skipped,
				// and duplicates are kept.
				String ssid = (String) config.get("ssid");
				if (!TextUtils.isEmpty(ssid)) {
					wifiSsidList.add(ssid);
				}
			}
			
			if (wifiSsidList.isEmpty()) {
				// 列表为空，显示可用WiFi列表
				activity.showAvailableWifiList();
			} else {
				// 显示设备端WiFi列表
				activity.showSavedSsidList();
			}
		} catch (Exception e) {
			// 解析失败，降级显示本地WiFi列表
			LogUtils.logException("@WiFiConfigActivity", "解析WiFi列表失败，降级显示本地列表", e);
			activity.showAvailableWifiList();
		}
	}

    /**
     * 获取当前已连接的WiFi SSID，若未连接或异常则返回null
     */
    public final String getCurrentSsid() {
        // Returns null when Wi‑Fi is off, when there is no connection info, or when the SSID is
        // empty or the platform's "<unknown ssid>" placeholder.
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        String ssid = wifiInfo.getSSID();

        // 处理SSID中的引号（某些设备会返回带引号的SSID）
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            // Strips the surrounding quotes, for example "\"Home\"" becomes "Home".
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        if (TextUtils.isEmpty(ssid) || ssid.equals("<unknown ssid>")) {
            return null;
        }
        return ssid;
    }

    public final void showBluetoothDisconnectedDialog() {
        // Shown only when the activity is alive and the Bluetooth adapter exists and is enabled;
        // otherwise no dialog appears.
        if (!isFinishing() && !isDestroyed()) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter;
            if (bluetoothManager != null) {
                adapter = bluetoothManager.getAdapter();
            } else {
                adapter = null;
            }
            if (adapter != null && adapter.isEnabled()) {
                // Any earlier dialog is dismissed first, and that call resets deviceConnected,
                // which is then set back to true.
                dismissDialog();
                deviceConnected = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.bluetooth_disconnected_title);
                builder.setMessage(R.string.bluetooth_disconnected_message);
                builder.setCancelable(false);
                // Mode 0 listener handles reconnect and mode 1 handles exit.
                builder.setPositiveButton(R.string.reconnect, new WiFiConfigClickListener(this, 0));
                builder.setNegativeButton(R.string.exit_app, new WiFiConfigClickListener(this, 1));
                dialog = builder.create();
                dialog.show();
            }
        }
    }

	public final void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog=null;
		}
		// Reset on every call, even when no dialog was showing.
		deviceConnected = false;
	}

}
