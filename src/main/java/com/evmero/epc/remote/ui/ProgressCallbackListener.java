/*
 * Routes seek bar events to one of two owners, chosen by mode: mode 0 treats the target as a
 * DeviceControlActivity and drives headlight brightness, while any other mode treats the target as
 * a RangeSeekBar and reaches a RotateConfigActivity through the bar's rangeListener. During a
 * drag, mode 0 shows the progress as a percent label, and the other mode updates the angle text
 * and applies the rotation, but only for user changes. On release, mode 0 sends command byte 27
 * for progress 0 or byte 26 with the progress as a one-byte argument, unless ignoreSeekEvents is
 * set. The other mode restarts a 3-second delayed message 1 on the activity's handler.
 */
package com.evmero.epc.remote.ui;

import android.os.Handler;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.LogUtils;
import app.connection.ResultDispatcher;

import com.evmero.epc.remote.view.RangeSeekBar;

import listener.RangeChangeListener;

public final class ProgressCallbackListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Selects which cast is applied to target; pairing a mode with the other kind of target throws
     * ClassCastException on the first event.
     */
    public final int mode;
    public final KeyEvent.Callback target;

    public ProgressCallbackListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
        switch (this.mode) {
            case 0 -> ((DeviceControlActivity) this.target).binding.headlightBrightnessText.setText(p + "%");
            default -> {
                RangeChangeListener listener = ((RangeSeekBar) this.target).rangeListener;

                // Progress 0..90 is shown as -45..45 degrees, e.g. p=60 gives 15°.
                int v = p - 45;
                if (listener != null) {
                    RotateConfigActivity activity = (RotateConfigActivity) ((ResultDispatcher) listener).target;
                    if (fromUser) {
                        ((TextView) activity.binding.angleText).setText(v + "°");
                        int baseAngle = activity.baseAngle;
                        // currentAngle is assigned the bar's value plus baseAngle, and that same
                        // sum is passed to applyRotation, e.g. value 15 and baseAngle 90 give 105.
                        activity.applyRotation(activity.currentAngle = ((RangeSeekBar) activity.binding.angleSeekBar).getValue() + baseAngle);
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0 -> {
                DeviceControlActivity activity = (DeviceControlActivity) this.target;
                if (!activity.ignoreSeekEvents) {
                    int progress = seekBar.getProgress();
                    if (progress == 0) {
                        activity.sendCommand((byte) 27);
                        LogUtils.log(android.util.Log.DEBUG, "@DeviceControlActivity", "前照灯状态切换："+"关闭");
                    } else {
                        activity.sendCommand((byte) 26, new byte[][]{{(byte) progress}});
                        LogUtils.log(android.util.Log.DEBUG, "@DeviceControlActivity", "前照灯亮度调节："+progress + "%");
                    }
                }
            }
            default -> {
                RangeChangeListener listener = ((RangeSeekBar) this.target).rangeListener;
                if (listener != null) {
                    Handler handler = ((RotateConfigActivity) ((ResultDispatcher) listener).target).handler;
                    // Removing the pending message before reposting keeps a single delayed message
                    // 1, so each release within 3 seconds pushes it back again.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 3000L);
                }
            }
        }

    }

    private void ignoreBar(SeekBar seekBar) {
    }

}
