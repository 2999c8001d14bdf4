/*
 * Dispatches small UI updates chosen by kind, each carrying one int value: typeface failures,
 * upload progress in the "UploadProgressDialog" fragment, a reconnecting dialog for the socket
 * listener, and a side sheet call. Kinds 3 and 4 update nothing themselves; they repost a kind 1
 * runnable with the same value to the image activity's main handler, which is how chunk upload
 * progress posted by ActionRunnable reaches the dialog.
 */
package app.tasks;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.SocketBaseActivity;
import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.DisplayImageResultCallback;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.connection.ImageChunks;
import app.connection.PacketListener;
import app.connection.SocketManager;
import app.dialog.UploadProgressDialog;
import app.util.LogUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public final class UiUpdateRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public UiUpdateRunnable(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrievalFailed(this.value);
                return;
            case 1:
                AppCompatActivity dialogActivity = (DisplayImageActivity) this.target;
                // The dialog is looked up by tag each time this runs, so progress that arrives
                // while it isn't shown is dropped.
                UploadProgressDialog progressDialog = (UploadProgressDialog) dialogActivity.getSupportFragmentManager().findFragmentByTag("UploadProgressDialog");
                if (progressDialog != null) {
                    progressDialog.updateProgress(this.value);
                    return;
                }
                return;
            case 2:
                PacketListener packetListener = ((SocketManager) this.target).dataReceiveListener;
                if (packetListener != null) {
                    // The listener is cast to SocketBaseActivity, so any other PacketListener type
                    // fails here.
                    final SocketBaseActivity baseSocketActivity = (SocketBaseActivity) packetListener;
                    // No dialog is built for a finishing or destroyed activity.
                    if (baseSocketActivity.isFinishing() || baseSocketActivity.isDestroyed()) {
                        LogUtils.log(android.util.Log.WARN, "SocketBaseActivity", "onReconnecting: Activity正在销毁，跳过重连弹窗");
                        return;
                    }

                    LogUtils.log(android.util.Log.INFO, "SocketBaseActivity", "onReconnecting: 正在重连，第 " + this.value + "/" + 1 + " 次尝试");
                    // Any current state dialog is dismissed and replaced, and the new one is not
                    // cancelable by the user, so it stays until code dismisses it.
                    baseSocketActivity.dismissStateDialog();

                    AlertDialog.Builder builder = new AlertDialog.Builder(baseSocketActivity);
                    builder.setTitle(R.string.connection_lost);
                    String message = baseSocketActivity.getString(R.string.connection_lost_reconnecting);
                    builder.setMessage(message);
                    builder.setCancelable(false);

                    baseSocketActivity.stateDialog = builder.create();
                    baseSocketActivity.stateDialog.show();
                    return;
                }
                return;
            case 3:
                DisplayImageActivity activity = ((DisplayImageResultCallback) this.target).activity;
                activity.mainHandler.post(new UiUpdateRunnable(this.value, 1, activity));
                return;
            case 4:
                activity = ((ImageChunks) this.target).listener.activity;
                activity.mainHandler.post(new UiUpdateRunnable(this.value, 1, activity));
                return;
            default:
                SideSheetBehavior behavior = (SideSheetBehavior) this.target;
                // Only when p.get() still returns a view is that view passed with value to t.
                behavior.setState(this.value);
                return;
        }
    }
}
