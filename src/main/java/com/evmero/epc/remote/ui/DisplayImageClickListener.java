/*
 * Button handler for the image screen with three modes: 0 opens a dialog offering take photo or
 * choose from album, 1 reloads the images, and any other mode asks to confirm deleting the
 * selected images.
 */
package com.evmero.epc.remote.ui;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

import app.util.FileUtils;

import com.evmero.epc.remote.R;

public final class DisplayImageClickListener implements View.OnClickListener {
    /**
     * 0=选择图片来源，1=重新加载，其他=删除选中图片
     */
    public final int mode;
    public final DisplayImageActivity activity;

    public DisplayImageClickListener(DisplayImageActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode){
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.select_image_source);
                // The order of these items matters: DisplayImageDialogListener treats index 0 as
                // the camera and any other index as the album.
                CharSequence[] items = {
                        activity.getString(R.string.take_photo),
                        activity.getString(R.string.choose_from_album)
                };
                DisplayImageDialogListener listener = new DisplayImageDialogListener(activity,0);
                builder.setItems(items, listener);
                builder.show();
                return;
            case 1:
                activity.refreshSelected();
                return;
            default:
                // With nothing selected only a toast is shown; otherwise the confirm button uses
                // DisplayImageDialogListener mode 1, which deletes, and cancel has no listener.
                if (activity.selectedPositions.isEmpty()) {
                    FileUtils.showToastText(activity, activity.getString(R.string.please_select_images));
                } else {
                    // 显示确认删除对话框
                    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(activity);
                    deleteBuilder.setTitle(R.string.confirm_delete);
                    deleteBuilder.setMessage(R.string.confirm_delete_message);
                    deleteBuilder.setPositiveButton(R.string.confirm, new DisplayImageDialogListener(activity,1));
                    deleteBuilder.setNegativeButton(R.string.cancel, null);
                    deleteBuilder.show();
                }
        }
    }
}
