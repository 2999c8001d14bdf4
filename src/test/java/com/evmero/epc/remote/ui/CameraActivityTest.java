/*
 * Opens the camera screen for an EPC1330 without the camera permission and answers its permission
 * request with a denial. It then checks that the screen shows a toast pointing to settings,
 * launches the app-details settings screen and finishes itself.
 */
package com.evmero.epc.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.EPCDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Test
    public void refusedCameraPermissionGuidesToSettingsAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("epc_device", EPCDevice.EPC1330);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The permission was never granted, so setup must have issued a request, and the test
        // expects request code 1001 for it.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The denial is delivered by hand with the same code, as the system would do after the
        // user refuses.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.camera_permission_guide_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
