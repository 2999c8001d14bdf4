/*
 * Holds a device row's name, subtitle and connect-button views, kept as the row's tag.
 */
package app.device.adapter;

import android.widget.Button;
import android.widget.TextView;

public final class DeviceViewHolder {
    public TextView nameView;
    public TextView subtitleView;
    public Button connectButton;
}
