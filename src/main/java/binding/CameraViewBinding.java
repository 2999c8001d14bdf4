/*
 * Views of the camera screen (activity_camera) and of the rotate/crop screen
 * (activity_rotate_config); each screen fills the fields of its own layout.
 */
package binding;

import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evmero.epc.remote.view.CropOverlayView;

/**
 * Either constructor fills only the fields of its own screen and leaves the other group null. The
 * fields are not final, so the screen can assign them afterwards.
 */
public final class CameraViewBinding {
    public View root;
    public ImageButton ibBack;
    public ImageButton ibCapture;
    public ImageButton ibFlash;
    public ImageButton ibSwitchCamera;
    public LinearLayout llControlBar;
    public TextureView textureViewPreview;
    public CropOverlayView viewCropOverlay;
    public View viewShutterFlash;

    /**
     * These fields belong to the rotate/crop screen and are null when the camera constructor is
     * used.
     */
    public View zoomRotateView;
    public View baselineView;
    public View angleText;
    public View angleSeekBar;

    /**
     * This is the camera screen's constructor. The four rotate/crop fields stay null, so camera
     * code must not read them.
     */
    public CameraViewBinding(FrameLayout root, ImageButton ibBack, ImageButton ibCapture, ImageButton ibFlash,
            ImageButton ibSwitchCamera, LinearLayout llControlBar, TextureView textureViewPreview,
            CropOverlayView viewCropOverlay, View viewShutterFlash) {
        this.root = root;
        this.ibBack = ibBack;
        this.ibCapture = ibCapture;
        this.ibFlash = ibFlash;
        this.ibSwitchCamera = ibSwitchCamera;
        this.llControlBar = llControlBar;
        this.textureViewPreview = textureViewPreview;
        this.viewCropOverlay = viewCropOverlay;
        this.viewShutterFlash = viewShutterFlash;
    }

    /**
     * This is the rotate/crop screen's constructor. root is a plain View here, and every camera
     * control field stays null.
     */
    public CameraViewBinding(View root, View zoomRotateView, View baselineView, View angleText,
            View angleSeekBar) {
        this.root = root;
        this.zoomRotateView = zoomRotateView;
        this.baselineView = baselineView;
        this.angleText = angleText;
        this.angleSeekBar = angleSeekBar;
    }
}
