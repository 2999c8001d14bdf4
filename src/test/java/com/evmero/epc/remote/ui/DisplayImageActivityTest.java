package com.evmero.epc.remote.ui;

import static com.evmero.epc.remote.ui.DeviceDiscoverActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import app.connection.SocketManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.evmero.epc.remote.R;

import app.connection.SendCallback;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DisplayImageActivityTest {
    private StandInDevice device;
    private DisplayImageActivity activity;

    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void openDevice() throws Exception {
        device = new StandInDevice("EPC1330-StandIn", "127.0.0.1");
        device.images.put("a.png", png(0xFFFF0000));
        device.start();
        AtomicBoolean connected = new AtomicBoolean();
        SocketManager.getInstance().connect("127.0.0.1", 8889, RuntimeEnvironment.getApplication(), new SendCallback() {
            public void onSuccess() { connected.set(true); }
            public void onError(String errorMsg) { }
        });
        waitFor(connected::get);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayImageActivity.class).putExtra("ip_address", "127.0.0.1");
        activity = Robolectric.buildActivity(DisplayImageActivity.class, intent).setup().get();
    }

    @After
    public void close() throws Exception {
        SocketManager.getInstance().disconnect();
        device.stop();
    }

    @Test
    public void loadsUploadsAndDeletesImagesOnTheDevice() throws Exception {
        waitFor(() -> activity.imageItems.size() == 1);
        assertEquals("EPC1330-StandIn", activity.getTitle().toString());
        assertEquals("a.png", activity.imageItems.get(0).getFileName());

        activity.uploadImage("b.png", png(0xFF00FF00));
        waitFor(() -> device.images.containsKey("b.png") && activity.imageItems.size() == 2);

        activity.selectedPositions.add(0);
        new DisplayImageDialogListener(activity, 1).onClick(null, 0);
        waitFor(() -> device.images.size() == 1 && activity.imageItems.size() == 1);
        assertTrue(device.images.containsKey(activity.imageItems.get(0).getFileName()));
    }

    @Test
    public void fullRefreshOfSelectedImagesReportsTheDeviceResult() throws Exception {
        waitFor(() -> activity.imageItems.size() == 1);
        activity.findViewById(R.id.ll_btn_full_refresh).performClick();
        waitFor(() -> activity.getString(R.string.please_select_images).equals(ShadowToast.getTextOfLatestToast()));

        activity.selectedPositions.add(0);
        activity.findViewById(R.id.ll_btn_full_refresh).performClick();
        waitFor(() -> activity.getString(R.string.refresh_batch_result, 1, 0).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a.png", new String(device.received.get(32)));
        assertTrue(activity.selectedPositions.isEmpty());
    }
}
