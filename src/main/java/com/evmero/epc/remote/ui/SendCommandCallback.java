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

    public SendCommandCallback(SocketBaseActivity activity, byte command) {
        this.activity = activity;
        this.command = command;
    }

    @Override
    public final void onError(String errorMsg) {
        // %02X prints the byte as two uppercase hex digits; a byte of -1 prints as FF and 5 prints
        // as 05.
        LogUtils.error("BaseSocketActivity", "sendCommand onError: 指令发送失败，指令=0x" + String.format("%02X", command) + "，错误信息=" + errorMsg);
        FileUtils.showToastText(activity, activity.getString(R.string.failed_send) + errorMsg);
    }

    @Override
    public final void onSuccess() {
        LogUtils.log(android.util.Log.DEBUG, "BaseSocketActivity", "sendCommand onSuccess: 指令发送成功，指令=0x" + String.format("%02X", command));
        activity.onCommandSent(command);
    }
}
