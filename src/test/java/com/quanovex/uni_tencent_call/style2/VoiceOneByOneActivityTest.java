/*
 * Drives VoiceOneByOneActivity through Plug.openVoiceCall, on the calling side (isCall false) and
 * the answering side (isCall true). callType 3 gives a voice call and 2 a video call. Far-end
 * users are played on the shared TRTCCloud: they enter, then announce themselves with custom
 * command 0, while commands 1 and 2 carry the clock and the close. The page binds to a
 * VideoOrVoiceCallService built here, so floating-window checks read service.floatView directly.
 * Every step ends in idle, which runs the looper and lays the window out at 720 by 1600 so list
 * rows and grid cells exist.
 */
package com.quanovex.uni_tencent_call.style2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.Plug;
import com.quanovex.uni_tencent_call.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** The second-style call page, started through Plug as the page does; the far end is played through the TRTC stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1600dp") // the window's own layout passes see every list row and grid cell, as idle() does
public class VoiceOneByOneActivityTest {
    /**
     * The same object the page gets from TRTCCloud.sharedInstance; it records what the page set,
     * such as params, views, mutes and sent commands, and plays the remote events.
     */
    private TRTCCloud cloud;
    /**
     * Built once per test and handed to the page's bindService.
     */
    private VideoOrVoiceCallService service;
    /**
     * Controller of the page now open; tests reopen pages several times, and close() tears down
     * the last one.
     */
    private ActivityController<VoiceOneByOneActivity> page;
    /**
     * The current page's activity, which v, text and idle read from.
     */
    private VoiceOneByOneActivity act;

    @Before
    public void service() {
        // Drops any instance left by an earlier test, so the page and this test share a fresh one.
        TRTCCloud.destroySharedInstance();
        // Android starts the bound service the page binds to
        service = Robolectric.buildService(VideoOrVoiceCallService.class).create().get();
        // Registers this service's binder, so the page's bindService reaches this very instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoOrVoiceCallService.class), service.onBind(null));
        cloud = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // page is null only when a test never opened one; otherwise the last page opened goes
        // through pause, stop and destroy.
        if (page != null) page.pause().stop().destroy();
    }

