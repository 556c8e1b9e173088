/*
 * A dialog that edits video encoding and room settings and keeps them in fields that outlive each
 * showing. onCreate fills the spinners and wires the submit button, and onStart copies the fields
 * into the controls every time the dialog appears. save reads the controls back only when submit
 * is tapped, so closing the dialog any other way leaves the old values. Callers read the results
 * through the getters and the two public flags after onComplete.
 */
package com.quanovex.uni_tencent_call;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.tencent.trtc.TRTCCloudDef;

/**
 * 房间设置对话框：分辨率、帧率、流控方式与偏好、场景、画面方向、双路编码；未打开过时使用默认值，
 * 点“确定”保存并回调 ISettingListener.onComplete()。
 */
public class TRTCSettingDialog extends Dialog {
  public interface ISettingListener {
    void onComplete();
  }

  /**
   * RESOLUTION_NAMES and RESOLUTIONS are parallel arrays: spinner position i shows name i and
   * saves value i, so both must keep the same order and length.
   */
  private static final String[] RESOLUTION_NAMES = {"320x180", "640x360", "960x540", "1280x720"};
  private static final int[] RESOLUTIONS = {TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180,
      TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540,
      TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720};
  /**
   * These strings are matched against the saved fps in onStart (20 maps to position 1) and parsed
   * back in save, so the default of 15 must appear here.
   */
  private static final String[] FPS = {"15", "20", "24"};

  private final ISettingListener listener;
  private int resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
  private int videoFps = 15;
  private int qosMode = TRTCCloudDef.TRTC_QOS_CONTROL_MODE_SERVER;
  private int qosPreference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH;
  private int appScene = TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL;
  private boolean videoVertical = true;
  public boolean enableSmall = false;
  public boolean priorSmall = false;

  public TRTCSettingDialog(Context context, ISettingListener listener) {
    super(context);
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dlg_setting);
    ((Spinner) findViewById(R.id.sp_solution)).setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, RESOLUTION_NAMES));
    ((Spinner) findViewById(R.id.sp_video_fps)).setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, FPS));
    // save runs before dismiss and onComplete, so the listener already sees the new values through
    // the getters.
    findViewById(R.id.tv_submit).setOnClickListener(v -> {
      save();
      dismiss();
      listener.onComplete();
    });
  }

  /** 每次打开时按当前设置勾选控件 */
  @Override
  protected void onStart() {
    super.onStart();
    // If the stored resolution is not in the table, no selection is made and the spinner keeps its
    // position.
    for (int i = 0; i < RESOLUTIONS.length; i++) {
      if (RESOLUTIONS[i] == resolution) ((Spinner) findViewById(R.id.sp_solution)).setSelection(i);
    }
    ((Spinner) findViewById(R.id.sp_video_fps)).setSelection(java.util.Arrays.asList(FPS).indexOf("" + videoFps));
    // Each radio pair maps one field: any value other than the first constant checks the second
    // button, so any non-server qosMode checks rb_client.
    check(qosMode == TRTCCloudDef.TRTC_QOS_CONTROL_MODE_SERVER ? R.id.rb_server : R.id.rb_client);
    check(qosPreference == TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH ? R.id.rb_smooth : R.id.rb_clear);
    // The video-call scene is tied to rb_voicecall, and every other scene to rb_live.
    check(appScene == TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL ? R.id.rb_voicecall : R.id.rb_live);
    check(videoVertical ? R.id.rb_vertical : R.id.rb_horizontal);
    ((CheckBox) findViewById(R.id.cb_enable_small)).setChecked(enableSmall);
    ((CheckBox) findViewById(R.id.cb_prior_small)).setChecked(priorSmall);
  }

  /**
   * Assumes the layout has a RadioButton with this id; a view of another type fails the cast.
   */
  private void check(int id) {
    ((RadioButton) findViewById(id)).setChecked(true);
  }

  private boolean checked(int id) {
    return ((RadioButton) findViewById(id)).isChecked();
  }

  private void save() {
    // getSelectedItemPosition indexes RESOLUTIONS directly, which relies on the adapter holding
    // exactly RESOLUTION_NAMES.
    resolution = RESOLUTIONS[((Spinner) findViewById(R.id.sp_solution)).getSelectedItemPosition()];
    videoFps = Integer.parseInt(FPS[((Spinner) findViewById(R.id.sp_video_fps)).getSelectedItemPosition()]);
    qosMode = checked(R.id.rb_server) ? TRTCCloudDef.TRTC_QOS_CONTROL_MODE_SERVER : TRTCCloudDef.TRTC_QOS_CONTROL_MODE_CLIENT;
    qosPreference = checked(R.id.rb_smooth) ? TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH : TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_CLEAR;
    appScene = checked(R.id.rb_voicecall) ? TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL : TRTCCloudDef.TRTC_APP_SCENE_LIVE;
    videoVertical = checked(R.id.rb_vertical);
    enableSmall = ((CheckBox) findViewById(R.id.cb_enable_small)).isChecked();
    priorSmall = ((CheckBox) findViewById(R.id.cb_prior_small)).isChecked();
  }

  public int getResolution() { return resolution; }

  public int getVideoFps() { return videoFps; }

  public int getQosMode() { return qosMode; }

  public int getQosPreference() { return qosPreference; }

  public int getAppScene() { return appScene; }

  public boolean isVideoVertical() { return videoVertical; }
}
