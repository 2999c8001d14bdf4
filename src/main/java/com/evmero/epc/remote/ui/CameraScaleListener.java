/*
 * Turns pinch gestures into digital zoom on CameraActivity. Each scale factor is multiplied into
 * zoomLevel, the result is clamped, the zoom region is applied to the preview request and the
 * preview is restarted.
 */
package com.evmero.epc.remote.ui;

import android.view.ScaleGestureDetector;

/**
 * 拉缩手势监听器，用于实现数码变焦。
 */
public final class CameraScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	public final CameraActivity activity;

	public CameraScaleListener(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		// Example: zoomLevel 2 with factor 1.5 gives 3; factor 0.4 gives 0.8, which is raised to
		// 1; anything above maxZoom is capped at maxZoom.
		float scale = activity.zoomLevel * detector.getScaleFactor();
		// 限制范围 1x 到最大变焦
		activity.zoomLevel = Math.max(1f, Math.min(scale, activity.maxZoom));
		activity.applyZoomRegion(activity.previewRequestBuilder);
		CameraActivity.startPreview(activity);
		// Returning true marks the event handled, so the detector measures the next factor from
		// this point instead of accumulating it.
		return true;
	}

}
