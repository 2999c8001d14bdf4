/*
 * Views of the scan screen (activity_scan: root, refresh layout, device list in gridView) and of
 * the effects dialog (root, confirm button, effects grid).
 */
package binding;

import android.view.View;
import android.widget.LinearLayout;

public final class ActivityScanBinding {
    public final LinearLayout root;
    public final View confirmButton;
    public final View gridView;
    public final View refreshLayout;

    public ActivityScanBinding(LinearLayout root, View confirmButton, View gridView, int layout) {
        this.root = root;
        this.confirmButton = confirmButton;
        this.gridView = gridView;
        this.refreshLayout = null;
    }

    public ActivityScanBinding(LinearLayout root, View refreshLayout, View deviceList) {
        this.root = root;
        this.confirmButton = null;
        this.gridView = deviceList;
        this.refreshLayout = refreshLayout;
    }
}
