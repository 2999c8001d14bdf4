/*
 * Result callback held with its owner in target, acted on by kind:
 * 7 a scheduled power on/off command of DeviceControlActivity;
 * 8 the BLE connect of DeviceDiscoverActivity, which opens WiFiConfigActivity;
 * 9 a display coordinate command of DisplayImageTimeDialog;
 * 10 the refresh effect command of DisplayImageActivity, which starts the pending batch refresh;
 * 11 RotateConfigActivity as the RangeSeekBar's listener;
 * 28 a SocketManager reconnect, reported through ReconnectResultTask.
 * Built from a root and a TextView it is the loading dialog's binding, the message in target.
 */
package app.connection;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DeviceDiscoverActivity;
import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.WiFiConfigActivity;

import listener.RangeChangeListener;

public final class ResultDispatcher implements SendCallback, BleCallback, RangeChangeListener {
    public final int kind;
    public final Object target;
    public final LinearLayout root;

    public ResultDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.target = owner;
        this.root = null;
    }

    public ResultDispatcher(LinearLayout root, TextView message) {
        this.kind = 0;
        this.target = message;
        this.root = root;
    }

    @Override
    public void onSuccess() {
        switch (kind) {
            case 7:
                Activity activity = (Activity) target;
                FileUtils.showToastText(activity, activity.getString(R.string.save_success));
                return;
            case 8:
                DeviceDiscoverActivity discover = (DeviceDiscoverActivity) target;
                discover.finishConnecting();
                discover.startActivity(new Intent(discover, WiFiConfigActivity.class));
                return;
            case 10:
                DisplayImageActivity display = (DisplayImageActivity) target;
                if (display.pendingBatchStart) {
                    display.pendingBatchStart = false;
                    display.startBatchRefresh();
                }
                return;
            case 28:
                SocketManager manager = (SocketManager) target;
                manager.reconnecting.set(false);
                manager.mainHandler.post(new ReconnectResultTask(this, 1));
                return;
            default:
        }
    }

    @Override
    public void onError(String errorMsg) {
        switch (kind) {
            case 8:
                DeviceDiscoverActivity discover = (DeviceDiscoverActivity) target;
                discover.finishConnecting();
                discover.showAlertDialog(discover.getString(R.string.alert), errorMsg);
                return;
            case 9:
                FileUtils.showToastText(((Fragment) target).requireContext(), errorMsg);
                return;
            case 28:
                SocketManager manager = (SocketManager) target;
                manager.reconnecting.set(false);
                if (manager.dataReceiveListener != null) {
                    manager.mainHandler.post(new ReconnectResultTask(this, 0));
                }
                return;
            default:
                FileUtils.showToastText((Activity) target, errorMsg);
        }
    }
}
