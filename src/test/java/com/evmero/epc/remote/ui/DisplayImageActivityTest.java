package com.evmero.epc.remote.ui;

import static com.evmero.epc.remote.ui.DeviceDiscoverActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import app.connection.SocketManager;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import com.evmero.epc.remote.R;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DisplayImageActivityTest {
    private StandInDevice device;
    /**
     * Set by open and read by each test after that call.
     */
    private DisplayImageActivity activity;

    /**
     * Builds an 8 × 8 PNG of one solid colour. PNG is lossless, so pixel (0, 0) of the decoded
     * image equals the colour given.
     */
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
        // a.png is in place before the device starts, so every test begins with one image.
        device.images.put("a.png", png(0xFFFF0000));
        device.start();
        DeviceDiscoverActivityTest.connectToStandIn();
    }

    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayImageActivity.class).putExtra("ip_address", "127.0.0.1");
        activity = Robolectric.buildActivity(DisplayImageActivity.class, intent).setup().get();
        // device.images.size is read again on each check, so it includes anything added before
        // open.
        waitFor(() -> activity.imageItems.size() == device.images.size());
    }

    @After
    public void close() throws Exception {
        SocketManager.getInstance().disconnect();
        // Some tests stop or replace the device themselves, so it is stopped here only while it is
        // running.
        if (device.running) {
            device.stop();
        }
    }

    @Test
    public void loadsUploadsAndDeletesImagesOnTheDevice() throws Exception {
        device.images.put("b.png", png(0xFF00FF00));
        open();
        assertEquals("EPC1330-StandIn", activity.getTitle().toString());
        for (com.evmero.epc.remote.bean.ImageGridItem item : activity.imageItems) {
            byte[] own = device.images.get(item.getFileName());
            // Pixel (0, 0) of each loaded bitmap must match the device's own bytes for that file
            // name, and the file name also serves as the assertion message.
            assertEquals(item.getFileName(), BitmapFactory.decodeByteArray(own, 0, own.length).getPixel(0, 0), item.getBitmap().getPixel(0, 0));
        }

        activity.uploadImage("c.png", png(0xFF0000FF));
        // The upload is complete when the device holds c.png and the list has grown to three
        // items.
        waitFor(() -> device.images.containsKey("c.png") && activity.imageItems.size() == 3);

        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.rv_image_list);
        // Idling lets the RecyclerView lay out, so a view holder exists for position 0.
        shadowOf(Looper.getMainLooper()).idle();
        // The first name is captured before the delete, because the list shifts afterwards.
        String first = activity.imageItems.get(0).getFileName();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.ll_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> device.images.size() == 2 && activity.imageItems.size() == 2);
        assertTrue(!device.images.containsKey(first));
    }

    @Test
    public void pullToRefreshShowsImagesAddedOnTheDevice() throws Exception {
        open();
        // The image is added only after the first load, so it can appear only through the refresh.
        device.images.put("c.png", png(0xFF00FF00));
        // Robolectric draws no frames, so the spinner's end-of-animation call is made here.
        new DisplayImageResultCallback(activity, 6).onRefresh();
        waitFor(() -> activity.imageItems.size() == 2);
    }

    @Test
    public void fullRefreshOfSelectedImagesReportsTheDeviceResult() throws Exception {
        open();
        activity.findViewById(R.id.ll_btn_full_refresh).performClick();
        // With nothing selected, full refresh must only show a warning.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.please_select_images)));

        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        activity.findViewById(R.id.ll_btn_full_refresh).performClick();
        // After selecting all, the test expects the result toast formatted with 1 and 0, the file
        // name sent under command 32, and the selection cleared.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.refresh_batch_result, 1, 0)));
        assertEquals("a.png", new String(device.received.get(32)));
        assertTrue(activity.selectedPositions.isEmpty());
    }

    @Test
    public void albumPickGoesThroughCropAndIsUploaded() throws Exception {
        open();
        // In the upload chooser, item 1 is used here to reach the album pick, and item 0 is used
        // by the camera test.
        activity.findViewById(R.id.ll_btn_upload_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A real PNG file in the cache directory is returned as the picked album image, as a file
        // Uri.
        File album = new File(activity.getCacheDir(), "album.png");
        Files.write(album.toPath(), png(0xFF0000FF));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RotateConfigActivity.class.getName(), crop.intent.getComponent().getClassName());

        // The crop result returns the same path it was given, so the file with that name is the
        // one expected on the device.
        String cropped = crop.intent.getStringExtra("image_path");
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("result_image_path", cropped));
        waitFor(() -> device.images.containsKey(new File(cropped).getName()) && activity.imageItems.size() == 2);
    }

    @Test
    @Config(shadows = CameraFrameShadow.class)
    public void cameraCaptureIsCroppedToTheDeviceAndUploaded() throws Exception {
        // The camera permission is granted up front, so no request interrupts the flow.
        // CameraFrameShadow, set in @Config, gives each captured image JPEG bytes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A back camera with sensor orientation 90 offers 1920 × 1080 as an output size and 1600 ×
        // 1200 for JPEG capture.
        shadowOf(lens).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(lens).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(0x21 /* the HAL blob format behind JPEG */, new Size(1600, 1200)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", lens);
        open();
        activity.findViewById(R.id.ll_btn_upload_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shot.intent).setup().get();

        TextureView preview = camera.viewBinding.textureViewPreview;
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // The texture is set and the listener is called by hand, so the camera screen sees its
        // preview surface as available.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        waitFor(() -> camera.previewRunning);
        // The test expects no preview transform for this camera and view size.
        assertTrue(preview.getTransform(null).isIdentity());
        camera.viewBinding.ibCapture.performClick();
        // Posting a canvas to the ImageReader's surface produces the captured frame.
        // CameraFrameShadow fills its planes with a JPEG of the reader's size.
        Surface sensor = camera.imageReader.getSurface();
        sensor.unlockCanvasAndPost(sensor.lockCanvas(null));
        waitFor(camera::isFinishing);

        Intent result = shadowOf(camera).getResultIntent();
        // The camera's result code and intent are passed back to the image screen, as the system
        // would return them.
        shadowOf(activity).receiveResult(shot.intent, shadowOf(camera).getResultCode(), result);
        String name = new File(result.getStringExtra("cropped_image_path")).getName();
        waitFor(() -> device.images.containsKey(name) && activity.imageItems.size() == 2);
        Bitmap uploaded = BitmapFactory.decodeByteArray(device.images.get(name), 0, device.images.get(name).length);
        // The uploaded image must have the device's width and height, so the capture has been
        // sized to the device before upload.
        assertEquals(activity.epcDevice.getWidth(), uploaded.getWidth());
        assertEquals(activity.epcDevice.getHeight(), uploaded.getHeight());
    }

    @Test
    public void positionFromTheMenuIsSentForEachSelectedImage() throws Exception {
        open();
        // Position 0 is selected directly, which makes a.png the only target.
        activity.selectedPositions.add(0);
        shadowOf(activity).clickMenuItem(R.id.menu_partial_settings);
        shadowOf(Looper.getMainLooper()).idle();
        DisplayImageTimeDialog dialog = (DisplayImageTimeDialog) activity.getSupportFragmentManager().findFragmentByTag("DisplayImageTimeDialog");
        ((EditText) dialog.binding.secondField).setText("300");
        ((EditText) dialog.binding.thirdField).setText("2");
        ((Button) dialog.binding.confirmButton).performClick();
        waitFor(() -> device.received.containsKey(33));
        // 300 and 2 are sent as two-byte big-endian values (300 = 1 × 256 + 0x2C), followed by the
        // selected file name.
        assertArrayEquals(new byte[]{1, 0x2C, 0, 2, 'a', '.', 'p', 'n', 'g'}, device.received.get(33));
        assertTrue(activity.selectedPositions.isEmpty());
    }

    @Test
    public void imageParametersFromTheMenuShowTheDeviceValuesAndAreSaved() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_image_params);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ImageParamsActivity params = Robolectric.buildActivity(ImageParamsActivity.class, intent).setup().get();
        // The device's stored values load asynchronously. The test expects gamma 10 and saturation
        // 100 at first.
        waitFor(() -> ((SeekBar) params.binding.gammaSeekBar).getProgress() == 10);
        assertEquals(100, ((SeekBar) params.binding.saturationSeekBar).getProgress());
        ((SeekBar) params.binding.saturationSeekBar).setProgress(150);
        ((SeekBar) params.binding.gammaSeekBar).setProgress(25);
        ((SeekBar) params.binding.brightnessSeekBar).setProgress(140);
        // Saving must show the success toast. Reopening with the same intent must then read back
        // 150 and 25.
        params.findViewById(R.id.btn_save_params).performClick();
        waitFor(() -> ShadowToast.showedToast(params.getString(R.string.save_success)));
        params.finish();

        ImageParamsActivity reopened = Robolectric.buildActivity(ImageParamsActivity.class, intent).setup().get();
        waitFor(() -> ((SeekBar) reopened.binding.saturationSeekBar).getProgress() == 150);
        assertEquals(25, ((SeekBar) reopened.binding.gammaSeekBar).getProgress());
        // Gamma progress 25 is shown as 2.5, and nothing was sent under command 23.
        assertEquals(reopened.getString(R.string.gamma_label) + ": 2.5", ((android.widget.TextView) reopened.binding.gammaLabel).getText().toString());
        assertEquals(null, device.received.get(23));

        reopened.findViewById(R.id.btn_reset_params).performClick();
        // The reset is awaited by the stored params losing the bright_offset of 40.0 that the test
        // expects from progress 140. After that, the offset must read 0.0 and its label must show
        // 0.
        waitFor(() -> !device.imageParams.contains("\"bright_offset\":40.0"));
        assertTrue(device.imageParams, device.imageParams.contains("\"bright_offset\":0.0"));
        assertEquals(reopened.getString(R.string.brightness_offset_label) + ": 0", ((android.widget.TextView) reopened.binding.brightnessLabel).getText().toString());
    }

    @Test
    public void deviceBackOnlineIsReconnected() throws Exception {
        // Validated Wi-Fi is reported first, so the screen's network checks treat the phone as
        // online.
        DeviceDiscoverActivityTest.reportWifi();
        open();
        device.stop();
        // A new device on the same address replaces the stopped one. The screen must reconnect by
        // itself and show the success toast, and @After stops the new device.
        device = new StandInDevice("EPC1330-StandIn", "127.0.0.1");
        device.start();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.connection_successful)));
    }

    @Test
    public void lostDeviceOffersToSearchAgain() throws Exception {
        DeviceDiscoverActivityTest.reportWifi();
        open();

        device.stop();
        // Stopping the device must bring up the offline dialog. Confirming it opens discovery and
        // finishes this screen.
        waitFor(() -> activity.deviceOfflineDialog != null && activity.deviceOfflineDialog.isShowing());
        activity.deviceOfflineDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceDiscoverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceWithEffectsRefreshesAfterTheEffectIsPicked() throws Exception {
        // With this device flag set, full refresh is expected to go through the effects dialog
        // first.
        device.magicFullRefresh = true;
        open();
        activity.selectedPositions.add(0);
        activity.findViewById(R.id.ll_btn_full_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.dialog.EffectsDialog dialog = (app.dialog.EffectsDialog) activity.getSupportFragmentManager().findFragmentByTag("EffectsDialog");
        android.widget.GridView grid = (android.widget.GridView) dialog.binding.gridView;
        // Effect position 1 is picked, so the device must record effect 1 and the screen must
        // report the batch result.
        grid.performItemClick(grid, 1, 1);
        dialog.binding.confirmButton.performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.refresh_batch_result, 1, 0)));
        assertEquals(1, device.effect);
    }
}
