/*
 * Two-method callback type that connect and sendData accept with their requests.
 */
package app.connection;

public interface BleCallback {
    void onSuccess();

    void onError(String err);
}
