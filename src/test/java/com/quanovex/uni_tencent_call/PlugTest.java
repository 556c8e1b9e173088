/*
 * Checks that Plug.openRoomVideo turns a JSON options object into the Intent for TRTCMainActivity:
 * numbers, booleans and strings become extras of their own type, a nested object such as buttons
 * travels as a JSON string, and isCloudMixture goes to a static field on Plug instead.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlugTest {
  @Test
  public void optionsBecomeExtrasOfTheirType() {
    // Page(true) resets the shared TRTC state and grants camera and microphone, and the shadow of
    // its host activity records the Intent Plug starts.
    TRTCMainActivityTest.Page page = new TRTCMainActivityTest.Page(true);
    page.plug.openRoomVideo(JSON.parseObject("{roomId:7,enableGSensor:true,userId:'u1',isCloudMixture:true,"
        + "buttons:{mic:1}}"), page.callback);
    Intent i = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(TRTCMainActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(7, i.getIntExtra("roomId", 0));
    assertTrue(i.getBooleanExtra("enableGSensor", false));
    assertEquals("u1", i.getStringExtra("userId"));
    assertEquals(1, JSON.parseObject(i.getStringExtra("buttons")).getIntValue("mic"));
    assertTrue(Plug.isCloudMixture);

    // An empty options object must put the static flag back to false, so a value from an earlier
    // call does not carry into the next room.
    page.plug.openRoomVideo(new JSONObject(), page.callback);
    assertFalse(Plug.isCloudMixture);
  }
}
