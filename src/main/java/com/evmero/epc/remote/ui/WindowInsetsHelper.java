/*
 * Wraps platform window insets calls in static one line methods. These build inset animations and
 * bounds, set insets on a WindowInsets.Builder, and turn the light status bar and light navigation
 * bar appearance on or off. Each set and clear pair passes the same flag as the mask. Only that
 * one appearance bit changes, and other system bar appearance flags keep their values.
 */
package com.evmero.epc.remote.ui;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

/** 与平台版本相关的 API 辅助方法 */
public abstract class WindowInsetsHelper {

  /** 创建 WindowInsetsAnimation.Bounds */
  public static WindowInsetsAnimation.Bounds newBounds(Insets lowerBound, Insets upperBound) {
    return  new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
  }

  /** 创建 WindowInsetsAnimation */
  public static WindowInsetsAnimation newAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
    return  new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
  }

  /** 什么也不做 */
  public static void doNothing() {
    return;
  }

  /** 设定边界 */
  public static void setInset(WindowInsets.Builder builder, int typeMask, Insets insets) {
    builder.setInsets(typeMask, insets);
  }

  /** 设置浅色状态栏 */
  public static void setLightStatusBars(WindowInsetsController controller) {
    // The first argument is the value and the second is the mask, so passing the flag for both
    // sets exactly that bit.
    controller.setSystemBarsAppearance(
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  /** 取消浅色状态栏 */
  public static void clearLightStatusBars(WindowInsetsController controller) {
    // A value of 0 under the same mask clears only the light status bar bit.
    controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  /** 设置浅色导航栏 */
  public static void setLightNavigationBars(WindowInsetsController controller) {
    controller.setSystemBarsAppearance(
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }

  /** 取消浅色导航栏 */
  public static void clearLightNavigationBars(WindowInsetsController controller) {
    // A value of 0 under the light navigation bar mask clears that bit alone.
    controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }
}
