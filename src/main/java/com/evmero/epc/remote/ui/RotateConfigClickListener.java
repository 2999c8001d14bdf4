/*
 * Handles the four buttons of the rotate and crop screen, with kind choosing cancel, confirm,
 * rotate by 90 degrees, or reset. Cancel returns the unchanged image path as a successful result.
 * Confirm shows a non cancellable loading dialog and starts ImageCropRunnable on a new thread. The
 * rotation buttons update baseAngle and currentAngle on RotateConfigActivity and then reapply the
 * rotation to the zoom view.
 */
package com.evmero.epc.remote.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.view.AdvancedZoomRotateView;
import com.evmero.epc.remote.view.RangeSeekBar;
import app.dialog.LoadingDialog;
import app.util.LogUtils;

/**
 * 旋转裁剪页面的按钮点击监听器，通过 kind 区分不同按钮
 * @see RotateConfigActivity
 */
public final class RotateConfigClickListener implements View.OnClickListener {

    public final int kind;

    public final RotateConfigActivity activity;

    public RotateConfigClickListener(RotateConfigActivity activity, final int branch) {
        this.kind = branch;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                LogUtils.log(android.util.Log.DEBUG, "RotateConfigActivity", "用户取消裁剪，返回原图");
                // Cancel still sets RESULT_OK and carries the original path, so the caller
                // gets the uncropped file back.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result_image_path", activity.imagePath);
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
                return;
            case 1:
                LogUtils.log(android.util.Log.DEBUG, "RotateConfigActivity", "用户确认裁剪旋转，开始异步处理");
                String processingImage = activity.getString(R.string.loading_processing_image);
                // The loading dialog is created once and reused on later confirms, so its text and
                // non cancellable setting are applied only at first creation.
                if (activity.loadingDialog == null) {
                    LoadingDialog dialog = LoadingDialog.newInstance(processingImage);
                    activity.loadingDialog = dialog;
                    dialog.setCancelable(false);
                    Dialog dialogFragment = dialog.getDialog();
                    if (dialogFragment != null) {
                        dialogFragment.setCancelable(false);
                    }
                }
                // 以 "LoadingCrop" 标签显示加载框
                if (!activity.loadingDialog.isAdded()) {
                    LoadingDialog dialog = activity.loadingDialog;
                    androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    dialog.show(fragmentManager, "LoadingCrop");
                }
                // The flag is reset before the worker starts because ImageCropRunnable reads it
                // before cropping and before saving, and returns early if it is set.
                activity.cancelled = false;
                // The crop runs off the UI thread, and its result comes back through runOnUiThread
                // inside the runnable.
                new Thread(new ImageCropRunnable(activity, 1)).start();
                return;
            case 2:
                int selectedRotation = activity.baseAngle;
                // Integer division snaps to the next multiple of 90; for example 135 becomes
                // (1+1)*90 = 180, and 270 becomes 360, which the next step wraps to 0.
                activity.baseAngle = ((selectedRotation / 90) + 1) * 90;
                if (activity.baseAngle >= 360) {
                    activity.baseAngle -= 360;
                }
                // Any fine adjustment is dropped: currentAngle goes back to the base angle, the
                // label reads 0° and the seek bar is set to 45.
                activity.currentAngle = activity.baseAngle;
                LogUtils.log(android.util.Log.DEBUG, "RotateConfigActivity", "旋转90度，当前角度=" + activity.baseAngle);
                ((TextView) activity.binding.angleText).setText("0°");
                ((RangeSeekBar) activity.binding.angleSeekBar).setProgress(45);
                Bitmap oriBitmap = activity.originalBitmap;
                // Until ImageCropRunnable kind 0 has loaded the original bitmap it is null, and
                // then only the angle fields and controls change.
                if (oriBitmap != null) {
                    ((AdvancedZoomRotateView) activity.binding.zoomRotateView).setImageBitmap(oriBitmap);
                    activity.applyRotation(activity.baseAngle);
                    return;
                }
                return;
            default:
                LogUtils.log(android.util.Log.DEBUG, "RotateConfigActivity", "重置旋转角度");
                // Reset returns both angles to 0 regardless of how many 90 degree turns were made.
                activity.baseAngle = 0;
                activity.currentAngle = 0;
                ((TextView) activity.binding.angleText).setText("0°");
                ((RangeSeekBar) activity.binding.angleSeekBar).setProgress(45);
                Bitmap unrotatedBitmap = activity.originalBitmap;
                if (unrotatedBitmap != null) {
                    ((AdvancedZoomRotateView) activity.binding.zoomRotateView).setImageBitmap(unrotatedBitmap);
                    activity.applyRotation(activity.baseAngle);
                }
                Handler stoppedHandler = activity.handler;
                // Removing pending message 1 before posting keeps a single delayed message, so
                // repeated resets push it to 3000 ms after the latest click.
                stoppedHandler.removeMessages(1);
                stoppedHandler.sendEmptyMessageDelayed(1, 3000L);
                return;
        }
    }
}
