/*
 * Creates daemon threads for executors and names them by variant. Variant 0 gives
 * "DeviceDiscover-UDP-Search" and every other value gives "SocketSendExecutor". Daemon threads
 * never keep the JVM alive by themselves, so work still running at exit is cut off. The names let
 * thread dumps and logs separate discovery work from socket sends.
 */
package com.evmero.epc.remote.ui;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int variant;

    public NamedThreadFactory(int i) {
        this.variant = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (variant) {
            case 0: {
                Thread thread = new Thread(runnable, "DeviceDiscover-UDP-Search");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "SocketSendExecutor");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                Thread thread = new Thread(runnable, "SocketSendExecutor");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "SocketSendExecutor");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
