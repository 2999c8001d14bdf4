/*
 * Runnable carrying one snapshot of the loaded and total image counts, applied to the
 * ImageListLoadDialog's progress bar and status text when it runs. It does nothing unless the
 * dialog is added and not detached, its view is attached to a window and visible, and its binding
 * is still set. The dialog nulls that binding in onDestroyView.
 */
package app.dialog;

import android.view.View;
import android.widget.ProgressBar;

import com.evmero.epc.remote.R;
import holder.ProgressBinding;

/**
 * 图片列表进度更新任务
 */
public final class ImageLoadProgressUpdater implements Runnable {
    public final ImageListLoadDialog dialog;
    public final int total, loaded;

    public ImageLoadProgressUpdater(ImageListLoadDialog imageListLoadDialog, int total, int loaded) {
        super();
        this.dialog = imageListLoadDialog;
        this.total = total;
        this.loaded = loaded;
    }

    @Override
    public final void run() {
        if (dialog.isAdded() && !dialog.isDetached()) {
            View view = dialog.getView();
            if (view != null && view.getWindowToken() != null && dialog.getView().getVisibility() == View.VISIBLE) {
                ProgressBinding progressBinding = dialog.binding;
                if (progressBinding != null) {
                    ProgressBar progressBar = progressBinding.progressBar;
                    int total = this.total;
                    if (total <= 0) {
                        // 不知道总数, 显示为不确定进度
                        progressBar.setIndeterminate(true);
                        progressBinding.statusText.setText(String.format(dialog.getString(R.string.loaded_image_count), loaded));
                        return;
                    }
                    // With a known total the bar becomes determinate. For total 20 and loaded 5 it
                    // gets max 20 and progress 5, and the text is formatted with 5 and 20.
                    progressBar.setIndeterminate(false);
                    progressBinding.progressBar.setMax(total);
                    progressBinding.progressBar.setProgress(loaded);
                    progressBinding.statusText.setText(String.format(dialog.getString(R.string.loading_image_progress), loaded, total));
                }
            }
        }
    }
}
