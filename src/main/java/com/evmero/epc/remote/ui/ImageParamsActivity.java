/*
 * Image parameter screen: hue, saturation, brightness, contrast and gamma bars. On opening it asks
 * the device for its values (command 42) and sets the bars from the ImageAdjustment JSON reply; the
 * save and reset buttons send the bars' values as ImageAdjustment JSON (command 43).
 */
package com.evmero.epc.remote.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import app.connection.SocketManager;
import app.connection.PacketCodec;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.ImageAdjustment;
import com.google.gson.Gson;

/**
 * Gets device replies through onPacket and sends its changes through the shared SocketManager, so
 * this screen only works while that connection is open.
 */
public class ImageParamsActivity extends SocketBaseActivity {

    /** Views of activity_image_params. */
    public static final class Binding {
        public final View hueSeekBar, saturationSeekBar, brightnessSeekBar, contrastSeekBar, sharpnessSeekBar, gammaSeekBar;
        public final View hueLabel, saturationLabel, brightnessLabel, contrastLabel, gammaLabel;

        public Binding(View root) {
            hueSeekBar = root.findViewById(R.id.sb_hue);
            saturationSeekBar = root.findViewById(R.id.sb_saturation);
            brightnessSeekBar = root.findViewById(R.id.sb_brightness);
            contrastSeekBar = root.findViewById(R.id.sb_contrast);
            sharpnessSeekBar = root.findViewById(R.id.sb_sharpness);
            gammaSeekBar = root.findViewById(R.id.sb_gamma);
            hueLabel = root.findViewById(R.id.tv_hue);
            saturationLabel = root.findViewById(R.id.tv_saturation);
            brightnessLabel = root.findViewById(R.id.tv_brightness);
            contrastLabel = root.findViewById(R.id.tv_contrast);
            gammaLabel = root.findViewById(R.id.tv_gamma);
        }
    }

    public Binding binding;
    /**
     * These fields are what sendImageParams sends, not the bar positions;
     * ImageParamsSeekBarListener stores into them. If no bar has moved and no reply has arrived,
     * zero offsets and gamma 1.0 are sent.
     */
    public int hueOffset = 0;
    public int saturationOffset = 0;
    public int brightnessOffset = 0;
    public int contrastOffset = 0;
    public double gamma = 1.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_image_params, null, false);
        binding = new Binding(root);
        setContentView(root);
        // The index i given to each listener is the bar's position in bars(): 0 hue, 1 saturation,
        // 2 brightness, 3 contrast, 4 gamma.
        View[] bars = bars();
        for (int i = 0; i < bars.length; i++) {
            ((SeekBar) bars[i]).setOnSeekBarChangeListener(new ImageParamsSeekBarListener(this, i));
        }
        root.findViewById(R.id.btn_save_params).setOnClickListener(new ImageParamsClickListener(this, 0));
        root.findViewById(R.id.btn_reset_params).setOnClickListener(new ImageParamsClickListener(this, 1));
        // Command 42 goes with no body; the reply comes back through onPacket, which sets the
        // bars.
        SocketManager.getInstance().sendData(PacketCodec.pack((byte) 42), new ImageParamsCommandCallback(this, 0), 5);
    }

    /**
     * onCreate and onPacket both index this array, and the progress array in onPacket uses the
     * same order, so reordering here must be matched there.
     */
    private View[] bars() {
        return new View[]{binding.hueSeekBar, binding.saturationSeekBar, binding.brightnessSeekBar, binding.contrastSeekBar, binding.gammaSeekBar};
    }

    public final void sendImageParams() {
        ImageAdjustment adjustment = new ImageAdjustment();
        adjustment.setHue_offset(hueOffset);
        adjustment.setSat_offset(saturationOffset);
        adjustment.setBright_offset(brightnessOffset);
        adjustment.setContrast_offset(contrastOffset);
        adjustment.setGamma(gamma);
        // getBytes and new String in onPacket both use the platform default charset, so the JSON
        // is encoded and decoded the same way.
        byte[] body = new Gson().toJson(adjustment).getBytes();
        SocketManager.getInstance().sendData(PacketCodec.pack((byte) 43, body), new ImageParamsCommandCallback(this, 1), 5);
    }

    @Override
    public void onPacket(byte[] data, byte cmd) {
        // Only the reply to the read request sets the bars; other commands, such as the reply to a
        // save, are ignored here.
        if (cmd != 42) {
            return;
        }
        // Bar positions are the inverse of ImageParamsSeekBarListener, which stores each value and
        // sets its label.
        ImageAdjustment adjustment = new Gson().fromJson(new String(data), ImageAdjustment.class);
        // Progress is the device value shifted into the bar's range: hue as is, the three offsets
        // plus 100, and gamma times ten rounded. Example: saturation offset -20 gives progress 80,
        // gamma 1.25 gives 13.
        int[] progress = {(int) adjustment.getHue_offset(), (int) adjustment.getSat_offset() + 100, (int) adjustment.getBright_offset() + 100,
                (int) adjustment.getContrast_offset() + 100, (int) Math.round(adjustment.getGamma() * 10)};
        View[] bars = bars();
        for (int i = 0; i < bars.length; i++) {
            ((SeekBar) bars[i]).setProgress(progress[i]);
            // Calling the listener directly updates the field and label even when setProgress left
            // the position unchanged and so reported nothing; fromUser is false.
            new ImageParamsSeekBarListener(this, i).onProgressChanged((SeekBar) bars[i], progress[i], false);
        }
    }
}
