/*
 * Clears the discovery activity's noDeviceDialog reference when that dialog closes, so the
 * no-device check in DeviceDiscoverTask finds null and can build a fresh dialog on a later search
 * timeout.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;

public final class DeviceDialogDismissListener implements DialogInterface.OnDismissListener {
    public final DeviceDiscoverActivity activity;

    public DeviceDialogDismissListener(DeviceDiscoverActivity deviceDiscoverActivity) {
        this.activity = deviceDiscoverActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.noDeviceDialog = null;
    }
}
