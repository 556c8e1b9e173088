/*
 * Drives three call flows end to end under Robolectric and prints what happens. Each test builds a
 * Page from TRTCMainActivityTest, opens a call through the page's Plug, raises far-end user events
 * on the TRTCCloud the call uses, then ends the call. step drains the main looper before printing,
 * so events posted by the call's handlers are in page.events first, and it prints only events
 * added since the previous step. The one-to-one video test must hand started service intents to
 * VideoService itself through android, because Robolectric records service starts without running
 * them.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.quanovex.uni_tencent_call.Plug;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.TRTCCloudClass;
import com.quanovex.uni_tencent_call.TRTCMainActivity;
import com.quanovex.uni_tencent_call.TRTCMainActivityTest;
import com.quanovex.uni_tencent_call.TRTCVideoViewLayout;
import com.quanovex.uni_tencent_call.TRTCMainActivity_OneByOneVideo;
import com.quanovex.uni_tencent_call.VideoService;
import com.quanovex.uni_tencent_call.style2.VideoOrVoiceCallService;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;
import com.tencent.trtc.TRTCCloud;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the uni-app page with the three calls (group video room, one-to-one video call, second-style voice call):
 * opens each through Plug, lets far-end users come and go through the TRTC stand-in and ends it; prints every event
 * the page's callback receives.
 * Run: mvn -B test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
  /**
   * Set anew by each test; step reads its events list.
   */
  TRTCMainActivityTest.Page page;
  /**
   * Index of the first event in page.events not yet printed; JUnit makes a fresh instance for each
   * test, so it starts at zero every time.
   */
  int printed;

  void step(String what) {
    // Idling first runs posted callbacks, so events raised by the last action are in the list
    // before it is printed.
    ShadowLooper.idleMainLooper();
    System.out.println("== " + what);
    for (; printed < page.events.size(); printed++) System.out.println("   event to page: " + page.events.get(printed));
  }

  @Test
  public void groupVideoRoom() {
    page = new TRTCMainActivityTest.Page(true);
    // Options use the lenient JSON form (unquoted keys, single-quoted strings) that
    // JSON.parseObject reads in the other tests; buttons, isCloudMixture and setBeautyStyle go to
    // the room page as they stand.
    String options = "{sdkAppId:1400000001,roomId:8001,userId:'host',userSig:'sig',isShowBackIcon:1,isshowFloat:1,"
        + "videoResolution:'1280x720',minWinText:'视频通话中',buttons:{mic:0},isCloudMixture:true,"
        + "setBeautyStyle:{beautyStyle:0,beautyLevel:6,whitenessLevel:4,ruddinessLevel:1}}";
    System.out.println("Plug.openRoomVideo(" + options + ")");
    ActivityController<TRTCMainActivity> room = page.openRoom(options);
    step("entered room 8001");
    TRTCCloud cloud = TRTCCloudClass.getTrtcCloud();
    TRTCVideoViewLayout layout = room.get().findViewById(R.id.ll_mainview);

    cloud.remoteUserEnter("anna");
    cloud.remoteVideo("anna", true);
    // The step message below is built before step idles, so this idle is what lets posted work
    // update the layout and mixUsers before they are read.
    ShadowLooper.idleMainLooper();
    step("anna enters and turns her camera on; her view in the layout: "
        + (layout.getCloudVideoViewByUseId("anna") != null) + ", mixed users: " + cloud.mixConfig.mixUsers.size());
    cloud.remoteUserEnter("ben");
    step("ben enters");
    cloud.remoteUserLeave("ben");
    step("ben leaves");

    // The page side ends the call; the controller then drives the activity through pause, stop and
    // destroy, because Robolectric does not run those lifecycle steps on finish by itself.
    page.plug.closeCall();
    ShadowLooper.idleMainLooper();
    room.pause().stop().destroy();
    ShadowLooper.idleMainLooper();
    step("page called Plug.closeCall(); room finished: " + room.get().isFinishing() + ", still in room: " + cloud.inRoom);
    System.out.println("all events: " + JSON.toJSONString(page.codes()));
  }

  /** Android runs the service starts the call page asks for, then the main looper. */
  static void android(VideoService service, int seconds) {
    // Runs four rounds with no clock change, then one round per requested second that moves the
    // main looper clock by a second. With seconds 5 that is nine rounds, five of which advance
    // time. Each round delivers every pending service start and then idles, so starts made from
    // those commands are picked up in the next round.
    for (int i = 0; i < 4 + seconds; i++) {
      if (i >= 4) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      Intent s;
      while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) service.onStartCommand(s, 0, 1);
      ShadowLooper.idleMainLooper();
    }
  }

  @Test
  public void oneByOneVideoCall() {
    page = new TRTCMainActivityTest.Page(true);
    String options = "{sdkAppId:1400000001,roomId:8002,userId:'me',userSig:'sig',username:'anna',callType:1,typenum:1,"
        + "videoResolution:'960x540',wait:'等待对方接听',minWinText:'视频通话',setBeautyStyle:{beautyLevel:5},btuText:"
        + "{cancelText:'取消',hangUpText:'挂断',leftButtonText:'拒绝|切到语音|静音',rightButtonText:'接听|切换摄像头|免提'}}";
    System.out.println("Plug.openOneByOneVideo(" + options + ")");
    // openOneByOneVideo makes the host start the call page; Robolectric only records that intent,
    // so the activity is built below from getNextStartedActivity, and the service is created first
    // so it exists when its starts are delivered.
    page.plug.openOneByOneVideo(JSON.parseObject(options), page.callback);
    VideoService service = Robolectric.buildService(VideoService.class).create().get();
    TRTCMainActivity_OneByOneVideo call = Robolectric.buildActivity(TRTCMainActivity_OneByOneVideo.class,
        shadowOf(page.activity).getNextStartedActivity()).setup().get();
    android(service, 0);
    step("calling anna in room 8002, waiting");
    TRTCCloud cloud = TRTCCloudClass.getTrtcCloud();
    cloud.remoteUserEnter("anna");
    cloud.remoteVideo("anna", true);
    // Five counted seconds let the answered call's clock move before user_tab_call_time is read.
    android(service, 5);
    TextView time = call.findViewById(R.id.user_tab_call_time);
    step("anna answers with video; her video shown: " + cloud.remoteViews.containsKey("anna") + ", clock: " + time.getText());
    call.findViewById(R.id.user_tab_voice_icon).performClick();
    android(service, 0);
    // bEnableVideo is a static field of the call page, so it is read from the class and not from
    // call.
    step("switched to voice; video on: " + TRTCMainActivity_OneByOneVideo.bEnableVideo);
    call.findViewById(R.id.user_close).performClick();
    android(service, 0);
    step("hung up; page finished: " + call.isFinishing() + ", still in room: " + cloud.inRoom);
    System.out.println("all events: " + JSON.toJSONString(page.events));
  }

  /** The second-style voice call (style2): the page places it, two far-end users join, talk, and the page hangs up. */
  @Test
  public void secondStyleVoiceCall() {
    page = new TRTCMainActivityTest.Page(true);
    Application app = RuntimeEnvironment.getApplication();
    VideoOrVoiceCallService service = Robolectric.buildService(VideoOrVoiceCallService.class).create().get();
    // The service is built first and its binder is registered under its ComponentName, so the
    // voice page's bindService connects to this instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, VideoOrVoiceCallService.class), service.onBind(null));
    String options = "{sdkAppId:1400000001,callType:3,userId:'me',userSig:'sig',roomId:8002,myname:'Me',myavatar:'',"
        + "username:'Anna',avatar:'',isCall:false,wait:'等待对方接听',prompt:'通话中',btuText:{leftButtonText:'静音|点击静音'}}";
    System.out.println("Plug.openVoiceCall(" + options + ")");
    page.plug.openVoiceCall(JSON.parseObject(options), page.callback);
    ActivityController<VoiceOneByOneActivity> call = Robolectric.buildActivity(VoiceOneByOneActivity.class,
        shadowOf(page.activity).getNextStartedActivity()).setup();
    ShadowLooper.idleMainLooper();
    // Read through sharedInstance so params, appScene and audioRoute show what the voice page set
    // on it.
    TRTCCloud cloud = TRTCCloud.sharedInstance(app);
    step("calling: room " + cloud.params.roomId + ", scene " + cloud.appScene + ", route " + cloud.audioRoute);
    for (String u : new String[]{"anna", "ben"}) {
      cloud.remoteUserEnter(u);
      // Each join is followed by a custom command whose bar-separated payload is built from the
      // name, e.g. "anna|ANNA||1"; the 600 ms idle runs the page's timed work before the next
      // user.
      cloud.remoteCustomCmd(u, 0, (u + "|" + u.toUpperCase() + "||1").getBytes());
      ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }
    TextView online = call.get().findViewById(R.id.line_num_text);
    step("anna and ben joined: " + online.getText() + ", rows in the list: "
        + ((ListView) call.get().findViewById(R.id.userList)).getCount());
    // Mute is pressed before hang-up so the last step can report both localAudioMuted and the
    // commands sent to the room.
    call.get().findViewById(R.id.left_icon_btu).performClick();
    call.get().findViewById(R.id.hangUp_button).performClick();
    ShadowLooper.idleMainLooper();
    step("muted: " + cloud.localAudioMuted + "; hung up, page finished: " + call.get().isFinishing()
        + "; sent to the room: " + cloud.sentCmds);
    // The lifecycle is ended by hand so the activity is destroyed before the runner moves on.
    call.pause().stop().destroy();
  }
}
