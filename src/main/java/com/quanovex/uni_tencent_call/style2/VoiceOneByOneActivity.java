/*
 * Runs a TRTC call screen: a voice call when callType is 3 and a video call when it is 2. onCreate
 * copies every intent extra into userdata and binds VideoOrVoiceCallService. When the binding
 * delivers the shared TRTCCloud, initTrtcCloud installs the room listener and builds the voice or
 * video screen; the room is entered at once when isCall is false, or later through agree. Remote
 * users are tracked in userjoinMap and exchange custom command messages: 0 carries a user's id,
 * name and avatar, 1 the call clock, and 2 a request to close. Each join or leave redraws the
 * screen through updateUI and updateUserList, a Timer ticking through handler drives setTime, and
 * the service's floating window takes over the display while the screen is paused.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.blurry.Blurry;

/**
 * Every button and both video windows use this class as their click listener, so onClick
 * dispatches on the view id.
 */
public class VoiceOneByOneActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the sdkAppId extra and passed into the enter-room parameters; fastjson's
     * getIntValue yields 0 when the extra is absent.
     */
    private int sdkappid;
    private String userSig;
    /**
     * 3 selects the voice layout and the audio-call scene, and 2 the video layout and the
     * video-call scene; any other value builds neither screen.
     */
    private int callType;
    /**
     * Holds every launch extra under its own key. All later settings are read back from it,
     * including names, avatars, button texts, endTime and rotations.
     */
    private JSONObject userdata = new JSONObject();
    private String mUserId;
    private LinearLayout max_user_avatar_view;
    private LinearLayout left_user_avatar_view;
    private RelativeLayout videoView_relativeLayout;
    private TXCloudVideoView min_txCloudVideoView;
    private TXCloudVideoView txCloudVideoView;
    private GridView video_gridviewList;
    private LinearLayout answer_toop_view;
    /**
     * Kept as text; VoiceCall and VideoCall parse it as an integer room number only when no
     * strRoomId extra is given.
     */
    private String roomId;
    private TRTCCloud trtcCloud;
    private TRTCCloudListener trtcCloudListener;
    /**
     * Non-null while the call clock runs. startTime checks it so repeated starts never create a
     * second ticking timer, and stopTime clears it.
     */
    private Timer timer = null;
    private TimerTask task = null;

    /**
     * Holds one entry per remote user in the room, keyed "u" plus the TRTC user id, so its size is
     * the remote head count. The value stays empty from the enter event until that user's info
     * message arrives, and then holds a JSON string with userid, name, avatar and iscall. The list
     * builders skip empty values.
     */
    private Map<String, String> userjoinMap = new HashMap<>();
    private UserViewAdapt userViewAdapt;
    /**
     * Voice-mode rows stored as JSON strings. updateUserList rebuilds them from userjoinMap, and
     * the volume callback adds a vol field to each.
     */
    JSONArray userInfoList = new JSONArray();
    private String myName;
    private String myAvatar;
    private LinearLayout calling_bottom_view;
    private RoundedImageView user_avatar_answering;
    private RelativeLayout answering_toop_view;

    private TextView line_num_text;
    private ImageView right_icon_btu;
    private ImageView left_icon_btu;
    private TextView left_tip_text;
    private TextView rigth_tip_text;
    /**
     * Seconds shown on the clock. It counts up from 0 when the endTime extra is 0. Otherwise it
     * starts at endTime and counts down, and setTime finishes the activity once it reaches 0.
     */
    private int startTimeNum = 0;
    /**
     * When true, this side first sees the answer screen and enters the room only through agree.
     * When false, it enters the room at once, broadcasts the clock and can tell the others to
     * close.
     */
    private boolean isCall;
    private LinearLayout cancel_view;
    ///视频
    JSONArray userVideoInfoList = new JSONArray();
    private ImageView put_video_off;
    private ImageButton floatBtu;
    private ImageButton cancel_button;

    /**
     * Tracks which camera is live. The tile-swap code and onResume pass it back to
     * startLocalPreview so that a restarted preview keeps the same camera.
     */
    private boolean isFrontCamera=true;
    private UserVideoViewAdapt userVideoViewAdapt;
    private boolean isMuteLocalVideo = false;//是否禁用视频
    private ImageButton hangUp_button;
    /**
     * The remote user shown in the small video window and in the floating view. updateUserList
     * sets it, and onResume uses it to reattach that user's stream.
     */
    private String minUserId="";
    private String minUserName="";
    private String minAvatar="";
    private ImageButton btn_endcall;
    /**
     * Set when the service binding arrives; the floating-view helpers check it for null so they
     * can run before that.
     */
    private VideoOrVoiceCallService callService;
    private PermissionStatus permissionStatus;
    private ListView userList;
    /**
     * The remote count saved in onPause. onResume compares it with the current count to decide
     * which views need their streams restarted.
     */
    private int minUserCount;
    private ImageButton startcall;
    //模糊头像
    private ImageView user_avatar_blur;
    private RoundedImageView user_avatar_max_image;
    private ImageView video_bg_image;
    /**
     * Holds the pending delayed user-info send, so that a newer join can cancel it.
     */
    Handler handlerDelayed;

    private AVLoadingIndicatorView loadingIndicatorView;

    ///服务连接
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VideoOrVoiceCallService.CallServiceBind callServiceBind = (VideoOrVoiceCallService.CallServiceBind) service;
            callService = callServiceBind.getService();
            trtcCloud = callServiceBind.getTrtcCloud();
            initTrtcCloud();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Built with the looper of the thread that creates the activity, which is the main thread.
     * Ticks that the Timer thread posts as message 0 therefore run setTime where the views can be
     * touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                setTime();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_one_by_one);
        // Lets the layout draw under the status bar and hides the navigation bar. Together with
        // the transparent status bar colour, this makes the call screen fill the display.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        ///1可视化主界面
        min_txCloudVideoView = (TXCloudVideoView) findViewById(R.id.min_video_win);
        min_txCloudVideoView.setOnClickListener(this);
        // tag_max_view_one marks which of the two video windows is full size ("max") and which is
        // the small overlay ("min"). switchSizeScreen swaps these tags, and onClick reads them.
        min_txCloudVideoView.setTag(R.id.tag_max_view_one, "min");
        txCloudVideoView = (TXCloudVideoView) findViewById(R.id.max_video_win);
        txCloudVideoView.setOnClickListener(this);
        txCloudVideoView.setTag(R.id.tag_max_view_one, "max");

        put_video_off = findViewById(R.id.put_video_off);
        put_video_off.setOnClickListener(this);
        floatBtu = (ImageButton) findViewById(R.id.floatBtu);
        floatBtu.setOnClickListener(this);

        userList = findViewById(R.id.userList);

        video_bg_image = (ImageView) findViewById(R.id.video_bg_image);

        user_avatar_blur = findViewById(R.id.user_avatar_blur);

        /////================参数
        Bundle bundle = this.getIntent().getExtras();
        //获取bundle中的所有key的集合
        Set<String> keySet = bundle.keySet();
        //遍历keyset，根据key获取value
        for (Object obj : keySet) {
            // Extras keep their original key names, which is why the camel-case and lower-case
            // spellings are both checked below.
            String key = obj.toString();
            Object value = bundle.get(key);
            userdata.put(key, value);
        }
        permissionStatus = new PermissionStatus();
        sdkappid = userdata.getIntValue("sdkAppId");
        callType = userdata.getIntValue("callType");

        max_user_avatar_view = findViewById(R.id.max_user_avatar_view);
        left_user_avatar_view = findViewById(R.id.left_user_avatar_view);
        videoView_relativeLayout = findViewById(R.id.videoView_relativeLayout);
        hangUp_button = findViewById(R.id.hangUp_button);
        hangUp_button.setOnClickListener(this);
        btn_endcall = findViewById(R.id.btn_endcall);
        btn_endcall.setOnClickListener(this);
        startcall = findViewById(R.id.startcall);
        startcall.setOnClickListener(this);
        cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);
        left_icon_btu = findViewById(R.id.left_icon_btu);
        left_icon_btu.setOnClickListener(this);
        // The tag doubles as state. For the left button, 0 means the microphone is on and 1 that
        // it is muted. For the right button, 0 means the earpiece route and 1 the speaker. onClick
        // and switchAudioDevice flip these values.
        left_icon_btu.setTag(0);
        right_icon_btu = findViewById(R.id.right_icon_btu);
        right_icon_btu.setOnClickListener(this);
        right_icon_btu.setTag(0);

        line_num_text = findViewById(R.id.line_num_text);
        answering_toop_view = findViewById(R.id.answering_toop_view);
        answer_toop_view = findViewById(R.id.answer_toop_view);
        user_avatar_answering = findViewById(R.id.user_avatar_answering);
        calling_bottom_view = findViewById(R.id.calling_bottom_view);
        user_avatar_max_image = findViewById(R.id.user_avatar_max_image);
        cancel_view = findViewById(R.id.cancel_view);
        left_tip_text = findViewById(R.id.left_tip_text);
        rigth_tip_text = findViewById(R.id.rigth_tip_text);
        video_gridviewList = findViewById(R.id.video_gridviewList);

        // The user id, signature and room id each accept either a camel-case or an all-lower-case
        // extra name; the camel-case one wins when both exist.
        if (userdata.getString("userId") == null) {
            mUserId = userdata.getString("userid");
        } else {
            mUserId = userdata.getString("userId");
        }
        if (userdata.getString("userSig") == null) {
            userSig = userdata.getString("usersig");
        } else {
            userSig = userdata.getString("userSig");
        }
        if (userdata.getString("roomId") == null) {
            roomId = userdata.getString("roomid");
        } else {
            roomId = userdata.getString("roomId");
        }
        myName = userdata.getString("myname");
        myAvatar = userdata.getString("myavatar");
        isCall = userdata.getBooleanValue("isCall");
        // A nonzero endTime turns the clock into a countdown that starts at that many seconds.
        startTimeNum = userdata.getIntValue("endTime");
        // The voice list starts empty; updateUserList fills it once user info messages arrive.
        userViewAdapt = new UserViewAdapt(this, new JSONArray());
        userList.setAdapter(userViewAdapt);
        ///====视频
            userVideoViewAdapt = new UserVideoViewAdapt(this, userVideoInfoList);
            video_gridviewList.setAdapter(userVideoViewAdapt);
            // The big window starts out showing the local user. tag_max_view_two holds the name
            // label of whoever occupies it, so that a tile swap can hand the label over.
            txCloudVideoView.setUserId(mUserId);
            txCloudVideoView.setTag(R.id.tag_max_view_two, "您自已");

        // All setup that needs TRTC waits for this binding, after which onServiceConnected calls
        // initTrtcCloud.
        bindService(new Intent(this, VideoOrVoiceCallService.class), connection,
                BIND_AUTO_CREATE);

        userdata.getBooleanValue("enableVibrator");
        userdata.getBooleanValue("enableAudio");

    }

    /**
     * Installs the room listener on the service's TRTCCloud and builds the voice or video screen.
     * It answers at once when fromTo is 1 and wires the tile taps in the video grid. It runs once
     * for each service connection.
     */
    private void initTrtcCloud() {
        // 设置房间事件监听
        trtcCloudListener = new TRTCCloudListener() {
            @Override
            public void onEnterRoom(long result) {
                // 进房成功或失败，result > 0 时为进房耗时（ms），result < 0 时为进房错误码
                if (result > 0) {
                    Log.e("TRTCCloud010", "进入房间成功===result=====" + result);
                    //进入房间后再开启localaudio采集
                    trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);

                }
            }

            @Override
            public void onExitRoom(int reason) {
                //0: 主动调用 exitRoom 退房； 1: 被服务器踢出当前房间； 2: 当前房间整个被解散。
                Log.e("TRTCCloud010", "退出房间成功===result=====" + reason);

            }

            @Override
            public void onRemoteUserEnterRoom(String userId) {
                super.onRemoteUserEnterRoom(userId);
                Log.e("TRTCCloud010", "有用户进来===userId=====" + userId);
                /////
                if (!userjoinMap.containsKey("u" + userId)) {
                    userjoinMap.put("u" + userId, "");
                    String userInfo = mUserId + "|" + myName + "|" + myAvatar + "|" + 0;
                    if (isCall) {
                        userInfo = mUserId + "|" + myName + "|" + myAvatar + "|" + 1;
                    }
                    byte[] sendBytes = userInfo.getBytes();  //将内容转成字节数组
                    sendUserInfo(sendBytes);
                }
                // The side with isCall false starts the clock whenever anyone joins; startTime
                // ignores the call if the clock is already running.
                if (!isCall) {
                    startTime();
                }
                // In a video call with exactly one remote user, that user's stream goes to the
                // small window and switchSizeScreen swaps the two window sizes. With the starting
                // tags, this makes the remote full size and leaves the local preview as the
                // overlay.
                if (callType == 2 && userjoinMap.size() == 1) {
                    min_txCloudVideoView.setVisibility(View.VISIBLE);
                    min_txCloudVideoView.setUserId(userId);
                    trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
                    switchSizeScreen();
                    toAnswer();
                } else if (userjoinMap.size() > 1) {
                    if (!TextUtils.isEmpty(min_txCloudVideoView.getUserId())) {
                        trtcCloud.stopRemoteView(min_txCloudVideoView.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                        if (min_txCloudVideoView.getTag(R.id.tag_max_view_one).equals("max")) {
                            switchSizeScreen();
                            min_txCloudVideoView.setUserId("");
                            min_txCloudVideoView.setVisibility(View.GONE);
                        }
                    }
                }
                // Any join cancels the vibration and calls stop on permissionStatus, the same pair
                // used when answering and in onDestroy.
                permissionStatus.cancelVibrator();
                permissionStatus.stop();
                updateUI();
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                super.onRemoteUserLeaveRoom(userId, reason);
                Log.e("TRTCCloud010", "有用户离开===userId=====" + userId);
                // Keys carry the "u" prefix, so removal has to add it too.
                if (userjoinMap.containsKey("u" + userId)) {
                    userjoinMap.remove("u" + userId);

                }
                // When a video call is back to one remote, the only remaining key, minus its "u"
                // prefix via substring(1), has its stream restarted in the small window. That
                // window is made full size if it is currently the overlay. A size of 1 guarantees
                // the key exists, so the empty fallback is never sliced.
                if (callType == 2 && userjoinMap.size() == 1) {
                    String uid = userjoinMap.keySet().iterator().hasNext() ?
                            userjoinMap.keySet().iterator().next() : "";
                    Log.e("TRTCCloud010", "有用户离开===恢复到1人时=====" + uid.substring(1));
                    min_txCloudVideoView.setVisibility(View.VISIBLE);
                    min_txCloudVideoView.setUserId(uid.substring(1));
                    trtcCloud.stopRemoteView(uid.substring(1), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    trtcCloud.startRemoteView(uid.substring(1), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
                    if (min_txCloudVideoView.getTag(R.id.tag_max_view_one).equals("min")) {
                        switchSizeScreen();
                    }
                }
                // updateUserList finishes the activity when nobody remains.
                updateUI();
                updateUserList();

            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
                super.onRecvCustomCmdMsg(userId, cmdID, seq, message);
                //0为收到的是用户信息
                String msg = new String(message);
                // A command 0 payload reads "id|name|avatar|flag". It is ignored when the first
                // "|" is missing or at position 0, or when there are fewer than four fields. For
                // example, "7|Ann|a.png|1" stores
                // {"userid":"7","name":"Ann","avatar":"a.png","iscall":"1"} under "u7". This
                // replaces the empty placeholder, or adds a user whose enter event has not been
                // seen.
                if (cmdID == 0) {
                    if (msg.indexOf("|") > 0) {
                        String[] fields = msg.split("\\|");
                        if (fields.length < 4) {
                            return;
                        }
                        JSONObject u = new JSONObject();
                        u.put("userid", fields[0]);
                        u.put("name", fields[1]);
                        u.put("avatar", fields[2]);
                        u.put("iscall", fields[3]);
                        userjoinMap.put("u" + fields[0], u.toJSONString());
                        updateUserList();
                    }
                } else if (cmdID == 1) {
                    //1为计时器
                    int endTime;
                    // A payload that is not an integer is dropped without touching the clock.
                    try {
                        endTime = Integer.parseInt(msg.trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Only a timer value at or above the current one is adopted, so late or
                    // repeated messages never move the clock back. With a countdown the value is
                    // the elapsed seconds, so the remaining ones at or below the current count
                    // are adopted. startTime does nothing if the timer already runs.
                    int countdown = userdata.getIntValue("endTime");
                    // Example with endTime 600 and a local count of 575: a message of "30" gives
                    // 570 remaining, which is adopted, and the clock is started if it was stopped.
                    // A late "20" would give 580 and is ignored. Without a countdown, "42" is
                    // adopted only when the local count is 42 or less.
                    if (countdown > 0 ? countdown - endTime <= startTimeNum : endTime >= startTimeNum) {
                        startTimeNum = countdown > 0 ? countdown - endTime : endTime;
                        startTime();
                    }
                } else if (cmdID == 2) {
                    // Command 2 is the close request sent by hang-up or cancel on the other side.
                    // Receiving it ends this screen, and onDestroy then leaves the room.
                    finish();
                }
            }

            @Override
            public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
                super.onUserVoiceVolume(userVolumes, totalVolume);
                if (userVolumes.size() > 0) {

                    // Volume updates touch the voice list only while it is visible, which
                    // updateUserList arranges when two or more remote users are present.
                    if (callType == 3 && userList.getVisibility() == View.VISIBLE) {
                        for (int i = 0; i < userVolumes.size(); i++) {
                            TRTCCloudDef.TRTCVolumeInfo v = userVolumes.get(i);
                            int vv = v.volume;
                            String uid = v.userId;
                            // Each stored row is parsed, given the latest vol and written back as
                            // a string, because the list holds strings rather than objects.
                            for (int iii = 0; iii < userInfoList.size(); iii++) {
                                JSONObject u = JSONObject.parseObject(userInfoList.getString(iii));
                                if (u.getString("userid").equals(uid)) {
                                    u.put("vol", vv);
                                    userInfoList.set(iii, u.toJSONString());
                                }
                            }
                        }
                        // Only the rows on screen are read. Each row must be a LinearLayout whose
                        // child 0 is a LinearLayout holding the SoundLevelView at index 2.
                        for (int i = 0; i < userList.getChildCount(); i++) {
                            LinearLayout userView = (LinearLayout) userList.getChildAt(i);
                            LinearLayout leftView = (LinearLayout) userView.getChildAt(0);
                            if (leftView.getChildAt(2) instanceof SoundLevelView) {
                                SoundLevelView soundLevelView = (SoundLevelView) leftView.getChildAt(2);
                                for (int ii = 0; ii < userInfoList.size(); ii++) {
                                    JSONObject u = JSONObject.parseObject(userInfoList.getString(ii));
                                    String uid = u.getString("userid");
                                    if (soundLevelView.getUserId().equals(uid)) {
                                        int vv = u.getIntValue("vol");
                                        // The volume is divided by 10, so a volume of 75 becomes
                                        // meter level 7.
                                        soundLevelView.setVol(vv / 10);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (callType == 2 && video_gridviewList.getVisibility() == View.VISIBLE) {
                        for (int i = 0; i < userVolumes.size(); i++) {
                            TRTCCloudDef.TRTCVolumeInfo v = userVolumes.get(i);
                            int vv = v.volume;
                            String uid = v.userId;
                            for (int iii = 0; iii < userVideoInfoList.size(); iii++) {
                                JSONObject u = JSONObject.parseObject(userVideoInfoList.getString(iii));
                                if (u.getString("userid").equals(uid)) {
                                    u.put("vol", vv);
                                    userVideoInfoList.set(iii, u.toJSONString());
                                }
                            }
                        }
                        // getCount can exceed the number of tile views on screen. getChildAt then
                        // returns null, which fails the instanceof check and is skipped.
                        for (int i = 0; i < video_gridviewList.getCount(); i++) {
                            if (video_gridviewList.getChildAt(i) instanceof RelativeLayout) {
                                RelativeLayout userView = (RelativeLayout) video_gridviewList.getChildAt(i);
                                int count = userView.getChildCount();
                                if (count > 2) {
                                    if (userView.getChildAt(2) instanceof LinearLayout) {
                                        LinearLayout leftView = (LinearLayout) userView.getChildAt(2);
                                        SoundLevelView soundLevelView = (SoundLevelView) leftView.getChildAt(1);
                                        String meterUserId = soundLevelView.getUserId();
                                        for (int ii = 0; ii < userVideoInfoList.size(); ii++) {
                                            JSONObject u = JSONObject.parseObject(userVideoInfoList.getString(ii));
                                            String uid = u.getString("userid");
                                            if (uid.equals(meterUserId)) {
                                                int vv = u.getIntValue("vol");
                                                soundLevelView.setVol(vv / 10);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }


                    }
                }
            }


            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                super.onUserVideoAvailable(userId, available);
                ///最小的
                if (userjoinMap.size() == 1 && min_txCloudVideoView.getUserId().equals(userId)) {
                    RelativeLayout g = (RelativeLayout) min_txCloudVideoView.getParent();
                    if (available) {
                        g.getChildAt(2).setVisibility(View.GONE);
                    } else {
                        g.getChildAt(2).setVisibility(View.VISIBLE);
                    }
                }
                // In the grid, the tile whose meter belongs to this user has its child 1 hidden
                // when video is available and shown when it is not.
                for (int i = 0; i < video_gridviewList.getCount(); i++) {
                    if (video_gridviewList.getChildAt(i) instanceof RelativeLayout) {
                        RelativeLayout g = (RelativeLayout) video_gridviewList.getChildAt(i);
                        if (g.getChildAt(2) instanceof LinearLayout) {
                            LinearLayout leftView = (LinearLayout) g.getChildAt(2);
                            SoundLevelView soundLevelView = (SoundLevelView) leftView.getChildAt(1);
                            String meterUserId = soundLevelView.getUserId();
                            for (int ii = 0; ii < userVideoInfoList.size(); ii++) {
                                if (userId.equals(meterUserId)) {
                                    if (available) {
                                        g.getChildAt(1).setVisibility(View.GONE);
                                    } else {
                                        g.getChildAt(1).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }


            @Override
            public void onUserAudioAvailable(String userId, boolean available) {
                super.onUserAudioAvailable(userId, available);
                // INVISIBLE rather than GONE keeps the meter's space, so a row does not shift when
                // a user's audio comes and goes.
                if (callType == 3 && userList.getVisibility() == View.VISIBLE) {

                    for (int i = 0; i < userList.getChildCount(); i++) {
                        LinearLayout userView = (LinearLayout) userList.getChildAt(i);
                        LinearLayout leftView = (LinearLayout) userView.getChildAt(0);
                        if (leftView.getChildAt(2) instanceof SoundLevelView) {
                            SoundLevelView soundLevelView = (SoundLevelView) leftView.getChildAt(2);
                            if (userId.equals(soundLevelView.getUserId())) {
                                if (available) {
                                    soundLevelView.setVisibility(View.VISIBLE);
                                } else {
                                    soundLevelView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                }  else if (callType == 2 && video_gridviewList.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < video_gridviewList.getCount(); i++) {
                        if (video_gridviewList.getChildAt(i) instanceof RelativeLayout) {
                            RelativeLayout g = (RelativeLayout) video_gridviewList.getChildAt(i);
                            if (g.getChildAt(2) instanceof LinearLayout) {
                                LinearLayout leftView = (LinearLayout) g.getChildAt(2);
                                SoundLevelView soundLevelView = (SoundLevelView) leftView.getChildAt(1);
                                if (userId.equals(soundLevelView.getUserId())) {
                                    if (available) {
                                        soundLevelView.setVisibility(View.VISIBLE);
                                    } else {
                                        soundLevelView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        };

        // The listener is set before the UI setup below, because that setup can enter the room,
        // and the entry and join events must reach this listener.
        trtcCloud.setListener(trtcCloudListener);
        userVideoViewAdapt.setTrtcCloud(trtcCloud);
        if (callType == 3) {
            initVoiceUI();
        } else if (callType == 2) {
            initVideoUI();
        }
        // A fromTo of 1 answers at once without waiting for the answer button.
        if (userdata.getIntValue("fromTo") == 1) {
            agree();
        }

        // Tapping a grid tile swaps its user with the big window's user. If the big window shows
        // the local preview, the preview moves to the tile and the tile's remote stream moves to
        // the big window. If the tile holds the local user, the reverse happens. With two remotes,
        // both streams are restarted crosswise. Afterwards the ids, the meter owner and the name
        // labels are exchanged, so later swaps and volume updates follow the new placement.
        userVideoViewAdapt.addOnViewItemClick(new UserVideoViewAdapt.OnViewItemClick() {
            @Override
            public void onClick(View view) {
                RelativeLayout userView = (RelativeLayout) view;
                TXCloudVideoView txCloudVideoView1 = (TXCloudVideoView) userView.getChildAt(0);
                LinearLayout leftView = (LinearLayout) userView.getChildAt(2);
                SoundLevelView soundLevelView = (SoundLevelView) leftView.getChildAt(1);
                TextView t=(TextView)leftView.getChildAt(0);
                String uid = txCloudVideoView1.getUserId();
                String muid = txCloudVideoView.getUserId();
                String muserName=txCloudVideoView.getTag(R.id.tag_max_view_two).toString();
                // Example: the big window shows local user A and the tapped tile shows B.
                // Afterwards the big window plays B under B's name, and the tile previews A with
                // A's name and A's meter. Each stream is stopped before it is started in its new
                // view.
                if (txCloudVideoView.getUserId().equals(mUserId)) {
                    trtcCloud.stopLocalPreview();
                    trtcCloud.startLocalPreview(isFrontCamera, txCloudVideoView1);
                    trtcCloud.stopRemoteView(txCloudVideoView1.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    trtcCloud.startRemoteView(txCloudVideoView1.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
                } else if (uid.equals(mUserId)) {
                    trtcCloud.stopLocalPreview();
                    trtcCloud.startLocalPreview(isFrontCamera, txCloudVideoView);
                    trtcCloud.stopRemoteView(muid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                    trtcCloud.startRemoteView(muid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView1);
                } else {
                    if (!uid.equals(mUserId) && !muid.equals(mUserId)) {
                        trtcCloud.stopRemoteView(uid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                        trtcCloud.startRemoteView(uid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);

                        trtcCloud.stopRemoteView(muid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                        trtcCloud.startRemoteView(muid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView1);
                    }
                }
                txCloudVideoView.setUserId(uid);
                txCloudVideoView.setTag(R.id.tag_max_view_two, t.getText());
                txCloudVideoView1.setUserId(muid);
                soundLevelView.setUserId(muid);
                t.setText(muserName);
            }
        });
    }

    /**
     * On the answering side (isCall true), this only previews the camera and shows the answer
     * screen. The other side also shows the callee's avatar, name and wait text, and enters the
     * room right away through VideoCall.
     */
    private void initVideoUI() {
        if (isCall) {
            txCloudVideoView.setVisibility(View.VISIBLE);
            int videoEncoderRotation = userdata.getIntValue("setVideoRotation");
            // A setVideoRotation of 90, 180 or 270 rotates the local preview; any other value,
            // including a missing one, gives 0.
            switch (videoEncoderRotation) {
                case 90:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
                    break;
                case 180:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
                    break;
                case 270:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
                    break;
                default:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
                    break;
            }
            txCloudVideoView.setVisibility(View.VISIBLE);
            trtcCloud.startLocalPreview(true, txCloudVideoView);
            toAnswer();
        } else {
            Glide.with(this).
                    load(userdata.getString("avatar"))
                    .error(R.drawable.avater)
                    .into(user_avatar_max_image);
            max_user_avatar_view.setVisibility(View.VISIBLE);
            cancel_view.setVisibility(View.VISIBLE);
            // In max_user_avatar_view, child 1 holds the name, child 2 the clock written by
            // setTime and child 5 a status line; updateUI toggles children 3 and 4. The instanceof
            // checks skip any child that is not a text view.
            View t = max_user_avatar_view.getChildAt(1);
            if (t instanceof TextView) {
                ((TextView) t).setText(userdata.getString("username"));
            }
            View maxtime = max_user_avatar_view.getChildAt(2);
            if (maxtime instanceof TextView) {
                ((TextView) maxtime).setVisibility(View.GONE);
            }
            View state = max_user_avatar_view.getChildAt(5);
            if (state instanceof TextView) {
                TextView stateTextview = ((TextView) state);
                stateTextview.setVisibility(View.VISIBLE);
                stateTextview.setText(userdata.getString("wait"));
            }
            /////视频主播---设置角度
            int videoEncoderRotation = userdata.getIntValue("setVideoRotation");
            switch (videoEncoderRotation) {
                case 90:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
                    break;
                case 180:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
                    break;
                case 270:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
                    break;
                default:
                    trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
                    break;
            }
            txCloudVideoView.setVisibility(View.VISIBLE);
            trtcCloud.startLocalPreview(true, txCloudVideoView);
            VideoCall();
        }
    }

    /**
     * The voice counterpart of initVideoUI. The answering side shows the answer screen. The other
     * side shows the callee over a blurred background and enters the room through VoiceCall.
     */
    private void initVoiceUI() {
        if (isCall) {
            toAnswer();

        } else {
            setBlurryBg(userdata.getString("avatar"), user_avatar_max_image);
            max_user_avatar_view.setVisibility(View.VISIBLE);
            cancel_view.setVisibility(View.VISIBLE);
            View t = max_user_avatar_view.getChildAt(1);
            if (t instanceof TextView) {
                ((TextView) t).setText(userdata.getString("username"));
            }
            View maxtime = max_user_avatar_view.getChildAt(2);
            if (maxtime instanceof TextView) {
                ((TextView) maxtime).setVisibility(View.GONE);
            }
            View state = max_user_avatar_view.getChildAt(5);
            if (state instanceof TextView) {
                TextView stateTextview = ((TextView) state);
                stateTextview.setVisibility(View.VISIBLE);
                stateTextview.setText(userdata.getString("wait"));
            }
            ///// 语音主播
            VoiceCall();
        }
    }

    /**
     * Fills the answer screen with the remote's name, the wait text and the prompt, and labels the
     * two answer buttons from the btuText extra, a JSON string. The avatar and its blurred
     * background are loaded last.
     */
    private void toAnswer() {
        answering_toop_view.setVisibility(View.VISIBLE);
        answer_toop_view.setVisibility(View.VISIBLE);
        LinearLayout t1 = (LinearLayout) answering_toop_view.getChildAt(2);
        TextView t1_textview = (TextView) t1.getChildAt(0);
        t1_textview.setText(userdata.getString("username"));
        TextView left_user_name = (TextView) left_user_avatar_view.getChildAt(1);
        left_user_name.setText(userdata.getString("username"));
        TextView left_tips = (TextView) left_user_avatar_view.getChildAt(4);
        left_tips.setText(userdata.getString("prompt"));

        TextView waitTextview = (TextView) t1.getChildAt(1);
        waitTextview.setText(userdata.getString("wait"));

        View maxName = max_user_avatar_view.getChildAt(1);
        if (maxName instanceof TextView) {
            ((TextView) maxName).setText(userdata.getString("username"));
        }
        View maxtime = max_user_avatar_view.getChildAt(2);
        if (maxtime instanceof TextView) {
            ((TextView) maxtime).setVisibility(View.GONE);
        }

        // When the btuText extra is missing, parsing gives null and the button labels stay as
        // defined in the layout.
        JSONObject btuText = JSONObject.parseObject(userdata.getString("btuText"));
        if (btuText != null) {
            LinearLayout btuView = (LinearLayout) answer_toop_view.getChildAt(0);
            /////工具条
            LinearLayout leftBtuView = (LinearLayout) btuView.getChildAt(0);
            LinearLayout rightBtuView = (LinearLayout) btuView.getChildAt(1);
            //////TEXT
            TextView leftBtuViewText = (TextView) leftBtuView.getChildAt(1);
            TextView rightBtuViewText = (TextView) rightBtuView.getChildAt(1);
            String leftText = btuText.getString("leftButtonText");
            String rightText = btuText.getString("rightButtonText");
            // Only the text before the first "|" becomes the button label, so "Mute|Tap to mute"
            // shows "Mute"; setBottomTip uses the part after it. Text without a "|", or starting
            // with one, leaves the label unchanged.
            if (!TextUtils.isEmpty(leftText)) {
                if (leftText.indexOf("|") > 0) {
                    leftText = leftText.split("\\|")[0];
                    leftBtuViewText.setText(leftText);
                }
            }
            if (!TextUtils.isEmpty(rightText)) {
                if (rightText.indexOf("|") > 0) {
                    rightText = rightText.split("\\|")[0];
                    rightBtuViewText.setText(rightText);
                }
            }

        }
        setBlurryBg(userdata.getString("avatar"), user_avatar_answering);
    }

    /**
     * Loads imageUrl into imageView. As a side step inside the Glide transformation, Blurry also
     * blurs the same bitmap into user_avatar_blur, with radius 20 and sampling 2. The
     * transformation returns the bitmap unchanged, so imageView shows the sharp image, and each
     * call replaces the shared blurred background.
     */
    private void setBlurryBg(String imageUrl, ImageView imageView) {
        //使用Glide加载图片，并把模糊效果设置到背景图
        Glide.with(this).load(imageUrl)
                .error(R.drawable.avater)
                .apply(new RequestOptions().transform(new BitmapTransformation() {

                    @Override
                    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

                        Blurry.with(VoiceOneByOneActivity.this).radius(20).async().sampling(2).from(toTransform).into(user_avatar_blur);
                        return toTransform;
                    }

                    @Override
                    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

                    }
                })).into(imageView);

    }

    /**
     * Rebuilds the user lists from userjoinMap, redraws names, avatars and counts, and tells the
     * service to hide its waiting state. It runs after info arrives and after a user leaves, and
     * it finishes the activity when no remote users are left.
     */
    private void updateUserList() {
        // Skips redrawing once the activity is closing, for example after a close command.
        if (isFinishing()) {
            return;
        }
        if (callType == 3) {
            // Only users whose info message has arrived are listed; placeholders with empty values
            // are left out.
            userInfoList.clear();
            for (Map.Entry<String, String> en : userjoinMap.entrySet()) {
                String vv = en.getValue();
                if (!TextUtils.isEmpty(vv)) {
                    userInfoList.add(vv);
                }
            }
            Log.e("TRTCCloud010", "=userjoinMap=音频==vv==" + userjoinMap.toString());
            if (userjoinMap.size() <= 0) {
                Log.e("TRTCCloud010", "==如果房间人数为0，则关闭通话==");
                finish();
                return;
            }
            //关闭等待时
            callService.hideLoading("",startTimeNum,userdata.getIntValue("endTime"),userdata.getString("username"));
            // With two or more remotes, the list shows all of them except one. The first user
            // whose iscall flag differs from this side's own role moves to the left avatar slot
            // instead.
            if (userjoinMap.size() >= 2) {
                line_num_text.setText(String.format("在线%d人", userjoinMap.size()));
                userList.setVisibility(View.VISIBLE);
                LinearLayout leftView = left_user_avatar_view;
                RoundedImageView img1 = (RoundedImageView) leftView.getChildAt(0);
                TextView t = (TextView) leftView.getChildAt(1);
                for (int i = 0; i < userInfoList.size(); i++) {
                    //批量设置可视化
                    JSONObject source = JSONObject.parseObject(userInfoList.getString(i));
                    if (source != null) {
                        if (source.getIntValue("iscall") == 0 && isCall) {
                            t.setText(source.getString("name"));
                            minAvatar = source.getString("avatar");
                            setBlurryBg(source.getString("avatar"), img1);
                            userInfoList.remove(i);
                            break;
                        } else if (source.getIntValue("iscall") == 1 && !isCall) {
                            t.setText(source.getString("name"));
                            minAvatar = source.getString("avatar");
                            setBlurryBg(source.getString("avatar"), img1);
                            userInfoList.remove(i);
                            break;
                        }
                    }
                }
                userViewAdapt.setData(userInfoList);
                userViewAdapt.notifyDataSetChanged();

            } else {
                // With one remote, the list is hidden and that user's name and avatar fill the big
                // view.
                userList.setVisibility(View.GONE);
                // 读取第一个在线用户
                JSONObject source = userInfoList.isEmpty() ? null : JSONObject.parseObject(userInfoList.getString(0));
                if (source != null) {
                    //显示说话人头像
                    View t = max_user_avatar_view.getChildAt(1);
                    ((TextView) t).setText(source.getString("name"));
                    minAvatar = source.getString("avatar");
                    setBlurryBg(source.getString("avatar"), user_avatar_max_image);
                }
            }
        } else if (callType == 2) {
            // The video list is rebuilt from userjoinMap by the same rule, keeping only users
            // whose info has arrived.
            userVideoInfoList.clear();
            for (Map.Entry<String, String> en : userjoinMap.entrySet()) {
                String vv = en.getValue();
                if (!TextUtils.isEmpty(vv)) {
                    userVideoInfoList.add(vv);
                }
            }
            if (userjoinMap.size() > 0) {
                LinearLayout leftView = left_user_avatar_view;
                RoundedImageView img1 = (RoundedImageView) leftView.getChildAt(0);
                TextView t = (TextView) leftView.getChildAt(1);
                for (int i = 0; i < userVideoInfoList.size(); i++) {
                    //批量设置可视化
                    JSONObject u = JSONObject.parseObject(userVideoInfoList.getString(i));
                    if (u != null) {
                        // On the answering side, the first remote with flag 0 becomes the
                        // small-window user. It is moved to the front of the list, its name goes
                        // to the left slot and its id is passed to the service.
                        if (u.getIntValue("iscall") == 0 && isCall) {
                            minUserId = u.getString("userid");
                            callService.hideLoading(minUserId,startTimeNum,userdata.getIntValue("endTime"),userdata.getString("username"));
                            userVideoInfoList.remove(i);
                            userVideoInfoList.add(0, u.toJSONString());
                            t.setText(u.getString("name"));
                            minUserName = u.getString("name");
                            Glide.with(this).
                                    load(u.getString("avatar"))
                                    .error(R.drawable.avater)
                                    .into(img1);
                            break;
                        }
                    }
                }
                if (userjoinMap.size() >= 2) {
                    line_num_text.setText(String.format("在线%d人", userjoinMap.size()));
                    line_num_text.setVisibility(View.GONE);
                    JSONArray MyUserInfoList = new JSONArray();
                    // Up to 8 entries are spread over 8 slots in the order of list positions 4, 0,
                    // 5, 1, 6, 2, 7, 3, with "{}" filling the missing ones. With 3 entries, for
                    // example, the slots become {}, e0, {}, e1, {}, e2, {}, {}.
                    if (userVideoInfoList.size() <= 8) {
                        int inOrder = 0;
                        for (int ii = 1; ii <= 8; ii++) {
                            // Only even slots advance inOrder, so after slot 8 it has counted the
                            // 4 in-order users and odd slots have covered indexes 4 to 7.
                            if (ii % 2 == 0) {
                                // 偶数格：按顺序取前面的用户
                                if (inOrder < userVideoInfoList.size()) {
                                    MyUserInfoList.add(userVideoInfoList.getString(inOrder));
                                    inOrder = inOrder + 1;
                                } else {
                                    MyUserInfoList.add("{}");
                                }
                            } else {
                                // 奇数格：取向后偏移4位的用户
                                if (inOrder + 4 < userVideoInfoList.size()) {
                                    MyUserInfoList.add(userVideoInfoList.getString(inOrder + 4));
                                } else {
                                    MyUserInfoList.add("{}");
                                }
                            }
                        }
                        userVideoViewAdapt.setData(MyUserInfoList,minUserId);
                    } else {
                        // With more than 8 entries, the list goes to the grid unchanged.
                        userVideoViewAdapt.setData(userVideoInfoList,minUserId);

                    }

                    userVideoViewAdapt.notifyDataSetChanged();
                } else {
                    // With one remote the grid is emptied, because that user is shown in the small
                    // window instead.
                    userVideoViewAdapt.setData(new JSONArray(),"");
                    userVideoViewAdapt.notifyDataSetChanged();
                }
                // On the side with isCall false, the first listed user becomes the small-window
                // user, with its name and avatar in the left slot.
                if (!isCall) {
                    JSONObject u = JSONObject.parseObject(userVideoInfoList.getString(0));
                    if (u != null) {
                        //显示说话人头像
                        minUserId=u.getString("userid");
                        minUserName=u.getString("name");
                        callService.hideLoading(minUserId,startTimeNum,userdata.getIntValue("endTime"),minUserName);
                        t.setText(minUserName);
                        Glide.with(this).
                                load(u.getString("avatar"))
                                .error(R.drawable.avater)
                                .into(img1);
                    }

                }
            } else {
                // When no remotes are left in a video call, the call ends.
                Log.e("TRTCCloud010", "==如果房间人数为0，则关闭通话==");
                finish();
            }
        }
    }

    /**
     * Switches the visible layout for the current remote count. The voice screen moves between the
     * single big avatar and the small avatar with head count and list. The video screen shows the
     * grid only when two or more remotes are present. Both hide the answer screen.
     */
    private void updateUI() {
        if (callType == 3) {
            if (userjoinMap.size() >= 2) {
                //隐藏大屏视图，改为小屏视图，显示时间栏
                max_user_avatar_view.setVisibility(View.GONE);
                left_user_avatar_view.setVisibility(View.VISIBLE);
                line_num_text.setVisibility(View.VISIBLE);
            } else {
                max_user_avatar_view.setVisibility(View.VISIBLE);
                left_user_avatar_view.setVisibility(View.GONE);
                line_num_text.setVisibility(View.GONE);
            }
            answer_toop_view.setVisibility(View.GONE);
            answering_toop_view.setVisibility(View.GONE);
            cancel_view.setVisibility(View.GONE);
            calling_bottom_view.setVisibility(View.VISIBLE);
            // In the big view, child 3 is hidden, child 4 is shown and child 5 gets the prompt
            // text, following the layout's child order.
            View maxLoading = max_user_avatar_view.getChildAt(3);
            maxLoading.setVisibility(View.GONE);
            View maxInCallText = max_user_avatar_view.getChildAt(4);
            maxInCallText.setVisibility(View.VISIBLE);
            View state = max_user_avatar_view.getChildAt(5);
            if (state instanceof TextView) {
                TextView stateTextview = ((TextView) state);
                stateTextview.setVisibility(View.VISIBLE);
                stateTextview.setText(userdata.getString("prompt"));
            }
            setBottomTip();
        } else if (callType == 2) {
            if (userjoinMap.size() >= 2) {
                video_gridviewList.setVisibility(View.VISIBLE);
            } else {
                video_gridviewList.setVisibility(View.GONE);
            }
            //隐藏大屏视图
            max_user_avatar_view.setVisibility(View.GONE);
            showVideoUis();
        }
    }
    ///发送用户信息
    private void sendUserInfo( byte[] sendBytes){
        // Sends this side's info as command 0 after 500 ms. A new call within that time cancels
        // the pending send and starts over, so a burst of joins produces one send of the latest
        // bytes. The message goes to the whole room with reliable and ordered delivery turned off.
        if(handlerDelayed!=null){
            handlerDelayed.removeCallbacksAndMessages(null);
        }
        handlerDelayed=new Handler();
        handlerDelayed.postDelayed(new Runnable() {
            public void run() {
                trtcCloud.sendCustomCmdMsg(0, sendBytes, false, false);
            }
        }, 500);
    }
    ///======动作=====
    private void VoiceCall() {

        //2、进入房间------------------
        TRTCCloudDef.TRTCParams mTRTCParams = new TRTCCloudDef.TRTCParams();
        // Enters the room as an anchor, the publishing role, with the audio-call scene. A blank
        // strRoomId extra means roomId must hold an integer; otherwise the string id is used and
        // roomId is not read.
        mTRTCParams.role = TRTCCloudDef.TRTCRoleAnchor;
        if (TextUtils.isEmpty(userdata.getString("strRoomId"))) {
            //数字房间号
            mTRTCParams.roomId = Integer.parseInt(roomId);
        } else if (!TextUtils.isEmpty(userdata.getString("strRoomId"))) {
            //字符串房间号
            mTRTCParams.strRoomId = userdata.getString("strRoomId");
        }
        mTRTCParams.userId = mUserId;
        mTRTCParams.userSig = userSig;
        mTRTCParams.sdkAppId = sdkappid;

        //4、通话—默认为听筒--------------------
        if(userdata.getBooleanValue("isAudioType")){
            ///切换为扬声器
            switchAudioDevice();
        }else{
            ///听筒
            right_icon_btu.setTag(0);
            // Tag 0 means earpiece, which is the default here. The isAudioType branch above uses
            // switchAudioDevice, which flips the starting tag 0 to 1 and selects the speaker.
            right_icon_btu.setImageResource(R.drawable.style2_speaker);
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
        //5、开始音量提示
        trtcCloud.enableAudioVolumeEvaluation(300);
        //注意用主播身份进房
        trtcCloud.enterRoom(mTRTCParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
    }

    private void VideoCall() {
        // Uses the same room entry as VoiceCall, adds video encoding settings, always routes audio
        // to the speaker and uses the video-call scene.
        TRTCCloudDef.TRTCParams mTRTCParams = new TRTCCloudDef.TRTCParams();
        mTRTCParams.role = TRTCCloudDef.TRTCRoleAnchor;
        if (TextUtils.isEmpty(userdata.getString("strRoomId"))) {
            //数字房间号
            mTRTCParams.roomId = Integer.parseInt(roomId);
        } else if (!TextUtils.isEmpty(userdata.getString("strRoomId"))) {
            //字符串房间号
            mTRTCParams.strRoomId = userdata.getString("strRoomId");
        }

        mTRTCParams.userId = mUserId;
        mTRTCParams.userSig = userSig;
        mTRTCParams.sdkAppId = sdkappid;

        //1、设置视频采集宽高
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        // An extra of 0 gives portrait and any other value landscape.
        encParam.videoResolutionMode = userdata.getIntValue("videoResolutionMode") == 0 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
        // The encoder resolution is fixed at 640x360, whichever orientation mode was chosen.
        encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
        trtcCloud.setVideoEncoderParam(encParam);
        //2、设置镜像
        trtcCloud.setVideoEncoderMirror(true);
        //3、设置视频旋转角度
        trtcCloud.setVideoEncoderRotation(userdata.getIntValue("videoEncoderRotation"));
        //开启自适应旋转
        if (userdata.getBooleanValue("enableGSensor")) {
            // The enableGSensor extra chooses between the UI-fixed gravity mode and turning
            // gravity sensing off.
            trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);//允许横竖屏
        } else {
            trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        }
        //4、视频默认使用扬声器
        trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        //开启音量提示
        trtcCloud.enableAudioVolumeEvaluation(300);
        // Volume reports every 300 ms feed the meters in onUserVoiceVolume.
        trtcCloud.enterRoom(mTRTCParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }


    /**
     * Runs once per timer tick on the main thread. It formats startTimeNum as mm:ss, so 125
     * becomes "02:05", writes it into the big and small clocks, and then moves the count by one
     * step.
     */
    private void setTime() {
        int minute = startTimeNum / 60;
        int second = startTimeNum % 60;
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        String timeStr = formatter.format("%02d:%02d", minute, second).toString(); // 00:00
        /// /最大视图计时器
        View maxtime = max_user_avatar_view.getChildAt(2);
        maxtime.setVisibility(View.VISIBLE);
        ((TextView) maxtime).setText(timeStr);
        /// //最小视图计时器
        TextView timebtu = (TextView) left_user_avatar_view.getChildAt(2);
        timebtu.setText(timeStr);
        ///视频-计时器设置
        ((TextView) maxtime).setText(timeStr);

        // Only the side with isCall false broadcasts the clock, as command 1. With a countdown it
        // sends the elapsed seconds: endTime 600 with 570 left sends "30". Without a countdown it
        // sends the count itself. Receivers convert the value back in onRecvCustomCmdMsg.
        if (!isCall) {
            if (userdata.getIntValue("endTime") > 0) {
                trtcCloud.sendCustomCmdMsg(1, (userdata.getIntValue("endTime") - startTimeNum + "").getBytes(), false, false);
            } else {
                trtcCloud.sendCustomCmdMsg(1, (startTimeNum + "").getBytes(), false, false);
            }
        }
        // A countdown finishes the activity once it shows 0 or less. The count is displayed before
        // it changes, so the first tick shows the starting value.
        if (userdata.getIntValue("endTime") > 0) {
            //说明这时倒计时的
            if (startTimeNum <= 0) {
                finish();
            }
            startTimeNum--;
        } else {
            //说明是计时的
            startTimeNum++;
        }
    }

    /**
     * Starts a one-second tick whose first run is immediate. The Timer thread only posts message
     * 0, and setTime does the work on the handler's thread.
     */
    private void startTime() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        timer.schedule(task, 0, 1000);
    }

    /**
     * Cancels the tick and clears timer, so that startTime can start a new one.
     */
    private void stopTime() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Leaves the room, stops the clock, unbinds the service and stops vibration; trtcCloud is
     * still null if the service never connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出房间
        if (trtcCloud != null) trtcCloud.exitRoom();
        stopTime();
        unbindService(connection);
        permissionStatus.cancelVibrator();
        permissionStatus.stop();
    }

    /**
     * Records the remote count for onResume and shows the floating view unless the activity is
     * finishing. In a video call where the local preview holds the big window and nobody else is
     * present, a snapshot is put into video_bg_image so that a still frame covers the view.
     * onResume hides it a second after the preview restarts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //视频
        minUserCount = userjoinMap.size();//离开前的用户数量
        if (!isFinishing()) {
            showFloatingView();
        }
        //
        if(callType==2&&trtcCloud!=null){
            if(txCloudVideoView.getUserId().equals(mUserId)){
                if(minUserCount<=0){
                    trtcCloud.snapshotVideo(null, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, new TRTCCloudListener.TRTCSnapshotListener() {
                        @Override
                        public void onSnapshotComplete(Bitmap bitmap) {
                            // A null bitmap leaves the background image as it was.
                            if(bitmap==null){
                                return;
                            }
                            video_bg_image.setVisibility(View.VISIBLE);
                            video_bg_image.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }
    }

    /**
     * Hides the floating view and, in a video call, reattaches streams to their views. The choice
     * depends on the remote count before pausing and the count now.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dismissFloatingView();
        //二屏支持支持***
        if (userdata.getIntValue("isorientation") == 1 && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        //-----
        if(callType==2&&trtcCloud!=null){
            /// 退出再回来时，按离开前后的用户数量恢复视图
            if(minUserCount==0&&userjoinMap.size()==0){
                //视屏没有用户进来，
                trtcCloud.stopLocalPreview();
                // Nobody was present before or now, so only the local preview restarts. The
                // snapshot is hidden a second later so that the restarted preview shows through
                // first.
                trtcCloud.startLocalPreview(isFrontCamera, txCloudVideoView);
                getWindow().getDecorView().postDelayed(new Runnable() {
                    public void run() {
                        video_bg_image.setVisibility(View.GONE);
                    }
                }, 1000);
            }
            // Alone before and one remote now: the preview restarts and minUserId, set by
            // updateUserList, is attached to the small window.
            if(minUserCount==0&&userjoinMap.size()==1){
                trtcCloud.stopLocalPreview();
                trtcCloud.startLocalPreview(isFrontCamera, txCloudVideoView);
                getWindow().getDecorView().postDelayed(new Runnable() {
                    public void run() {
                        video_bg_image.setVisibility(View.GONE);
                    }
                }, 1000);
                trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
            }
            // One remote before and after: only the small window's stream is reattached.
            if(minUserCount==1&&userjoinMap.size()==1){
                trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
            }
            // Alone before and several remotes now: only the preview restarts, and the grid
            // handles the remotes.
            if(minUserCount==0&&userjoinMap.size()>1){
                trtcCloud.stopLocalPreview();
                trtcCloud.startLocalPreview(isFrontCamera, txCloudVideoView);

                getWindow().getDecorView().postDelayed(new Runnable() {
                    public void run() {
                        video_bg_image.setVisibility(View.GONE);
                    }
                }, 1000);
            }
            // Several remotes before and after, with the local preview in the big window: the grid
            // tile whose view carries minUserId gets that stream again.
            if(minUserCount>1&&userjoinMap.size()>1&&txCloudVideoView.getUserId().equals(mUserId)){
                for (int i = 0; i < video_gridviewList.getChildCount(); i++) {
                    RelativeLayout view= (RelativeLayout) video_gridviewList.getChildAt(i);
                    if (view.getChildAt(0) instanceof TXCloudVideoView) {
                        TXCloudVideoView remoteVideoView = (TXCloudVideoView) view.getChildAt(0);
                        Log.e("TRTCCloud010", "====getUserId="+remoteVideoView.getUserId()+"==minUserId="+minUserId);
                        if (remoteVideoView.getUserId().equals(minUserId)) {
                            trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                            trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
                            break;
                        }
                    }
                }
            }
            // Several remotes before and after, with a remote in the big window: that remote is
            // reattached to the big window.
            if(minUserCount>1&&userjoinMap.size()>1&&!txCloudVideoView.getUserId().equals(mUserId)){
                trtcCloud.stopRemoteView(txCloudVideoView.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                trtcCloud.startRemoteView(txCloudVideoView.getUserId(), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
            }
            // Down to one remote with the local preview big: minUserId goes back to the small
            // window.
            if(minUserCount>1&&userjoinMap.size()==1&&txCloudVideoView.getUserId().equals(mUserId)){
                trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
            }
            // Down to one remote with a remote big: the local preview restarts in the big window,
            // and minUserId goes to the small window.
            if(minUserCount>1&&userjoinMap.size()==1&&!txCloudVideoView.getUserId().equals(mUserId)){
                trtcCloud.stopLocalPreview();
                trtcCloud.startLocalPreview(isFrontCamera, txCloudVideoView);
                getWindow().getDecorView().postDelayed(new Runnable() {
                    public void run() {
                        video_bg_image.setVisibility(View.GONE);
                    }
                }, 1000);
                trtcCloud.stopRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, min_txCloudVideoView);
            }
        }
    }

    ///点击监听响应
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.hangUp_button) {
            // On hang-up, the side with isCall false first sends command 2 if anyone is present,
            // so the others close too; the answering side just leaves.
            if (!isCall) {
                if (userjoinMap.size() > 0) {
                    trtcCloud.sendCustomCmdMsg(2, "close".getBytes(), false, false);
                }
            }
            finish();
        } else if (view.getId() == R.id.btn_endcall) {
            // The end-call button only closes this screen.
            finish();
        } else if (view.getId() == R.id.startcall) {
            ///同意、
            permissionStatus.cancelVibrator();
            permissionStatus.stop();
            // Answering stops the vibration and then enters the room through agree.
            agree();
        } else if (view.getId() == R.id.cancel_button) {
            if (!isCall) {
                if (userjoinMap.size() > 0) {
                    trtcCloud.sendCustomCmdMsg(2, "close".getBytes(), false, false);
                }
            }
            finish();
        } else if (view.getId() == R.id.left_icon_btu) {
            ///静音，取消静音
            if ((int) left_icon_btu.getTag() == 0) {
                left_icon_btu.setTag(1);
                left_icon_btu.setImageResource(R.drawable.style2_mc_close);
                trtcCloud.muteLocalAudio(true);
            } else {
                left_icon_btu.setTag(0);
                left_icon_btu.setImageResource(R.drawable.style2_mc_open);
                trtcCloud.muteLocalAudio(false);
            }
        } else if (view.getId() == R.id.right_icon_btu) {
            ///免提
            if ( callType == 3) {
                // In a voice call the right button toggles between speaker and earpiece; in a
                // video call it switches the camera.
                switchAudioDevice();
            } else if (callType == 2) {
               ///视频通话-切换前后摄像头
                if(isFrontCamera){
                    // Mirroring is turned off when leaving the front camera, and on again when
                    // returning to it.
                    trtcCloud.setVideoEncoderMirror(false);
                }else{
                    trtcCloud.setVideoEncoderMirror(true);
                }
                // The flag is flipped before switchCamera, which receives whether the front camera
                // should be used.
                isFrontCamera = !isFrontCamera;
                trtcCloud.getDeviceManager().switchCamera(isFrontCamera);
            }
        } else if (view.getId() == R.id.max_video_win || view.getId() == R.id.min_video_win) {
            ///点击切换大小屏
            Object t_max = txCloudVideoView.getTag(R.id.tag_max_view_one);
            Object t_min = min_txCloudVideoView.getTag(R.id.tag_max_view_one);
            // Only a tap on the window that is currently the small overlay swaps the sizes; taps
            // on the full-size window are ignored.
            if ((t_max.equals("min") && view.getId() == R.id.max_video_win) || (t_min.equals("min") && view.getId() == R.id.min_video_win)) {
                //只有点击小屏时才切换大小屏
                switchSizeScreen();
            }

        } else if (view.getId() == R.id.put_video_off) {
            ///自己是否发布视频流
            Log.e("TRTCCloud010", "==========关闭视频==");
            // Toggles publishing of the local camera stream. While it is muted, the big window's
            // parent shows its child 2 placeholder.
            isMuteLocalVideo = !isMuteLocalVideo;
            RelativeLayout parent = (RelativeLayout) txCloudVideoView.getParent();
            if (isMuteLocalVideo) {
                put_video_off.setImageResource(R.drawable.style2_video_icon_off);
                parent.getChildAt(2).setVisibility(View.VISIBLE);
            } else {
                put_video_off.setImageResource(R.drawable.style2_video_icon);
                parent.getChildAt(2).setVisibility(View.GONE);
            }
            trtcCloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, isMuteLocalVideo);

        } else if(view.getId() == R.id.floatBtu){
            ///显示悬浮图
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //先判断是否有悬浮窗口权限
                boolean overlayPermission = PermissionStatus.checkFloatPermission(this);
                // Without overlay permission, the system settings page for this package opens.
                // With it, or below Android 6, the task moves to the background, which triggers
                // onPause and the floating view.
                if (!overlayPermission) {
                    //没有悬浮窗口权限打开设置页面
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 10012);
                }else{
                    moveTaskToBack(true);
                }
            }else{
                moveTaskToBack(true);
            }
        }
    }


    private void dismissFloatingView() {
        // Asks the service to remove its floating window; nothing happens before the service is
        // bound.
        if (null != callService) {
            callService.floatDismiss();
        }
    }

    /**
     * 显示浮窗
     */
    private void showFloatingView() {
        if (null != callService) {
            //小视图loading
            Log.e("TRTCCloud010", "===显示浮窗=minUserId="+minUserId);
           // Missing names and avatars fall back to the extras that describe the called party.
           if(TextUtils.isEmpty(minUserName)){
               minUserName=userdata.getString("username");
           }
           if(TextUtils.isEmpty(minAvatar)){
               minAvatar=userdata.getString("avatar");
           }
           // The service receives the call type, the small-window user, the head count and the
           // clock, so the floating window can continue the display. Its loading state is hidden
           // once at least one remote is present and shown otherwise.
           callService.floatShow(minAvatar, minUserName, callType,minUserId,userjoinMap.size(),startTimeNum,userdata.getIntValue("endTime"));
            if(userjoinMap.size()>=1){
                callService.hideLoading("",startTimeNum,userdata.getIntValue("endTime"),userdata.getString("username"));
            }else{
                callService.showLoading();
            }
        }
    }
    /**
     * Swaps which of the two video containers fills videoView_relativeLayout and which becomes a
     * 140x200 dp overlay at the top right, 90 dp from the top and 15 dp from the right.
     * bringChildToFront moves the overlay to the end of the child list so that it draws on top.
     * That move is why the two branches read children 0 and 1 in opposite roles: the local
     * container is child 0 until it becomes the overlay, and child 1 after that.
     */
    private void switchSizeScreen() {
        RelativeLayout.LayoutParams parmsMax = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int minWidth = PermissionStatus.dip2px(this, 140);
        int minHeight = PermissionStatus.dip2px(this, 200);
        RelativeLayout.LayoutParams parmsMin = new RelativeLayout.LayoutParams(
                minWidth, minHeight);
        parmsMin.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parmsMin.topMargin = PermissionStatus.dip2px(this, 90);
        parmsMin.rightMargin = PermissionStatus.dip2px(this, 15);
        Object t_max = txCloudVideoView.getTag(R.id.tag_max_view_one);
        Object t_min = min_txCloudVideoView.getTag(R.id.tag_max_view_one);
        // The local window is small: it becomes full size and the remote window shrinks to the
        // overlay.
        if (t_max.equals("min")) {
            RelativeLayout maxView = (RelativeLayout) videoView_relativeLayout.getChildAt(1);
            RelativeLayout minView = (RelativeLayout) videoView_relativeLayout.getChildAt(0);
            maxView.setLayoutParams(parmsMax);
            ///
            txCloudVideoView.setTag(R.id.tag_max_view_one, "max");
            minView.setLayoutParams(parmsMin);
            min_txCloudVideoView.setTag(R.id.tag_max_view_one, "min");
            videoView_relativeLayout.bringChildToFront(minView);
        } else if (t_min.equals("min")) {
            RelativeLayout maxView = (RelativeLayout) videoView_relativeLayout.getChildAt(0);
            RelativeLayout minView = (RelativeLayout) videoView_relativeLayout.getChildAt(1);
            maxView.setLayoutParams(parmsMin);
            ///
            txCloudVideoView.setTag(R.id.tag_max_view_one, "min");
            videoView_relativeLayout.bringChildToFront(maxView);
            minView.setLayoutParams(parmsMax);
            min_txCloudVideoView.setTag(R.id.tag_max_view_one, "max");
        }
    }

    private void switchAudioDevice() {
        // right_icon_btu's tag holds the audio route, 0 for earpiece and 1 for speaker. Each call
        // flips the tag and the icon.
        if ((int) right_icon_btu.getTag() == 0) {
            ///
            right_icon_btu.setTag(1);
            ////免提-扬声器
            right_icon_btu.setImageResource(R.drawable.style2_speaker_on);
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            right_icon_btu.setTag(0);
            ///听筒
            right_icon_btu.setImageResource(R.drawable.style2_speaker);
            trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);

        }
    }

    /////---------
    private void agree() {
        // In a voice call, shows the call bar and the big avatar, hides the answer screen and the
        // cancel button, and then enters the room. In a video call, shows the in-call controls and
        // enters the room; the camera preview is already running from initVideoUI.
        if (callType == 3) {
            Glide.with(this)
                    .load(userdata.getString("avatar"))
                    .error(R.drawable.avater)
                    .into(user_avatar_max_image);
            answer_toop_view.setVisibility(View.GONE);
            answering_toop_view.setVisibility(View.GONE);
            calling_bottom_view.setVisibility(View.VISIBLE);
            max_user_avatar_view.setVisibility(View.VISIBLE);
            cancel_button.setVisibility(View.GONE);
            setBottomTip();
            VoiceCall();
        } else if (callType == 2) {
            showVideoUis();
            VideoCall();
        }
    }

    private void showVideoUis() {
        // Can also run from room callbacks, so it returns without drawing once the activity is
        // finishing.
        if(isFinishing()){
            return;
        }
        left_user_avatar_view.setVisibility(View.VISIBLE);
        calling_bottom_view.setVisibility(View.VISIBLE);
        answering_toop_view.setVisibility(View.GONE);
        answer_toop_view.setVisibility(View.GONE);
        hangUp_button.setVisibility(View.GONE);
        cancel_view.setVisibility(View.VISIBLE);
        // calling_bottom_view children by index: child 1 holds the two captions made visible here,
        // and child 2 the button row whose first image becomes the camera icon.
        LinearLayout btuTextView = (LinearLayout) calling_bottom_view.getChildAt(1);
        View maxCameraText = btuTextView.getChildAt(0);
        maxCameraText.setVisibility(View.VISIBLE);
        View cameraView = btuTextView.getChildAt(1);
        cameraView.setVisibility(View.VISIBLE);

        //-------
        LinearLayout bottom_btu_re = (LinearLayout) calling_bottom_view.getChildAt(2);
        ImageView img = (ImageView) bottom_btu_re.getChildAt(0);
        img.setImageResource(R.drawable.style2_camera);
        //------
        RoundedImageView maxICON = (RoundedImageView) left_user_avatar_view.getChildAt(0);
        // The left slot shows the called party's avatar from the extras until updateUserList
        // replaces it with a remote user's avatar.
        Glide.with(this).
                load(userdata.getString("avatar"))
                .error(R.drawable.avater)
                .into(maxICON);
        setBottomTip();
    }

    private void setBottomTip() {
        // Writes the text after the first "|" of each btuText label into the tip under its button.
        // split with limit -1 keeps a trailing empty part, so "Mute|" yields an empty tip rather
        // than a missing index.
        JSONObject btuText = JSONObject.parseObject(userdata.getString("btuText"));
        if (btuText != null) {
            String leftText = btuText.getString("leftButtonText");
            if (!TextUtils.isEmpty(leftText)) {
                if (leftText.indexOf("|") > 0) {
                    String[] ss = leftText.split("\\|", -1);
                    left_tip_text.setText(ss[1]);
                }
            }
            String rightText = btuText.getString("rightButtonText");
            if (!TextUtils.isEmpty(rightText)) {
                if (rightText.indexOf("|") > 0) {
                    String[] ss = rightText.split("\\|", -1);
                    rigth_tip_text.setText(ss[1]);
                }
            }

        }

    }

}
