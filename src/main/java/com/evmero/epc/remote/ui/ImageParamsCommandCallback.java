/*
 * SendCallback for ImageParamsActivity commands, where kind 0 stands for the parameter query and
 * any other kind for the parameter save. A successful query only logs, while a failed query toasts
 * request_image_failed. A save shows a toast for both outcomes and logs each.
 */
package com.evmero.epc.remote.ui;

import com.evmero.epc.remote.R;

import app.connection.SendCallback;
import app.util.FileUtils;
import app.util.LogUtils;

/**
 * 图片调整参数发送回调类。
 */
public final class ImageParamsCommandCallback implements SendCallback {
	
	public final ImageParamsActivity activity;
	public final int kind;

	public ImageParamsCommandCallback(ImageParamsActivity activity, int action) {
		this.activity = activity;
		this.kind = action;
	}

	@Override
	public final void onSuccess() {
        switch (this.kind) {
            case 0:
                LogUtils.log(android.util.Log.DEBUG, "ImageParamsActivity", "图片参数查询指令发送成功");
                break;
            default:
			    FileUtils.showToastText(this.activity, this.activity.getString(R.string.save_success));
                LogUtils.log(android.util.Log.DEBUG, "ImageParamsActivity", "图片调整参数发送成功");
                break;
        }
	}

	@Override
	public final void onError(String error) {
        switch (this.kind) {
            case 0:
                FileUtils.showToastText(this.activity, this.activity.getString(R.string.request_image_failed));
                LogUtils.error("ImageParamsActivity", "图片参数查询失败：" + error);
                break;
            default:
                // The error text follows the save_failed string after a colon, e.g. an error of
                // timeout shows "<save_failed>: timeout".
                FileUtils.showToastText(this.activity, this.activity.getString(R.string.save_failed) + ": " + error);
                LogUtils.error("ImageParamsActivity", "图片调整参数发送失败: " + error);
                break;
        }
	}
	
}
