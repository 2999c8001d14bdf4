/*
 * Checks under Robolectric that RotateConfigActivity, opened on a one-colour PNG written to the
 * app cache with the EPC1330 device, records a 90-degree turn and, on confirm, finishes with
 * RESULT_OK and hands back the image path.
 */
package com.evmero.epc.remote.ui;

import static com.evmero.epc.remote.ui.DeviceDiscoverActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.EPCDevice;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotateConfigActivityTest {
    @Test
    public void rotatedCropIsSavedToThePickedFileAndReturned() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), DisplayImageActivityTest.png(0xFF2060C0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RotateConfigActivity.class)
                .putExtra("image_path", picked.getAbsolutePath()).putExtra("epc_device", EPCDevice.EPC1330);
        RotateConfigActivity activity = Robolectric.buildActivity(RotateConfigActivity.class, intent).setup().visible().get();
        activity.findViewById(R.id.btn_rotate_90).performClick();
        assertEquals(90, activity.baseAngle);

        activity.findViewById(R.id.btn_confirm).performClick();
        // The result is read only once the activity reports it is finishing, so a confirm that
        // finishes after the click returns is still covered.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned path equals the picked one, so the crop overwrites the input file; decoding
        // it back checks that its width matches the device width.
        assertEquals(picked.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("result_image_path"));
        Bitmap cropped = BitmapFactory.decodeFile(picked.getAbsolutePath());
        assertEquals(EPCDevice.EPC1330.getWidth(), cropped.getWidth());
    }
}
