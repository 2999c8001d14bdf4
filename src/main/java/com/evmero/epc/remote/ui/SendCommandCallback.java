/*
 * Reports the outcome of sending one command byte over the socket. On failure it logs the byte as
 * hex and shows the error text in a toast. On success it logs and passes the byte to the
 * activity's onCommandSent hook. Each send gets its own instance carrying the byte it reports on.
 */
package com.evmero.epc.remote.ui;

import app.connection.SendCallback;
import app.util.FileUtils;
import app.util.LogUtils;

import com.evmero.epc.remote.R;

public final class SendCommandCallback implements SendCallback {
    public final byte command;
    public final SocketBaseActivity activity;

    public SendCommandCallback(SocketBaseActivity socketBaseActivity, byte b) {
        this.activity = socketBaseActivity;
        this.command = b;
    }

    @Override
    public final void onError(String str) {
        // %02X prints the byte as two uppercase hex digits; a byte of -1 prints as FF and 5 prints
        // as 05.
        Object[] objArr = {Byte.valueOf(command)};
        LogUtils.error("BaseSocketActivity", "sendCommand onError: 指令发送失败，指令=0x" + String.format("%02X", objArr) + "，错误信息=" + str);
        FileUtils.showToastText(activity, activity.getString(R.string.failed_send) + str);
    }

    @Override
    public final void onSuccess() {
        Object[] objArr = {Byte.valueOf(command)};
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "sendCommand onSuccess: 指令发送成功，指令=0x" + String.format("%02X", objArr));
        activity.onCommandSent(command);
    }
}
