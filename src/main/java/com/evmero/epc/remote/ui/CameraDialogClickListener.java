/*
 * Handles a button of the camera permission dialog: mode 0 passes the CAMERA permission with
 * request code 1001 to ActivityCompat.requestPermissions, and any other mode finishes the
 * CameraActivity.
 */
package com.evmero.epc.remote.ui;

import android.Manifest;
import android.content.DialogInterface;

/**
 * 相机权限对话框按钮的点击监听器。
 * <p>
 * 根据构造时传入的 mode 执行不同操作：
 * <ul>
 *   <li>mode 0：重新申请相机权限</li>
 *   <li>其他：关闭 Activity</li>
 * </ul>
 */
public final class CameraDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * 0=重新申请权限，其他=关闭页面
     */
    public final int mode;
    public final CameraActivity activity;

    public CameraDialogClickListener(CameraActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            androidx.core.app.ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    1001);
        } else {
            // The which argument is ignored, so every button of a dialog using a non-zero mode
            // closes the page.
            activity.finish();
        }
    }
}
