/*
 * Displays a bitmap under a Matrix that the user pans with one finger and scales with two, and
 * renders the area under a crop frame into a new targetWidth×targetHeight bitmap. setImageBitmap
 * and onSizeChanged both lead to resetTransform, which centres the image and scales it to cover a
 * box built from the view's shorter side and the target aspect ratio; this fit only happens once
 * the view has a size. Touch handling rebuilds transform from savedTransform, captured when a
 * gesture starts, so each MOVE applies the total offset or ratio since that start rather than an
 * increment. cropBitmap draws originalImage through the same transform and then maps view
 * coordinates into the output bitmap.
 */
package com.evmero.epc.remote.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import crop.CropFrame;

/**
 * 图片缩放、平移控件。
 * 支持单指拖动平移、双指缩放。
 * 提供裁剪处理能力（getBitmap），输出图像大小为 targetWidth/targetHeight。
 */
public class AdvancedZoomRotateView extends View {

    private static final String TAG = "AdvancedZoomRotateView";

    /** 当前用于裁剪和矩阵计算的图片（通常最终显示的图） */
    public Bitmap image;

    /** 当前累积变换（从原始图到屏幕） */
    public final Matrix transform = new Matrix();

    /** 手势开始时缓存的变换（用于在 MOVE 时基于它重算当前 transform） */
    public final Matrix savedTransform = new Matrix();

    /** 当前触摸模式：0 无，1 单指平移，2/3 双指缩放 */
    public int touchMode = 0;

    // 单指按下时的落点
    public final PointF lastTouch = new PointF();

    /** 固定角度模式标志 */
    public boolean fixedAngleMode = false;

    /** View 的宽高 */
    public float viewWidth, viewHeight;

    /** 目标输出图像宽高（由外部设置） */
    public int targetWidth;
    /**
     * Must be positive together with targetWidth before cropBitmap, because Bitmap.createBitmap
     * rejects non-positive sizes and only OutOfMemoryError is caught there.
     */
    public int targetHeight;


    // 可调参数
    /** 旋转角度（度） */
    public float rotationAngle = 0;

    /** 缩放系数（累积） */
    public float scaleFactor = 1;

    /** scaleFactor when the second finger landed; each pinch MOVE scales from it. */
    public float savedScaleFactor = 1;

    /** 平移量（屏幕像素单位） */
    public float posX = 0, posY = 0;


    /** 原始位图（用于裁剪） */
    public Bitmap originalImage;

