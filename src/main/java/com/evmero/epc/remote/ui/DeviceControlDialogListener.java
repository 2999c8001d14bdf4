/*
 * Handles the buttons of dialogs raised on the device control screen, with kind choosing the
 * button. Kinds 0 and 1 are the confirm and cancel buttons of the bluetooth off warning shown by
 * DeviceControlCheckListener. Kinds 2 and 3 are the carousel on and off buttons from the triple
 * tap dialog in DeviceControlClickListener.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;

import app.connection.SocketManager;
import app.connection.PacketCodec;

/**
 * 设备控制页面对话框按钮的点击监听器，通过 kind 区分不同按钮
 * @see DeviceControlActivity
 */
public final class DeviceControlDialogListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final DeviceControlActivity activity;

    public DeviceControlDialogListener(DeviceControlActivity activity, final int branch) {
        this.kind = branch;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                // 确认关闭蓝牙
                byte[] sendCastInfo =
                        PacketCodec.pack(
                                (byte) 52,
                                new byte[][] {{0}});
                // The callback is built with false to match the switch turning off;
                // DeviceControlCheckListener passes true when it turns the switch on.
                SocketManager.getInstance().sendData(sendCastInfo, new DeviceCommandCallback(activity, false, 0), 5);
                return;
            case 1:
                // 取消时把开关恢复为打开，不触发监听逻辑
                activity.updatingSwitch = true;
                activity.binding.bluetoothSwitch.setChecked(true);
                // The flag is cleared only after setChecked, because DeviceControlCheckListener
                // returns early while updatingSwitch is true and so sends no command for the
                // restored state.
                activity.updatingSwitch = false;
                return;
            case 2:
                activity.sendCommand(
                        (byte) 98,
                        new byte[][] {{1}});
                return;
            // Any kind other than 0, 1 or 2 sends the off payload.
            default:
                activity.sendCommand(
                        (byte) 98,
                        new byte[][] {{0}});
                return;
        }
    }
}