    private VoiceOneByOneActivity open(int callType, boolean isCall, String more) {
        // A host activity whose shadow records the Intent Plug starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Plug plug = new Plug();
        plug.mWXSDKInstance = new WXSDKInstance(host);
        // Default call options. 'more' is merged over them with putAll, so its keys win, for
        // example userid and userId in the last floating test.
        JSONObject o = JSONObject.parseObject("{sdkAppId:1400000001,userId:'me',userSig:'sig',roomId:1234,myname:'Me',"
                + "myavatar:'',username:'Bob',avatar:'',wait:'等待接听',prompt:'通话中',callType:" + callType + ",isCall:" + isCall + "}");
        o.putAll(JSONObject.parseObject(more));
        plug.openVoiceCall(o, new JSCallback() {
            public void invoke(Object data) { }
            public void invokeAndKeepAlive(Object data) { }
        });
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VoiceOneByOneActivity.class.getName(), intent.getComponent().getClassName());
        // Plug only starts the Intent, so the test builds the page from it and runs it to resumed.
        page = Robolectric.buildActivity(VoiceOneByOneActivity.class, intent).setup();
        act = page.get();
        // idle(0) also lays the window out, so views filled from the options can be read at once.
        idle(0);
        return act;
    }

    /**
     * Advances the main looper by ms and runs whatever is due, then measures and lays out the
     * decor view at 720 by 1600 so list and grid adapters create their rows.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
        View d = act.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 720, 1600);
    }

    /** Far end user joins and sends its info (custom command 0: "userId|name|avatar|iscall"). */
    private void join(String uid, int iscall) {
        // The user enters first and sends its info afterwards, in two steps.
        cloud.remoteUserEnter(uid);
        idle(0);
        // For "bob" with iscall 1 the payload is "bob|BOB||1": id, upper-cased name, empty avatar
        // and iscall.
        cloud.remoteCustomCmd(uid, 0, (uid + "|" + uid.toUpperCase() + "||" + iscall).getBytes());
        // Advancing 600 ms lets delayed work run before the caller asserts, such as the page
        // sending its own info back.
        idle(600);
    }

    /**
     * The caller's target type decides the cast, so a wrong view type fails with
     * ClassCastException where the result is assigned.
     */
    private <T extends View> T v(int id) {
        return act.findViewById(id);
    }

    /**
     * Text of the index-th child of a view group; on max_user_avatar_view index 1 is the name, 2
     * the clock and 5 the wait text.
     */
    private String text(int groupId, int index) {
        return ((TextView) ((ViewGroup) v(groupId)).getChildAt(index)).getText().toString();
    }

    /**
     * Finds a user's SoundLevelView by the row's shape. A LinearLayout row holds it as child 2 of
     * child 0, and any other row, a grid cell, as child 1 of child 2. Only attached rows are
     * searched, so a user whose row is off screen gives null.
     */
    private SoundLevelView level(ViewGroup list, String uid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            ViewGroup box = (ViewGroup) row.getChildAt(row instanceof android.widget.LinearLayout ? 0 : 2);
            SoundLevelView s = (SoundLevelView) box.getChildAt(row instanceof android.widget.LinearLayout ? 2 : 1);
            if (uid.equals(s.getUserId())) return s;
        }
        return null;
    }

    @Test
    public void placeVoiceCall_farEndJoins_listShowsOthers() {
        // Calling side, voice: it enters at once in the audio-call scene, on the earpiece with the
        // mic on, and shows username Bob with the wait text until someone answers.
        open(3, false, "{}");
        assertEquals(1234, cloud.params.roomId);
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL, cloud.appScene);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud.audioRoute);
        assertTrue(cloud.localAudio);
        assertEquals("Bob", text(R.id.max_user_avatar_view, 1));
        assertEquals("等待接听", text(R.id.max_user_avatar_view, 5));
        join("bob", 1);
        // Once bob's info arrives, the page sends its own info back with iscall 0.
        assertTrue(cloud.sentCmds.contains("0:me|Me||0"));
        assertEquals(View.VISIBLE, v(R.id.calling_bottom_view).getVisibility());
        // The name now comes from bob's command 0, upper-cased by join.
        assertEquals("BOB", text(R.id.max_user_avatar_view, 1));
        join("carol", 1);
        assertEquals(View.VISIBLE, v(R.id.userList).getVisibility());
        // With two answerers the count line shows 2.
        assertEquals("在线2人", ((TextView) v(R.id.line_num_text)).getText().toString());
        // one answerer shown on the left, the other one in the list
        ListView list = v(R.id.userList);
        assertEquals(1, list.getCount());
        String left = text(R.id.left_user_avatar_view, 1).toLowerCase();
        // Whichever user sits on the left, the single list row must be the other one.
        assertNotNull(level(list, left.equals("bob") ? "carol" : "bob"));
        // down to one user whose info has not come yet
        cloud.remoteUserEnter("dave");
        cloud.remoteUserLeave("bob");
        cloud.remoteUserLeave("carol");
        idle(0);
        // dave is still in the room, so the page stays open, and with one user left the list is
        // hidden.
        assertFalse(act.isFinishing());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void placeVideoCall_firstUserFillsScreen_thenGrid() {
        // Video call: the local camera previews into max_video_win before anyone answers.
        open(2, false, "{}");
        TXCloudVideoView max = v(R.id.max_video_win), min = v(R.id.min_video_win);
        assertSame(max, cloud.localView);
        assertTrue(cloud.previewing);
        join("bob", 1);
        // The first answerer renders into min_video_win, which is tagged "max", and its name goes
        // to the left avatar.
        assertSame(min, cloud.remoteViews.get("bob"));
        assertEquals("max", min.getTag(R.id.tag_max_view_one));
        assertEquals("BOB", text(R.id.left_user_avatar_view, 1));
        // A second answerer hides min_video_win and moves the users into the grid, where each cell
        // holds the video at child 0.
        join("carol", 1);
        assertEquals(View.GONE, min.getVisibility());
        assertEquals("max", max.getTag(R.id.tag_max_view_one));
        GridView grid = v(R.id.video_gridviewList);
        assertEquals(View.VISIBLE, grid.getVisibility());
        SoundLevelView cell = level(grid, "carol");
        assertNotNull(cell);
        assertSame(((ViewGroup) cell.getParent().getParent()).getChildAt(0), cloud.remoteViews.get("carol"));
        // Volume 55 shows as level 5, volume divided by ten, and video off shows the cell's cover
        // at child 1.
        cloud.remoteVolume("carol", 55);
        cloud.remoteVideo("carol", false);
        idle(0);
        assertEquals(5, cell.vol);
        assertEquals(View.VISIBLE, ((ViewGroup) cell.getParent().getParent()).getChildAt(1).getVisibility());
        // a grid cell tapped swaps with the big view
        ((View) cell.getParent().getParent()).performClick();
        // After the tap, carol's video is in the big view and the cell holds the local camera and
        // the local user's level.
        assertSame(max, cloud.remoteViews.get("carol"));
        assertSame(((ViewGroup) cell.getParent().getParent()).getChildAt(0), cloud.localView);
        assertEquals("me", cell.getUserId());
    }

    @Test
    public void answerVoiceCall() {
        // Answering side: btuText values read "label|tip", so the right button shows the label,
        // and the tip shows on rigth_tip_text once answered.
        open(3, true, "{btuText:{leftButtonText:'挂断|点此挂断',rightButtonText:'接听|点此接听'}}");
        assertEquals(View.VISIBLE, v(R.id.answer_toop_view).getVisibility());
        // No room is entered until startcall is tapped.
        assertNull(cloud.params);
        ViewGroup btus = (ViewGroup) ((ViewGroup) v(R.id.answer_toop_view)).getChildAt(0);
        assertEquals("接听", ((TextView) ((ViewGroup) btus.getChildAt(1)).getChildAt(1)).getText().toString());
        v(R.id.startcall).performClick();
        idle(0);
        assertEquals(1234, cloud.params.roomId);
        assertEquals(View.GONE, v(R.id.answer_toop_view).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.calling_bottom_view).getVisibility());
        // After answering, the answer bar is gone and the in-call bar is shown.
        assertEquals("点此接听", ((TextView) v(R.id.rigth_tip_text)).getText().toString());
        // the answerer tells its info with iscall 1
        cloud.remoteUserEnter("bob");
        idle(600);
        // On the answering side the page's own info goes out with iscall 1.
        assertTrue(cloud.sentCmds.contains("0:me|Me||1"));
    }

    @Test
    public void declineAndAnswerAtOnce() {
        // Video on the answering side previews before answering, and btn_endcall declines,
        // finishing without ever entering.
        open(2, true, "{}");
        assertTrue(cloud.previewing);
        v(R.id.btn_endcall).performClick();
        assertTrue(act.isFinishing());
        assertNull(cloud.params);
        page.pause().stop().destroy();
        // fromTo 1: answered without the buttons, with a string room id
        open(2, true, "{fromTo:1,strRoomId:'room-a'}");
        // The room is entered straight from the options, using the string room id.
        assertEquals("room-a", cloud.params.strRoomId);
        assertEquals(View.GONE, v(R.id.answer_toop_view).getVisibility());
    }

    @Test
    public void hangUpAndCancel() {
        open(3, false, "{}");
        v(R.id.cancel_button).performClick();   // nobody joined: no close command
        assertTrue(act.isFinishing());
        // Checks the string form of the whole list, so no entry at all may contain "2:close".
        assertFalse(cloud.sentCmds.toString().contains("2:close"));
        page.pause().stop().destroy();
        open(3, false, "{}");
        join("bob", 1);
        // Once someone has joined, hanging up sends command 2 with "close".
        v(R.id.hangUp_button).performClick();
        assertTrue(cloud.sentCmds.contains("2:close"));
        assertTrue(act.isFinishing());
        page.pause().stop().destroy();
        // the answering side just leaves, and closes when the far end sends "close"
        open(3, true, "{fromTo:1}");
        join("bob", 0);
        // On the answering side, command 2 with "close" from the far end is what finishes the
        // page.
        cloud.remoteCustomCmd("bob", 2, "close".getBytes());
        idle(0);
        assertTrue(act.isFinishing());
    }

    @Test
    public void muteSpeakerAndCamera() {
        open(3, false, "{}");
        // In voice, the left button toggles the mic, and the right one toggles between earpiece
        // and speaker.
        v(R.id.left_icon_btu).performClick();
        assertTrue(cloud.localAudioMuted);
        v(R.id.left_icon_btu).performClick();
        assertFalse(cloud.localAudioMuted);
        v(R.id.right_icon_btu).performClick();
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud.audioRoute);
        v(R.id.right_icon_btu).performClick();
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud.audioRoute);
        page.pause().stop().destroy();
        // isAudioType:true starts on the speaker.
        open(3, false, "{isAudioType:true}");
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud.audioRoute);
        page.pause().stop().destroy();
        // video: the right button switches the camera
        open(2, false, "{}");
        // In video, the right button moves to the back camera and turns encoder mirroring off.
        v(R.id.right_icon_btu).performClick();
        assertFalse(cloud.getDeviceManager().front);
        assertFalse(cloud.encoderMirror);
    }

    @Test
    public void ownVideoOffAndSwapViews() {
        open(2, false, "{}");
        TXCloudVideoView max = v(R.id.max_video_win), min = v(R.id.min_video_win);
        // Child 2 of the big view's parent is the cover shown while own video is off.
        View cover = ((ViewGroup) max.getParent()).getChildAt(2);
        v(R.id.put_video_off).performClick();
        assertTrue(cloud.localVideoMuted);
        assertEquals(View.VISIBLE, cover.getVisibility());
        v(R.id.put_video_off).performClick();
        assertFalse(cloud.localVideoMuted);
        assertEquals(View.GONE, cover.getVisibility());
        join("bob", 1);
        max.performClick();   // own video is the small one now: swap
        assertEquals("max", max.getTag(R.id.tag_max_view_one));
        assertEquals("min", min.getTag(R.id.tag_max_view_one));
        max.performClick();   // a tap on the big one does nothing
        assertEquals("max", max.getTag(R.id.tag_max_view_one));
        // the far end's camera off shows the small view's cover
        cloud.remoteVideo("bob", false);
        idle(0);
        assertEquals(View.VISIBLE, ((ViewGroup) min.getParent()).getChildAt(2).getVisibility());
    }

    @Test
    public void speakingLevels() {
        open(3, false, "{}");
        join("bob", 1);
        join("carol", 1);
        join("dave", 1);
        ListView list = v(R.id.userList);
        // Row 1 of the list: child 0 is the box and child 2 of that is the level view, the same
        // shape level() relies on.
        SoundLevelView s = (SoundLevelView) ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getChildAt(2);
        // 73 shows as level 7.
        cloud.remoteVolume(s.getUserId(), 73);
        idle(0);
        assertEquals(7, s.vol);
        // Remote audio off hides the level but keeps its space.
        cloud.remoteAudio(s.getUserId(), false);
        idle(0);
        assertEquals(View.INVISIBLE, s.getVisibility());
        // more rows than the screen holds: the rows on screen still get their levels
        for (int i = 0; i < 30; i++) join("u" + i, 1);
        // The ListView attaches fewer rows than it has users.
        assertTrue(list.getChildCount() < list.getCount());
        SoundLevelView first = (SoundLevelView) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(2);
        // 42 shows as level 4, even though the rows on screen have been rebound since.
        cloud.remoteVolume(first.getUserId(), 42);
        cloud.remoteAudio(first.getUserId(), true);
        idle(0);
        assertEquals(4, first.vol);
    }

    @Test
    public void clockSyncedByCommandOne() throws Exception {
        open(3, true, "{fromTo:1}");
        join("bob", 0);
        // 125 seconds reads 02:05, and the "02:0" prefix allows for a few more seconds of ticking.
        cloud.remoteCustomCmd("bob", 1, "125".getBytes());
        waitFor(() -> text(R.id.max_user_avatar_view, 2).startsWith("02:0"));
        cloud.remoteCustomCmd("bob", 1, "3".getBytes());    // older value: ignored
        idle(0);
        // The clock must not go back to the 3 seconds in the older command.
        assertFalse(text(R.id.max_user_avatar_view, 2).startsWith("00:0"));
        page.pause().stop().destroy();
        // the calling side sends its clock; with endTime it counts down and closes at 0
        open(3, false, "{endTime:1}");
        // With endTime 1 the count reaches zero at once, so the page closes, and it has sent its
        // clock as "1:0".
        join("bob", 1);
        waitFor(act::isFinishing);
        assertTrue(cloud.sentCmds.contains("1:0"));
        page.pause().stop().destroy();
        // the answering side of a countdown gets the elapsed seconds and counts down what is left
        open(3, true, "{fromTo:1,endTime:600}");
        join("bob", 0);
        // 600 - 10 = 590 seconds left reads 09:50, hence the "09:" prefix.
        cloud.remoteCustomCmd("bob", 1, "10".getBytes());
        waitFor(() -> text(R.id.max_user_avatar_view, 2).startsWith("09:"));
    }

    /** The page's clock ticks on a java.util.Timer thread, in real time. */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 80 times 50 ms, four seconds in all, idling between tries so UI updates
        // posted from the timer land; the final assert fails the test if the check never came
        // true.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pageClosesWhenRoomEmpties() {
        // Unlike the voice case where dave stayed, the only far-end user leaving closes the page.
        open(2, false, "{}");
        join("bob", 1);
        cloud.remoteUserLeave("bob");
        idle(0);
        assertTrue(act.isFinishing());
    }

    @Test
    public void floatingWindowWhenPageLeft() {
        ShadowSettings.setCanDrawOverlays(true);
        open(2, false, "{}");
        join("bob", 1);
        // Leaving the page shows bob's video in the service's float window, as its first child.
        page.pause();
        idle(0);
        ViewGroup win = (ViewGroup) service.floatView;
        assertNotNull(win);
        assertSame(win.getChildAt(0), cloud.remoteViews.get("bob"));
        // Coming back removes the window and puts bob's video back in min_video_win.
        page.resume();
        idle(0);
        assertNull(service.floatView);
        assertSame(v(R.id.min_video_win), cloud.remoteViews.get("bob"));
        // voice, nobody yet: the avatar and the spinner; without the overlay permission nothing is shown
        page.pause().stop().destroy();
        open(3, false, "{}");
        page.pause();
        ViewGroup w = (ViewGroup) service.floatView;
        // Voice with nobody answering: child 1 shows the username and child 3 is visible.
        assertEquals("Bob", ((TextView) w.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, w.getChildAt(3).getVisibility());
        page.resume();
        // With overlays no longer allowed, pausing shows no window.
        ShadowSettings.setCanDrawOverlays(false);
        page.pause();
        assertNull(service.floatView);
        page.stop().destroy();
        // the user id given under the lowercase key
        open(2, false, "{userid:'me',userId:null}");
        page.pause();
        // Only the lowercase userid carries the id here, and the local view is expected to take
        // it.
        assertEquals("me", ((TXCloudVideoView) v(R.id.max_video_win)).getUserId());
    }

    @Test
    public void floatingWindowClock() {
        ShadowSettings.setCanDrawOverlays(true);
        // floatShow is called on the service directly, with no page, and the window's clock is its
        // child 2.
        service.floatShow("", "Bob", 3, "", 1, 10, 0);
        TextView clock = (TextView) ((ViewGroup) service.floatView).getChildAt(2);
        // Counting up from 10 seconds, 2.1 s of looper time gives 00:12.
        service.hideLoading("", 10, 0, "Bob");
        assertEquals("00:10", clock.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:12", clock.getText().toString());
        service.hideLoading("", 1, 5, "Bob");   // counting down, stops at 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The countdown ends at 00:00 and does not go negative.
        assertEquals("00:00", clock.getText().toString());
        // showLoading hides the clock.
        service.showLoading();
        assertEquals(View.GONE, clock.getVisibility());
        // floatDismiss removes the window and clears floatView.
        service.floatDismiss();
        assertNull(service.floatView);
    }
}
