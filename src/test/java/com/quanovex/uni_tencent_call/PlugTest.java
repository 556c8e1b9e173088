package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlugTest {
  @Test
  public void optionsBecomeExtrasOfTheirTypeAndEventsReachThePage() {
    TRTCMainActivityTest.Page page = new TRTCMainActivityTest.Page(true);
    page.plug.openRoomVideo(JSON.parseObject("{roomId:7,rate:1.5,enableGSensor:true,userId:'u1',isCloudMixture:true,"
        + "buttons:{mic:1},list:[1,2]}"), page.callback);
    Intent i = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(TRTCMainActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(7, i.getIntExtra("roomId", 0));
    assertEquals(1.5, i.getDoubleExtra("rate", 0), 0);
    assertTrue(i.getBooleanExtra("enableGSensor", false));
    assertEquals("u1", i.getStringExtra("userId"));
    assertEquals(1, JSON.parseObject(i.getStringExtra("buttons")).getIntValue("mic"));
    assertEquals("[1,2]", i.getStringExtra("list"));
    assertTrue(Plug.isCloudMixture);

    Plug.setRteurn(9, "00:12", null);
    JSONObject e = page.events.get(0);
    assertEquals(9, e.getIntValue("code"));
    assertEquals("00:12", e.getString("time"));

    page.plug.openRoomVideo(new JSONObject(), page.callback);
    assertFalse(Plug.isCloudMixture);
  }

  @Test
  public void fromAnApplicationContextTheRoomStartsInANewTask() {
    Plug plug = new Plug();
    plug.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
    TRTCCloudClass.setCallback(null);
    plug.openRoomVideo(new JSONObject(), null);
    Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    Plug.setAllRteurn(2, null);
    assertNull(TRTCCloudClass.getCallback());
  }
}
