/*
 * Small UI task for CameraActivity whose mode picks one action: 0 releases the capture lock if
 * still held, 1 fades the shutter overlay out over 50 ms, and any other value refreshes the flash
 * mode.
 */
package com.evmero.epc.remote.ui;

import app.util.LogUtils;

public final class CameraUiRunnable implements Runnable {

    /** 0=拍照超时检查，1=拍照动画结束，其他=更新闪光灯模式 */
    public final int mode;
    public final CameraActivity activity;

    public CameraUiRunnable(CameraActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                // sessionReady is the capture lock set by the shutter button; clearing it here
                // lets the next tap capture again.
                if (activity.sessionReady) {
                    LogUtils.error("CameraActivity", "拍照超时未收到图像，重置拍照锁");
                    activity.sessionReady = false;
                }
                return;
            case 1:
                activity.viewBinding.viewShutterFlash.animate()
                        .alpha(0f)
                        .setDuration(50)
                        .start();
                return;
            default:
                activity.updateFlashMode();
        }
    }
}
