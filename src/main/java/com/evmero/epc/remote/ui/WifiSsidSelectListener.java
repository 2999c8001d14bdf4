/*
 * Handles a tap on an SSID list dialog from WiFiConfigActivity. Mode 0 comes from the local scan
 * list and mode 1 from the device‑supplied list; both modes do the same thing. A stored password
 * replaces the password field only if it is non‑empty; otherwise whatever was typed there stays.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

/**
 * WiFi SSID 选择监听器
 * 用于处理用户从列表中选择 WiFi 时的自动填充逻辑
 */
public final class WifiSsidSelectListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final WiFiConfigActivity activity;
    public final String[] wifiListArray;

	public WifiSsidSelectListener(WiFiConfigActivity activity, String[] wifiListArray, int i) {
        mode = i;
		this.activity = activity;
        this.wifiListArray = wifiListArray;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // which is the tapped position in the same array the dialog was built from, so the
                // indexes match.
                String selectedSsid = wifiListArray[which];
                // 1. 自动填入选中的 SSID
                ((AppCompatAutoCompleteTextView) activity.binding.secondField).setText(selectedSsid);
                // 2. 从本地存储读取该 SSID 对应的密码（自动填充）
                String storedPassword = activity.savedConfigs.getString(selectedSsid, "");
                if (!TextUtils.isEmpty(storedPassword)) {
                    // 如果找到了保存的密码，自动填入
                    ((TextInputEditText) activity.binding.firstField).setText(storedPassword);
                }
                return;
            }
            default: {
                // Same behaviour as mode 0, for the device‑supplied list.
                String selectedSsid = wifiListArray[which];
                ((AppCompatAutoCompleteTextView) activity.binding.secondField).setText(selectedSsid);
                String storedPassword = activity.savedConfigs.getString(selectedSsid, "");
                if (!TextUtils.isEmpty(storedPassword)) {
                    ((TextInputEditText) activity.binding.firstField).setText(storedPassword);
                }
                return;
            }
        }
    }
}
