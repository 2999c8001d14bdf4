/*
 * Draws a half-transparent shade over everything outside a centred crop rectangle and a dashed
 * white border around it. The rectangle is recomputed from the view size and the aspect fields
 * whenever the size changes, and getCropRect exposes it in view coordinates. Changing
 * aspectNumerator or aspectDenominator takes effect only on the next updateCropRect call.
 */
package com.evmero.epc.remote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自定义裁剪遮罩视图。
 * <p>
 * 功能说明：
 * 1. 在全屏透明区域内绘制一个居中的白色虚线边框。
 * 2. 遮罩区域为半透明黑色，用于突出裁剪框范围。
 * 3. 裁剪框宽高比由 aspectNumerator / aspectDenominator 决定（默认 1:1）。
 * 4. 通过 {@link #getCropRect()} 获取当前裁剪矩形区域（屏幕坐标系）。
 **/
public class CropOverlayView extends View {

  // 边框画笔（白色虚线）
  public final Paint borderPaint = new Paint();

  // 遮罩画笔（半透明黑色填充）
  public final Paint shadePaint = new Paint();

  // 当前裁剪区域矩形
  public final RectF cropRect = new RectF();

  // 默认宽高比：1:1
  public float aspectNumerator = 1f;
  /**
   * A denominator of 0 gives an infinite ratio, and the rectangle collapses to zero height, so
   * nothing is drawn.
   */
  public float aspectDenominator = 1f;


  /**
   * 构造函数，初始化画笔样式。
   */
  public CropOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // 初始化白色虚线边框画笔
    borderPaint.setColor(Color.WHITE);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(3f);
    borderPaint.setPathEffect(new DashPathEffect(new float[]{15, 10}, 0));
    borderPaint.setAntiAlias(true);

    // 初始化遮罩画笔（半透明黑色）
    shadePaint.setColor(Color.parseColor("#80000000")); // 黑色 50% 透明
    shadePaint.setStyle(Paint.Style.FILL);
  }


  /**
   * View 尺寸变化时（如初次布局或横竖屏切换）重新计算裁剪框。
   */
  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateCropRect();
  }


  /**
   * 根据当前 View 尺寸和宽高比计算裁剪矩形区域。
   */
  public final void updateCropRect() {
    int width = getWidth();
    int height = getHeight();
    // Before layout the size is 0, and cropRect keeps its previous (initially empty) value.
    if (width == 0 || height == 0) return;

    // 计算目标宽高比
    float ratio = aspectNumerator / aspectDenominator;

    // 预设裁剪区域占屏幕的比例（可调）
    float cropWidth = width * 0.9f;
    float cropHeight = height * 0.9f;

    // 裁剪框比 View 更宽时按宽度计算高度，否则按高度反推宽度
    if (ratio > (float) width / height) {
      cropHeight = cropWidth / ratio;
    } else {
      cropWidth = cropHeight * ratio;
    }

    // 居中定位裁剪区域
    float left = (width - cropWidth) / 2f;
    float top = (height - cropHeight) / 2f;
    float right = left + cropWidth;
    float bottom = top + cropHeight;

    cropRect.set(left, top, right, bottom);
  }


  /**
   * 获取当前裁剪矩形（屏幕坐标系中的区域）。
   */
  public RectF getCropRect() {
    // Returns the live instance, which updateCropRect overwrites in place.
    return cropRect;
  }


  /**
   * 绘制裁剪框和半透明遮罩区域。
   */
  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // An empty rectangle (before layout or with a collapsed ratio) draws neither shade nor border.
    if (cropRect.isEmpty()) return;

    int width = getWidth();
    int height = getHeight();

    // 绘制四边遮罩区域（裁剪框外部区域）
    canvas.drawRect(0, 0, width, cropRect.top, shadePaint);                         // 上方遮罩
    canvas.drawRect(0, cropRect.bottom, width, height, shadePaint);                 // 下方遮罩
    canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);   // 左侧遮罩
    canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, shadePaint); // 右侧遮罩

    // 绘制裁剪框边框（虚线）
    canvas.drawRect(cropRect, borderPaint);
  }
}
