/*
 * Device control screen opened from DisplayImageActivity's menu with the deviceInfo extra: headlight
 * brightness, device Bluetooth on/off, scheduled power on/off (HH:mm), key time, restart, factory
 * reset, log reading (shown in a dialog), power off, and a carousel switch reached by tapping its
 * label three times. Each control sends its command through SocketManager.
 */
package com.evmero.epc.remote.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.dialog.LoadingDialog;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DeviceInfo;
import com.evmero.epc.remote.bean.LogContent;
import com.evmero.epc.remote.bean.RegularStart;
import com.google.gson.Gson;

public class DeviceControlActivity extends SocketBaseActivity {

    /** Views of activity_device_control. */
    public static final class Binding {
        public final TextView headlightBrightnessText;
        public final SeekBar headlightSeekBar;
        public final CompoundButton bluetoothSwitch;
        public final CompoundButton switchTimer;
        public final View regularStartLayout;
        public final EditText startTimeEdit;
        public final EditText endTimeEdit;
        public final EditText keyTimeEdit;

        public Binding(View root) {
            headlightBrightnessText = root.findViewById(R.id.tv_headlight_brightness);
            headlightSeekBar = root.findViewById(R.id.sb_headlight);
            bluetoothSwitch = root.findViewById(R.id.switch_bluetooth);
            switchTimer = root.findViewById(R.id.switch_timer);
            regularStartLayout = root.findViewById(R.id.layout_regular_start);
            startTimeEdit = root.findViewById(R.id.et_start_time);
            endTimeEdit = root.findViewById(R.id.et_end_time);
            keyTimeEdit = root.findViewById(R.id.et_key_time);
        }
    }

    public Binding binding;
    public DeviceInfo device;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This counts taps on the carousel label toward the three-tap switch. clickResetRunnable sets
     * it back to 0 when run, for example when posted on handler.
     */
    public int carouselClickCount = 0;
    public final Runnable clickResetRunnable = () -> carouselClickCount = 0;
    public boolean ignoreSeekEvents = false;
    public boolean updatingSwitch = false;
    public LoadingDialog loadingDialog;

    /**
     * The time must be exactly HH:mm in 24-hour form. "07:30" and "23:59" pass, while "7:30",
     * "24:00" and "12:60" fail. A null value is rejected.
     */
    public static boolean isValidTime(String time) {
        return time != null && time.matches("([01]\\d|2[0-3]):[0-5]\\d");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_device_control, null, false);
        binding = new Binding(root);
        setContentView(root);
        device = getIntent().getParcelableExtra("deviceInfo");
        if (device != null) {
            setTitle(device.getName());
        }
        binding.headlightSeekBar.setOnSeekBarChangeListener(new ProgressCallbackListener(this, 0));
        binding.bluetoothSwitch.setOnCheckedChangeListener(new DeviceControlCheckListener(this, 0));
        binding.switchTimer.setOnCheckedChangeListener(new DeviceControlCheckListener(this, 1));
        // Array position i becomes DeviceControlClickListener's index, so the order of these ids
        // decides which action each view triggers. Reordering them swaps actions.
        int[] buttons = {R.id.et_key_time, R.id.et_start_time, R.id.et_end_time, R.id.tv_carousel, R.id.btn_save_time,
                R.id.btn_restart, R.id.btn_factory_reset, R.id.btn_read_log, R.id.btn_power_off, R.id.btn_regular_start};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).setOnClickListener(new DeviceControlClickListener(this, i));
        }
    }

    public final void showTimePickerDialog(EditText target, String current) {
        TimePicker picker = new TimePicker(this);
        picker.setIs24HourView(true);
        // The current text is parsed only after isValidTime passes, so the parse cannot fail. For
        // "09:05", substring(0, 2) gives hour 9 and substring(3) gives minute 5. Otherwise the
        // picker keeps its own default time.
        if (isValidTime(current)) {
            picker.setHour(Integer.parseInt(current.substring(0, 2)));
            picker.setMinute(Integer.parseInt(current.substring(3)));
        }
        // DialogConfirmListener kind 0 gets both the picker and the target EditText.
        new AlertDialog.Builder(this).setView(picker)
                .setPositiveButton(R.string.confirm, new DialogConfirmListener(picker, target, 0))
                .setNegativeButton(R.string.cancel, null).show();
    }

    public final void showConfirmDialog(int title, int message, byte command) {
        // The chosen command byte goes to DeviceCommandDialogListener, which acts only when the
        // user confirms.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.confirm, new DeviceCommandDialogListener(this, command))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Sends the start and end times shown in the scheduled power layout. */
    public final void showRegularStartDialog() {
        // The layout is made visible before the dialog opens. The message captures the two times
        // as they read when the dialog is built.
        binding.regularStartLayout.setVisibility(View.VISIBLE);
        new AlertDialog.Builder(this).setTitle(R.string.regular_start)
                .setMessage(binding.startTimeEdit.getText() + " - " + binding.endTimeEdit.getText())
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // The fields are read again when confirm is tapped, and both must pass
                    // isValidTime before anything is sent. A bad value only shows a toast.
                    String start = binding.startTimeEdit.getText().toString();
                    String end = binding.endTimeEdit.getText().toString();
                    if (!isValidTime(start) || !isValidTime(end)) {
                        app.util.FileUtils.showToastText(this, getString(R.string.please_input_correct_time));
                        return;
                    }
                    setRegularStart(start, end, true);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Command 35 carries the scheduled power setting as RegularStart JSON. */
    public final void setRegularStart(String start, String end, boolean enabled) {
        // enabled selects RegularStart.OPEN or CLOSE, and the start and end strings go in
        // unchanged.
        RegularStart regularStart = new RegularStart(enabled ? RegularStart.OPEN : RegularStart.CLOSE, start, end);
        // The JSON text becomes the payload using the platform default charset.
        byte[] body = new Gson().toJson(regularStart).getBytes();
        // DeviceCommandCallback kind 1 receives enabled, so its result handling can tell switching
        // on from switching off.
        SocketManager.getInstance().sendData(PacketCodec.pack((byte) 35, body),
                new DeviceCommandCallback(this, enabled, 1), 5);
    }

    @Override
    public void onPacket(byte[] data, byte cmd) {
        // Command 14 answers "Read log" with the device's log text.
        if (cmd == 14) {
            // The text is decoded with the default charset and stored in the LogContent singleton.
            // The dialog then reads it back from there.
            LogContent.getInstance().setLogContent(new String(data));
            new AlertDialog.Builder(this).setTitle(R.string.read_log).setMessage(LogContent.getInstance().getLogContent())
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }
}
