/*
 * Upload progress dialog showing a percentage on a bar whose max is 100. progress holds the latest
 * value whether or not the view exists: updateProgress always records it and touches the views
 * only while the binding is set. setUpViews replays the value once the view is built, and
 * dismissing resets it to 0.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmero.epc.remote.R;
import holder.ProgressBinding;

/**
 * 上传进度弹窗
 */
public class UploadProgressDialog extends BaseDialogFragment {

    public ProgressBinding binding;

    public int progress = 0;

    @Override
    public final void setUpViews() {
        binding.progressBar.setMax(100);
        updateProgress(progress);
    }

    /**
     * @param progress [0, 100]
     */
    public final void updateProgress(int progress) {
        this.progress = progress;
        if (binding != null) {
            // For progress 42 the text reads "42%"; the doubled percent sign is a literal percent
            // in the format.
            binding.statusText.setText(String.format("%d%%", progress));
            binding.progressBar.setProgress(progress);
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reset so the next showing starts at 0 instead of the previous upload's value.
        progress = 0;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_upload_progress, container, false);
        int id = R.id.pb_upload_progress;
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_upload_progress);
        if (progressBar != null) {
            id = R.id.tv_upload_progress;
            TextView uploadProgressText = (TextView) view.findViewById(R.id.tv_upload_progress);
            if (uploadProgressText != null) {
                binding = new ProgressBinding((LinearLayout) view, progressBar, uploadProgressText);
                return (LinearLayout) view;
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // From here on updateProgress only stores the value until a new view is created.
        binding = null;
    }
}
