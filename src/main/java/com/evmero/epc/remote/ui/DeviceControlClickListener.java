/*
 * Handles clicks on the device control screen. There is one instance per button, and the action
 * number given at construction picks the button. Each branch does one of three things: opens a
 * dialog through the owning activity, sends a command through the shared SocketManager, or counts
 * taps. The three time fields share the time picker path, and the restart, factory reset and power
 * off buttons go through showConfirmDialog with a command byte. The tap counter, handler and
 * binding live on DeviceControlActivity, so every listener for that screen reads and writes the
 * same fields.
 */
package com.evmero.epc.remote.ui;

import android.view.View;
import android.widget.EditText;

import com.evmero.epc.remote.R;
import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.connection.ResultDispatcher;
import androidx.appcompat.app.AlertDialog;
import app.util.FileUtils;

/**
 * 设备控制页面的按钮点击监听器，通过 action 区分不同按钮的行为
 * @see DeviceControlActivity
 */
public final class DeviceControlClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; values 0 to 8 have their own case, and any other value opens
     * the regular start dialog.
     */
    public final int action;

    public final DeviceControlActivity activity;

    public DeviceControlClickListener(DeviceControlActivity activity, final int branch) {
        this.action = branch;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Cases 0 to 2 differ only in which field is handed to showTimePickerDialog together
            // with that field's current text.
            case 0:
                EditText keyControlTime = activity.binding.keyTimeEdit;
                String textInput = keyControlTime.getText().toString();
                activity.showTimePickerDialog(keyControlTime, textInput);
                return;
            case 1:
                EditText startTime = activity.binding.startTimeEdit;
                String startTimeStr = startTime.getText().toString();
                activity.showTimePickerDialog(startTime, startTimeStr);
                return;
            case 2:
                EditText endTime = activity.binding.endTimeEdit;
                String endTimeStr = endTime.getText().toString();
                activity.showTimePickerDialog(endTime, endTimeStr);
                return;
            case 3:
                // 500 毫秒内连续点击三次时弹出轮播控制对话框
                activity.carouselClickCount++;
                // Removing the pending reset before checking the count means each tap restarts the
                // 500 ms timer instead of stacking several delayed runnables.
                activity.handler.removeCallbacks(activity.clickResetRunnable);
                if (activity.carouselClickCount == 3) {
                    // The counter is cleared before the finishing check, so a fourth tap after a
                    // skipped or dismissed dialog starts a new count from one.
                    activity.carouselClickCount = 0;
                    // A dialog cannot be shown on a finishing or destroyed activity, so in that
                    // case the triple tap is dropped after resetting the count.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.carousel_control_title);
                    builder.setMessage(
                            String.format(
                                    activity.getString(R.string.carousel_control_message),
                                    activity.device.getProductType()));
                    builder.setCancelable(true);
                    // The positive and negative buttons map to DeviceControlDialogListener kinds 2
                    // and 3, which send command 98 with payload 1 or 0.
                    builder.setPositiveButton(R.string.carousel_turn_on, new DeviceControlDialogListener(activity, 2));
                    builder.setNegativeButton(R.string.carousel_turn_off, new DeviceControlDialogListener(activity, 3));
                    builder.show();
                } else {
                    activity.handler.postDelayed(activity.clickResetRunnable, 500L);
                }
                return;
            case 4:
                // This case reads the key time field and validates it with isValidTime before any
                // parsing, showing a toast and sending nothing if the check fails.
                String timeStr = activity.binding.keyTimeEdit.getText().toString();
                if (!DeviceControlActivity.isValidTime(timeStr)) {
                    FileUtils.showToastText(
                            activity, activity.getString(R.string.please_input_correct_time));
                    return;
                }
                int timeStamp456 = 0;
                // The builder is only used to turn the seconds value into decimal text, so the
                // device receives characters such as "27000" rather than a binary integer.
                StringBuilder sb = new StringBuilder();
                if (timeStr == null || timeStr.trim().isEmpty()) {
                    throw new IllegalArgumentException("时间字符串不能为空");
                }
                String[] itemParts = timeStr.split(":");
                if (itemParts.length != 2) {
                    throw new IllegalArgumentException("格式错误！必须是 HH:mm 格式");
                }
                try {
                    int hours = Integer.parseInt(itemParts[0]);
                    int minutes = Integer.parseInt(itemParts[1]);
                    if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                        throw new IllegalArgumentException("时间不合法！小时：0-23，分钟：0-59");
                    }
                    // Converts HH:mm to seconds since midnight; for example 07:30 gives 7*3600 +
                    // 30*60 = 27000.
                    timeStamp456 = hours * 3600 + minutes * 60;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("时间必须是纯数字", e);
                }
                // 以一天中的秒数发送时间
                byte[] sendCastInfo =
                        PacketCodec.pack(
                                (byte) 36,
                                new byte[][] {sb.append(timeStamp456).append("").toString().getBytes()});
                SocketManager.getInstance().sendData(sendCastInfo, new ResultDispatcher(7, activity), 5);
                return;
            case 5:
                // Restart, factory reset and power off each open a confirmation dialog with their
                // own command byte, while reading the log in case 7 sends its command at once
                // after a toast.
                activity.showConfirmDialog(
                        R.string.confirm_restart, R.string.confirm_restart_message, (byte) 12);
                return;
            case 6:
                activity.showConfirmDialog(
                        R.string.confirm_factory_reset,
                        R.string.confirm_factory_reset_message,
                        (byte) 13);
                return;
            case 7:
                FileUtils.showToastText(activity, activity.getString(R.string.reading_log));
                activity.sendCommand(
                        (byte) 14);
                return;
            case 8:
                activity.showConfirmDialog(
                        R.string.confirm_power_off, R.string.confirm_power_off_message, (byte) 20);
                return;
            default:
                // Any action value outside 0 to 8 ends up here.
                activity.showRegularStartDialog();
                return;
        }
    }
}
