/*
 * The frame, in view coordinates, that AdvancedZoomRotateView.cropBitmap cuts out.
 */
package crop;

import android.graphics.PointF;

public interface CropFrame {
    PointF getFramePosition();

    float getFrameWidth();

    float getFrameHeight();
}
