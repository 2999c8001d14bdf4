/*
 * Runnable that only logs, at debug level, that the UDP scan found no device.
 */
package com.evmero.epc.remote.ui;

import android.util.Log;

import app.util.LogUtils;

public final class ScanTimeoutTask implements Runnable {
    @Override
    public final void run() {
        LogUtils.log(Log.DEBUG, "@DeviceDiscoverActivity", "UDP 扫描超时，未发现网络设备");
    }
}
