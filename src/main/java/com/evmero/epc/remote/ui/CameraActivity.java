/*
 * Runs a full-screen Camera2 capture screen for an EPC device passed in the launching Intent.
 * onCreate binds the views, reads the device and sets the crop overlay to its width-to-height
 * ratio. onResume starts two HandlerThreads; once camera permission is held and the TextureView is
 * available, openCamera picks the camera matching lensFacing, chooses preview and JPEG sizes with
 * chooseOptimalSize, and opens the device with callbacks on the background handler. The preview
 * transform and control-bar layout follow display rotation, and digital zoom is a centered
 * SCALER_CROP_REGION. onPause closes the camera before stopping both threads, so each resume
 * rebuilds the camera and its threads.
 */
package com.evmero.epc.remote.ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.EPCDevice;
import com.evmero.epc.remote.view.CropOverlayView;

import app.util.FileUtils;
import app.util.LogUtils;
import binding.CameraViewBinding;
import comparator.SizeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 相机页面，用于拍照。
 */
@SuppressLint("MissingPermission")
public class CameraActivity extends AppCompatActivity {

    /**
     * Log tag passed to LogUtils in every lifecycle and error log of this class.
     */
    private static final String TAG = "CameraActivity";

    // 前置摄像头
    public static final int LENS_FACING_FRONT = CameraCharacteristics.LENS_FACING_FRONT;
    /**
     * Starts at the back lens; openCamera searches camera ids for this value, and
     * configureTransform and updateFlashButton compare it with LENS_FACING_FRONT to mirror the
     * preview and hide the flash button.
     */
    public int lensFacing = CameraCharacteristics.LENS_FACING_BACK;// 当前镜头方向
    // Camera2 相关 API
    public CameraDevice cameraDevice;
    /**
     * Null until a session exists and reset to null by closeCamera; startPreview uses it after
     * checking only cameraDevice.
     */
    public CameraCaptureSession captureSession;
    public CameraManager cameraManager;
    /**
     * Holds the repeating preview request; startPreview and updateFlashMode write keys into it,
     * and a change only reaches the camera when a new build() is submitted with
     * setRepeatingRequest.
     */
    public CaptureRequest.Builder previewRequestBuilder;
    /**
     * Created in onCreate only once every required view is found; the layout methods dereference
     * it without null checks.
     */
    public CameraViewBinding viewBinding;// View绑定
    /**
     * JPEG reader sized in openCamera from twice the EPC device size; it holds up to two images
     * and hands them to CameraImageListener on the background handler. closeCamera closes and
     * clears it.
     */
    public ImageReader imageReader;
    // 尺寸与旋转
    public EPCDevice epcDevice;
    /**
     * Id of the camera picked for lensFacing; applyZoomRegion and configureTransform return early
     * while it is null.
     */
    public String cameraId;
    /**
     * Preview buffer size chosen in openCamera; configureTransform swaps its width and height when
     * it builds the buffer rectangle.
     */
    public Size previewSize;

    // 运行在后台的线程
    public HandlerThread backgroundThread, imageProcessThread;
    /**
     * Both handlers are created in onResume and set to null in onPause after their threads are
     * joined, so they are only valid between those two callbacks.
     */
    public Handler backgroundHandler, imageProcessHandler;
    /**
     * Built in onCreate and fed by onTouchEvent; pinch events go to ZoomGestureListener.
     */
    public ScaleGestureDetector scaleGestureDetector;
    /**
     * Created in onCreate and released in onDestroy.
     */
    public MediaActionSound shutterSound;// 快门声实例
    public AudioManager audioManager;

    // 标志
    public boolean previewRunning = false;
    /**
     * Set from FLASH_INFO_AVAILABLE of the chosen camera; a missing value counts as false.
     */
    public boolean flashAvailable = false;
    /**
     * The user's flash toggle; it lights the torch only when flashAvailable is also true.
     */
    public boolean flashOn = false;
    /**
     * Cleared by closeCamera together with previewRunning.
     */
    public boolean sessionReady = false;//会话是否创建完成

