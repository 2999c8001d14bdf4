/*
 * Main-thread actions for ImageListManager, chosen by kind. Kinds 0 and 1 report that the list has
 * loaded, 2 is the list-request timeout, 3 is the per-image download timeout that skips to the
 * next image, and 4 refreshes progress. Kinds 5 to 7 report specific load failures, and any other
 * kind dismisses the loading dialog. Kinds 2 and 3 are the manager's timeoutTask and nextTask:
 * they are scheduled with postDelayed and cancelled by reset and loadNextImage.
 */
package app.connection;

import android.content.Context;
import android.util.Log;

import app.util.FileUtils;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.ui.DisplayImageActivity;

public final class ImageListRunnable implements Runnable {
    public final int kind;
    public final ImageListManager manager;

    public ImageListRunnable(ImageListManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
       
        switch (this.kind) {
            case 0:
                DisplayImageActivity activity = this.manager.activity;
                if (activity != null) {
                    activity.onImageListLoaded();
                }
                break;

            case 1:
                activity = this.manager.activity;
                if (activity != null) {
                    activity.onImageListLoaded();
                }
                break;

            case 2:
                Log.w("@ImageListManager", "获取图片列表超时，加载失败");
                // Posts kind 7 instead of reporting directly, so the timeout goes through the same
                // failure path as the other errors one handler turn later.
                ImageListManager imageListManager = this.manager;
                imageListManager.handler.post(new ImageListRunnable(imageListManager, 7));
                break;

            case 3:
                imageListManager = this.manager;
                // Fires 10 s after loadNextImage posts nextTask unless it was removed. It shows a
                // toast, drops the partial buffer and advances currentIndex, so the failed image
                // is skipped rather than retried. With 3 metas and index 2 timing out, index
                // becomes 3 and loadNextImage posts kind 1.
                Log.e("@ImageListManager", "下载图片超时: " + imageListManager.currentFileName);
                Context context = imageListManager.appContext;
                String text = context.getString(R.string.download_failed, imageListManager.currentFileName);
                FileUtils.showToastText(context, text);
                imageListManager.closeStream();
                imageListManager.currentIndex++;
                imageListManager.loadNextImage();
                break;

            case 4:
                imageListManager = this.manager;
                activity = imageListManager.activity;
                if (activity != null) {
                    activity.updateImageListProgress(imageListManager.receivedCount, imageListManager.totalCount);
                }
                // When totalCount is zero, completion is also reported right after the progress
                // update.
                if (imageListManager.totalCount == 0 && imageListManager.activity != null) {
                    imageListManager.activity.onImageListLoaded();
                }
                break;

            case 5:
                activity = this.manager.activity;
                if (activity != null) {
                    activity.onImageListLoadFailed("Image list data is empty");
                }
                break;

            case 6:
                activity = this.manager.activity;
                if (activity != null) {
                    activity.onImageListLoadFailed("Parse image list json failed");

                }
                break;

            case 7:
                activity = this.manager.activity;
                if (activity != null) {
                    activity.onImageListLoadFailed("Get image list timeout");
                }
                break;

            // Covers every kind not listed above, for example 8.
            default:
                activity = this.manager.activity;
                if (activity != null) {
                    activity.dismissImageListLoadDialog();
                }
        }
    }
}
