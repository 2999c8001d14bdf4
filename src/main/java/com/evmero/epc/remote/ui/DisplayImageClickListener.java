/*
 * Button handler for the image screen with three modes: 0 opens a dialog offering take photo or
 * choose from album, 1 reloads the images, and any other mode asks to confirm deleting the
 * selected images.
 */
package com.evmero.epc.remote.ui;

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
                b2.a_2 builder = new b2.a_2(activity);
                builder.i(R.string.select_image_source);
                // The order of these items matters: DisplayImageDialogListener treats index 0 as
                // the camera and any other index as the album.
                CharSequence[] items = {
                        activity.getString(R.string.take_photo),
                        activity.getString(R.string.choose_from_album)
                };
                DisplayImageDialogListener listener = new DisplayImageDialogListener(activity,0);
                e.b params = (e.b) builder.b_2;
                params.m = items;
                params.o = listener;
                builder.j();
                return;
            case 1:
                activity.reloadImages();
                return;
            default:
                // With nothing selected only a toast is shown; otherwise the confirm button uses
                // DisplayImageDialogListener mode 1, which deletes, and cancel has no listener.
                if (activity.selectedPositions.isEmpty()) {
                    FileUtils.showToastText(activity, activity.getString(R.string.please_select_images));
                } else {
                    // 显示确认删除对话框
                    b2.a_2 builder1 = new b2.a_2(activity);
                    builder1.i(R.string.confirm_delete);
                    builder1.f(R.string.confirm_delete_message);
                    builder1.h(R.string.confirm, new DisplayImageDialogListener(activity,1));
                    builder1.g(R.string.cancel, null);
                    builder1.j();
                }
        }
    }
}
