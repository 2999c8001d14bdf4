package com.evmero.epc.remote.ui;

import static com.evmero.epc.remote.ui.DeviceDiscoverActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.connection.BleManager;
import app.connection.BleManagerHolder;
import app.dialog.LoadingDialog;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DisplayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class WiFiConfigActivityTest {

    /** Gives the BLE send worker time to report its outcome on the main thread. */
    private static void sendOutcomeReported() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newDeviceTapOpensWiFiSetupWhichSendsSsidAndPasswordAndOpensTheDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DeviceDiscoverActivity.scanPermissions());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(peer).setName("EPC1330-New");
        BleManager ble = BleManagerHolder.INSTANCE;
        DeviceDiscoverActivity discover = Robolectric.buildActivity(DeviceDiscoverActivity.class).setup().get();
        discover.devices.put("EPC1330-New", new DisplayInfo("EPC1330-New", peer.getAddress(), -50, null, null, 0));
        discover.refreshDeviceList();
        ListView list = discover.findViewById(R.id.lv_devices);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_connect).performClick();
        BluetoothGatt gatt = ble.gatt;
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleManager.WRITE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleManager.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        ble.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        gatt.discoverServices();
        waitFor(() -> shadowOf(discover).peekNextStartedActivity() != null);
        assertEquals(WiFiConfigActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
        discover.finish();

        StandInDevice device = new StandInDevice("EPC1330-StandIn", "127.0.0.1");
        device.start();
        try {
            WiFiConfigActivity activity = Robolectric.buildActivity(WiFiConfigActivity.class).setup().get();
            String bleFailure = activity.getString(R.string.failed_send) + activity.getString(R.string.ble_error_gatt_not_ready);
            android.view.View listIcon = activity.binding.thirdField.findViewById(com.google.android.material.R.id.text_input_end_icon);
            assertTrue(listIcon.isShown());
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            listIcon.performClick();
            waitFor(() -> write.getValue() != null && write.getValue()[3] == 49);
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
            notify.setValue(StandInDevice.frame(49, "\u0001[{\"ssid\":\"HomeNet\"},{\"ssid\":\"Office\"}]".getBytes()));
            ble.gattCallback.onCharacteristicChanged(gatt, notify);
            waitFor(() -> activity.wifiSsidList.size() == 2 && !ble.sending);
            sendOutcomeReported();
            assertFalse(ShadowToast.showedToast(bleFailure));

            ((TextView) activity.binding.secondField).setText("HomeNet");
            ((TextView) activity.binding.firstField).setText("short");
            activity.binding.confirmButton.performClick();
            waitFor(() -> activity.getString(R.string.wifi_password_too_short).equals(ShadowToast.getTextOfLatestToast()));

            ((TextView) activity.binding.firstField).setText("secret123");
            activity.binding.confirmButton.performClick();
            waitFor(() -> write.getValue() != null && write.getValue()[3] == 11);
            byte[] frame = write.getValue();
            assertEquals(11, frame[3]);
            assertEquals("{\"ssid\":\"HomeNet\",\"password\":\"secret123\"}", new String(frame, 8, frame.length - 11));
            waitFor(() -> !ble.sending);
            sendOutcomeReported();
            assertFalse(ShadowToast.showedToast(activity.getString(R.string.wifi_configuration_failed)));
            assertTrue(((LoadingDialog) activity.getSupportFragmentManager().findFragmentByTag("WifiConfigLoading")).getDialog().isShowing());

            notify.setValue(StandInDevice.frame(11, new byte[]{1, 127, 0, 0, 1}));
            ble.gattCallback.onCharacteristicChanged(gatt, notify);
            Intent[] opened = new Intent[1];
            waitFor(() -> {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    opened[0] = next;
                }
                return opened[0] != null;
            });
            assertEquals(DisplayImageActivity.class.getName(), opened[0].getComponent().getClassName());
            assertEquals("127.0.0.1", opened[0].getStringExtra("ip_address"));
        } finally {
            app.connection.SocketManager.getInstance().disconnect();
            device.stop();
        }
    }
}
