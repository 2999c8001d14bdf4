/*
 * Drives the camera2 open lifecycle for CameraActivity. When the device opens, it stores the
 * device on the activity and sizes the preview texture. It then builds a preview request aimed at
 * the texture surface and asks for a capture session over that surface plus the activity's
 * ImageReader surface, leaving the rest to CaptureSessionStateCallback. Disconnect and error both
 * close the device and reset cameraDevice, previewRunning and sessionReady so the rest of the
 * activity sees the camera as gone; error also shows a toast.
 */
package com.evmero.epc.remote.ui;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Log;
import android.view.Surface;

import com.evmero.epc.remote.R;

import app.util.FileUtils;
import app.util.LogUtils;

import java.util.Arrays;

/**
 * 相机设备状态回调类。
 */
public final class CameraDeviceStateCallback extends CameraDevice.StateCallback {
    public final CameraActivity activity;

    public CameraDeviceStateCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        activity.cameraDevice = camera;
        
        try {
            // 获取纹理视图
            SurfaceTexture texture = activity.viewBinding.textureViewPreview.getSurfaceTexture();
            // The buffer is sized to previewSize before the Surface is created from the texture,
            // so camera frames arrive at that size; configureTransform then receives the view's
            // current width and height.
            texture.setDefaultBufferSize(activity.previewSize.getWidth(), activity.previewSize.getHeight());
            // 设置缓冲区大小后更新变换
            activity.configureTransform(activity.viewBinding.textureViewPreview.getWidth(), activity.viewBinding.textureViewPreview.getHeight());
            
            Surface surface = new Surface(texture);
            // The preview request targets only the texture surface; the ImageReader surface joins
            // the session below but is not a target of this request.
            activity.previewRequestBuilder = activity.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            activity.previewRequestBuilder.addTarget(surface);
            
            // 创建包含 Surface 和 ImageReader 的会话
            activity.cameraDevice.createCaptureSession(
                Arrays.asList(surface, activity.imageReader.getSurface()),
                new CaptureSessionStateCallback(activity),
                activity.backgroundHandler
            );
        } catch (CameraAccessException e) {
            // A CameraAccessException skips session creation; the device is then closed and
            // reported as in onError, and the flash button update and success log are skipped.
            LogUtils.logException("CameraActivity", "启动预览异常", e);
            e.printStackTrace();
            onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
            return;
        }
        
        activity.updateFlashButton();
        
        LogUtils.log(Log.INFO, "CameraActivity", "相机打开成功");
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        // The device is closed before the activity's reference and flags are cleared; onError
        // performs the same reset and adds a toast.
        camera.close();
        activity.cameraDevice = null;
        activity.previewRunning = false;
        activity.sessionReady = false;
        
        LogUtils.log(Log.WARN, "CameraActivity", "相机连接断开");
    }

    @Override
    public final void onError(CameraDevice camera, int error) {
        camera.close();
        activity.cameraDevice = null;
        activity.previewRunning = false;
        activity.sessionReady = false;
        LogUtils.error("CameraActivity", "相机打开失败，错误码：" + error);
        FileUtils.showToastText(activity, this.activity.getString(R.string.camera_open_failed));
    }
}