    public AdvancedZoomRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // debug paint
        debugPaint = new Paint();
        debugPaint.setColor(Color.RED);
        debugPaint.setTextSize(36);
        debugPaint.setAntiAlias(true);
    }

    /** 设置是否为固定角度旋转模式 */
    public void setFixedAngleRotation(boolean fixed) {
        this.fixedAngleMode = fixed;
    }

    /**
     * 设置固定角度数组（会在内部排序）。
     */
    public void setFixedAngles(float[] angles) {
        // Sorts the caller's array in place; the view keeps no reference to it.
        Arrays.sort(angles);
    }

    /**
     * 设置显示用的 bitmap。注意：该方法会保存传入 bitmap 为原始图（originalImage）。
     */
    public void setImageBitmap(Bitmap bmp) {
        // Both fields hold the same bitmap, so the width ratio computed in cropBitmap is 1 for
        // images set here.
        this.originalImage = bmp; // 保存原始图片用于裁剪
        image = bmp;
        Log.d(TAG, "setImageBitmap w=" + bmp.getWidth() + " h=" + bmp.getHeight());
        resetTransform();
        invalidate();
    }

    public void setShowDebugInfo(boolean v) {
        this.showDebugInfo = v;
        invalidate();
    }

    public final Bitmap cropBitmap(CropFrame cropFrame) {
        try {
            if (originalImage == null || image == null || viewWidth == 0 || viewHeight == 0) {
                Log.w(TAG, "getBitmap: invalid params or bitmap not ready");
                return null;
            }
            // Clamping moves the frame rather than clipping it: a frame at x=-20 with width 300
            // gets left 0 and right min(viewWidth, 300)=300.
            PointF topLeft = cropFrame.getFramePosition();
            float left = Math.max(0, topLeft.x);
            float top = Math.max(0, topLeft.y);
            float right = Math.min(viewWidth, left + cropFrame.getFrameWidth());
            float bottom = Math.min(viewHeight, top + cropFrame.getFrameHeight());

            float cropViewW = right - left;
            float cropViewH = bottom - top;
            if (cropViewW <= 0 || cropViewH <= 0) {
                Log.w(TAG, "getBitmap: invalid frame size");
                return null;
            }
            // 裁剪区域（View 坐标系）
            RectF srcRectOnView = new RectF(left, top, right, bottom);
            // image 与 originalImage 的宽度比例
            float scale = (float) image.getWidth() / originalImage.getWidth();
            // 1) 把原图按比例缩放到 image 的尺寸（如果 image 就是 original 则为 identity）
            Matrix imageToView = new Matrix();
            imageToView.postScale(scale, scale);
            // 2) 应用当前视图变换 transform（包含 scale 和 translation）
            imageToView.postConcat(transform);
            // 3) view -> target：裁剪并缩放到目标尺寸
            Matrix viewToTarget = new Matrix();
            // Example: a 540×540 view-pixel frame with a 1080×1080 target gives scale 2, and the
            // translate of -left*2 then moves the frame's top-left corner to the output origin.
            float scaleToTargetX = targetWidth / cropViewW;
            float scaleToTargetY = targetHeight / cropViewH;

            viewToTarget.postScale(scaleToTargetX, scaleToTargetY);
            viewToTarget.postTranslate(-srcRectOnView.left * scaleToTargetX, -srcRectOnView.top * scaleToTargetY);
            // 4) 最终矩阵：先 image->view，再 view->target
            Matrix finalMatrix = new Matrix();
            // With postConcat, image-to-view is applied first and view-to-target second, so points
            // go image → view → output.
            finalMatrix.postConcat(imageToView);
            finalMatrix.postConcat(viewToTarget);
            Bitmap outBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBitmap);
            // Output areas not covered by the image after the transform stay white.
            canvas.drawColor(Color.WHITE);
            // 将原始图（originalImage）绘制到目标位图，应用 finalMatrix
            canvas.drawBitmap(originalImage, finalMatrix, null);

            Log.d(TAG, String.format("裁剪输出成功: 输出=%dx%d, 原图=%dx%d, 旋转角度=%.1f°", targetWidth, targetHeight, originalImage.getWidth(), originalImage.getHeight(), rotationAngle));
            return outBitmap;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "getBitmap: 内存不足", e);
            return null;
        }
    }


    /** 重置变换：居中并按适配（保持长宽比）缩放 */
    public final void resetTransform() {
        // Resets the matrix and the reported values before the guard, so an early return still
        // leaves an identity transform.
        transform.reset();
        scaleFactor = 1;
        rotationAngle = 0;
        posX = posY = 0;
        if (image == null || viewWidth == 0 || viewHeight == 0) {
            invalidate();
            return;
        }
        // Uses 90% of the view's shorter dimension; a 1080×1920 view gives 972, and with the 16:9
        // default cropShortSide is 546.75.
        float canvasLongSide = Math.min(this.viewWidth, this.viewHeight) * 0.9f;
        float cropAspectRatio;
        if (this.targetWidth > 0 && this.targetHeight > 0) {
            cropAspectRatio = (float) this.targetWidth / this.targetHeight;
            Log.d(TAG, "resetTransform use target size: " + this.targetWidth + "x" + this.targetHeight);
        } else {
            cropAspectRatio = 16f / 9f;
            Log.w(TAG, "resetTransform target size not set, use default scale");
        }
        float cropShortSide = canvasLongSide / cropAspectRatio;
        float imgW = image.getWidth(), imgH = image.getHeight();
        if (canvasLongSide == 0 || cropShortSide == 0) return;
        // max makes the image cover the box: a 4000×3000 image gives max(0.243, 0.182)=0.243, i.e.
        // 972×729, centred at (54, 595.5) in a 1080×1920 view. scaleFactor stays 1 even though the
        // matrix is scaled.
        float scale = Math.max(canvasLongSide / imgW, cropShortSide / imgH);
        float translateX = (getWidth() - imgW * scale) / 2f;
        float translateY = (getHeight() - imgH * scale) / 2f;
        transform.setScale(scale, scale);
        transform.postTranslate(translateX, translateY);

        updateCenter();
        invalidate();
    }

    /**
     * Maps the image centre through transform into view coordinates for the debug marker.
     */
    public final void updateCenter() {
        if (image == null) return;
        float[] pts = {image.getWidth() / 2f, image.getHeight() / 2f};
        float[] dst = new float[2];
        transform.mapPoints(dst, pts);
        centerPoint.set(dst[0], dst[1]);
    }

    /** 从 transform 矩阵同步 posX/posY 供外部读取 */
    public final void syncPosition() {
        float[] v = new float[9];
        transform.getValues(v);
        posX = v[Matrix.MTRANS_X];
        posY = v[Matrix.MTRANS_Y];
    }

    /** 提供部分内部状态的 getter */
    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }


    // debug
    public boolean showDebugInfo = false;
    public final Paint debugPaint;
    public final PointF centerPoint = new PointF();

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        canvas.save();
        // Drawing at the origin under the concatenated matrix places the image; restore lets the
        // debug overlay draw in plain view coordinates.
        canvas.concat(transform);
        canvas.drawBitmap(image, 0, 0, null);
        canvas.restore();
        // draw debug overlay on top (in view coordinates)
        if (showDebugInfo) {
            canvas.drawCircle(centerPoint.x, centerPoint.y, 10, debugPaint);
            canvas.drawText(String.format("角度: %.1f°\n缩放: %.2f\n模式: %s", rotationAngle, scaleFactor, fixedAngleMode ? "固定角度" : "自由旋转"), 20, 100, debugPaint);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size is stored before the refit, since resetTransform returns early while either
        // dimension is 0.
        viewWidth = w;
        viewHeight = h;
        if (image != null) resetTransform();
    }

    /* 辅助函数：计算两指距离 */
    public static float getFingerDistance(MotionEvent event) {
        // Needs at least two pointers; this is the straight-line distance between pointers 0 and
        // 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 缩放
    public float startDistance = 1;

    /**
     * -1 means no tracked pointer; the id, not the index, is kept because pointer indexes can
     * shift between events.
     */
    public int activePointerId = -1;

    // 双指中点
    public PointF midPoint = new PointF();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onTouchEvent ACTION_DOWN");
                // Snapshots the matrix and touch point that every later pan MOVE is measured from.
                savedTransform.set(transform);
                lastTouch.set(event.getX(), event.getY());
                activePointerId = event.getPointerId(0);
                touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "onTouchEvent ACTION_MOVE");
                if (touchMode == 1) {
                    int pIndex = event.findPointerIndex(activePointerId);
                    if (pIndex < 0) return true;
                    // 单指移动
                    float x = event.getX(pIndex);
                    float y = event.getY(pIndex);
                    // Total movement since DOWN: a press at (100,100) now at (130,90) translates
                    // the saved matrix by (30,-10).
                    float tx = x - lastTouch.x;
                    float ty = y - lastTouch.y;
                    transform.set(savedTransform);
                    transform.postTranslate(tx, ty);

                    syncPosition();
                } else if (touchMode == 2 || touchMode == 3) {
                    // 双指：缩放
                    if (event.getPointerCount() >= 2) {
                        float dist = getFingerDistance(event);
                        // Distances of 10 px or less are ignored, which also avoids extreme ratios
                        // from nearly touching fingers.
                        if (dist > 10) {
                            transform.set(savedTransform);
                            // 缩放
                            float s = dist / startDistance;
                            scaleFactor = savedScaleFactor * s;
                            Log.d(TAG, "handleActionMove scale=" + s);
                            transform.postScale(s, s, midPoint.x, midPoint.y);
                            syncPosition();
                        }

                    }
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                Log.d(TAG, "onTouchEvent ACTION_UP");
                // Lifting any finger ends the gesture; moves from a remaining finger do nothing
                // until a new ACTION_DOWN.
                touchMode = 0;
                activePointerId = -1;
                updateCenter();
                break;


            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d(TAG, "onTouchEvent ACTION_POINTER_DOWN");
                if (event.getPointerCount() >= 2) {
                    // A second finger re-snapshots the matrix, scale and touch point so the zoom,
                    // or a pan that goes on, starts from the current pan.
                    savedTransform.set(transform);
                    savedScaleFactor = scaleFactor;
                    lastTouch.set(event.getX(0), event.getY(0));
                    startDistance = getFingerDistance(event);
                    midPoint = new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    // If the fingers start 10 px apart or closer, touchMode stays 1 and the
                    // gesture keeps panning with the first pointer.
                    if (startDistance > 10) {
                        touchMode = 2;
                    }
                    activePointerId = event.getPointerId(0);
                    event.getPointerId(1);
                }
                break;

        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
