/*
 * A Handler bound to the Looper given at construction. handleMessage calls the base method and
 * then switches on msg.what with no cases, so no message has any further effect.
 */
package com.evmero.epc.remote.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 绑定到给定 Looper 的 Handler，目前不处理任何消息
 */
public final class LooperMessageHandler extends Handler{

    public LooperMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        }
    }
}
