/*
 * Click handler for the camera controls: mode 0 closes the page, 1 takes a still photo, 2 toggles
 * the flash and any other value switches lens. A photo needs a running preview, camera device and
 * image reader, uses sessionReady as a lock against a second capture, plays the shutter sound in
 * normal ringer mode, flashes the overlay and sends a still request to the reader's surface. A
 * lens switch clears the lock, resets zoom, turns flash off for the front lens, reopens the camera
 * at the texture view's size and rotates the switch button.
 */
package com.evmero.epc.remote.ui;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.view.View;

import app.util.FileUtils;
import app.util.LogUtils;

import com.evmero.epc.remote.R;

/**
 * 返回、拍照、闪光灯、切换摄像头 按钮的点击监听器
 * */
public final class CameraControlClickListener implements View.OnClickListener {
    /**
     * 0=返回、1=拍照、2=切换闪光灯、其他=切换前后置摄像头
     */
    public final int mode;
    public final CameraActivity activity;

    public CameraControlClickListener(CameraActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode){
            case 0:
                activity.finish();
                return;
            case 1:
                LogUtils.log(android.util.Log.INFO,"CameraActivity", "用户点击拍照");
                // A missing piece of the camera pipeline stops the capture with a toast, before
                // the lock is taken.
                if (!activity.previewRunning || activity.cameraDevice == null || activity.imageReader == null) {
                    FileUtils.showToastText(activity, activity.getString(R.string.camera_not_ready));
                    return;
                }
                // 防止重复触发
                if (activity.sessionReady) {
                    LogUtils.log(android.util.Log.WARN,"CameraActivity", "存在未处理完成的拍照任务，忽略本次点击");
                    return;
                }
                // The lock is taken before the request is built; in the shown code it is cleared
                // on a send failure and by CameraUiRunnable mode 0.
                activity.sessionReady = true;
                if (activity.audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    activity.shutterSound.play(0);
                }
                // The overlay rises to 0.6 alpha over 50 ms, then CameraUiRunnable mode 1 fades it
                // back to 0.
                activity.viewBinding.viewShutterFlash.animate()
                        .alpha(0.6f)
                        .setDuration(50)
                        .withEndAction(new CameraUiRunnable(activity,1))
                        .start();
                try {
                    // 使用 imageReader surface 进行实际拍照
                    final CaptureRequest.Builder captureBuilder = activity.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    captureBuilder.addTarget(activity.imageReader.getSurface());
                    captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    activity.applyZoomRegion(captureBuilder);
                    // A single flash is requested only when flash is on, a flash unit exists and
                    // the back lens is active, so front captures never ask for flash.
                    if (activity.flashOn && activity.flashAvailable && activity.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                    }
                    activity.captureSession.capture(captureBuilder.build(), null, activity.backgroundHandler);
                } catch (CameraAccessException e) {
                    LogUtils.logException("CameraActivity", "实拍请求发送失败", e);
                    // 发送失败，需要释放锁
                    activity.sessionReady = false;
                    e.printStackTrace();
                }
                // The 300 ms check is posted whether or not the send succeeded; if the lock is
                // still held then, it is released and logged as a timeout.
                activity.backgroundHandler.postDelayed(new CameraUiRunnable(activity,0), 300);
                return;
            case 2:
                // Toggling needs a flash unit on the back lens; otherwise a toast is shown and
                // flashOn stays unchanged.
                if (!activity.flashAvailable || activity.lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
                    FileUtils.showToastText(activity, activity.getString(R.string.camera_flash_not_supported));
                } else {
                    activity.flashOn = !activity.flashOn;
                    activity.updateFlashMode();
                    activity.viewBinding.ibFlash.setImageResource(activity.flashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
                    LogUtils.log(android.util.Log.DEBUG,"CameraActivity", "闪光灯状态切换：" + (activity.flashOn ? "开启" : "关闭"));
                }
                return;
            default:
        }

        // 切换时重置拍照锁
        activity.sessionReady = false;
        // Back becomes front, and any other facing becomes back.
        activity.lensFacing = (activity.lensFacing == CameraCharacteristics.LENS_FACING_BACK)
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        activity.zoomLevel = 1.0f;
        if (activity.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            // Flash is forced off on the front lens, so switching back to the rear lens leaves it
            // off.
            activity.flashOn = false;
        }
        // The current camera is closed before reopening with the new lensFacing at the texture
        // view's current size.
        activity.closeCamera();
        activity.openCamera(activity.viewBinding.textureViewPreview.getWidth(), activity.viewBinding.textureViewPreview.getHeight());
        activity.updateFlashButton();

        // The angle accumulates by 180 on each switch, 180, 360, 540 and so on, so the button
        // keeps turning the same way instead of returning to 0.
        activity.pendingZoom += 180f;
        activity.viewBinding.ibSwitchCamera.animate()
                .rotation(activity.pendingZoom)
                .setDuration(250)
                .start();

        LogUtils.log(android.util.Log.DEBUG,"CameraActivity", "切换摄像头，当前朝向：" + (activity.lensFacing == CameraCharacteristics.LENS_FACING_BACK ? "后置" : "前置"));
    }
}
