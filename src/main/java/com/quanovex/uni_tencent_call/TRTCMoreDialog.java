/*
 * Holds fixed answers for the more-settings options. Only video fill mode can change, through
 * updateVideoFillMode, and every other getter returns a constant. The constructor keeps neither
 * the context nor the listener, so no IMoreListener method is ever called from here.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;

/**
 * 更多设置（摄像头、填充、音频采集、免提、音量提示、镜像、重力感应、混流、连麦）的状态；
 * 页面不再打开它的界面，只读取这些状态。
 */
public class TRTCMoreDialog {
  public interface IMoreListener {
    void onSwitchCamera(boolean isFront);

    void onFillModeChange(boolean isFill);

    void onEnableAudioCapture(boolean enable);

    void onEnableAudioHandFree(boolean enable);

    void onVideoRotationChange(boolean isEnable);

    void onMirrorLocalVideo(int mode);

    void onMirrorRemoteVideo(boolean enable);

    void onEnableGSensor(boolean isEnable);

    void onEnableAudioVolumeEvaluation(boolean enable);

    void onEnableCloudMixture(boolean enable);

    void onClickButtonGetPlayUrl();

    void onClickButtonLinkMic();
  }

  /**
   * Starts true, so fill mode stays on until updateVideoFillMode(false) is called.
   */
  private boolean videoFillMode = true;

  /**
   * Both arguments are ignored, since the body is empty.
   */
  public TRTCMoreDialog(Context context, IMoreListener listener) {}

  public boolean isEnableAudioCapture() { return true; }

  public boolean isVideoFillMode() { return videoFillMode; }

  /** 免提（扬声器） */
  public boolean isAudioHandFreeMode() { return true; }

  public boolean isAudioVolumeEvaluation() { return false; }

  public boolean isRemoteVideoMirror() { return false; }

  /** 本地预览镜像：0 自动（前置镜像） */
  public int getLocalVideoMirror() { return 0; }

  /**
   * Always reports the front camera, whichever camera is actually in use.
   */
  public boolean isCameraFront() { return true; }

  public void updateVideoFillMode(boolean isFill) { videoFillMode = isFill; }

  /** 连麦状态只显示在界面上，界面不再打开 */
  public void updateLinkMicState(boolean enable) {}
}