    // 数码变焦
    public float zoomLevel = 1.0f;
    /**
     * Read from SCALER_AVAILABLE_MAX_DIGITAL_ZOOM in openCamera, or 1.0 when the camera does not
     * report it.
     */
    public float maxZoom = 1.0f;

    // 待设置的变焦值
    public float pendingZoom = 0f;


    /**
     * 选择最佳分辨率（宽高比差<0.05，优先稍大，再选最近的小，再无则取第一个）
     * @param choices 所有摄像头支持的分辨率
     * @param width   目标区域宽
     * @param height  目标区域高
     * @return 最佳分辨率
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height) {
        // 获取目标区域的长边和短边，用于无旋转的方向比较
        int targetLong = Math.max(width, height);
        // Comparing long side with long side and short with short makes the result the same for
        // portrait and landscape views; a 1080x1920 view gives targetLong 1920, targetShort 1080
        // and targetRatio 1.778.
        int targetShort = Math.min(width, height);
        // 计算目标区域的宽高比（不考虑旋转，总是使用系统窗口的宽高比进行比较）
        float targetRatio = (float) targetLong / targetShort;
        // 定义可接受的宽高比误差阈值
        final float RATIO_EPS = 0.05f; // 5% 误差

        // Only sizes whose width/height ratio lies within 0.05 of targetRatio enter either list;
        // the width is tested against the long side and the height against the short side.
        List<Size> bigEnough = new ArrayList<>();// 存储"足够大"（宽和高都 >= 目标尺寸）的候选分辨率
        List<Size> smallEnough = new ArrayList<>(); // 存储"足够小"（至少一边 < 目标尺寸）的候选分辨率

        // Example for a 1920x1080 target: 1920x1080 has ratio 1.778 and meets both sides, so it
        // goes to bigEnough; 1280x720 matches the ratio but is smaller, so it goes to smallEnough;
        // 640x480 has ratio 1.333 and is dropped.
        for (Size s : choices) {
            // 计算当前分辨率的宽高比
            float ratio = (float) s.getWidth() / s.getHeight();
            // 检查宽高比是否与目标宽高比足够接近（即宽高比误差在阈值内）
            if (Math.abs(ratio - targetRatio) < RATIO_EPS) {
                // 如果当前分辨率的长边 >= 目标长边，且短边 >= 目标短边
                if (s.getWidth() >= targetLong && s.getHeight() >= targetShort) {
                    // The result is the minimum of bigEnough or else the maximum of smallEnough
                    // under SizeComparator(1); an empty choices array makes the last fallback
                    // throw ArrayIndexOutOfBoundsException.
                    bigEnough.add(s);
                } else {
                    // 否则（当前分辨率的至少一边小于目标尺寸）
                    smallEnough.add(s);
                }
            }
        }

        // 如果找到至少一个分辨率是"足够大"的（宽和高都 >= 目标尺寸）

        if (!bigEnough.isEmpty()) {
            // 从"足够大"的分辨率中，取比较器下最小的那个
            return Collections.min(bigEnough, new SizeComparator(1));
        } else if (!smallEnough.isEmpty()) { // 如果没有找到"足够大"的，但找到至少一个"足够小"的（至少一边 < 目标尺寸）
            // 从"足够小"的分辨率中，取比较器下最大的那个
            return Collections.max(smallEnough, new SizeComparator(1));
        } else {
            // 没有宽高比匹配的分辨率时，返回数组 choices 中的第一个元素
            return choices[0];
        }
    }

    /**
     * 开始预览（自动控制模式）
     * @param activity 相机页面
     */
    public static void startPreview(CameraActivity activity) {
        // 如果相机设备为空，说明相机未初始化，直接返回
        if (activity.cameraDevice == null) return;
        // 设置控制模式为自动（CONTROL_MODE_AUTO），自动调整曝光、对焦、白平衡等
        activity.previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        // Precondition: captureSession and previewRequestBuilder must already be set, since only
        // cameraDevice is checked. CONTROL_MODE_AUTO stays in the shared builder, so later builds,
        // including those from updateFlashMode, keep it.
        try {
            // Replaces any repeating request already running; the null callback means no per-frame
            // results are delivered.
            activity.captureSession.setRepeatingRequest(activity.previewRequestBuilder.build(), null, activity.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用数字变焦区域
     * @param builder 变焦请求构建器
     */
    public final void applyZoomRegion(CaptureRequest.Builder builder) {
        // Only writes into the given builder; the caller must still build and submit a request for
        // the crop to reach the camera.
        if (builder == null || cameraId == null) return;
        try {
            // A CameraAccessException here leaves the builder's previous crop region unchanged.
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
            Rect sensorArraySize = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Without an active array size no crop is set and the builder keeps whatever region it
            // had.
            if (sensorArraySize == null) return;
            // 计算裁剪区域
            float cropWidth = sensorArraySize.width() / zoomLevel;
            // zoomLevel divides the sensor size, so 1.0 keeps the full array and larger values
            // shrink it; zoomLevel must be positive.
            float cropHeight = sensorArraySize.height() / zoomLevel;//计算新的尺寸
            // 计算裁剪区域的左上角坐标，使得裁剪区域居中
            float left = (sensorArraySize.width() - cropWidth) / 2;
            // Example: a 4000x3000 array at zoomLevel 2 gives a 2000x1500 crop with left 1000 and
            // top 750, so the region is (1000, 750, 3000, 2250), centered on the sensor. The int
            // casts truncate fractional edges.
            float top = (sensorArraySize.height() - cropHeight) / 2;
            // 创建裁剪区域矩形
            Rect cropRegion = new Rect((int) left, (int) top, (int) (left + cropWidth), (int) (top + cropHeight));
            // 设置裁剪区域
            builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭摄像头（不关闭后台线程）
     */
    public final void closeCamera() {
        // Flags are cleared before anything is closed, so updateFlashMode's previewRunning guard
        // stops it from submitting requests to a session that is being released.
        previewRunning = false;
        sessionReady = false;
        // The session is closed before the device it belongs to, and each reference is nulled so a
        // repeated call skips what is already released.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // The reader is closed last and recreated only by the next openCamera; the background
        // thread keeps running until onPause stops it.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        LogUtils.log(Log.DEBUG, TAG, "相机资源已释放");
    }

    /**
     * 配置预览变换，使预览居中并铺满控件
     * @param viewWidth  控件宽
     * @param viewHeight 控件高
     */
    public final void configureTransform(int viewWidth, int viewHeight) {
        // 确保相机ID和预览尺寸已初始化
        if (cameraId == null || previewSize == null) return;
        // 获取当前屏幕的方向
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // 创建一个变换矩阵
        Matrix matrix = new Matrix();
        // 定义TextureView的矩形区域
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // 定义预览缓冲区的矩形区域，预览尺寸的宽高按相机传感器方向交换
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());

        // 计算TextureView的中心点
        float centerX = viewRect.centerX();
        // The buffer rectangle and every later scale or rotation use this point as the pivot,
        // which keeps the preview centered. The rect mapping and scale below are for landscape
        // only, where the buffer is turned: a 1920x1080 view and a 1920x1080 preview give
        // max(1080/1080, 1920/1920) = 1; in portrait the texture already fills the view.
        float centerY = viewRect.centerY();


        // 根据屏幕旋转角度调整矩阵
        switch (rotation) {
            // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so 90 * (rotation - 2) gives -90 and
            // 90 degrees; ROTATION_0 matches no case and adds no rotation.
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // 将缓冲区矩形居中
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                // 设置矩阵以将缓冲区矩形匹配到视图矩形
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

                // 计算缩放因子，使预览尺寸铺满TextureView，可能会裁剪
                float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                        (float) viewWidth / previewSize.getWidth());
                // 将缩放应用到矩阵，围绕中心点
                matrix.postScale(scale, scale, centerX, centerY);
                // 横屏时旋转 -90 度或 90 度
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                break;
            case Surface.ROTATION_180:
                // 对于反向竖屏，需要旋转180度
                matrix.postRotate(180, centerX, centerY);
                break;
        }
        // 如果是前置摄像头，则水平镜像预览
        if (lensFacing == LENS_FACING_FRONT) { // 前置摄像头镜像预览
            // Mirroring is applied after the rotation and about the same center, so the flip is
            // horizontal on screen whatever the rotation.
            matrix.postScale(-1, 1, centerX, centerY); // 水平镜像
        }

        // 将变换矩阵应用到TextureView
        viewBinding.textureViewPreview.setTransform(matrix); // 应用变换到TextureView
    }

    /**
     * 请求打开指定方向的摄像头（自动查找与 lensFacing 相符的 cameraId）
     * @param viewWidth  控件宽
     * @param viewHeight 控件高
     */
    @SuppressLint("MissingPermission")
    public final void openCamera(int viewWidth, int viewHeight) {
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // 如果没有权限，提示用户并关闭页面
            FileUtils.showToastText(this,getString(R.string.camera_permission_required));
            // finish() only schedules closing, so the return is what stops the camera lookup
            // below.
            finish();
            return;
        }

        // cameraManager comes from onCreate; the loop stops at the first id whose LENS_FACING
        // equals lensFacing, so among several such cameras the one listed first wins.
        try {
            // 遍历所有摄像头ID，找到与lensFacing匹配的摄像头
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                // LENS_FACING can be null; such cameras are skipped.
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                // 如果找到匹配的摄像头方向，则选择该摄像头
                if (facing != null && facing == lensFacing) {
                    // cameraId is set before the stream map is read, so it is recorded even when
                    // the map is missing and no sizes or reader are created.
                    cameraId = id;
                    // 检查闪光灯是否可用
                    flashAvailable = Boolean.TRUE.equals(chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
                    // 获取最大数字变焦倍数
                    maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) != null ? chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) : 1.0f;

                    // 获取支持的流配置映射
                    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // If the map is null, previewSize keeps its earlier value, imageReader stays
                    // as closeCamera left it, and the device is still opened below.
                    if (map != null) {
                        // 选择合适的预览尺寸
                        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), viewWidth, viewHeight);
                        // 目标保存尺寸为 EPC 设备尺寸的 2 倍
                        int max_w = epcDevice.getWidth() * 2;
                        // Example: an EPC device of 400x300 gives an 800x600 target, so
                        // chooseOptimalSize looks for a JPEG size near 4:3 of at least 800 by 600,
                        // else a smaller 4:3 one, else the first size listed.
                        int max_h = epcDevice.getHeight() * 2;
                        // 在2倍目标分辨率中选择一个JPEG尺寸
                        Size jpegSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG), max_w, max_h);
                        // 创建ImageReader，用于接收JPEG图像
                        imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
                        // 设置ImageReader的图像可用监听器
                        imageReader.setOnImageAvailableListener(
                                new CameraImageListener(this), backgroundHandler);
                    }
                    // Ends the search once the matching camera is configured.
                    break;
                }
            }

            // 如果未找到对应方向的摄像头，提示用户并关闭页面
            if (cameraId == null) {
                // A null cameraId here means the loop recorded no matching lens, and the activity
                // closes without opening a device. Otherwise opening is asynchronous, with results
                // sent to CameraDeviceStateCallback on backgroundHandler, which onResume creates
                // before calling here.
                FileUtils.showToastText(this,getString(R.string.camera_not_found));
                finish();
                return;
            }
            // 打开摄像头
            cameraManager.openCamera(cameraId, new CameraDeviceStateCallback(this), backgroundHandler);
        } catch (CameraAccessException e) {
            // An access error is only logged; no device is opened and the activity stays on
            // screen.
            LogUtils.logException(TAG, "相机访问异常", e);
            e.printStackTrace();
        }
    }

    /**
     * 根据屏幕旋转角度，动态调整控制栏与返回按钮的布局
     * @param rotation 屏幕旋转角度（0/1/2/3，对应 ROTATION_0/90/180/270）
     */
    public final void adjustControlBarLayout(int rotation) {
        // 1. 获取布局参数：同时记录图标旋转角度（用于抵消按钮旋转）
        FrameLayout.LayoutParams llParams = (FrameLayout.LayoutParams) viewBinding.llControlBar.getLayoutParams();
        // Both params are changed in place and then passed back through setLayoutParams so the
        // views re-layout.
        FrameLayout.LayoutParams ibBackParams = (FrameLayout.LayoutParams) viewBinding.ibBack.getLayoutParams();

        // 转换dp为px（保持原有间距）
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: density 2.75 gives 16 * 2.75 + 0.5 = 44.5, cast to 44 px.
        int spacing = (int) (16 * density + 0.5f); // 统一间距：16dp
        // A rotation outside ROTATION_0..ROTATION_270 matches no case, leaving the params
        // unchanged and the icons at 0 degrees.
        float iconRotation = 0f; // 图标旋转角度（抵消控制栏旋转）
        switch (rotation) {
            // -------------------------- 竖屏（0°/180°）--------------------------
            case Surface.ROTATION_0:
                llParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                llParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                llParams.gravity = Gravity.BOTTOM;

                // 控制栏子控件：横向排列
                viewBinding.llControlBar.setOrientation(LinearLayout.HORIZONTAL);

                // 返回按钮：左上角
                ibBackParams.gravity = Gravity.TOP | Gravity.START;
                ibBackParams.setMargins(spacing, spacing, 0, 0); // 上左边距：16dp
                iconRotation = 0f; // 不旋转，保持原样
                break;
            // ROTATION_180 keeps the portrait bar but moves the back button to the bottom-right
            // corner and turns the icons upside down.
            case Surface.ROTATION_180:
                llParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                llParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                llParams.gravity = Gravity.BOTTOM;
                viewBinding.llControlBar.setOrientation(LinearLayout.HORIZONTAL);

                // 返回按钮：右下角
                ibBackParams.gravity = Gravity.BOTTOM | Gravity.END;
                ibBackParams.setMargins(0, 0, spacing, spacing); // 下右边距：16dp
                iconRotation = 180f; // 倒置180°
                break;
            // -------------------------- 横屏（90°/270°）--------------------------
            case Surface.ROTATION_90:
                // In landscape the bar becomes a full-height column with its children stacked
                // vertically, on the END side for ROTATION_90 and on the START side for
                // ROTATION_270.
                llParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                llParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                llParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

                viewBinding.llControlBar.setOrientation(LinearLayout.VERTICAL);

                // 返回按钮：左上角
                ibBackParams.gravity = Gravity.TOP | Gravity.START;
                ibBackParams.setMargins(spacing, spacing, 0, 0);
                iconRotation = -90f; // 逆时针旋转90°
                break;
            case Surface.ROTATION_270:
                llParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                llParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                llParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

                viewBinding.llControlBar.setOrientation(LinearLayout.VERTICAL);

                // 返回按钮：右上角
                ibBackParams.gravity = Gravity.TOP | Gravity.END;
                ibBackParams.setMargins(0, spacing, spacing, 0);
                iconRotation = 90f; // 顺时针旋转90°
                break;
        }
        // 2. 应用布局参数
        viewBinding.llControlBar.setLayoutParams(llParams);
        viewBinding.ibBack.setLayoutParams(ibBackParams);
        // 3. 应用图标旋转
        viewBinding.ibFlash.setRotation(iconRotation);
        // Only the three bar buttons rotate; the back button is moved by gravity and margins but
        // keeps its orientation.
        viewBinding.ibCapture.setRotation(iconRotation);
        viewBinding.ibSwitchCamera.setRotation(iconRotation);
    }

    /**
     * 根据当前摄像头方向和闪光灯可用性，更新闪光灯按钮可见性和图标
     */
    public final void updateFlashButton() {
        // 只有非前置摄像头且闪光灯可用时，才显示闪光灯按钮
        if (lensFacing != LENS_FACING_FRONT && flashAvailable) {
            // Visibility and icon are recomputed from lensFacing, flashAvailable and flashOn, so
            // this must be called again after any of them changes.
            viewBinding.ibFlash.setVisibility(View.VISIBLE);
            // 根据当前闪光灯状态设置图标
            viewBinding.ibFlash.setImageResource(flashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
        } else {
            // INVISIBLE keeps the button's space in the bar, so the other buttons do not shift
            // when it hides.
            viewBinding.ibFlash.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 更新闪光灯模式
     */
    public final void updateFlashMode() {
        // 只有当预览正在运行且previewRequestBuilder不为空时才更新闪光灯模式
        if (previewRunning && previewRequestBuilder != null) {
            // When the preview is not running nothing is written or submitted, so flashOn changes
            // made then do not reach the builder here.
            try {
                // 根据flashOn和flashAvailable设置闪光灯模式
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, (flashOn && flashAvailable) ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                // FLASH_MODE_TORCH keeps the flash lit throughout the preview; the rebuilt request
                // replaces the running repeating request. captureSession must be non-null whenever
                // previewRunning is true.
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    //监听屏幕旋转，适配布局
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // The transform needs the real view size, so it is only recomputed once the SurfaceTexture
        // exists; the control bar is laid out again on every change.
        super.onConfigurationChanged(newConfig);
        if (viewBinding.textureViewPreview.isAvailable()) {
            configureTransform(viewBinding.textureViewPreview.getWidth(),
                    viewBinding.textureViewPreview.getHeight());
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        adjustControlBarLayout(rotation);
        LogUtils.log(Log.DEBUG, TAG, "onConfigurationChanged: 屏幕方向变化，重新配置预览");
    }

    /**
     * 初始化布局、设备信息、监听器
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
        }
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 布局绑定：逐个查找必需的子控件，缺失时记录其 ID
        View rootView = getLayoutInflater().inflate(R.layout.activity_camera, null, false);
        // missingId always holds the id currently being looked up, so when a lookup returns null
        // the chain falls through to the exception naming that view; the lookup order decides
        // which missing id is reported.
        int missingId = R.id.ib_back;
        ImageButton ibBack = (ImageButton) rootView.findViewById(R.id.ib_back);
        if (ibBack != null) {
            missingId = R.id.ib_capture;
            ImageButton ibCapture = (ImageButton) rootView.findViewById(R.id.ib_capture);
            if (ibCapture != null) {
                missingId = R.id.ib_flash;
                ImageButton ibFlash = (ImageButton) rootView.findViewById(R.id.ib_flash);
                if (ibFlash != null) {
                    missingId = R.id.ib_switch_camera;
                    ImageButton ibSwitchCamera = (ImageButton) rootView.findViewById(R.id.ib_switch_camera);
                    if (ibSwitchCamera != null) {
                        missingId = R.id.ll_control_bar;
                        LinearLayout llControlBar = (LinearLayout) rootView.findViewById(R.id.ll_control_bar);
                        if (llControlBar != null) {
                            missingId = R.id.texture_view_preview;
                            TextureView textureViewPreview = (TextureView) rootView.findViewById(R.id.texture_view_preview);
                            if (textureViewPreview != null) {
                                missingId = R.id.view_crop_overlay;
                                CropOverlayView viewCropOverlay = (CropOverlayView) rootView.findViewById(R.id.view_crop_overlay);
                                if (viewCropOverlay != null) {
                                    missingId = R.id.view_shutter_flash;
                                    View viewShutterFlash = rootView.findViewById(R.id.view_shutter_flash);
                                    if (viewShutterFlash != null) {
                                        FrameLayout root = (FrameLayout) rootView;
                                        // The binding is created only after all eight views are
                                        // found; the root is cast to FrameLayout, so the layout
                                        // root must be one.
                                        viewBinding = new CameraViewBinding(root, ibBack, ibCapture, ibFlash,
                                                ibSwitchCamera, llControlBar, textureViewPreview, viewCropOverlay, viewShutterFlash);
                                        setContentView(root);
                                        // 获取设备信息
                                        epcDevice = (EPCDevice) getIntent().getSerializableExtra("epc_device");
                                        // Returning here leaves the sound, services and gesture
                                        // detector unset; finish() called from onCreate makes the
                                        // framework destroy the activity without reaching
                                        // onResume, and onDestroy tolerates the null shutterSound.
                                        if (epcDevice == null) {
                                            FileUtils.showToastText(this,getString(R.string.camera_error_device_info));
                                            finish();
                                            return;
                                        }
                                        // 快门声
                                        shutterSound = new MediaActionSound();
                                        // 音频服务
                                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        // 相机服务
                                        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

                                        // 手势识别（变焦）
                                        scaleGestureDetector = new ScaleGestureDetector(this, new CameraScaleListener(this));
                                        // 裁剪框比例
                                        CropOverlayView cropOverlay = viewBinding.viewCropOverlay;
                                        int ratioWidth = epcDevice.getWidth();
                                        int ratioHeight = epcDevice.getHeight();
                                        // The ratio is set before updateCropRect is called so that
                                        // it sees the device's values; invalidate then requests a
                                        // redraw.
                                        cropOverlay.aspectNumerator = ratioWidth;
                                        cropOverlay.aspectDenominator = ratioHeight;
                                        cropOverlay.updateCropRect();
                                        cropOverlay.invalidate();

                                        // 按钮事件
                                        viewBinding.ibBack.setOnClickListener(new CameraControlClickListener(this,0)); // 返回
                                        viewBinding.ibCapture.setOnClickListener(new CameraControlClickListener(this,1)); // 拍照
                                        viewBinding.ibFlash.setOnClickListener(new CameraControlClickListener(this,2)); // 闪光灯
                                        viewBinding.ibSwitchCamera.setOnClickListener(new CameraControlClickListener(this,3)); // 切换摄像头

                                        // 根据屏幕旋转设置布局方向（横竖屏）
                                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                                        // Lays out the controls once for the starting rotation;
                                        // onConfigurationChanged repeats this on later rotations.
                                        adjustControlBarLayout(rotation);
                                        LogUtils.log(Log.DEBUG, TAG, "onCreate: 相机页面初始化完成");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the message carries the full resource name of
        // the first missing view.
        String resourceName = rootView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * 释放快门声资源
     */
    @Override
    public final void onDestroy() {
        // Only the shutter sound is released here; the camera and threads are released in onPause,
        // which runs before destruction once the activity has resumed.
        super.onDestroy();
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
        LogUtils.log(Log.DEBUG, TAG, "onDestroy: 页面销毁，释放所有资源");
    }


    /**
     * 释放后台线程、停止相机
     */
    @Override
    public final void onPause() {
        // The camera is closed first, while its handler threads still run, so the close work and
        // pending callbacks can drain before the threads quit.
        closeCamera();
        //停止处理线程
        if (imageProcessThread != null) {
            // quitSafely lets already-queued messages finish, and join blocks the main thread
            // until the looper has exited.
            imageProcessThread.quitSafely();
            try {
                imageProcessThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // References are cleared even after an interrupted join, so onResume always creates
            // fresh threads.
            imageProcessThread = null;
            imageProcessHandler = null;
        }
        // 停止后台线程
        if (backgroundThread != null) {
            // QuitSafely 允许正在执行的任务完成，然后退出
            backgroundThread.quitSafely();
            try {
                // 等待线程终止
                backgroundThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 释放资源
            backgroundThread = null;
            backgroundHandler = null;
        }
        // The superclass is notified only after the camera and threads are released.
        super.onPause();
        LogUtils.log(Log.DEBUG, TAG, "onPause: 页面暂停，关闭相机并释放线程");
    }

    /**
     * 恢复后台线程、初始化相机
     */
    @Override
    public final void onResume() {
        // Both threads start on every resume and before any camera call, because openCamera and
        // the ImageReader listener post to backgroundHandler; onPause tears them down on each
        // pause.
        super.onResume();
        // 启动后台线程
        backgroundThread = new HandlerThread("CameraBg");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        //启动图像线程
        imageProcessThread = new HandlerThread("ImageProcess");
        imageProcessThread.start();
        imageProcessHandler = new Handler(imageProcessThread.getLooper());

        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){// 权限已授予
            // 如果TextureView可用打开相机
            if (viewBinding.textureViewPreview.isAvailable()) { // TextureView 已可用
                // openCamera runs first because it sets cameraId and previewSize, without which
                // configureTransform returns early.
                openCamera(viewBinding.textureViewPreview.getWidth(), viewBinding.textureViewPreview.getHeight());//打开相机
                configureTransform(viewBinding.textureViewPreview.getWidth(), viewBinding.textureViewPreview.getHeight());//配置预览变换
            } else { // TextureView 不可用
                // 设置SurfaceTextureListener
                viewBinding.textureViewPreview.setSurfaceTextureListener(new CameraTextureListener(this));
            }
        } else { // 权限未授予
            // 检查是否需要解释权限（用户是否拒绝过）
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // 权限被拒绝，显示解释对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The confirm and cancel buttons get CameraDialogClickListener with codes 0 and 1.
                builder.setTitle(R.string.permission_required);// 设置标题
                builder.setMessage(R.string.camera_permission_required);// 设置消息
                builder.setPositiveButton(R.string.confirm, new CameraDialogClickListener(this,0));// 确认按钮点击事件
                builder.setNegativeButton(R.string.cancel, new CameraDialogClickListener(this,1));// 取消按钮点击事件
                // 显示对话框
                builder.show();
            } else {
                // 权限未授予，请求权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1001);// 请求相机权限
            }
        }
        LogUtils.log(Log.DEBUG, TAG, "onResume: 页面恢复，启动相机线程");
    }

    /**
     * 权限申请结果回调
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 授权结果
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 判断是否是相机权限请求的结果
        if (requestCode == 1001) { // 相机权限请求结果
            // 权限已授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 权限已授予
                // This callback does not open the camera itself; opening happens only in
                // onResume's permission branch.
                LogUtils.log(Log.INFO, TAG, "相机权限授权成功");
            } else { // 检查是否需要解释权限（用户是否拒绝过）
                // An empty grantResults counts as a denial. When no rationale should be shown
                // after a denial, further prompts are blocked, so the app's details page in
                // Settings is opened instead.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){// 非简单拒绝，引导到设置
                    FileUtils.showToastText(this,getString(R.string.camera_permission_guide_settings));
                    // 跳转设置
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // 设置包名为参数
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    // 设置数据为包名
                    intent.setData(uri);
                    // 启动页面
                    startActivity(intent);
                }else{//简单拒绝
                    FileUtils.showToastText(this,getString(R.string.camera_permission_required));
                }
                LogUtils.log(Log.WARN, TAG, "相机权限授权失败");
                // Every denial path ends the activity, including after launching the settings
                // page.
                finish(); // 关闭页面
            }
        }
    }

    /**
     * 兜底处理触摸事件
     * @param event MotionEvent
     * @return boolean
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event){
        // Only touches that no child view consumed reach here; the detector's own result is
        // ignored and the superclass decides the return value.
        scaleGestureDetector.onTouchEvent(event);//处理手势缩放
        return super.onTouchEvent(event);
    }
}
