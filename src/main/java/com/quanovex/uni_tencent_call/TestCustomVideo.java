/*
 * Two nested types whose every method has an empty body. TestRenderVideoFrame implements the TRTC
 * render listener interface, so it can be passed wherever such a listener is expected.
 */
package com.quanovex.uni_tencent_call;

import android.view.TextureView;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

/**
 * 自定义视频采集与渲染：活动持有这两个对象，但从不创建它们（自定义采集未开启），只调用 stop/start，故无事可做。
 */
public class TestCustomVideo {

  /** 自定义采集 */
  public static class TestSendCustomVideoData {
    public void stop() {}
  }

  /** 自定义渲染 */
  public static class TestRenderVideoFrame implements TRTCCloudListener.TRTCVideoRenderListener {
    public void start(TextureView textureView) {}

    public void stop() {}

    @Override
    public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {}
  }
}
