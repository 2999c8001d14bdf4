/*
 * Reports the outcome of reconnecting to the activity registered as the manager's data listener,
 * reached through the owner's target field. Type 0 handles failure: it shows a network-disconnected
 * dialog or a device-offline dialog depending on WiFi, then calls onConnectionLost. Any other type
 * dismisses the state dialog, shows a success toast and calls onSocketRecovered.
 */
package app.connection;

import androidx.appcompat.app.AlertDialog;
import app.util.FileUtils;
import app.util.LogUtils;
import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DisconnectDialogListener;
import com.evmero.epc.remote.ui.SocketBaseActivity;

public final class ReconnectResultTask implements Runnable {
    public final int type;
    public final ResultDispatcher owner;

    public ReconnectResultTask(ResultDispatcher owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // The listener must be a SocketBaseActivity, or this cast throws
                // ClassCastException.
                SocketBaseActivity activity = (SocketBaseActivity) ((SocketManager) owner.target).dataReceiveListener;
                LogUtils.log(android.util.Log.WARN, "BaseSocketActivity", "onReconnectFailed: 所有重连尝试均失败");
                activity.dismissStateDialog();
                if (!activity.isWifiAvailable()) {
                    LogUtils.log(android.util.Log.WARN, "BaseSocketActivity", "onReconnectFailed: 失败原因：WiFi网络断开");
                    activity.showNetworkDisconnectedDialog();
                } else {
                    LogUtils.log(android.util.Log.WARN, "BaseSocketActivity", "onReconnectFailed: 失败原因：设备离线");
                    // The dialog is skipped for an activity that is finishing or destroyed; the
                    // listener is still told of the loss below.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        activity.dismissStateDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.device_offline);
                        builder.setMessage(R.string.device_offline_message);
                        // The offline dialog cannot be dismissed without choosing an action
                        builder.setCancelable(false);
                        // Both buttons go to DisconnectDialogListener, told apart by 2 and 3, and
                        // the created dialog is kept in activity.deviceOfflineDialog.
                        builder.setPositiveButton(R.string.re_search_device, new DisconnectDialogListener(activity, 2));
                        builder.setNegativeButton(R.string.exit_app, new DisconnectDialogListener(activity, 3));
                        (activity.deviceOfflineDialog = builder.create()).show();
                        LogUtils.log(android.util.Log.INFO, "BaseSocketActivity", "showDeviceOfflineDialog: 设备离线弹窗已显示");
                    } else {
                        LogUtils.log(android.util.Log.WARN, "BaseSocketActivity", "showDeviceOfflineDialog: Activity正在销毁，跳过弹窗");
                    }
                }

                ((SocketManager) owner.target).dataReceiveListener.onConnectionLost();
                break;

            default:
                activity = (SocketBaseActivity) ((SocketManager) owner.target).dataReceiveListener;
                LogUtils.log(android.util.Log.INFO, "BaseSocketActivity", "onReconnectSuccess: 重连成功");
                activity.dismissStateDialog();
                FileUtils.showToast(activity, activity.getString(R.string.connection_successful));
                activity.onSocketRecovered();
        }
    }
}
