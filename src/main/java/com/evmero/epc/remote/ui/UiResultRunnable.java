/*
 * Runs on the UI thread to report the result of an operation to one of two screens, chosen by
 * mode. Modes 0 and 1 take a DeviceCommandCallback and put a DeviceControlActivity switch back
 * after a failed command; any other mode treats target as a RotateConfigActivity, closes its
 * loading dialog, and either returns the image path or shows text as a toast. success holds the
 * state that was requested.
 */
package com.evmero.epc.remote.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.evmero.epc.remote.R;

import app.util.FileUtils;
import app.util.LogUtils;

public final class UiResultRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final String text;
    public final boolean success;

    /**
     * Always mode 0, the Bluetooth‑switch failure case.
     */
    public UiResultRunnable(DeviceCommandCallback callback, String text, boolean enabled) {
        mode = 0;
        target = callback;
        this.text = text;
        success = enabled;
    }

    public UiResultRunnable(Object target, boolean success, String text, int mode) {
        this.mode = mode;
        this.target = target;
        this.success = success;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                DeviceCommandCallback callback = (DeviceCommandCallback) target;
                DeviceControlActivity dcActivity = callback.activity;
                FileUtils.showToastText(dcActivity, dcActivity.getString(R.string.failed_send) + text);
                // The flag is held true only while the switch is flipped back, marking the change
                // as made by code rather than by the user.
                dcActivity.updatingSwitch = true;
                // Reverts the request; for example, a failed attempt to turn Bluetooth on (true)
                // leaves the switch off.
                dcActivity.binding.bluetoothSwitch.setChecked(!success);
                dcActivity.updatingSwitch = false;
                return;
            }
            case 1: {
                DeviceCommandCallback callback = (DeviceCommandCallback) target;
                DeviceControlActivity dcActivity = callback.activity;
                FileUtils.showToastText(dcActivity, dcActivity.getString(R.string.save_failed));
                LogUtils.error(
                        "@DeviceControlActivity", "定时开关机" + (success ? "设置" : "关闭") + "失败：" + text
                );
                // A failed enable leaves the timer off with its settings hidden; a failed disable
                // leaves the timer on with its settings visible.
                dcActivity.binding.switchTimer.setChecked(!success);
                dcActivity.binding.regularStartLayout.setVisibility(success ? View.GONE : View.VISIBLE);
                return;
            }
            default: {
                RotateConfigActivity activity = (RotateConfigActivity) target;
                // Skipped when the activity is finishing, destroyed, or has its own isFinishing
                // flag set.
                if (!activity.isFinishing() && !activity.isDestroyed() && !activity.isFinishing) {
                    if (activity.loadingDialog != null && activity.loadingDialog.isAdded()) {
                        activity.loadingDialog.dismiss();
                    }
                    // Cleared even when no dialog was showing.
                    activity.loadingDialog = null;
                    if (success) {
                        Intent resultIntent = new Intent();
                        // On success, the image path is returned under "result_image_path" before
                        // the activity closes.
                        resultIntent.putExtra("result_image_path", activity.imagePath);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        activity.finish();
                    } else {
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }
    }
}
