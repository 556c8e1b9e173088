/*
 * Static device helpers: a case-insensitive manufacturer or brand match, the overlay permission
 * query checked before any call overlay is drawn, and rounding from dp to pixels.
 */
package com.quanovex.uni_tencent_call.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备/权限工具：小米设备判断、悬浮窗权限、dp 转 px；实例的 cancelVibrator/stop 停止来电震动与铃声（本插件的 style2 页面不启动它们，故无事可做）。
 */
public class PermissionStatus {
  /** 厂商（Build.MANUFACTURER / BRAND）与 name 相同（忽略大小写）时为 true，例如 "xiaomi"。 */
  public static boolean isMIUI(String name) {
    return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
  }

  public static boolean checkFloatPermission(Context context) {
    return Settings.canDrawOverlays(context);
  }

  public static int dip2px(Context context, float dpValue) {
    // Adding 0.5 before truncating rounds to the nearest pixel: 15 dp at density 1.5 is 22.5,
    // which gives 23.
    return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  /** 停止震动 */
  public void cancelVibrator() {}

  /** 停止铃声 */
  public void stop() {}
}
