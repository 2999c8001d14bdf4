/*
 * Item-selection listener whose kind picks both the behaviour and the target's type. Kind 0 turns
 * a CarouselSettingsActivity interval choice into a command sent through SocketManager and writes
 * a log line. Kind 1 selects a real position in the target popup's list. Other kinds put the
 * chosen item into the SearchView's query.
 */
package com.evmero.epc.remote.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.util.LogUtils;
import androidx.appcompat.app.AlertDialog;
import android.widget.ListView;
import androidx.appcompat.widget.ListPopupWindow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SpinnerItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

	public final Object target;
	public final int kind;

	public SpinnerItemSelectedListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onItemSelected(android.widget.AdapterView adapterView, View target, int position, long id) {
        switch (this.kind) {
            case 0:
                CarouselSettingsActivity activity = (CarouselSettingsActivity) this.target;
                // position indexes intervalValues directly, so the spinner entries and that array
                // must keep the same length and order.
                activity.carouselInterval = activity.intervalValues[position];
                ByteBuffer buffer = ByteBuffer.allocate(4);
                // The interval goes out as four big-endian bytes, e.g. 30 becomes 00 00 00 1E,
                // wrapped in command byte 16; an AlertDialog.Builder holding the interval and the
                // activity serves as the send callback.
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.putInt(activity.carouselInterval);
                byte[] addressBytes = buffer.array();
                byte[] cmdData = PacketCodec.pack((byte) 16, new byte[][] {addressBytes});
                byte[] sendData = cmdData;
                SocketManager.getInstance().sendData(sendData, new SendCommandCallback(activity, (byte) 16), 5);
                LogUtils.log(android.util.Log.DEBUG, "CarouselSettingsActivity", "选择轮播间隔：" + activity.carouselInterval + "秒");
                break;
            case 1:
                // -1 is AdapterView.INVALID_POSITION, so nothing is unhidden without a real
                // selection.
                if (position != -1) {
                    ListView listView = ((ListPopupWindow) this.target).getListView();
                    if (listView != null) {
                        listView.setSelection(position);
                    }
                }
                break;
			default:
				((SearchView) this.target).setQuery(String.valueOf(adapterView.getItemAtPosition(position)), false);
				break;
		}
	}

	@Override
	public final void onNothingSelected(android.widget.AdapterView adapterView) {
        switch (this.kind) {
            case 0:
                CarouselSettingsActivity activity = (CarouselSettingsActivity) this.target;
                ((Spinner) activity.binding.intervalSpinner).setSelection(1);
                activity.carouselInterval = 30;
                break;
        }
	}
	
}
