/*
 * Presents devices and then extraDevices to a list view as one sequence, so positions past the
 * first list index into the second. Each row is inflated once, with its child views cached in a
 * DeviceViewHolder tag, and is rebound on reuse. Binding sets the name, a signal subtitle and a
 * connect button whose touch and click both call callback.connectItem with the row position.
 */
package app.device.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DisplayInfo;
import com.evmero.epc.remote.ui.DeviceDiscoverActivity;
import com.evmero.epc.remote.ui.DeviceItemClickListener;

import java.util.ArrayList;

public final class DeviceAdapter extends BaseAdapter {
    public final ArrayList devices = new ArrayList();
    public final ArrayList extraDevices = new ArrayList();
    public final DeviceDiscoverActivity activity;

    public final DeviceItemClickListener callback;

    public DeviceAdapter(DeviceDiscoverActivity activity, DeviceItemClickListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return devices.size() + extraDevices.size();
    }

    @Override
    public Object getItem(int position) {
        int size = devices.size();
        // For example, with 3 devices and 2 extras, position 4 maps to extraDevices index 1. A
        // position at or past getCount throws from ArrayList.get.
        if (position < size) {
            return devices.get(position);
        } else {
            return extraDevices.get(position - size);
        }
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_device_info, parent, false);
            holder = new DeviceViewHolder();
            holder.nameView = view.findViewById(R.id.tv_device_name);
            holder.subtitleView = view.findViewById(R.id.tv_device_subtitle);
            holder.connectButton = view.findViewById(R.id.btn_connect);
            view.setTag(holder);
        } else {
            holder = (DeviceViewHolder) view.getTag();
        }
        // Both lists must hold DisplayInfo objects. A null item leaves a recycled row's old text
        // and listeners in place.
        DisplayInfo item = (DisplayInfo) getItem(position);
        if (item != null) {
            holder.nameView.setText(item.getDeviceName());
            String ssid = item.getSsid();
            // The Wi-Fi part is shown only when the SSID is non-empty. Otherwise the subtitle
            // shows signal strength alone.
            String subtitle = !TextUtils.isEmpty(ssid) ?
                    "WiFi: " + ssid + " | 信号强度: " + item.getRssi() + " dBm" :
                    "信号强度: " + item.getRssi() + " dBm";
            holder.subtitleView.setText(subtitle);
            // Type 1 shows the connect label. Every other type shows the Wi-Fi setup label.
            holder.connectButton.setText(item.getType() == DisplayInfo.TYPE_CONNECTABLE ? R.string.connect : R.string.wifi_config);
            // Listeners are replaced on each bind so that a recycled row reports its current
            // position, not an earlier one.
            holder.connectButton.setOnTouchListener(new ConnectTouchListener(this, position));
            holder.connectButton.setOnClickListener(new ItemClickListener(position, 0, this));
        }
        return view;
    }
}
