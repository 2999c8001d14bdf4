/*
 * Reacts to the two switches on the device control screen, with kind choosing the switch. Kind 0
 * is the bluetooth switch. Turning it on sends the command at once, while turning it off first
 * shows a non cancellable warning whose buttons are DeviceControlDialogListener kinds 0 and 1. Any
 * other kind is the regular start switch. It shows or hides its layout and either opens the
 * regular start dialog or calls setRegularStart to turn the setting off.
 */
package com.evmero.epc.remote.ui;

import android.widget.CompoundButton;
import android.view.View;

import com.evmero.epc.remote.R;
import app.connection.SocketManager;
import app.connection.PacketCodec;
import androidx.appcompat.app.AlertDialog;
import app.util.LogUtils;

/**
 * 设备控制页面开关的状态监听器，通过 kind 区分不同开关
 * @see DeviceControlActivity
 */
public final class DeviceControlCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;

    public final DeviceControlActivity activity;

    public DeviceControlCheckListener(DeviceControlActivity activity, final int branch) {
        this.kind = branch;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(
            CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
            case 0:
                // 只响应用户手动切换蓝牙开关
                if (!activity.updatingSwitch && compoundButton.isPressed()) {
                    if (isChecked) {
                        byte[] sendCastInfo =
                                PacketCodec.pack(
                                        (byte) 52,
                                        new byte[][] {{1}});
                        // The callback gets true here and false from the dialog confirm path,
                        // matching the requested state.
                        SocketManager.getInstance().sendData(sendCastInfo, new DeviceCommandCallback(activity, true, 0), 5);
                        return;
                    }
                    AlertDialog.Builder cmdMessageBuilder = new AlertDialog.Builder(activity);
                    cmdMessageBuilder.setTitle(R.string.bluetooth_control);
                    cmdMessageBuilder.setMessage(R.string.bluetooth_disable_warning);
                    cmdMessageBuilder.setPositiveButton(R.string.confirm, new DeviceControlDialogListener(activity, 0));
                    cmdMessageBuilder.setNegativeButton(R.string.cancel, new DeviceControlDialogListener(activity, 1));
                    cmdMessageBuilder.setCancelable(false);
                    cmdMessageBuilder.show();
                    return;
                }
                return;
            default:
                // Only changes made while the button is pressed reach the branch, so setChecked
                // calls from code with no touch are ignored.
                if (compoundButton.isPressed()) {
                    LogUtils.log(
                            4,
                            "@DeviceControlActivity",
                            "switchRegularStart isChecked=" + isChecked);
                    if (isChecked) {
                        // 0 is View.VISIBLE and 8 is View.GONE, so the layout takes no space while
                        // regular start is off.
                        activity.binding.regularStartLayout.setVisibility(View.VISIBLE);
                        activity.showRegularStartDialog();
                        return;
                    } else {
                        activity.binding.regularStartLayout.setVisibility(View.GONE);
                        // Turning off skips the dialog and passes null for both times with false.
                        activity.setRegularStart(null, null, false);
                        return;
                    }
                }
        }
    }
}
