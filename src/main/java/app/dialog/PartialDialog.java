/*
 * Base for a dialog that edits a device's resolution and its x and y coordinate fields. onCreate
 * takes the EPCDevice from the arguments, and onCreateView builds the binding over a button and
 * three text fields. setUpViews passes the device's resolution string into the binding and sets a
 * click handler, while subclasses implement applyCoordinates for an x, y pair.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import binding.FormBinding;
import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.EPCDevice;
import com.evmero.epc.remote.ui.DialogClickListener;

/**
 * 导视屏平拼设置弹窗
 */
public abstract class PartialDialog extends BaseDialogFragment {

    public EPCDevice device;

    public FormBinding binding;

    /**
     * Requires device to have been set in onCreate from "arg_device"; without those arguments
     * device is null and reading its resolution throws.
     */
    @Override
    public final void setUpViews() {
        ((EditText) binding.firstField).setText(device.getResolution());
        ((Button) binding.confirmButton).setOnClickListener(new DialogClickListener(3, this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The stored value is cast directly, so anything other than an EPCDevice under this
            // key fails here.
            device = (EPCDevice) getArguments().getSerializable("arg_device");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_partial, container, false);
        // id follows each check, so the exception reports the first of the four views that came
        // back null.
        int id = R.id.btn_confirm_partial;
        Button confirmButton = (Button) view.findViewById(R.id.btn_confirm_partial);
        if (confirmButton != null) {
            id = R.id.et_resolution;
            EditText resolutionField = (EditText) view.findViewById(R.id.et_resolution);
            if (resolutionField != null) {
                id = R.id.et_x_coordinate;
                EditText coordinateX = (EditText) view.findViewById(R.id.et_x_coordinate);
                if (coordinateX != null) {
                    id = R.id.et_y_coordinate;
                    EditText coordinateY = (EditText) view.findViewById(R.id.et_y_coordinate);
                    if (coordinateY != null) {
                        binding = new FormBinding((LinearLayout) view, confirmButton, resolutionField, coordinateX, coordinateY);
                        return (LinearLayout) view;
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    public abstract void applyCoordinates(int x, int y);

}
