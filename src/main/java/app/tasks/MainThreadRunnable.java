/*
 * Main-thread task chosen by kind: 8 tells the Wi-Fi setup screen that the BLE link dropped,
 * 11 scrolls the effects grid to the selected effect, 12 reports a ready BLE link to its callback.
 */
package app.tasks;

import android.widget.GridView;

import app.connection.BleCallback;
import app.dialog.EffectsDialog;

import com.evmero.epc.remote.ui.WifiConfigBleCallback;

public final class MainThreadRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public MainThreadRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                ((WifiConfigBleCallback) target).activity.showBluetoothDisconnectedDialog();
                return;
            case 11:
                EffectsDialog dialog = (EffectsDialog) target;
                if (dialog.binding != null && dialog.adapter != null) {
                    ((GridView) dialog.binding.gridView).setSelection(dialog.adapter.selectedIndex);
                }
                return;
            default:
                ((BleCallback) target).onSuccess();
        }
    }
}
