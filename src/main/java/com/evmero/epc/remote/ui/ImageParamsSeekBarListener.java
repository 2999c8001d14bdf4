/*
 * Turns seek bar movement on the image parameters screen into values stored on ImageParamsActivity
 * and shows each value in its label. The kind number picks the parameter. Hue keeps the raw
 * progress. Saturation, brightness and contrast are shifted down by 100. Gamma is the progress
 * divided by ten.
 */
package com.evmero.epc.remote.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.evmero.epc.remote.R;

/**
 * 图像参数页面的 SeekBar 拖动监听器，通过 kind 区分调节的参数
 * @see ImageParamsActivity
 */
public final class ImageParamsSeekBarListener implements SeekBar.OnSeekBarChangeListener {

  public final int kind;

  public final ImageParamsActivity activity;

  public ImageParamsSeekBarListener(ImageParamsActivity activity, final int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
    switch (kind) {
      case 0:
        activity.hueOffset = progress;
        ((TextView) activity.binding.hueLabel).setText(activity.getString(R.string.hue_offset_label) + ": " + progress);
        return;
      case 1:
        // Shifting by 100 centres the range, so progress 0 gives -100 and progress 150 gives 50;
        // the label shows the shifted value, not the raw progress.
        activity.saturationOffset = progress - 100;
        ((TextView) activity.binding.saturationLabel).setText(activity.getString(R.string.saturation_offset_label) + ": " + activity.saturationOffset);
        return;
      case 2:
        activity.brightnessOffset = progress - 100;
        ((TextView) activity.binding.brightnessLabel).setText(activity.getString(R.string.brightness_offset_label) + ": " + activity.brightnessOffset);
        return;
      case 3:
        activity.contrastOffset = progress - 100;
        ((TextView) activity.binding.contrastLabel).setText(activity.getString(R.string.contrast_offset_label) + ": " + activity.contrastOffset);
        return;
      default:
        // Dividing by 10.0 gives steps of one tenth, so progress 25 yields gamma 2.5; any kind
        // above 3 lands here.
        activity.gamma = progress / 10.0;
        ((TextView) activity.binding.gammaLabel).setText(activity.getString(R.string.gamma_label) + ": " + activity.gamma);
        return;
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
    // Start and stop tracking do nothing for any kind; values are stored on every progress change
    // instead.
    switch (kind) {}
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    switch (kind) {}
  }
}
