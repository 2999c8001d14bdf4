/*
 * Click handler for ImageParamsActivity buttons: kind 0 sends the current image parameters, and
 * any other kind resets the five adjustment SeekBars and then sends.
 */
package com.evmero.epc.remote.ui;

import android.view.View;
import android.widget.SeekBar;

import com.evmero.epc.remote.R;

import app.connection.SocketManager;
import app.util.FileUtils;
import app.util.LogUtils;

/**
 * 图片参数点击事件监听器。
 */
public final class ImageParamsClickListener implements View.OnClickListener {
	
	public final ImageParamsActivity activity;
	public final int kind;

	public ImageParamsClickListener(ImageParamsActivity activity, int action) {
		this.activity = activity;
		this.kind = action;
	}

	@Override
	public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                activity.sendImageParams();
                break;
            default:
                // The reset is refused with a toast while SocketManager reports no connection, so
                // the bars keep their current values.
                if (!SocketManager.getInstance().isConnected()) {
                    FileUtils.showToastText(activity, activity.getString(R.string.connection_disconnected));
                    break;
                } else {
                    // 重置所有调整参数SeekBar为默认值
                    ((SeekBar) activity.binding.brightnessSeekBar).setProgress(100);
                    ((SeekBar) activity.binding.contrastSeekBar).setProgress(100);
                    ((SeekBar) activity.binding.saturationSeekBar).setProgress(100);
                    ((SeekBar) activity.binding.sharpnessSeekBar).setProgress(100);
                    ((SeekBar) activity.binding.gammaSeekBar).setProgress(10);
                    // The defaults are progress 100 (offset 0) for brightness, contrast,
                    // saturation and sharpness, and gamma 10 (1.0); sendImageParams runs only
                    // after all five bars are set.
                    activity.sendImageParams();      
                    LogUtils.log(android.util.Log.DEBUG, "ImageParamsActivity", "重置图片参数为默认值");
                }
                break;
        }
	}

}
