/*
 * Handles the confirm button of two unrelated dialogs, with kind choosing how target and data
 * are cast. Kind 0 treats target as a TimePicker and data as the EditText to fill. Any other kind
 * treats target as DeviceDiscoverActivity and data as the permission array to request again.
 * Passing the wrong pair for a kind throws ClassCastException.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * 对话框按钮的点击监听器，通过 kind 区分行为
 * @see DeviceControlActivity
 * @see DeviceDiscoverActivity
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final int kind;

    /** 时间选择器或设备发现页面 */
    public final KeyEvent.Callback target;

    /** 要写入的输入框或要申请的权限 */
    public final Object data;

    public DialogConfirmListener(KeyEvent.Callback target, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                // 把时间选择器选中的时间写入输入框
                TimePicker timePicker = (TimePicker) target;
                EditText editText = (EditText) data;
                // Zero padding gives fixed HH:mm text, so 7 and 5 become 07:05, the form
                // DeviceControlClickListener splits on the colon; Locale.ROOT keeps ASCII digits.
                editText.setText(
                        String.format(
                                Locale.ROOT, "%02d:%02d", timePicker.getHour(), timePicker.getMinute()));
                return;
            default:
                // 重新申请权限
                DeviceDiscoverActivity discoverActivity = (DeviceDiscoverActivity) target;
                String[] permissions = (String[]) data;
                // Request code 2 identifies this request in the activity's permission result
                // callback.
                discoverActivity.requestPermissions(permissions, 2);
                return;
        }
    }
}
