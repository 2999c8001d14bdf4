/*
 * Each step sets up the state the discovery screen checks before the next runs: scan permissions
 * first, then Bluetooth, then validated Wi-Fi, and only then the activity itself. The main looper
 * is then pumped so that results posted by worker threads reach the screen. print walks the
 * window's view tree depth first and writes every visible non-empty text to standard output, then
 * does the same for the latest dialog if one is showing. Nothing is asserted, so the printed
 * output is the only result.
 */
package com.evmero.epc.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evmero.epc.remote.ui.DeviceDiscoverActivity;
import com.evmero.epc.remote.ui.DeviceDiscoverActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the launcher as a user does (permissions allowed, Bluetooth and Wi-Fi on), waits for discovery and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Permissions are granted before the activity is built, so its start path finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DeviceDiscoverActivity.scanPermissions());
        BluetoothAdapter.getDefaultAdapter().enable();
        DeviceDiscoverActivityTest.reportWifi();
        Activity activity = Robolectric.buildActivity(DeviceDiscoverActivity.class).setup().get();
        // Forty rounds of running due main-looper tasks, each followed by a 50 ms real sleep, give
        // background work about two seconds to post its results.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // getLatestDialog returns null when no dialog was ever created, hence the null check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        activity.finish();
    }

    static void print(View view) {
        // An invisible view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows are built through the adapter rather than read as children, so every item is
            // printed, not only the rows attached at the moment.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
