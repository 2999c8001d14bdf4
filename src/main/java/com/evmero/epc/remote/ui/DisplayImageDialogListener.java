/*
 * Handles the two dialogs of the image screen. In mode 0, choice 0 launches CameraActivity with
 * the epc_device extra through galleryLauncher, and any other choice launches an image pick intent
 * through imagePickerLauncher. Any other mode deletes: it collects the file names at the selected
 * positions, sends one delete command 0x13 per name through SocketManager with a
 * DeleteImageCallback, then drops the selected items from imageItems without waiting for replies,
 * clears the selection, notifies the adapter and updates the select-all menu.
 */
package com.evmero.epc.remote.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import app.connection.DeleteImageCallback;
import app.connection.ImageListManager;
import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.util.LogUtils;

import com.evmero.epc.remote.bean.ImageGridItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class DisplayImageDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0=处理拍照/相册选择，其他=确认删除选中图片
     */
    public final int mode;
    public final DisplayImageActivity activity;

    public DisplayImageDialogListener(DisplayImageActivity activity,int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode){
            case 0:
                if (which == 0) {
                    // 打开自定义相机页
                    Intent intent = new Intent(activity, CameraActivity.class);
                    intent.putExtra("epc_device", activity.epcDevice);
                    activity.galleryLauncher.launch(intent);
                } else {
                    // 从相册选择
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    activity.imagePickerLauncher.launch(intent);
                }
                return;
            default:
                ArrayList<ImageGridItem> imageItems = activity.imageItems;
                HashSet<Integer> selectedPositions = activity.selectedPositions;
                // 准备待删除的文件名列表并删除
                List<String> fileNamesToDelete = new ArrayList<>();
                // selectedPositions holds indexes into imageItems, so the names must be read
                // before the list is compacted below.
                for (Integer position : selectedPositions) {
                    fileNamesToDelete.add(imageItems.get(position).getFileName());
                }
                ImageListManager imageListManager = activity.imageListManager;
                if (!fileNamesToDelete.isEmpty()) {
                    for (String fileName : fileNamesToDelete) {
                        final byte cmd = (byte) 0x13;
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        final byte[] data = fileName.getBytes();
                        // Each file name gets its own 0x13 command, so one message is sent per
                        // file.
                        byte[] packCmd = PacketCodec.pack(cmd, new byte[][]{data});
                        SocketManager.getInstance().sendData(packCmd, new DeleteImageCallback(imageListManager,fileName,1), 5);
                    }
                }

                // 保留未选中的图片
                List<ImageGridItem> remaining = new ArrayList<>();
                // Unselected items keep their order; for example A, B, C, D with selection {1, 3}
                // leaves A, C.
                for (int i = 0; i < imageItems.size(); i++) {
                    if (!selectedPositions.contains(i)) {
                        remaining.add(imageItems.get(i));
                    }
                }
                // The local list changes right away, whatever the results of the delete sends turn
                // out to be.
                imageItems.clear();
                imageItems.addAll(remaining);
                // The selection is cleared after compaction because the old indexes no longer
                // point to the same items.
                selectedPositions.clear();
                activity.imageAdapter.notifyDataSetChanged();
                activity.updateSelectAllMenu();
                LogUtils.log(android.util.Log.INFO,"@DisplayImageActivity", "删除选中图片完成，共删除 " + fileNamesToDelete.size() + " 张");
        }
    }
}
