/*
 * Links the preview TextureView's surface lifecycle to CameraActivity: the camera is opened and
 * the preview transform set when the surface becomes available, the transform is recomputed on a
 * size change, and frame updates are ignored.
 */
package com.evmero.epc.remote.ui;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public final class CameraTextureListener implements TextureView.SurfaceTextureListener {
    public final CameraActivity activity;

    public CameraTextureListener(CameraActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        activity.openCamera(width, height);
        activity.configureTransform(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        activity.configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means TextureView does not release the SurfaceTexture itself after this
        // call.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
