/*
 * Handles the two buttons of the Wi-Fi configuration screen, chosen by the action code. Code 0
 * asks the device for its Wi-Fi list over BLE. Any other value checks the entered network name and
 * password and then starts configuration. Both paths need the shared BleManager to be connected
 * first. The list request arms a 5000 ms timeout on the activity's handler before writing. The
 * configure path may pass through a confirmation dialog whose ContinueConfigListener carries the
 * same name and password on to sendWifiConfig.
 */
package com.evmero.epc.remote.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.connection.BleManager;
import app.connection.BleManagerHolder;
import app.connection.PacketCodec;
import app.util.FileUtils;

import androidx.appcompat.app.AlertDialog;

import com.evmero.epc.remote.R;
import com.google.android.material.textfield.TextInputEditText;

import java.util.UUID;

public final class WiFiConfigButtonListener implements View.OnClickListener {
    public final int action;
    public final WiFiConfigActivity activity;

    public WiFiConfigButtonListener(WiFiConfigActivity wiFiConfigActivity, int i) {
        this.action = i;
        this.activity = wiFiConfigActivity;
    }

    @Override
    public final void onClick(View view) {
        WiFiConfigActivity wiFiConfigActivity = this.activity;
        switch (action) {
            case 0: {
                int ignored = WiFiConfigActivity.zero;
                UUID uuid = BleManager.SERVICE_UUID;
                BleManager bleManager = BleManagerHolder.INSTANCE;
                if (!bleManager.isReady()) {
                    FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.connect_device_first));
                    return;
                }
                // The pending flag, loading dialog and timeout are all in place before the write
                // is issued.
                wiFiConfigActivity.wifiListPending = true;
                wiFiConfigActivity.showLoadingDialog(wiFiConfigActivity.getString(R.string.loading_wifi_list));
                // Any earlier timeout is cancelled before a fresh one is posted 5000 ms ahead, so
                // repeated taps each start a new wait.
                wiFiConfigActivity.cancelWifiListTimeout();
                wiFiConfigActivity.handler.postDelayed(wiFiConfigActivity.wifiListTimeoutTask, 5000L);
                // The reply to this write goes to a WifiConfigBleCallback built with code 1.
                bleManager.sendData(PacketCodec.pack((byte) 49), new WifiConfigBleCallback(wiFiConfigActivity, 1));
                return;
            }
            default: {
                // While a configuration is already running, further presses only show a toast and
                // change nothing.
                if (wiFiConfigActivity.configuring) {
                    FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.wifi_configuring));
                    return;
                }
                // Both inputs are trimmed, so a name made only of spaces counts as empty, and
                // spaces around the password are dropped before its length is checked.
                String ssid = ((AppCompatAutoCompleteTextView) wiFiConfigActivity.binding.secondField).getText().toString().trim();
                if (TextUtils.isEmpty(ssid)) {
                    FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.please_input_wifi_name));
                    return;
                }
                String password = ((TextInputEditText) wiFiConfigActivity.binding.firstField).getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.please_input_wifi_password));
                    return;
                }
                // The trimmed password needs at least 8 characters: "abc1234" has 7 and is
                // rejected, while "abc12345" passes.
                if (password.length() < 8) {
                    FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.wifi_password_too_short));
                    return;
                }
                UUID uuid = BleManager.SERVICE_UUID;
                if (!BleManagerHolder.INSTANCE.isReady()) {
                    FileUtils.showToastText(wiFiConfigActivity, wiFiConfigActivity.getString(R.string.connect_device_first));
                    // The connection is checked again here because it may have dropped since the
                    // screen last updated, and the confirm button is refreshed to match.
                    wiFiConfigActivity.updateConfirmButton();
                    return;
                }
                String currentSsid = wiFiConfigActivity.getCurrentSsid();
                // Confirmation is asked only when the phone's current SSID is known and differs
                // from the entered name. An empty current SSID skips the check and configures at
                // once. The cancel button has no listener attached here.
                if (!TextUtils.isEmpty(currentSsid) && !currentSsid.equals(ssid)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(wiFiConfigActivity);
                    alertDialogBuilder.setTitle(R.string.wifi_ssid_mismatch_title);
                    alertDialogBuilder.setMessage(R.string.wifi_ssid_mismatch_message);
                    alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                    alertDialogBuilder.setPositiveButton(R.string.continue_config, (dialog, which) -> wiFiConfigActivity.sendWifiConfig(ssid, password));
                    alertDialogBuilder.show();
                    return;
                }
                wiFiConfigActivity.sendWifiConfig(ssid, password);
                return;
            }
        }
    }
}
