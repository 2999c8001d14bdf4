/*
 * Inflates the BLE-connecting prompt layout as the dialog's content without attaching it to the
 * container. It returns the root cast to LinearLayout, and the class keeps no state or setup of
 * its own.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evmero.epc.remote.R;

/**
 * BLE连接提示弹窗
 */
public class BleConnectingDialog extends BaseDialogFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_ble_connecting, container, false);
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        return (LinearLayout) view;
    }
}
