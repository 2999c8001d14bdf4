package com.evmero.epc.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ListView;

import app.connection.PacketListener;
import app.connection.SendCallback;
import app.connection.SocketManager;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DisplayInfo;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoverActivityTest {
    private StandInDevice device;

    @Before
    public void startDevice() throws Exception {
        device = new StandInDevice("EPC1330-StandIn", "127.0.0.1");
        device.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DeviceDiscoverActivity.scanPermissions());
    }

    @After
    public void stopDevice() throws Exception {
        SocketManager.getInstance().disconnect();
        // Some tests stop the device themselves, so it is stopped here only while it is still
        // running.
        if (device.running) {
            device.stop();
        }
    }

    /** Connects SocketManager to the stand-in and waits for the result. */
    static void connectToStandIn() throws InterruptedException {
        AtomicBoolean connected = new AtomicBoolean();
        // Port 8889 is also the port the split-packet test opens its own ServerSocket on. onError
        // does nothing, so a failed connect shows up only as waitFor's failed assertion.
        SocketManager.getInstance().connect("127.0.0.1", 8889, RuntimeEnvironment.getApplication(), new SendCallback() {
            public void onSuccess() { connected.set(true); }
            public void onError(String errorMsg) { }
        });
        waitFor(connected::get);
    }

    /** Reports a validated Wi-Fi network, as on a phone on Wi-Fi. */
    public static void reportWifi() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are tied to the active network, so any lookup of the active network's
        // capabilities sees validated Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 200 rounds, each advancing the main looper by 50 ms and sleeping 50 ms
        // of real time, so a condition has about ten seconds to hold. Main-looper posts made by
        // worker threads run during the idle step.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a timeout fails with an assertion
        // instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void listsAnnouncedDeviceAndTapConnectsAndOpensItsImages() throws Exception {
        ActivityController<DeviceDiscoverActivity> screen = Robolectric.buildActivity(DeviceDiscoverActivity.class).setup();
        DeviceDiscoverActivity activity = screen.get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Pausing must unregister the activity's network callback. The screen is resumed again
        // before the list is checked.
        screen.pause();
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(activity.networkCallback));
        screen.resume();
        ListView list = activity.findViewById(R.id.lv_devices);
        waitFor(() -> list.getAdapter().getCount() == 1);
        DisplayInfo item = (DisplayInfo) list.getAdapter().getItem(0);
        assertEquals("EPC1330-StandIn", item.getDeviceName());
        assertEquals(1, item.getType());

        // getView builds a fresh row for item 0. Clicking its connect button must both connect
        // SocketManager and open the image screen for that address.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_connect).performClick();
        // Peeking leaves the intent queued, so the following getNextStartedActivity still returns
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayImageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("127.0.0.1", opened.getStringExtra("ip_address"));
        assertTrue(SocketManager.getInstance().connected.get());
        activity.finish();
    }

    @Test
    public void bleAdvertisedAddressIsProbedWhateverDigitsTheLocaleUses() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally to keep other tests
        // unaffected.
        Locale.setDefault(new Locale("fa"));
        try {
            DeviceDiscoverActivity activity = Robolectric.buildActivity(DeviceDiscoverActivity.class).setup().get();
            BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
            shadowOf(peer).setName("EPC1330-Ble");
            byte[] record = {8, (byte) 0xFF, (byte) 0x88, (byte) 0x88, 0, 127, 0, 0, 1};
            activity.bleScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(peer, ScanRecord.parseFromBytes(record), -50, 0));
            assertEquals("127.0.0.1", activity.devices.get("EPC1330-Ble").getIp());
            // The address is stored at once, but the type changes only after the screen has probed
            // that address, so this step waits.
            waitFor(() -> activity.devices.get("EPC1330-Ble").getType() == 1);
            activity.finish();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aReplyWhosePayloadComesAfterTheReadTimeoutIsStillDelivered() throws Exception {
        // The device is stopped to free port 8889 for a ServerSocket under the test's direct
        // control.
        device.stop();
        List<String> replies = new CopyOnWriteArrayList<>();
        SocketManager manager = SocketManager.getInstance();
        manager.dataReceiveListener = new PacketListener() {
            // The byte command is concatenated as its decimal value, giving strings such as
            // "3:slow".
            public void onPacket(byte[] data, byte cmd) { replies.add(cmd + ":" + new String(data)); }
            public void onConnectionLost() { }
        };
        try (ServerSocket server = new ServerSocket(8889)) {
            connectToStandIn();
            OutputStream out = server.accept().getOutputStream();
            byte[] slow = StandInDevice.frame(3, "slow".getBytes());
            // Only the first 8 bytes of the frame are sent before a 3.5 s pause, so the rest
            // arrives after the read timeout named in the test. Both replies must still arrive
            // whole and in order.
            out.write(slow, 0, 8);
            Thread.sleep(3500);
            out.write(slow, 8, slow.length - 8);
            out.write(StandInDevice.frame(4, "next".getBytes()));
            waitFor(() -> replies.size() == 2);
            assertEquals(List.of("3:slow", "4:next"), replies);
        } finally {
            // The listener is cleared so the singleton keeps no reference to this test's list.
            manager.dataReceiveListener = null;
        }
    }

    @Test
    public void searchWithoutAnyDeviceSaysSoAndStops() throws Exception {
        device.stop();
        DeviceDiscoverActivity activity = Robolectric.buildActivity(DeviceDiscoverActivity.class).setup().get();
        // Eleven seconds of looper time let posts delayed within that span run. After that, the
        // test expects the no-device dialog to be showing and scanning to have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertTrue(activity.noDeviceDialog.isShowing());
        assertEquals(false, activity.isScanning);
        activity.finish();
    }
}
