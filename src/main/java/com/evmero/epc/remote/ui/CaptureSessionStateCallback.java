/*
 * Receives the capture-session outcome requested in CameraDeviceStateCallback.onOpened. On success
 * it stores the session on CameraActivity, marks the preview running, applies the flash mode and
 * starts the preview. On failure it clears previewRunning and shows a toast.
 */
package com.evmero.epc.remote.ui;

import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

import com.evmero.epc.remote.R;

import app.util.FileUtils;
import app.util.LogUtils;

/**
 * 相机捕获会话状态回调类。
 */
public final class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
    public final CameraActivity activity;

    public CaptureSessionStateCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // A null cameraDevice means onDisconnected or onError has already run, so the new session
        // is neither stored nor started.
        if (activity.cameraDevice == null) {
            return;
        }
        
        activity.captureSession = session;
        activity.previewRunning = true;
        activity.updateFlashMode();
        CameraActivity.startPreview(activity);
        LogUtils.log(Log.DEBUG, "CameraActivity", "相机预览会话配置完成");
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        this.activity.previewRunning = false;
        LogUtils.error("CameraActivity", "相机预览会话配置失败");
        FileUtils.showToastText(this.activity, this.activity.getString(R.string.camera_preview_config_failed));
    }
}
