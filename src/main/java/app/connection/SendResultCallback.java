/*
 * Result of a socket connect or send, acted on by kind:
 * 1 a device probe of DeviceDiscoverActivity, reported through PendingActionRunnable;
 * 2 DeviceDiscoverActivity's connect, which opens DisplayImageActivity for the address;
 * 3 an image upload of DisplayImageActivity (execute on success, onFailure/onError on failure);
 * 10 a connect awaited on a latch, recorded in the success and error holders;
 * 11 a refresh command of DisplayImageActivity, which arms the refresh timeout;
 * 12 the connect after a Wi-Fi configuration, which opens DisplayImageActivity.
 * Results arrive on the main thread.
 */
package app.connection;

import android.content.Intent;

import app.util.FileUtils;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DeviceDiscoverActivity;
import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.DisplayImageRunnable;
import com.evmero.epc.remote.ui.PendingActionRunnable;
import com.evmero.epc.remote.ui.UploadProgressRunnable;
import com.evmero.epc.remote.ui.WiFiConfigActivity;
import com.evmero.epc.remote.ui.WifiConfigBleCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Each kind reads its own subset of fields. The fields a constructor does not take stay null, so
 * kinds 1, 2, 3, 11 and the default need the first two constructors, and kind 10 needs the latch
 * constructor.
 */
public final class SendResultCallback implements SendCallback {
    public final int kind;
    /**
     * This is cast per kind: a DeviceDiscoverActivity for kinds 1 and 2, a DisplayImageActivity
     * for kinds 3 and 11, and a WifiConfigBleCallback (not an activity) for the default kind.
     */
    public final Object activity;
    /**
     * This is passed on as the "ip_address" extra when kind 2 or the default kind opens
     * DisplayImageActivity.
     */
    public final String address;
    public final Object data;
    /**
     * Kind 10 uses this one-element array, together with latch and errorHolder, to hand the
     * connect result to the thread waiting on the latch.
     */
    public final boolean[] successHolder;
    public final CountDownLatch latch;
    public final String[] errorHolder;

    public SendResultCallback(Object activity, String address, Object data, int kind, boolean unused) {
        this.kind = kind;
        this.activity = activity;
        this.address = address;
        this.data = data;
        this.successHolder = null;
        this.latch = null;
        this.errorHolder = null;
    }

    public SendResultCallback(Object activity, String address, int kind, boolean unused) {
        this(activity, address, null, kind, unused);
    }

    /**
     * This constructor leaves activity and address null, so it suits only kind 10.
     */
    public SendResultCallback(boolean[] successHolder, CountDownLatch latch, String[] errorHolder, int kind) {
        this.kind = kind;
        this.activity = null;
        this.address = null;
        this.data = null;
        this.successHolder = successHolder;
        this.latch = latch;
        this.errorHolder = errorHolder;
    }

    @Override
    public void onSuccess() {
        switch (kind) {
            case 1:
                ((DeviceDiscoverActivity) activity).handler.post(new PendingActionRunnable(true, this));
                return;
            case 2:
                DeviceDiscoverActivity discover = (DeviceDiscoverActivity) activity;
                discover.finishConnecting();
                Intent intent = new Intent(discover, DisplayImageActivity.class);
                intent.putExtra("ip_address", address);
                discover.startActivity(intent);
                return;
            case 3:
                execute();
                return;
            // The holder is written before countDown, so a thread returning from latch.await()
            // sees the value. On error, successHolder is left unchanged and errorHolder gets the
            // message.
            case 10:
                successHolder[0] = true;
                latch.countDown();
                return;
            case 11:
                DisplayImageActivity display = (DisplayImageActivity) activity;
                // Any earlier timeout is cancelled before a new one is posted, so only one is
                // pending. It fires 30000 ms (30 s) later unless something cancels it first.
                display.cancelRefreshTimeout();
                display.singleRefreshStartTime = System.currentTimeMillis();
                display.refreshTimeout = new DisplayImageRunnable(display, 0);
                display.refreshHandler.postDelayed(display.refreshTimeout, 30000L);
                return;
            default:
                // The default kind holds the WifiConfigBleCallback and reaches the screen through
                // its activity field. deviceConnected is set before the screen opens
                // DisplayImageActivity and finishes itself.
                WiFiConfigActivity wifi = ((WifiConfigBleCallback) activity).activity;
                wifi.deviceConnected = true;
                wifi.dismissLoadingDialog();
                Intent open = new Intent(wifi, DisplayImageActivity.class);
                open.putExtra("ip_address", address);
                wifi.startActivity(open);
                wifi.finish();
        }
    }

    @Override
    public void onError(String errorMsg) {
        switch (kind) {
            case 1:
                ((DeviceDiscoverActivity) activity).handler.post(new PendingActionRunnable(false, this));
                return;
            case 2:
                DeviceDiscoverActivity discover = (DeviceDiscoverActivity) activity;
                discover.finishConnecting();
                discover.showAlertDialog(discover.getString(R.string.alert), errorMsg);
                return;
            case 3:
                onFailure(errorMsg);
                return;
            case 10:
                errorHolder[0] = errorMsg;
                latch.countDown();
                return;
            case 11:
                DisplayImageActivity display = (DisplayImageActivity) activity;
                // During a batch refresh, a failure counts toward refreshFailCount and advances
                // refreshIndex, so the batch moves on to the next item. A single refresh instead
                // closes the dialog and shows the error.
                if (display.batchRefreshing) {
                    display.refreshFailCount++;
                    display.refreshIndex++;
                    display.updateBatchProgress();
                } else {
                    display.dismissLoadingDialog();
                    FileUtils.showToastText(display, errorMsg);
                }
                return;
            default:
                ((WifiConfigBleCallback) activity).activity.onConfigTimeout();
        }
    }

    /** Upload sent: closes the progress dialog and reloads the list, which now holds the image. */
    public void execute() {
        DisplayImageActivity display = (DisplayImageActivity) activity;
        // UploadProgressRunnable kind 0 runs at once on the calling thread rather than being
        // posted. This closes the upload progress dialog.
        new UploadProgressRunnable(this, 0).run();
        // The list is reloaded only when an ImageListManager exists. reset() starts a fresh load
        // behind the load dialog.
        if (display.imageListManager != null) {
            display.showImageListLoadDialog();
            display.imageListManager.reset();
        }
    }

    /**
     * Kind 3's onError lands here, and ConnectionRunnable kinds 10 and 11 call this directly when
     * a connect fails. It closes the progress dialog and shows the message.
     */
    public void onFailure(String errorMsg) {
        DisplayImageActivity display = (DisplayImageActivity) activity;
        new UploadProgressRunnable(this, 0).run();
        FileUtils.showToastText(display, errorMsg);
    }
}
