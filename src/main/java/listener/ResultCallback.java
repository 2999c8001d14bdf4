/*
 * Told when a pull-to-refresh on the device list ends.
 */
package listener;

public interface ResultCallback {
    void onRefreshFinished();
}
