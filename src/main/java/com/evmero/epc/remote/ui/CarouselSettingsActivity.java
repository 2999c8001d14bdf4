/*
 * Carousel settings opened from DisplayImageActivity's menu with the deviceInfo extra: the interval
 * spinner sends command 16 with the chosen seconds (SpinnerItemSelectedListener), and the effects
 * button picks the refresh effect, sent as command 25.
 */
package com.evmero.epc.remote.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.dialog.EffectSelectedListener;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DeviceInfo;

/**
 * As the EffectSelectedListener, this screen receives the effects dialog's pick in
 * onEffectSelected.
 */
public class CarouselSettingsActivity extends SocketBaseActivity implements EffectSelectedListener {

    /** Views of activity_carousel_settings. */
    public static final class Binding {
        public final View intervalSpinner;
        public final View effectButton;

        public Binding(View root) {
            intervalSpinner = root.findViewById(R.id.spinner_interval);
            effectButton = root.findViewById(R.id.btn_effect);
        }
    }

    public Binding binding;
    /**
     * Spinner position i stands for intervalValues[i] seconds. For example, position 1 gives 30
     * and position 6 gives 3600.
     */
    public final int[] intervalValues = {10, 30, 60, 300, 600, 1800, 3600};
    /**
     * The default of 30 is intervalValues[1], matching the spinner position that onCreate selects.
     */
    public int carouselInterval = 30;
    public int currentEffect = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_carousel_settings, null, false);
        binding = new Binding(root);
        setContentView(root);
        DeviceInfo deviceInfo = getIntent().getParcelableExtra("deviceInfo");
        if (deviceInfo != null) {
            // The device's current effect index is the starting effect, and it stays 0 when no
            // deviceInfo extra was passed.
            currentEffect = deviceInfo.getMagicIndex();
        }
        Spinner spinner = (Spinner) binding.intervalSpinner;
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.carousel_interval_array)));
        // Position 1 is selected without animation before the listener is attached.
        spinner.setSelection(1, false);
        spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(0, this));
        binding.effectButton.setOnClickListener(new DialogClickListener(0, this));
    }

    @Override
    public void onEffectSelected(int effectIndex) {
        currentEffect = effectIndex;
        // The payload is a single byte holding the effect index. For example, index 3 gives
        // payload {3}.
        sendCommand((byte) 25, new byte[][]{{(byte) effectIndex}});
    }

    /**
     * Incoming packets are ignored on this screen.
     */
    @Override
    public void onPacket(byte[] data, byte cmd) {
    }
}
