package example;

import com.alibaba.fastjson.JSON;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.TRTCCloudClass;
import com.quanovex.uni_tencent_call.TRTCMainActivity;
import com.quanovex.uni_tencent_call.TRTCMainActivityTest;
import com.quanovex.uni_tencent_call.TRTCVideoViewLayout;
import com.tencent.trtc.TRTCCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the uni-app page with the group video room: opens it through Plug, lets far-end users come and go through
 * the TRTC stand-in and closes it; prints every event the page's callback receives.
 * Run: mvn -B test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
  TRTCMainActivityTest.Page page;
  int printed;

  void step(String what) {
    ShadowLooper.idleMainLooper();
    System.out.println("== " + what);
    for (; printed < page.events.size(); printed++) System.out.println("   event to page: " + page.events.get(printed));
  }

  @Test
  public void groupVideoRoom() {
    page = new TRTCMainActivityTest.Page(true);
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
    ShadowLooper.idleMainLooper();
    step("anna enters and turns her camera on; her view in the layout: "
        + (layout.getCloudVideoViewByUseId("anna") != null) + ", mixed users: " + cloud.mixConfig.mixUsers.size());
    cloud.remoteUserEnter("ben");
    step("ben enters");
    cloud.remoteUserLeave("ben");
    step("ben leaves");

    page.plug.closeCall();
    ShadowLooper.idleMainLooper();
    room.pause().stop().destroy();
    ShadowLooper.idleMainLooper();
    step("page called Plug.closeCall(); room finished: " + room.get().isFinishing() + ", still in room: " + cloud.inRoom);
    System.out.println("all events: " + JSON.toJSONString(page.codes()));
  }
}
