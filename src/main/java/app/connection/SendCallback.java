/*
 * Result callback for an asynchronous send: success, or failure with a message.
 */
package app.connection;

public interface SendCallback {
    void onSuccess();
    void onError(String errorMsg);
}
