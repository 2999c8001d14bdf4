/*
 * Coordinate dialog for DisplayImageActivity. applyCoordinates is reached from DialogClickListener
 * kind 3 with non-negative values, and it refuses while the device is in carousel mode or when a
 * value falls outside the device width or height. Otherwise it sends one command per selected
 * image carrying x, y and the file name, then clears the selection and refreshes the adapter.
 */
package com.evmero.epc.remote.ui;

import com.evmero.epc.remote.R;

import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.connection.ResultDispatcher;
import app.device.adapter.ImageAdapter;
import app.dialog.PartialDialog;
import app.util.FileUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 图片显示参数调整对话框。
 * 继承PartialDialog，提供输入坐标的弹窗
 */
public final class DisplayImageTimeDialog extends PartialDialog {
	public final DisplayImageActivity activity;

	public DisplayImageTimeDialog(DisplayImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void applyCoordinates(int x, int y) {
		// 将坐标发送到远端的选中图片
		HashSet<Integer> set = activity.selectedPositions;
		if (activity.deviceInfo.isCarousel()) {
			FileUtils.showToastText(activity, activity.getString(R.string.off_carousel));
			return;
		}	
		// 校验坐标是否超出设备分辨率
		int w = activity.epcDevice.getWidth();
		int h = activity.epcDevice.getHeight();
		// Bounds are exclusive: on a 1920 by 1080 device, x 1919 passes, while x 1920 is rejected
		// with a toast naming the resolution.
		if (x >= w || y >= h) {
			FileUtils.showToastText(activity, getString(R.string.xy_resolution) + activity.epcDevice.getResolution());
			return;
		}
		// 发送坐标到远端
		byte[] xb = new byte[2]; 	// 设置X坐标
		// Each coordinate becomes two bytes, high byte first, e.g. x 300 becomes 0x01, 0x2C.
		xb[0] = (byte)((x >> 8) & 0xFF);
		xb[1] = (byte)(x & 0xFF);
		byte[] yb = new byte[2]; 	// 设置Y坐标
		yb[0] = (byte)((y >> 8) & 0xFF);
		yb[1] = (byte)(y & 0xFF);
		// 对每张选中图片发送坐标
		ArrayList<Integer> list = new ArrayList<Integer>(set);
		int size = list.size();
		for (int i = 0; i < size; i++) {
			int position = list.get(i).intValue();
			byte[] nb = activity.imageItems.get(position).getFileName().getBytes(StandardCharsets.UTF_8);
			// A command with byte 33 is built per image from the shared xb and yb plus that
			// image's UTF-8 file name; each selected position indexes imageItems.
			byte[] packet = PacketCodec.pack((byte) 33, new byte[][] {xb, yb, nb});
			SocketManager.getInstance().sendData(packet, new ResultDispatcher(9, this), 5);
		}
		// 清空选中图片
		set.clear();
		ImageAdapter adapter = activity.imageAdapter;
		// The cleared set is the same object as selectedPositions, so the adapter receives an
		// empty selection before a.b() is called.
		adapter.selectedPositions = set;
		adapter.notifyDataSetChanged();
	}

}
