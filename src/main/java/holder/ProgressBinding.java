/*
 * Views of a progress dialog layout: the root, its progress bar and its status text.
 */
package holder;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressBinding {
    public final LinearLayout root;
    public final ProgressBar progressBar;
    public final TextView statusText;

    public ProgressBinding(LinearLayout root, ProgressBar progressBar, TextView statusText) {
        this.root = root;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }
}
