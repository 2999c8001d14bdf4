/*
 * Rotate/crop screen opened with image_path and epc_device: shows the image under the device's
 * crop frame (NineBaselineView) for panning, zooming and rotating (90° steps plus -45..45° on the
 * bar), then crops it into the same file (ImageCropRunnable) and returns result_image_path.
 */
package com.evmero.epc.remote.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.LoadingDialog;
import app.connection.ResultDispatcher;

import binding.CameraViewBinding;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.EPCDevice;
import com.evmero.epc.remote.view.AdvancedZoomRotateView;
import com.evmero.epc.remote.view.ClipImageView;
import com.evmero.epc.remote.view.RangeSeekBar;

/**
 * The fields are shared with the click listeners, the range listener and ImageCropRunnable, which
 * receive this activity.
 */
public class RotateConfigActivity extends AppCompatActivity {
    public CameraViewBinding binding;
    /**
     * Tasks posted here run on the main thread; onDestroy removes any still pending.
     */
    public final LooperMessageHandler handler = new LooperMessageHandler(Looper.getMainLooper());
    public String imagePath;
    public Bitmap originalBitmap;
    public LoadingDialog loadingDialog;
    public int baseAngle = 0;
    public int currentAngle = 0;
    /**
     * Volatile, so setting it in onDestroy is seen by code on other threads that checks it.
     */
    public volatile boolean cancelled = false;
    public boolean isFinishing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_rotate_config, null, false);
        binding = new CameraViewBinding(view, view.findViewById(R.id.zoom_rotate_view), view.findViewById(R.id.baseline_view),
                view.findViewById(R.id.tv_angle), view.findViewById(R.id.angle_seek_bar));
        setContentView(view);
        imagePath = getIntent().getStringExtra("image_path");
        EPCDevice device = (EPCDevice) getIntent().getSerializableExtra("epc_device");
        AdvancedZoomRotateView zoomRotateView = (AdvancedZoomRotateView) binding.zoomRotateView;
        ClipImageView.NineBaselineView baselineView = (ClipImageView.NineBaselineView) binding.baselineView;
        // Without a device the baseline view keeps its 16:9 default.
        if (device != null) {
            // Both views get the same ratio, so the box the image is fitted into matches the frame
            // that is drawn and cut out.
            zoomRotateView.targetWidth = device.getWidth();
            zoomRotateView.targetHeight = device.getHeight();
            baselineView.ratioWidth = device.getWidth();
            baselineView.ratioHeight = device.getHeight();
        }
        ((RangeSeekBar) binding.angleSeekBar).setOnRangeChangeListener(new ResultDispatcher(11, this));
        view.findViewById(R.id.btn_cancel).setOnClickListener(new RotateConfigClickListener(this, 0));
        view.findViewById(R.id.btn_confirm).setOnClickListener(new RotateConfigClickListener(this, 1));
        view.findViewById(R.id.btn_rotate_90).setOnClickListener(new RotateConfigClickListener(this, 2));
        view.findViewById(R.id.btn_reset).setOnClickListener(new RotateConfigClickListener(this, 3));
        // run() is called directly, so this runs now on the main thread and is not handed to
        // another thread.
        new ImageCropRunnable(this, 0).run();
    }

    /** Turns the image to the given angle around the view's centre. */
    public final void applyRotation(int angle) {
        AdvancedZoomRotateView view = (AdvancedZoomRotateView) binding.zoomRotateView;
        // Rotation is applied as the difference from the stored angle, so absolute angles don't
        // add up; from 90 to 100 the matrix turns by 10 degrees about the view centre.
        view.transform.postRotate(angle - view.rotationAngle, view.viewWidth / 2f, view.viewHeight / 2f);
        // The new absolute angle is stored for the next call's difference.
        view.rotationAngle = angle;
        view.invalidate();
    }

    @Override
    public void onDestroy() {
        isFinishing = true;
        // Set before pending callbacks are removed, so work already running can see that the
        // screen is closing.
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
