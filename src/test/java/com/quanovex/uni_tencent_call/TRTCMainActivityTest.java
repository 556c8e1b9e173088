/*
 * Drives TRTCMainActivity under Robolectric. Each test opens a room through Plug.openRoomVideo
 * with the ROOM options, then starts the activity from the Intent that Plug asked for. It then
 * plays remote events on the TRTCCloud object that TRTCCloudClass holds, and checks views, icons
 * and the fields the cloud recorded. Page holds the host activity, the Plug and the list of
 * payloads the JS callback got, and tests compare their codes. TRTCCloud, TRTCCloudClass and
 * FloatingService keep static state, so each Page resets them first, and helpers idle the main
 * looper after every action so posted work has run before asserting.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class TRTCMainActivityTest {
  /**
   * Base options for every room. Tests build variants with String.replace on exact substrings such
   * as "roomId:1234", "isshowFloat:1", "buttons:{}" and "isShowBackIcon:1". Respelling those here
   * makes the replace match nothing, and a variant test would silently run with the base options.
   */
  static final String ROOM = "{sdkAppId:1400000001,roomId:1234,userId:'u1',userSig:'sig',isShowBackIcon:1,isshowFloat:1,"
      + "videoResolution:'960x540',minWinText:'通话中',buttons:{},"
      + "setBeautyStyle:{beautyStyle:1,beautyLevel:5,whitenessLevel:3,ruddinessLevel:2}}";

  /** The uni-app page: a host activity, the Plug module bound to it and the events its callback got. */
  public static class Page {
    /**
     * A plain Activity run to resumed; it is the host whose shadow records the startActivity call,
     * which is where openRoom reads Plug's Intent from.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final Plug plug = new Plug();
    /**
     * Every payload the JS callback got, in arrival order; both invoke methods append here, so
     * tests index it by position, with entry 0 being the code 2 sent once the room is entered.
     */
    public final List<JSONObject> events = new ArrayList<>();
    public final JSCallback callback = new JSCallback() {
      // The cast throws ClassCastException if a payload is anything but a JSONObject, failing the
      // test at the callback.
      @Override public void invoke(Object data) { events.add((JSONObject) data); }
      @Override public void invokeAndKeepAlive(Object data) { events.add((JSONObject) data); }
    };

    /**
     * With grant false nothing is granted here, so the test can deny the permissions itself.
     */
    public Page(boolean grant) {
      // These three statics live on across tests in the same JVM; without clearing them, cloud()
      // could still see a room entered by an earlier test and a float window could be taken as
      // already started.
      TRTCCloud.destroySharedInstance();
      TRTCCloudClass.setTrtcCloud(null);
      FloatingService.isStart = false;
      // Binds Plug to the host activity, whose shadow then records the Intent Plug starts.
      plug.mWXSDKInstance = new WXSDKInstance(activity);
      if (grant) shadowOf(RuntimeEnvironment.getApplication())
          .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Calls Plug.openRoomVideo as the page does and starts the activity it asked for. */
    public ActivityController<TRTCMainActivity> openRoom(String options) {
      // Plug only starts the Intent, so the test builds TRTCMainActivity from that same Intent,
      // runs create, start and resume with setup(), then idles so room entry and the first
      // callback event are done before the caller asserts.
      plug.openRoomVideo(JSON.parseObject(options), callback);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      ActivityController<TRTCMainActivity> c = Robolectric.buildActivity(TRTCMainActivity.class, intent).setup();
      idle();
      return c;
    }

    /**
     * The code field of each event in order, for example [2] after entering and [2, 1] once the
     * page has closed the call.
     */
    public List<Integer> codes() {
      List<Integer> out = new ArrayList<>();
      for (JSONObject e : events) out.add(e.getInteger("code"));
      return out;
    }
  }

  /**
   * Runs every task already posted to the main looper, so work from click handlers and cloud
   * callbacks is done before the next assertion.
   */
  static void idle() { ShadowLooper.idleMainLooper(); }

  /**
   * Resource id the ImageView's drawable was created from, which tells which icon a toggle shows;
   * it throws ClassCastException if id is not an ImageView.
   */
  static int icon(Activity a, int id) {
    return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /**
   * The click is followed by idle() so that anything the handler posts has taken effect when the
   * test reads state.
   */
  static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    idle();
  }

  Page page;

  @Before
  public void setUp() {
    // Camera and microphone are granted by default; the permission tests replace this page with
    // Page(false).
    page = new Page(true);
  }

  /**
   * Looked up on every call because each room entry can put a new object in TRTCCloudClass; it is
   * null until a room has been entered.
   */
  TRTCCloud cloud() { return TRTCCloudClass.getTrtcCloud(); }

  @Test
  public void entersTheRoomByNumberOrByString() {
    ActivityController<TRTCMainActivity> c = page.openRoom(ROOM);
    TRTCMainActivity a = c.get();
    TRTCCloud cloud = cloud();
    assertTrue(cloud.inRoom);
    assertEquals(1234, cloud.params.roomId);
    assertEquals("u1", cloud.params.userId);
    assertEquals(1400000001, cloud.params.sdkAppId);
    assertEquals("1234", ((TextView) a.findViewById(R.id.tv_room_id)).getText().toString());
    // The videoResolution string "960x540" from ROOM ends up as the SDK's 960 by 540 constant in
    // the encoder params.
    assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540, cloud.encParam.videoResolution);
    // setBeautyStyle in ROOM has beautyLevel 5 and ruddinessLevel 2, which land as beautyLevel and
    // ruddyLevel on the beauty manager.
    assertEquals(5, cloud.getBeautyManager().beautyLevel);
    assertEquals(2, cloud.getBeautyManager().ruddyLevel);
    TRTCVideoViewLayout layout = a.findViewById(R.id.ll_mainview);
    // The local camera renders into the first cell of the video layout, and preview and local
    // audio are both started.
    assertSame(layout.getCloudVideoViewByIndex(0), cloud.localView);
    assertTrue(cloud.previewing && cloud.localAudio);
    // Exactly one event, code 2, is sent after entering.
    assertEquals(List.of(2), page.codes());
    // The first activity is torn down before a second room is opened on the same Page, so the
    // second entry goes through onCreate again.
    c.pause().stop().destroy();

    // Swapping roomId for strRoomId checks that the string form reaches params.strRoomId and still
    // enters the room.
    page.openRoom(ROOM.replace("roomId:1234", "strRoomId:'room-a'"));
    assertEquals("room-a", cloud().params.strRoomId);
    assertTrue(cloud().inRoom);
  }

  @Test
  public void withoutPermissionsItWaitsForTheGrant() {
    // A fresh page with nothing granted; the deny call below makes sure neither permission is
    // held.
    page = new Page(false);
    shadowOf(RuntimeEnvironment.getApplication())
        .denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    // isshowFloat:0 is the setting under which pausing starts FloatingService in the
    // floating-window test, so a service would show up here if the activity did not hold back
    // while asking.
    ActivityController<TRTCMainActivity> c = page.openRoom(ROOM.replace("isshowFloat:1", "isshowFloat:0"));
    TRTCMainActivity a = c.get();
    // No cloud exists and no room is entered until the grant arrives.
    assertNull(cloud());
    // 1005 is the request code the activity must see again in onRequestPermissionsResult below.
    assertEquals(1005, shadowOf(a).getLastRequestedPermission().requestCode);
    c.pause(); // the permission dialog covers the screen: no floating window yet
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    c.resume();
    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
    // Robolectric does not run the system dialog, so the result is fed back by hand; with both
    // granted, the activity now enters the room.
    a.onRequestPermissionsResult(1005, perms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    idle();
    assertTrue(cloud().inRoom);
    // Still a single code 2: entry happened once, after the grant.
    assertEquals(List.of(2), page.codes());
  }

  @Test
  public void deniedForGoodItStopsAskingAndCloses() {
    page = new Page(false);
    shadowOf(RuntimeEnvironment.getApplication())
        .denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    TRTCMainActivity a = page.openRoom(ROOM).get();
    Object asked = shadowOf(a).getLastRequestedPermission();
    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    // Both denied: the activity finishes instead of asking again.
    a.onRequestPermissionsResult(1005, perms, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertSame(asked, shadowOf(a).getLastRequestedPermission()); // not asked again
    assertTrue(a.isFinishing());
    // The activity never entered a room, so TRTCCloudClass still holds nothing.
    assertNull(cloud());
  }

  @Test
  public void remoteUserEntersShowsVideoAndLeaves() {
    TRTCMainActivity a = page.openRoom(ROOM).get();
    TRTCVideoViewLayout layout = a.findViewById(R.id.ll_mainview);
    // A remote user entering is reported to the page as code 4, with the room's user list.
    cloud().remoteUserEnter("u2");
    idle();
    JSONObject in = page.events.get(1);
    assertEquals(4, (int) in.getInteger("code"));
    // Serialised with sorted keys so the string compare does not depend on map order; count 1 and
    // userList ["u2"] leave the local user out.
    assertEquals("{\"count\":1,\"userList\":[\"u2\"],\"userid\":\"u2\"}", JSON.toJSONString(in.get("data"), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
    // Once u2's video is available, the layout gives u2 a cell, binds its TXCloudVideoView in the
    // cloud, and shows the cell and its remote-video button.
    cloud().remoteVideo("u2", true);
    idle();
    TXCloudVideoView view = layout.getCloudVideoViewByUseId("u2");
    assertNotNull(view);
    assertSame(view, cloud().remoteViews.get("u2"));
    assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
    assertEquals(View.VISIBLE, ((View) view.getParent()).findViewById(R.id.btn_remote_video).getVisibility());
    cloud().remoteUserLeave("u2");
    idle();
    // Leaving gives code 3 with count 0, and both the cell and the cloud's view binding for u2 are
    // gone.
    JSONObject out = page.events.get(2);
    assertEquals(3, (int) out.getInteger("code"));
    assertEquals(0, out.getJSONObject("data").getIntValue("count"));
    assertNull(layout.getCloudVideoViewByUseId("u2"));
    assertFalse(cloud().remoteViews.containsKey("u2"));
  }

  @Test
  public void remoteToolbarTurnsTheUsersVideoAndAudioOff() {
    TRTCMainActivity a = page.openRoom(ROOM).get();
    cloud().remoteUserEnter("u2");
    cloud().remoteVideo("u2", true);
    idle();
    // The cell is the video view's parent, and its own buttons act on that one user.
    View cell = (View) ((TRTCVideoViewLayout) a.findViewById(R.id.ll_mainview)).getCloudVideoViewByUseId("u2").getParent();
    cell.findViewById(R.id.btn_remote_video).performClick();
    cell.findViewById(R.id.btn_remote_audio).performClick();
    // The video button stopped rendering u2 and the audio button muted u2, and the video icon
    // switched to the disabled image.
    assertFalse(cloud().remoteViews.containsKey("u2"));
    assertTrue(cloud().mutedRemoteAudio.contains("u2"));
    assertEquals(R.mipmap.remote_video_disable, shadowOf(((ImageView) cell.findViewById(R.id.btn_remote_video)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void togglesCameraMicBeautyAndLog() {
    TRTCMainActivity a = page.openRoom(ROOM).get();
    TRTCCloud cloud = cloud();
    // Each click toggles one control. Camera off stops the preview, and the mic button mutes local
    // audio. The first beauty click sets the beauty level to 0, and the second brings back
    // whitenessLevel 3 from ROOM. The log button sets debug level 1.
    click(a, R.id.ll_camera);
    assertFalse(cloud.previewing);
    assertEquals(R.mipmap.remote_video_disable, icon(a, R.id.iv_camera));
    click(a, R.id.ll_voice);
    assertTrue(cloud.localAudioMuted);
    assertEquals(R.mipmap.mic_disable, icon(a, R.id.iv_mic));
    click(a, R.id.ll_beauty);
    assertEquals(0, cloud.getBeautyManager().beautyLevel);
    assertEquals(R.mipmap.beauty2, icon(a, R.id.iv_beauty));
    click(a, R.id.ll_beauty);
    assertEquals(3, cloud.getBeautyManager().whitenessLevel);
    assertEquals(R.mipmap.beauty, icon(a, R.id.iv_beauty));
    click(a, R.id.ll_log);
    assertEquals(1, cloud.debugLevel);
    assertEquals(R.mipmap.log, icon(a, R.id.iv_log));
    // A second camera click starts the preview again and shows the enabled icon.
    click(a, R.id.ll_camera);
    assertTrue(cloud.previewing);
    assertEquals(R.mipmap.remote_video_enable, icon(a, R.id.iv_camera));
  }

  @Test
  public void switchesCamera() {
    TRTCMainActivity a = page.openRoom(ROOM).get();
    // The camera starts front-facing, so the first click goes to the back camera and the second
    // one back again.
    click(a, R.id.ll_more);
    assertFalse(cloud().frontCamera);
    assertEquals(R.mipmap.camera2, icon(a, R.id.iv_more));
    click(a, R.id.ll_more);
    assertTrue(cloud().frontCamera);
    assertEquals(R.mipmap.camera, icon(a, R.id.iv_more));
  }

  @Test
  public void switchesBetweenGridAndFloatLayout() {
    TRTCMainActivity a = page.openRoom(ROOM).get();
    cloud().remoteUserEnter("u2");
    cloud().remoteVideo("u2", true);
    idle();
    TRTCVideoViewLayout layout = a.findViewById(R.id.ll_mainview);
    // A fixed 400 by 800 measure and layout pass gives cell sizes the test can check.
    layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    layout.layout(0, 0, 400, 800);
    View local = (View) layout.getCloudVideoViewByIndex(0).getParent(), remote = (View) layout.getCloudVideoViewByUseId("u2").getParent();
    // Grid mode with two users makes two columns, so each cell is 400 / 2 = 200 wide and the
    // remote cell starts at x 200.
    assertEquals(200, local.getWidth());
    assertEquals(200, remote.getLeft());
    // In float mode the local cell takes the full 400 width, and the remote one shrinks to 100 at
    // left 300, so it ends at the right edge, 400.
    click(a, R.id.iv_show_mode);
    assertEquals(R.mipmap.ic_float, icon(a, R.id.iv_show_mode));
    // The mode change needs a new layout pass before sizes and positions are read again.
    layout.layout(0, 0, 400, 800);
    assertEquals(400, local.getWidth());
    assertEquals(100, remote.getWidth());
    assertEquals(300, remote.getLeft());
    click(a, R.id.iv_show_mode);
    assertEquals(R.mipmap.ic_gird, icon(a, R.id.iv_show_mode));
  }

  @Test
  public void settingsAreAppliedOnConfirm() {
    TRTCMainActivity a = page.openRoom(ROOM).get();
    TRTCCloud cloud = cloud();
    // Defaults after entry are server-side QoS control and no small stream.
    assertEquals(TRTCCloudDef.TRTC_QOS_CONTROL_MODE_SERVER, cloud.qosParam.controlMode);
    assertFalse(cloud.smallStream);
    click(a, R.id.ll_role);
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    ((Spinner) d.findViewById(R.id.sp_video_fps)).setSelection(2);
    ((RadioButton) d.findViewById(R.id.rb_client)).setChecked(true);
    ((RadioButton) d.findViewById(R.id.rb_clear)).setChecked(true);
    ((RadioButton) d.findViewById(R.id.rb_horizontal)).setChecked(true);
    ((CheckBox) d.findViewById(R.id.cb_enable_small)).setChecked(true);
    ((CheckBox) d.findViewById(R.id.cb_prior_small)).setChecked(true);
    // Nothing applies while the dialog's controls change; only tv_submit reads them. Spinner index
    // 2 gives the small stream 24 fps, and rb_client with rb_clear set client control and the
    // clear preference. The small stream is turned on and preferred, and rb_horizontal leads to
    // the FIT local fill mode.
    d.findViewById(R.id.tv_submit).performClick();
    idle();
    assertFalse(d.isShowing());
    assertEquals(TRTCCloudDef.TRTC_QOS_CONTROL_MODE_CLIENT, cloud.qosParam.controlMode);
    assertEquals(TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_CLEAR, cloud.qosParam.preference);
    assertTrue(cloud.smallStream);
    assertEquals(24, cloud.smallEncParam.videoFps);
    assertEquals(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, cloud.priorStreamType);
    assertEquals(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT, cloud.localFillMode);
  }

  @Test
  public void cloudMixturePlacesRemoteVideoOnlyWhenThePageAsks() {
    page.openRoom(ROOM);
    cloud().remoteUserEnter("u2");
    cloud().remoteVideo("u2", true);
    idle();
    // Without isCloudMixture, no transcoding config is ever set, even with a remote video playing.
    assertNull(cloud().mixConfig);
    // A new Page clears the statics before the second room, which asks for mixing.
    page = new Page(true);
    page.openRoom(ROOM.replace("isshowFloat:1", "isshowFloat:1,isCloudMixture:true"));
    cloud().remoteUserEnter("u2");
    cloud().remoteVideo("u2", true);
    idle();
    TRTCCloudDef.TRTCTranscodingConfig config = cloud().mixConfig;
    // Two users are mixed, with u2 at index 1.
    assertEquals(2, config.mixUsers.size());
    TRTCCloudDef.TRTCMixUser u2 = config.mixUsers.get(1);
    assertEquals("u2", u2.userId);
    // u2's tile is expected at x 368 and y 606, written here as the same subtractions.
    assertEquals(544 - 5 - 171, u2.x);
    assertEquals(960 - 50 - 304, u2.y);
  }

  @Test
  public void floatingWindowWhenThePageIsLeftAndGoneOnReturn() {
    // Lets the app draw overlays, which the floating window needs.
    ShadowSettings.setCanDrawOverlays(true);
    ActivityController<TRTCMainActivity> c = page.openRoom(ROOM.replace("isshowFloat:1", "isshowFloat:0"));
    Application app = RuntimeEnvironment.getApplication();
    // Leaving the page starts FloatingService.
    c.pause();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
    // Robolectric only records the start, so the test builds the service from the same Intent;
    // create() adds the float view to the WindowManager.
    ServiceController<FloatingService> s = Robolectric.buildService(FloatingService.class, started).create();
    WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    View floatView = floatView(wm);
    // The window shows ROOM's minWinText.
    assertEquals("通话中", ((TextView) floatView.findViewById(R.id.textViewCustom)).getText().toString());
    // Tapping the window starts TRTCMainActivity again.
    floatView.performClick();
    assertEquals(TRTCMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // Coming back removes the window and stops the service.
    c.resume();
    idle();
    assertNull(floatView(wm));
    assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Leaving again shows the window again, so the cycle works more than once.
    c.pause();
    idle();
    assertNotNull(floatView(wm));
    // Destroying the service clears the static isStart flag, which Page also resets.
    s.destroy();
    assertFalse(FloatingService.isStart);
  }

  /**
   * Finds the floating window among the views added through the WindowManager by its
   * textViewCustom child; returns null when none is attached.
   */
  static View floatView(WindowManager wm) {
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      if (v.findViewById(R.id.textViewCustom) != null) return v;
    }
    return null;
  }

  @Test
  public void closeFromThePageEndsTheRoom() {
    ActivityController<TRTCMainActivity> c = page.openRoom(ROOM);
    TRTCCloud cloud = cloud();
    // closeCall from the page side finishes the activity. Once it is destroyed the cloud is out of
    // the room, and the page has had code 1 after the earlier 2.
    page.plug.closeCall();
    idle();
    assertTrue(c.get().isFinishing());
    c.pause().stop().destroy();
    idle();
    assertFalse(cloud.inRoom);
    assertEquals(List.of(2, 1), page.codes());
  }

  @Test
  public void buttonsOptionHidesTheNamedControls() {
    // With these buttons keys set to 1 and isShowBackIcon 3, the test expects ll_show_mode,
    // ll_beauty, ll_camera, ll_voice, ll_more, the back button and floatingDialog all hidden,
    // while ll_log, which is not named, stays visible.
    TRTCMainActivity a = page.openRoom(ROOM.replace("buttons:{}", "buttons:{float:1,beauty:1,videoEnable:1,mic:1,camera:1}")
        .replace("isShowBackIcon:1", "isShowBackIcon:3")).get();
    for (int id : new int[] {R.id.ll_show_mode, R.id.ll_beauty, R.id.ll_camera, R.id.ll_voice, R.id.ll_more,
        R.id.rtc_double_room_back_button, R.id.floatingDialog}) {
      assertEquals(View.GONE, a.findViewById(id).getVisibility());
    }
    assertEquals(View.VISIBLE, a.findViewById(R.id.ll_log).getVisibility());
  }
}
