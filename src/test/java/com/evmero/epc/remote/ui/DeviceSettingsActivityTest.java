/*
 * Drives the carousel settings and device control screens over a SocketManager connection to a
 * freshly started StandInDevice. It checks what reaches the device: device.received maps command
 * numbers to the payload bytes that arrived, and fields such as effect hold state the device
 * keeps. Each test performs UI actions and then uses waitFor, because a send reaches the device
 * asynchronously. @After disconnects before stopping the device.
 */
package com.evmero.epc.remote.ui;

import static com.evmero.epc.remote.ui.DeviceDiscoverActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import app.connection.SocketManager;

import com.evmero.epc.remote.R;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    private StandInDevice device;

    @Before
    public void connect() throws Exception {
        device = new StandInDevice("EPC1330-StandIn", "127.0.0.1");
        device.start();
        // Connecting before any activity is built means the screens send their commands over an
        // already open connection.
        DeviceDiscoverActivityTest.connectToStandIn();
    }

    @After
    public void close() throws Exception {
        SocketManager.getInstance().disconnect();
        device.stop();
    }

    @Test
    public void carouselIntervalChoiceReachesTheDevice() throws Exception {
        CarouselSettingsActivity activity = Robolectric.buildActivity(CarouselSettingsActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinner_interval);
        // Position 2 of the interval spinner is expected to send 60 under command 16, as a
        // four-byte big-endian int, which is ByteBuffer's default byte order.
        spinner.setSelection(2);
        waitFor(() -> device.received.containsKey(16));
        assertEquals(60, ByteBuffer.wrap(device.received.get(16)).getInt());
    }

    @Test
    public void pickedRefreshEffectReachesTheDevice() throws Exception {
        CarouselSettingsActivity activity = Robolectric.buildActivity(CarouselSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_effect).performClick();
        // Idling lets the fragment transaction that shows the effects dialog commit, so
        // findFragmentByTag can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        app.dialog.EffectsDialog dialog = (app.dialog.EffectsDialog) activity.getSupportFragmentManager().findFragmentByTag("EffectsDialog");
        GridView grid = (GridView) dialog.binding.gridView;
        assertEquals(3, grid.getAdapter().getCount());
        // Clicks position 2 of the three effects. After confirming, both the device's effect and
        // the activity's currentEffect must be 2.
        grid.performItemClick(grid, 2, 2);
        dialog.binding.confirmButton.performClick();
        waitFor(() -> device.effect == 2);
        assertEquals(2, activity.currentEffect);
    }

    @Test
    public void restartIsSentOnceConfirmed() throws Exception {
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        activity.findViewById(R.id.btn_restart).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The restart is sent only after the confirmation's positive button is pressed, as command
        // 12 with an empty payload.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> device.received.containsKey(12));
        assertArrayEquals(new byte[0], device.received.get(12));
    }

    @Test
    public void savedKeyTimeIsSentInSeconds() throws Exception {
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        Locale locale = Locale.getDefault();
        // The time is picked while the default locale is Persian, whose digits can differ from
        // ASCII. The idle step runs any posted update before the locale is restored.
        Locale.setDefault(new Locale("fa"));
        try {
            activity.findViewById(R.id.et_key_time).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The TimePicker is the first child of the dialog's custom content frame.
            TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            picker.setHour(7);
            picker.setMinute(5);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Locale.setDefault(locale);
        }
        activity.binding.endTimeEdit.setText("22:00");
        activity.findViewById(R.id.btn_save_time).performClick();
        waitFor(() -> device.received.containsKey(36));
        // 07:05 becomes 7 × 3600 + 5 × 60 = 25500 seconds, sent as ASCII text under command 36.
        assertEquals("25500", new String(device.received.get(36)));
    }

    @Test
    public void readLogShowsTheCommandsTheDeviceReceived() throws Exception {
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        // Two commands are sent directly, so the device log must list them. The test also expects
        // command 14 to appear in it.
        activity.sendCommand((byte) 28);
        activity.sendCommand((byte) 22);
        activity.findViewById(R.id.btn_read_log).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String shown = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The whole dialog text is used as the failure message, so a missing entry shows what was
        // there instead.
        assertTrue(shown, shown.contains("command 28") && shown.contains("command 22") && shown.contains("command 14"));
    }

    @Test
    public void scheduledPowerNeedsValidTimes() throws Exception {
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        // Hour 25 is invalid, so confirming must show the correct-time toast and send nothing
        // under command 35.
        activity.binding.startTimeEdit.setText("25:00");
        activity.binding.endTimeEdit.setText("22:00");
        activity.showRegularStartDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.please_input_correct_time).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, device.received.get(35));

        activity.binding.startTimeEdit.setText("08:00");
        activity.showRegularStartDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> device.received.containsKey(35));
        // With valid times, the schedule is sent as this JSON text, followed by a save-success
        // toast.
        assertEquals("{\"Turnon\":\"1\",\"Startingup_time\":\"08:00\",\"ShutDown_time\":\"22:00\"}", new String(device.received.get(35)));
        waitFor(() -> activity.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bluetoothSwitchSendsAndRevertsWhenTheSendFails() throws Exception {
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        // The switch is first unchecked and then set pressed, so the next setChecked is a real
        // change made in the pressed state that a tap leaves.
        activity.binding.bluetoothSwitch.setChecked(false);
        activity.binding.bluetoothSwitch.setPressed(true);
        activity.binding.bluetoothSwitch.setChecked(true);
        waitFor(() -> device.received.containsKey(52));
        assertArrayEquals(new byte[]{1}, device.received.get(52));

        // After disconnecting, turning the switch off and confirming must fail to send. The switch
        // must then return to on, and the toast must show the joined failure strings.
        SocketManager.getInstance().disconnect();
        activity.binding.bluetoothSwitch.setChecked(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.binding.bluetoothSwitch.isChecked());
        assertEquals(activity.getString(R.string.failed_send) + activity.getString(R.string.tcp_not_connected_cannot_send),
                ShadowToast.getTextOfLatestToast());
    }
}
