/*
 * Dialog button handler that opens a system settings screen from the given BaseStateActivity.
 * Action 0 opens Wi-Fi settings and any other value opens Bluetooth settings, using the standard
 * Settings.ACTION_WIFI_SETTINGS and Settings.ACTION_BLUETOOTH_SETTINGS action strings.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class SettingsNavigationListener implements DialogInterface.OnClickListener {
    public final int action;
    public final BaseStateActivity context;

    public SettingsNavigationListener(BaseStateActivity baseStateActivity, int i) {
        this.action = i;
        this.context = baseStateActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseStateActivity baseStateActivity = this.context;
        switch (action) {
            case 0:
                baseStateActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return;
            default:
                baseStateActivity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                return;
        }
    }
}
