/*
 * Views of activity_display_image that DisplayImageActivity binds.
 */
package databinding;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds the views found in activity_display_image; the root is a RelativeLayout and the others are
 * kept as plain View, so callers cast them.
 */
public final class ActivityDisplayImageBinding {
    public final RelativeLayout root;
    public final View llBtnDelete;
    public final View llBtnFullRefresh;
    public final View llBtnUploadImage;
    public final View rvImageList;
    public final View swipeRefreshLayout;

    /**
     * Arguments are stored in the order given, so a caller that swaps two views binds them to the
     * wrong fields without any error.
     */
    public ActivityDisplayImageBinding(RelativeLayout root, View llBtnDelete, View llBtnFullRefresh,
            View llBtnUploadImage, View rvImageList, View swipeRefreshLayout) {
        this.root = root;
        this.llBtnDelete = llBtnDelete;
        this.llBtnFullRefresh = llBtnFullRefresh;
        this.llBtnUploadImage = llBtnUploadImage;
        this.rvImageList = rvImageList;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }
}
