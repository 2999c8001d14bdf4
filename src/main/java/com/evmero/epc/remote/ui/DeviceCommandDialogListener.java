/*
 * Holds a command byte fixed at construction. When the dialog button is clicked, it has
 * DeviceControlActivity send that byte with an empty payload.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;

/**
 * 确认对话框的点击监听器，确认后发送不带参数的设备命令
 * @see DeviceControlActivity
 */
public final class DeviceCommandDialogListener implements DialogInterface.OnClickListener {

    public final DeviceControlActivity activity;

    public DeviceCommandDialogListener(DeviceControlActivity activity, final byte charId) {
        this.activity = activity;
        this.command = charId;
    }
    public final byte command;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // An empty array of payload parts is passed, not null.
        activity.sendCommand(
        command, new byte[0][]);
    }
}
