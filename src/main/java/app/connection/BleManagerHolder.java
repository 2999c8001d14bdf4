/*
 * Creates one BleManager at class initialisation and exposes it as a constant.
 */
package app.connection;

/**
 * Singleton holder for BleManager.
 */
public abstract class BleManagerHolder {
    public static final BleManager INSTANCE = new BleManager();
}
