/*
 * Forwards a press on a device row's connect button to the adapter's callback as soon as the
 * finger goes down, passing the row position captured when the row was bound.
 */
package app.device.adapter;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public final class ConnectTouchListener implements View.OnTouchListener {
    public final DeviceAdapter adapter;
    public final int position;

    public ConnectTouchListener(DeviceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is consumed here; every other action returns false and is left
        // unhandled by this listener.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        Log.i("DeviceAdapter", "connectBtn ACTION_DOWN");
        adapter.callback.connectItem(position);
        return true;
    }
}
