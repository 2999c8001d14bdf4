/*
 * A seek bar whose progress 0..90 is presented as a value -45..45, with 51 tick lines drawn across
 * the track. Its constructor installs a ProgressCallbackListener in mode 1, which passes changes
 * and releases on to the owner reached through rangeListener. setValue clamps the value and then
 * shifts it into progress, and getValue reverses that shift.
 */
package com.evmero.epc.remote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.evmero.epc.remote.ui.ProgressCallbackListener;

import androidx.appcompat.widget.AppCompatSeekBar;

import listener.RangeChangeListener;

/**
 * 自定义横向滑动条 RangeSeekBar。
 * 该控件在基础 SeekBar 的基础上扩展了数值范围调整和外部值变更回调功能。
 * <p>
 * 功能：
 * - 支持自定义范围值（从 -45 到 45）
 * - 提供监听接口回调（值变化、滑动结束）
 * - 绘制刻度线增强 UI 反馈
 */
public class RangeSeekBar extends AppCompatSeekBar {

  public static final int MIN_PROGRESS;

  static {
    MIN_PROGRESS = 0;
  }

  // 最大可调节值（范围是 ±DEFAULT_INDEX）
  static final int DEFAULT_INDEX = 45;

  // 回调监听器，用于通知外部值变化
  public RangeChangeListener rangeListener;

  /**
   * 构造函数，初始化画笔样式与默认的监听器设置
   */
  public RangeSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    // 设置刻度画笔
    tickPaint.setColor(Color.WHITE);
    tickPaint.setStrokeWidth(5f);
    tickPaint.setAntiAlias(true);
    tickPaint.setTextSize(24f);
    tickPaint.setTextAlign(Paint.Align.CENTER);

    // 设置进度范围为 [0, 90]，中间值对应 0（实际范围 -45～+45）
    setMax(DEFAULT_INDEX * 2);
    setProgress(DEFAULT_INDEX);

    // 设置内部监听器，转发给 rangeListener
    super.setOnSeekBarChangeListener(new ProgressCallbackListener(this, 1));
  }

  /**
   * 获取当前滑动条代表的值，范围为 -45 ～ +45。
   *
   * @return 当前滑动条对应的数值
   */
  public int getValue() {
    // Progress 90 gives 45, and the initial progress 45 gives 0.
    return getProgress() - DEFAULT_INDEX;
  }

  /**
   * 设置外部值，并自动转换为进度值绘制滑块位置。
   *
   * @param value 实际值，范围为 -45 ～ +45
   */
  public void setValue(int value) {
    // 限制值边界
    if (value < -DEFAULT_INDEX) value = -DEFAULT_INDEX;
    // Out-of-range values are clamped, e.g. 60 becomes 45, which becomes progress 90.
    if (value > DEFAULT_INDEX) value = DEFAULT_INDEX;

    // 转换为进度条 progress = value + DEFAULT_INDEX
    int progress = value - (0 - DEFAULT_INDEX);
    setProgress(progress);
  }

  /**
   * 设置滑动范围变化监听器。
   *
   * @param listener 外部传入的回调监听器
   */
  public void setOnRangeChangeListener(RangeChangeListener listener) {
    rangeListener = listener;
  }


  // 刻度线画笔，用于绘制标尺刻度
  public final Paint tickPaint = new Paint();

  /**
   * 绘制自定义刻度与主控件背景（调用父类完成）。
   */
  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);  // 绘制默认进度条

    int width = getWidth();
    int height = getHeight();
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();

    // 可用绘制宽度
    int usableWidth = width - paddingLeft - paddingRight;

    float left = paddingLeft;
    // Dividing by 50 puts 51 ticks from the left padding to the right padding inclusive, e.g. 500
    // px usable width gives ticks 10 px apart.
    float step = usableWidth / 50f; // 每个刻度间隔

    // 总共绘制 51 个刻度
    for (int i = 0; i < 51; i++) {
      // 每 10 个刻度高亮显示
      if (i % 10 == 0) {
        tickPaint.setColor(Color.WHITE);
      } else {
        tickPaint.setColor(Color.GRAY);
      }

      float x = left + i * step; // 当前刻度的 X 坐标
      // Each tick covers the middle half of the view's height.
      float top = height * 0.25f;
      float bottom = height * 0.75f;

      // 绘制刻度线
      canvas.drawLine(x, top, x, bottom, tickPaint);
    }
  }
}
