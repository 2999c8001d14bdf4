/*
 * Takes each image the ImageReader delivers and posts it, wrapped in ActionRunnable with code 2,
 * to the activity's imageProcessHandler, so processing happens outside this callback.
 */
package com.evmero.epc.remote.ui;

import android.media.Image;
import android.media.ImageReader;

import app.tasks.ActionRunnable;
import app.util.LogUtils;

public final class CameraImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraActivity activity;

    public CameraImageListener(CameraActivity activity){
        this.activity = activity;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        // A null image is logged as a dropped frame and nothing is posted.
        if (image == null) {
            LogUtils.error("CameraActivity", "onImageAvailable 获取图像为空，发生丢帧");
            return;
        }
        activity.imageProcessHandler.post(new ActionRunnable(activity,2,image));
    }
}
