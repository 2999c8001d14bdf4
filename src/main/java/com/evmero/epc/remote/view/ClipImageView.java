/*
 * Views of the clip (crop) screen. NineBaselineView draws the crop frame, centred, 90% of the
 * view's shorter side wide with the target aspect ratio, the same box that AdvancedZoomRotateView
 * fits the image into, and its two-by-two baselines that cut it into nine parts.
 */
package com.evmero.epc.remote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import crop.CropFrame;

public final class ClipImageView {

    public static class NineBaselineView extends View implements CropFrame {
        public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public int ratioWidth = 16;
        public int ratioHeight = 9;

        public NineBaselineView(Context context, AttributeSet attrs) {
            super(context, attrs);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2f);
        }

        @Override
        public PointF getFramePosition() {
            return new PointF((getWidth() - getFrameWidth()) / 2f, (getHeight() - getFrameHeight()) / 2f);
        }

        @Override
        public float getFrameWidth() {
            return Math.min(getWidth(), getHeight()) * 0.9f;
        }

        @Override
        public float getFrameHeight() {
            return getFrameWidth() * ratioHeight / ratioWidth;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            PointF p = getFramePosition();
            float w = getFrameWidth();
            float h = getFrameHeight();
            canvas.drawRect(p.x, p.y, p.x + w, p.y + h, linePaint);
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(p.x + w * i / 3f, p.y, p.x + w * i / 3f, p.y + h, linePaint);
                canvas.drawLine(p.x, p.y + h * i / 3f, p.x + w, p.y + h * i / 3f, linePaint);
            }
        }
    }
}
