/*
 * Robolectric tests drive the one-to-one call page end to end. open builds a Plug, calls
 * openOneByOneVideo with the CALL options, records every callback payload in events, and then
 * builds the activity the host was asked to start. The TRTCCloud from TRTCCloudClass exposes state
 * fields and hooks such as remoteUserEnter and remoteVideo, which the tests call to act as the far
 * end. idle and seconds advance the main looper and hand started-service intents to the
 * VideoService built in setUp, and each test checks the cloud's state, the page's views, the last
 * callback code and the overlay window.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OneByOneVideoTest {
  /**
   * CALL has no closing brace because open appends extra fields and then "}", so
   * open(",endTime:3") parses as CALL plus endTime:3; fastjson accepts the unquoted keys and
   * single-quoted strings.
   */
  static final String CALL = "{sdkAppId:1400000001,roomId:88,userId:'me',userSig:'sig',username:'Bob',myname:'Me',"
      + "callType:1,typenum:1,videoResolution:'960x540',wait:'等待对方接听',prompt:'对方已关闭摄像头',minWinText:'视频通话',"
      + "enableVibrator:true,setBeautyStyle:{beautyStyle:1,beautyLevel:5},btuText:{cancelText:'取消',hangUpText:'挂断',"
      + "leftButtonText:'拒绝|切到语音|静音',rightButtonText:'接听|切换摄像头|免提'}";

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds the payloads from both invoke and invokeAndKeepAlive, oldest first; last() reads the
   * code of the newest one.
   */
  final List<JSONObject> events = new ArrayList<>();
  Activity host;
  VideoService service;
  ActivityController<TRTCMainActivity_OneByOneVideo> c;
  TRTCMainActivity_OneByOneVideo a;

  @Before
  public void setUp() {
    // Destroying the shared instance means the next test gets a new cloud, so state such as inRoom
    // or remoteViews doesn't carry over between tests.
    TRTCCloud.destroySharedInstance();
    TRTCMainActivity_OneByOneVideo.bEnableVideo = true; // a fresh process
    host = Robolectric.buildActivity(Activity.class).setup().get();
    // The service is created directly rather than started, so idle has to forward every
    // startService intent to it by hand.
    service = Robolectric.buildService(VideoService.class).create().get();
  }

  /** The page calls Plug.openOneByOneVideo(options, callback); Android starts the activity it asks for. */
  Plug plug;

  void open(String more) {
    plug = new Plug();
    plug.mWXSDKInstance = new WXSDKInstance(host);
    plug.openOneByOneVideo(JSON.parseObject(CALL + more + "}"), new JSCallback() {
      @Override public void invoke(Object data) { events.add((JSONObject) data); }
      @Override public void invokeAndKeepAlive(Object data) { events.add((JSONObject) data); }
    });
    // Robolectric records startActivity on the host instead of launching anything, and the
    // recorded intent is used to build the call activity.
    c = Robolectric.buildActivity(TRTCMainActivity_OneByOneVideo.class, shadowOf(host).getNextStartedActivity()).setup();
    a = c.get();
    idle();
  }

  /** Android: hands every service start to the service, runs the main looper. */
  void idle() {
    // Four passes let work queued in one pass, such as a service command that posts to the looper
    // and then starts another service, drain in the next.
    for (int i = 0; i < 4; i++) {
      Intent s;
      while ((s = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(s, 0, 1);
      ShadowLooper.idleMainLooper();
    }
  }

  void seconds(int n) {
    for (int i = 0; i < n; i++) {
      // Time advances one second at a time, with an idle after each, so every 1 s timer fires and
      // its follow-up work runs before the next second.
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      idle();
    }
  }

  /** Places the call; the far end "bob" answers, with video if asked. */
  void inCall(String more, boolean video) {
    open(more);
    cloud().remoteUserEnter("bob");
    if (video) cloud().remoteVideo("bob", true);
    idle();
  }

  TRTCCloud cloud() { return TRTCCloudClass.getTrtcCloud(); }
  TRTCVideoViewLayoutCallVideo layout() { return a.findViewById(R.id.ll_mainview); }
  String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
  /**
   * Returns the resource id the ImageView's drawable was created from, so icons are compared by
   * resource id.
   */
  int icon(int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }
  int last() { return events.get(events.size() - 1).getIntValue("code"); }
  boolean ringing() { return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating(); }

  /** The call's overlay window (the one whose first child is a video view), or null. */
  ViewGroup floatWin() {
    WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof TXCloudVideoView) return (ViewGroup) v;
    }
    return null;
  }

  void click(int id) {
    a.findViewById(id).performClick();
    idle();
  }

  @Test
  public void placeACallTheFarEndJoinsAndTheClockRuns() {
    List<MediaPlayer> players = new ArrayList<>();
    // Registering media info for the ringtone path lets ShadowMediaPlayer prepare and play it, and
    // the create listener captures the player the page makes.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/ring.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
    open(",enableAudio:true,AudioPath:'/sdcard/ring.mp3'");
    assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
    assertTrue(cloud().inRoom);
    assertEquals(88, cloud().params.roomId);
    assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540, cloud().encParam.videoResolution);
    assertEquals(5, cloud().getBeautyManager().beautyLevel);
    assertEquals(2, last());
    assertTrue(ringing());
    assertEquals("取消", text(R.id.user_close_tit));
    assertEquals("等待对方接听", text(R.id.waitText));

    // Bob joining with video should stop the ringtone and the vibration, turn on local audio and
    // bind the layout's view for bob as his remote view.
    cloud().remoteUserEnter("bob");
    cloud().remoteVideo("bob", true);
    idle();
    assertTrue(TRTCMainActivity_OneByOneVideo.isjoin);
    assertFalse(ringing());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    assertTrue(cloud().localAudio);
    assertEquals("挂断", text(R.id.user_close_tit));
    assertEquals(View.VISIBLE, a.findViewById(R.id.floatingDialog).getVisibility());
    assertNotNull(layout().getCloudVideoViewByUseId("bob"));
    assertSame(layout().getCloudVideoViewByUseId("bob"), cloud().remoteViews.get("bob"));
    assertTrue(TRTCMainActivity_OneByOneVideo.bEnableVideo);
    assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud().audioRoute);
    // Three one-second steps after joining should read 00:03 on the call clock.
    seconds(3);
    assertEquals("00:03", text(R.id.user_tab_call_time));
    assertEquals(View.VISIBLE, a.findViewById(R.id.user_tab_call_time).getVisibility());
  }

  @Test
  public void incomingCallIsAnswered() {
    // isCall makes the call incoming, so the page rings without entering the room until the call
    // is answered.
    open(",isCall:true,callType:3");
    assertFalse(cloud().inRoom);
    assertTrue(ringing());
    assertEquals(R.drawable.bc6, icon(R.id.user_tab_voice_icon));
    assertEquals(R.drawable.b8f, icon(R.id.user_tab_video));
    assertEquals("拒绝", text(R.id.user_tab_voice_icon_tit));
    assertEquals("接听", text(R.id.user_tab_video_tit));
    assertEquals(View.INVISIBLE, a.findViewById(R.id.user_close).getVisibility());

    // The right button answers here; during video the same button switches camera, and during
    // voice it toggles the speaker.
    click(R.id.user_tab_video);
    assertTrue(cloud().inRoom);
    assertFalse(ringing());
    assertEquals(2, last());
    assertEquals(View.VISIBLE, a.findViewById(R.id.user_close).getVisibility());
    cloud().remoteUserEnter("bob");
    cloud().remoteVideo("bob", true);
    idle();
    assertSame(layout().getCloudVideoViewByUseId("bob"), cloud().remoteViews.get("bob"));
    assertEquals("挂断", text(R.id.user_close_tit));
  }

  @Test
  public void incomingCallIsRejected() {
    open(",isCall:true,callType:3");
    click(R.id.user_tab_voice_icon);
    assertEquals(9, last());
    assertTrue(a.isFinishing());
    assertFalse(cloud().inRoom);
    assertFalse(ringing());
  }

  @Test
  public void hangUpReportsTheCallTime() {
    KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    inCall("", true);
    assertFalse(shadowOf(km.newKeyguardLock("t")).isEnabled()); // the call shows over the lock screen
    seconds(2);
    click(R.id.user_close);
    assertEquals(1, last());
    // The reported time is the clock text after two seconds.
    assertEquals("00:02", events.get(events.size() - 1).getString("time"));
    assertTrue(a.isFinishing());
    assertFalse(cloud().inRoom);
    // The keyguard is checked again only after the full pause, stop and destroy sequence.
    c.pause().stop().destroy();
    assertTrue(shadowOf(km.newKeyguardLock("t")).isEnabled());
  }

  @Test
  public void thePageClosesTheCall() {
    ShadowSettings.setCanDrawOverlays(true);
    open("");
    // Pausing the page while the overlay permission is granted puts up the call overlay.
    c.pause();
    idle();
    assertNotNull(floatWin());
    // Closing from the page side also has to take down the overlay, the ringing and the room.
    plug.closeCall();
    idle();
    assertTrue(a.isFinishing());
    assertFalse(cloud().inRoom);
    assertFalse(ringing());
    assertNull(floatWin());
  }

  @Test
  public void switchesVideoToVoiceThenSpeakerToEarpieceAndBack() {
    inCall("", true);
    // In a video call the left button switches to voice, after which the two buttons act as mute
    // and speaker.
    click(R.id.user_tab_voice_icon);
    assertFalse(TRTCMainActivity_OneByOneVideo.bEnableVideo);
    assertFalse(cloud().previewing);
    assertFalse(cloud().remoteViews.containsKey("bob"));
    assertNull(layout().getCloudVideoViewByUseId("bob"));
    assertEquals(R.drawable.tab_video_icon, icon(R.id.user_tab_voice_icon));
    assertEquals("静音", text(R.id.user_tab_voice_icon_tit));
    assertEquals("免提", text(R.id.user_tab_video_tit));

    // Each tap toggles the route; the first goes to the earpiece because the call started on the
    // speaker.
    click(R.id.user_tab_video);
    assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud().audioRoute);
    assertEquals(R.drawable.bq3, icon(R.id.user_tab_video));
    click(R.id.user_tab_video);
    assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud().audioRoute);
    assertEquals(R.drawable.bq4, icon(R.id.user_tab_video));

    // Coming from video, the left button switches back to video instead of muting.
    click(R.id.user_tab_voice_icon);
    assertTrue(TRTCMainActivity_OneByOneVideo.bEnableVideo);
    assertEquals(R.drawable.tab_voice, icon(R.id.user_tab_voice_icon));
  }

  @Test
  public void switchesTheCameraDuringVideo() {
    inCall("", true);
    // During video the right button flips the camera, starting from the front camera.
    click(R.id.user_tab_video);
    assertFalse(cloud().getDeviceManager().front);
    click(R.id.user_tab_video);
    assertTrue(cloud().getDeviceManager().front);
  }

  @Test
  public void mutesWhenVideoSwitchingIsOff() {
    // With isEnableVideo set and bob's video off, the left button mutes instead of switching to
    // voice.
    inCall(",isEnableVideo:true", false);
    cloud().remoteVideo("bob", false);
    idle();
    assertEquals(R.drawable.bqd, icon(R.id.user_tab_voice_icon));
    click(R.id.user_tab_voice_icon);
    assertTrue(cloud().localAudioMuted);
    assertEquals(R.drawable.bqc, icon(R.id.user_tab_voice_icon));
    click(R.id.user_tab_voice_icon);
    assertFalse(cloud().localAudioMuted);
    assertEquals(R.drawable.bqd, icon(R.id.user_tab_voice_icon));
  }

  @Test
  public void farEndTurnsVideoOffAndOn() {
    inCall("", true);
    // Bob turning his video off removes his view and clears bEnableVideo, and turning it back on
    // restores both.
    cloud().remoteVideo("bob", false);
    idle();
    assertNull(layout().getCloudVideoViewByUseId("bob"));
    assertFalse(cloud().remoteViews.containsKey("bob"));
    assertFalse(TRTCMainActivity_OneByOneVideo.bEnableVideo);
    cloud().remoteVideo("bob", true);
    idle();
    assertSame(layout().getCloudVideoViewByUseId("bob"), cloud().remoteViews.get("bob"));
    assertTrue(TRTCMainActivity_OneByOneVideo.bEnableVideo);
  }

  @Test
  public void farEndLeavingClosesThePage() {
    inCall("", true);
    // The page ends when the only remote user leaves.
    cloud().remoteUserLeave("bob");
    idle();
    assertTrue(a.isFinishing());
    assertFalse(cloud().inRoom);
  }

  @Test
  public void countdownEndsTheCallAtEndTime() {
    // endTime 3 counts down from 3, showing 00:02 after one second, and the call ends when it runs
    // out after two more.
    inCall(",endTime:3", true);
    seconds(1);
    assertEquals("00:02", text(R.id.user_tab_call_time));
    seconds(2);
    assertTrue(a.isFinishing());
    assertFalse(cloud().inRoom);
  }

  @Test
  public void floatingWindowWhenThePageIsLeftAndTapBringsTheCallBack() {
    ShadowSettings.setCanDrawOverlays(true);
    inCall("", true);
    seconds(1);
    // Leaving the page moves bob's remote video into the overlay's first child and keeps the clock
    // running there, so two seconds in total show 00:02 in child 2.
    c.pause().stop();
    idle();
    ViewGroup win = floatWin();
    assertSame(win.getChildAt(0), cloud().remoteViews.get("bob"));
    seconds(1);
    assertEquals("00:02", ((TextView) win.getChildAt(2)).getText().toString());

    // The tap works even after the activity is gone: it removes the overlay and starts the page
    // with istask set, which rebinds bob's video without ringing.
    c.destroy();
    win.performClick();
    assertNull(floatWin());
    Intent back = shadowOf(app).getNextStartedActivity();
    assertTrue(back.getBooleanExtra("istask", false));
    c = Robolectric.buildActivity(TRTCMainActivity_OneByOneVideo.class, back).setup();
    a = c.get();
    idle();
    assertSame(layout().getCloudVideoViewByUseId("bob"), cloud().remoteViews.get("bob"));
    assertEquals("挂断", text(R.id.user_close_tit));
    assertFalse(ringing());
  }

  @Test
  public void voiceCallFloatsWithItsTextAndNoPermissionGivesNoWindow() {
    // Without the overlay permission, pausing adds no window; once it is granted, the next resume
    // and pause show the layout with the video view hidden and minWinText as the label.
    ShadowSettings.setCanDrawOverlays(false);
    inCall(",callType:0", false);
    c.pause();
    idle();
    assertNull(floatWin());
    ShadowSettings.setCanDrawOverlays(true);
    c.resume().pause();
    idle();
    ViewGroup win = floatWin();
    assertEquals(View.GONE, win.getChildAt(0).getVisibility());
    assertEquals("视频通话", ((TextView) win.getChildAt(1)).getText().toString());
  }

  @Test
  public void farEndBackgroundClockAndErrors() {
    inCall("", true);
    // Custom command payloads act as signals: "bg" sets iosbg, and bob's video-off is ignored
    // while it is set; "fg" clears it, and an mm:ss text sets the call clock.
    cloud().remoteCustomCmd("bob", 1, "bg".getBytes());
    cloud().remoteVideo("bob", false);
    idle();
    assertTrue(TRTCMainActivity_OneByOneVideo.iosbg);
    assertNotNull(layout().getCloudVideoViewByUseId("bob")); // ignored while the far end is in the background
    cloud().remoteCustomCmd("bob", 1, "fg".getBytes());
    cloud().remoteCustomCmd("bob", 1, "01:30".getBytes());
    idle();
    assertFalse(TRTCMainActivity_OneByOneVideo.iosbg);
    assertEquals("01:30", text(R.id.user_tab_call_time));

    // The -102005 error only shows a toast and keeps the room, while the -3301 error shows a toast
    // with its text and code, leaves the room and finishes the page.
    service.new CallListener().onError(-102005, "no room", null);
    idle();
    assertEquals("房间不存在", ShadowToast.getTextOfLatestToast());
    assertTrue(cloud().inRoom);
    service.new CallListener().onError(-3301, "timeout", null);
    idle();
    assertEquals("onError: timeout[-3301]", ShadowToast.getTextOfLatestToast());
    assertFalse(cloud().inRoom);
    assertTrue(a.isFinishing());
  }
}
