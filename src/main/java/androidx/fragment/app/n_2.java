/*
 * Result callback held with its owner in b_2, acted on by kind:
 * 7 a scheduled power on/off command of DeviceControlActivity;
 * 8 the BLE connect of DeviceDiscoverActivity, which opens WiFiConfigActivity;
 * 9 a display coordinate command of DisplayImageTimeDialog;
 * 10 the refresh effect command of DisplayImageActivity, which starts the pending batch refresh;
 * 11 RotateConfigActivity as the RangeSeekBar's listener;
 * 28 a SocketManager reconnect, reported through ReconnectResultTask.
 * Built from a root and a TextView it is the loading dialog's binding, the message in b_2.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.connection.BleCallback;
import app.connection.ReconnectResultTask;
import app.connection.SendCallback;
import app.connection.SocketManager;
import app.util.FileUtils;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DeviceDiscoverActivity;
import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.WiFiConfigActivity;

import listener.RangeChangeListener;

public final class n_2 implements SendCallback, BleCallback, RangeChangeListener {
    public final int a_2;
    public final Object b_2;
    public final LinearLayout root;

    public n_2(int kind, Object owner) {
        this.a_2 = kind;
        this.b_2 = owner;
        this.root = null;
    }

    public n_2(LinearLayout root, TextView message) {
        this.a_2 = 0;
        this.b_2 = message;
        this.root = root;
    }

    @Override
    public void onSuccess() {
        switch (a_2) {
            case 7:
                Activity activity = (Activity) b_2;
                FileUtils.showToastText(activity, activity.getString(R.string.save_success));
                return;
            case 8:
                DeviceDiscoverActivity discover = (DeviceDiscoverActivity) b_2;
                discover.finishConnecting();
                discover.startActivity(new Intent(discover, WiFiConfigActivity.class));
                return;
            case 10:
                DisplayImageActivity display = (DisplayImageActivity) b_2;
                if (display.pendingBatchStart) {
                    display.pendingBatchStart = false;
                    display.startBatchRefresh();
                }
                return;
            case 28:
                SocketManager manager = (SocketManager) b_2;
                manager.reconnecting.set(false);
                manager.mainHandler.post(new ReconnectResultTask(this, 1));
                return;
            default:
        }
    }

    @Override
    public void onError(String errorMsg) {
        switch (a_2) {
            case 8:
                DeviceDiscoverActivity discover = (DeviceDiscoverActivity) b_2;
                discover.finishConnecting();
                discover.showAlertDialog(discover.getString(R.string.alert), errorMsg);
                return;
            case 9:
                FileUtils.showToastText(((Fragment) b_2).requireContext(), errorMsg);
                return;
            case 28:
                SocketManager manager = (SocketManager) b_2;
                manager.reconnecting.set(false);
                if (manager.dataReceiveListener != null) {
                    manager.mainHandler.post(new ReconnectResultTask(this, 0));
                }
                return;
            default:
                FileUtils.showToastText((Activity) b_2, errorMsg);
        }
    }
}
