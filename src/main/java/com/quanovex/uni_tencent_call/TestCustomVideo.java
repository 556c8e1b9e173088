package com.quanovex.uni_tencent_call;

import android.view.TextureView;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

/**
 * 自定义视频采集与渲染：活动持有这两个对象，但不创建它们，只调用 stop/start。
 */
public class TestCustomVideo {

  /** 自定义采集：停止后不再送帧。 */
  public static class TestSendCustomVideoData {
    private boolean running = true;

    public void stop() { running = false; }
  }

  /** 自定义渲染：把收到的帧记在 start 给的 TextureView 上，stop 后丢弃。 */
  public static class TestRenderVideoFrame implements TRTCCloudListener.TRTCVideoRenderListener {
    private TextureView view;
    private TRTCCloudDef.TRTCVideoFrame lastFrame;

    public void start(TextureView textureView) { view = textureView; }

    public void stop() { view = null; lastFrame = null; }

    @Override
    public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
      if (view != null) lastFrame = frame;
    }
  }
}
