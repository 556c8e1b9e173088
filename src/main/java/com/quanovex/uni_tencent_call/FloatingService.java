/*
 * Shows a small overlay window above other apps while the service runs, holding either a remote
 * user's TRTC video or plain text, and brings the call page back when it is tapped. setTRTCCloud
 * fills static fields that showFloat reads each time it runs, so they must be set before the
 * service starts or before a show broadcast. onCreate inflates the view once, registers the local
 * broadcast receiver and shows the window. Show and dismiss broadcasts then attach and detach that
 * same view, and onDestroy unregisters the receiver and detaches the view.
 */
package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.ugc.videobase.utils.LocalBroadcastManager;

/**
 * 通话悬浮窗：服务运行时显示一个小窗（通话视频 + minWinText），点击回到通话页面；
 * 通过 LocalBroadcastManager 的 ACTION_SHOW_FLOATING / ACTION_DISMISS_FLOATING 显示或隐藏。
 */
public class FloatingService extends Service {
  public static final String ACTION_SHOW_FLOATING = "com.quanovex.uni_tencent_call.SHOW_FLOATING";
  public static final String ACTION_DISMISS_FLOATING = "com.quanovex.uni_tencent_call.DISMISS_FLOATING";
  /**
   * Set true in onCreate and false in onDestroy, so other code can tell whether the service is
   * running.
   */
  public static boolean isStart = false;
  public static int typefloat = 0; // 悬浮窗类型
  public static int typeid = 0; // 悬浮窗所属页面，3：多人视频房间
  public static boolean isbackpage = false; // 通话页面是否已退到后台
  private static TRTCCloud trtcCloud;
  private static String userId;
  private static String minWinText;

  private WindowManager windowManager;
  private View floatView;
  /**
   * The filter admits only the show and dismiss actions, so any action that is not show means
   * hide.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (ACTION_SHOW_FLOATING.equals(intent.getAction())) showFloat();
      else hideFloat();
    }
  };

  /** userId 为空时只显示文字，否则小窗播放该用户的视频 */
  public static void setTRTCCloud(TRTCCloud cloud, String uid, String text) {
    trtcCloud = cloud;
    userId = uid;
    minWinText = text;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    isStart = true;
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Inflated once with no parent; the same view is added and removed on every show and hide.
    floatView = LayoutInflater.from(this).inflate(R.layout.floating_view, null);
    floatView.setOnClickListener(v -> backToCall());
    IntentFilter filter = new IntentFilter(ACTION_SHOW_FLOATING);
    filter.addAction(ACTION_DISMISS_FLOATING);
    LocalBroadcastManager.getInstance().registerReceiver(receiver, filter);
    showFloat();
  }

  private void showFloat() {
    ((TextView) floatView.findViewById(R.id.textViewCustom)).setText(minWinText == null ? "" : minWinText);
    // startRemoteView runs on every show, even when the window is already attached, so a cloud or
    // user set in the meantime takes over the video view.
    if (trtcCloud != null && !TextUtils.isEmpty(userId)) {
      TXCloudVideoView videoView = floatView.findViewById(R.id.txvideoView);
      trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, videoView);
    }
    // getParent() is null only while the view is detached, which keeps a second show from adding
    // it twice. Without overlay permission nothing is added, but the text and video are still
    // updated.
    if (floatView.getParent() == null && PermissionStatus.checkFloatPermission(this)) {
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
      lp.gravity = Gravity.TOP | Gravity.END;
      windowManager.addView(floatView, lp);
    }
  }

  private void hideFloat() {
    if (floatView.getParent() != null) windowManager.removeView(floatView);
  }

  /** 点击小窗：把通话页面带回前台 */
  private void backToCall() {
    Intent intent = new Intent(this, TRTCMainActivity.class);
    // NEW_TASK is needed to start an activity from a Service context; REORDER_TO_FRONT brings an
    // existing instance forward instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    isStart = false;
    LocalBroadcastManager.getInstance().unregisterReceiver(receiver);
    hideFloat();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
