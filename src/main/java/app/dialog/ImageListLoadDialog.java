/*
 * Progress dialog for loading the image list. It starts indeterminate with a loading message, and
 * ImageLoadProgressUpdater runnables later change the bar and text through the public binding.
 * handler is bound to the main looper, so work posted to it runs where views may be touched.
 */
package app.dialog;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmero.epc.remote.R;
import holder.ProgressBinding;

/**
 * 图片列表加载中进度弹窗
 */
public class ImageListLoadDialog extends BaseDialogFragment {

    public ProgressBinding binding;

    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void setUpViews() {
        binding.progressBar.setIndeterminate(true);
        binding.statusText.setText(R.string.loading_image_list);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_image_list_load, container, false);
        int id = R.id.pb_load_progress;
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_load_progress);
        if (progressBar != null) {
            id = R.id.tv_load_status;
            TextView statusText = (TextView) view.findViewById(R.id.tv_load_status);
            if (statusText != null) {
                binding = new ProgressBinding((LinearLayout) view, progressBar, statusText);
                return (LinearLayout) view;
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message, so queued updates cannot run
        // once the view is gone. binding is nulled afterwards, and the updater checks it as well.
        handler.removeCallbacksAndMessages(null);
        binding = null;
    }
}
