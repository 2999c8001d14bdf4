/*
 * Handles clicks for two adapters, with kind choosing how owner is read. Kind 0 treats owner as a
 * DeviceAdapter and asks its callback to connect the clicked row. Any other kind treats it as an
 * ImageAdapter and toggles the position in the hosting activity's selection set, then redraws the
 * grid.
 */
package app.device.adapter;

import android.view.View;

import com.evmero.epc.remote.ui.DisplayImageActivity;
import com.evmero.epc.remote.ui.DisplayImageResultCallback;

public final class ItemClickListener implements View.OnClickListener {
    public final Object owner;
    public final int position;
    public final int kind;

    /**
     * Arguments come in the order position, kind, owner, which differs from the field order.
     */
    public ItemClickListener(int position, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        // The cast of owner depends on kind, so a kind that does not match the owner's type throws
        // ClassCastException.
        switch (kind) {
            case 0:
                DeviceAdapter adapter = (DeviceAdapter) this.owner;
                adapter.callback.connectItem(position);
                break;
            default:
                ImageAdapter imageAdapter = (ImageAdapter) this.owner;
                DisplayImageResultCallback fragment = imageAdapter.fragment;
                // With no fragment attached, a click on an image cell does nothing.
                if (fragment != null) {
                    DisplayImageActivity activity = fragment.activity;
                    // 切换选中状态
                    if (activity.selectedPositions.contains(position)) {
                        activity.selectedPositions.remove(position);
                    } else {
                        activity.selectedPositions.add(position);
                    }
                    // 1. 更新adapter的数据集
                    ImageAdapter shownAdapter = activity.imageAdapter;
                    // The adapter binds from this set, so it must hold the toggled state before
                    // the change notice below.
                    shownAdapter.selectedPositions = activity.selectedPositions;

                    // 2. 通知数据集变化
                    shownAdapter.notifyDataSetChanged();

                    // 3. 更新全选按钮状态
                    activity.updateSelectAllMenu();
                }
                break;
        }
    }
}
