/*
 * Delayed task for DisplayImageActivity: mode 0 handles a refresh timeout, and any other mode
 * shows the low battery dialog.
 */
package com.evmero.epc.remote.ui;

import androidx.appcompat.app.AlertDialog;
import app.util.FileUtils;
import app.util.LogUtils;

import com.evmero.epc.remote.R;

public final class DisplayImageRunnable implements Runnable {
    /**
     * 0=刷新图片超时，其他=设备低电量弹窗提示
     */
    public final int mode;
    public final DisplayImageActivity activity;

    public DisplayImageRunnable(DisplayImageActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            // For example, a refresh started 12500 ms ago at refreshIndex 2 logs image number 3
            // with 12500 ms and 12.50 s.
            long elapsed = System.currentTimeMillis() - activity.singleRefreshStartTime;
            LogUtils.log(android.util.Log.WARN, "@DisplayImageActivity", String.format("第 %d 张刷新超时，已等待：%d ms (%.2f s)", activity.refreshIndex + 1, elapsed, elapsed / 1000f));
            // In a batch the timeout counts as a failure and the index advances before
            // updateBatchProgress, so the batch goes on with the next image; a single refresh
            // closes the loading dialog and shows a toast.
            if (activity.batchRefreshing) {
                activity.refreshFailCount++;
                activity.refreshIndex++;
                activity.updateBatchProgress();
            } else {
                activity.dismissLoadingDialog();
                FileUtils.showToastText(activity, activity.getString(R.string.refresh_timeout));
            }
            return;
        }
        // The dialog is skipped when the activity is finishing or destroyed, since the task may
        // run after the page has closed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            LogUtils.log(android.util.Log.WARN, "@DisplayImageActivity", "showLowBatteryDialog: Activity正在销毁，跳过弹窗");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.low_battery_title);
        builder.setMessage(R.string.low_battery_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.got_it,new DialogActionListener(3));
        builder.show();
    }
}
