/*
 * Runs the slow bitmap work of the rotate and crop screen off the UI thread. Kind 0 decodes the
 * image at imagePath into originalBitmap and shows it in the zoom view. Any other kind crops the
 * zoom view against the baseline view and writes the result over the same path. It then reports
 * success, or a failure message, back through a UiResultRunnable posted with runOnUiThread.
 * Cancellation is cooperative: the shared cancelled flag is read before cropping and again before
 * saving.
 */
package com.evmero.epc.remote.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import binding.CameraViewBinding;
import com.evmero.epc.remote.R;
import com.evmero.epc.remote.view.AdvancedZoomRotateView;
import com.evmero.epc.remote.view.ClipImageView.NineBaselineView;
import app.util.FileUtils;
import app.util.LogUtils;

/**
 * 旋转裁剪页面的后台任务：kind 为 0 时加载原图，否则裁剪并保存图片
 * @see RotateConfigActivity
 */
public final class ImageCropRunnable implements Runnable {

    public final int kind;

    public final RotateConfigActivity activity;

    public ImageCropRunnable(RotateConfigActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // decodeFile returns null for a missing or undecodable file, and originalBitmap is
                // assigned either way, so the rotate buttons see null and skip redrawing.
                Bitmap oriBitmap = BitmapFactory.decodeFile(activity.imagePath);
                activity.originalBitmap = oriBitmap;
                if (oriBitmap != null) {
                    ((AdvancedZoomRotateView) activity.binding.zoomRotateView).setImageBitmap(oriBitmap);
                    LogUtils.log(android.util.Log.DEBUG, "RotateConfigActivity", "图片加载完成");
                    return;
                }
                StringBuilder loadErrorStr = new StringBuilder();
                LogUtils.error("RotateConfigActivity", loadErrorStr.append("图片加载失败，路径：").append(activity.imagePath).toString());
                return;
            default:
                Bitmap bitmap = null;
                try {
                    // If cancel was set before the crop starts, nothing is posted back to the UI
                    // thread.
                    if (activity.cancelled) {
                        return;
                    }
                    CameraViewBinding cameraViewBinding = activity.binding;
                    bitmap = ((AdvancedZoomRotateView) cameraViewBinding.zoomRotateView).cropBitmap(
                            (NineBaselineView) cameraViewBinding.baselineView);
                    if (bitmap == null) {
                        LogUtils.error("RotateConfigActivity", "裁剪失败，返回Bitmap为空");
                        activity.runOnUiThread(
                                new UiResultRunnable(activity,  false, activity.getString(R.string.crop_failed), 2));
                        return;
                    }
                    // The second check keeps the file from being written when cancel arrived
                    // during cropping; the finally block still recycles the cropped bitmap.
                    if (activity.cancelled) {
                        return;
                    }
                    String path = activity.imagePath;
                    // The cropped image is saved over imagePath itself, so on success the original
                    // file is replaced.
                    if (FileUtils.saveBitmap(path, bitmap)) {
                        // Each outcome posts UiResultRunnable with kind 2 and a success flag,
                        // carrying a message string only on failure.
                        activity.runOnUiThread(new UiResultRunnable(activity, true, null, 2));
                    } else {
                        LogUtils.error("RotateConfigActivity", "图片保存失败");
                        activity.runOnUiThread(
                                new UiResultRunnable(activity, false, activity.getString(R.string.save_failed), 2));
                    }
                } catch (Exception ex) {
                    // Any exception from cropping or saving becomes a process error message
                    // instead of escaping the worker thread.
                    LogUtils.error("RotateConfigActivity", "裁剪处理异常: " + ex.getMessage());
                    activity.runOnUiThread(
                            new UiResultRunnable(activity, false, activity.getString(R.string.process_error), 2));
                } finally {
                    // 无论结果如何都回收裁剪出的图片
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                return;
        }
    }
}
