/*
 * Runs a full-screen audio/video call screen on the TRTC SDK. Call settings come from the
 * launching Intent. Joining, leaving, stopping playback and the floating window are all requested
 * from VideoService through startService intents that carry a "toType" extra. The TRTCCloud
 * instance is only fetched once the service's join callback runs. Remote events arrive as
 * broadcasts in UserStateReceiver, which drives userJoin, userOut, VideoAvailable and the call
 * timer, while button handlers flip between video and voice, camera, speaker and mute through
 * shared flags such as bEnableVideo, isEnableTabVieo, isMuteState, leftState and rigthState.
 * Static fields keep the saved Intent, remote user and video state so a relaunch with the "istask"
 * extra can rebuild the screen.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.quanovex.uni_tencent_call.TestCustomVideo.TestRenderVideoFrame;
import com.makeramen.roundedimageview.RoundedImageView;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;

import jp.wasabeef.blurry.Blurry;

/**
 * Serves as the click listener for the toolbar views (dispatched by id in onClick) and as the
 * video layout's listener for remote audio mute and fill mode changes.
 */
public class TRTCMainActivity_OneByOneVideo extends AppCompatActivity
        implements View.OnClickListener, TRTCVideoViewLayoutCallVideo.ITRTCVideoViewLayoutListener {
    /**
     * Stays null until the VideoService join callback stores TRTCCloudClass.getTrtcCloud();
     * onResume and setStartLocalVideo check for null before using it.
     */
    private TRTCCloud mTRTCCloud;
    private static final String TAG = "OneByOneVideo";
    private TRTCVideoViewLayoutCallVideo mVideoViewLayout;
    private ImageView ivBeauty, ivLog, ivVoice, ivVideo, ivCamera, ivShowMode;
    static Handler timeHandler = new Handler();
    private TextView tvRoomId;
    private boolean bBeautyEnable = true;
    private boolean bEnableAudio = true;
    private boolean beingLinkMic = false;//正在跨房通话
    private boolean bEnableVideoTab = true;
    private TRTCCloudDef.TRTCParams mTRTCParams;
    private TRTCCloudListenerImpl mTRTCListener;
    /**
     * Cycles through 0, 1 and 2 in onChangeLogStatus and is passed straight to showDebugView.
     */
    private int iDebugLevel = 0;
    private String mUserIdBeingLink = "";
    /**
     * Remote users whose video is currently shown; updateCloudMixtureParams places each one in the
     * mixed stream, and being a set it ignores a repeated add for the same user.
     */
    private HashSet<String> mRoomMembers = new HashSet<String>();

    //自定义视频采集
    private boolean mEnableCustomVideoCapture = false;

    //自定义视频渲染
    private HashMap<String, TestRenderVideoFrame> mCustomRenderMap = new HashMap<>(10);

    /**
     * Id of the remote party; static so a relaunch can replay userJoin and VideoAvailable for it,
     * and reset to an empty string on every fresh launch.
     */
    private static String OneUserId = "";
    /**
     * Static call-time label; its text is sent to the floating view and reported through
     * Plug.setRteurn when the call is answered, declined or hung up.
     */
    static TextView user_tab_call_time;
    private TextView user_tab_voice_title/*呼叫在线*/, user_tab_voice_icon_tit,/*接听/拒绝 标题*/ user_close_tit,/*取消 标题*/ user_tab_video_tit;/*呼叫在线*/
    private ImageView user_tab_voice_icon,/*接听/拒绝*/ user_tab_video;/*切换 图标*/
    private TextView user_name/*用户名称*/;
    private RoundedImageView user_avatar;
    /**
     * True while the screen shows the incoming-call answer/decline controls; it comes from the
     * "isCall" extra and is cleared when either button is pressed.
     */
    private static boolean iscallPageSate = false;
    private LinearLayout onebyonelinearLayout_max;
    /**
     * Static button-label JSON; a label may hold several variants separated by "|", and the code
     * picks one by index depending on the video state.
     */
    private static JSONObject btuText;
    private RelativeLayout user_join_call;
    private String username;
    private String avatar;
    private String myname;
    private String myavatar;
    /**
     * Intent of the last fresh launch; a relaunch with "istask" reads every extra from it instead
     * of from its own Intent.
     */
    private static Intent saveIntent;
    private String minWinText;
    private UserStateReceiver userStateReceiver;
    /**
     * Reset to false on a fresh launch; onResume and startLocalVideo read it to decide whether
     * remote and local rendering must be restarted.
     */
    public static boolean isjoin = false;
    private String promptText;
    private ImageView bg_blurry_img_view;

    /**
     * Last availability value that passed VideoAvailable's early-return check, replayed for
     * OneUserId when the activity is relaunched into a joined call.
     */
    private static boolean saveAvailable;

    private String videoResolution;//分辨率

    private JSONObject setBeautyStyle;//美颜配置

    public static boolean bEnableVideo = true;//视频是否开启状态
    public static boolean frontCamera = true;//前后置摄像头


    private int videoFps = 15;
    private int videoBitrate = 850;

    private int callType = 0;//0语音呼叫 1视频呼叫 2语音来电 3视频来电
    /**
     * When true, onPause neither marks the page as backgrounded nor shows the floating window; it
     * is set before each deliberate close or hand-off to the floating window and cleared again in
     * onResume.
     */
    private boolean isretclose = false;
    private int isshowFloat = 0;//是否开启悬浮窗默认开启 1关闭悬浮窗 0开启
    private int isorientation = 0;//1强制横屏

    private int videoRotationNum = 0;//本地旋转角度
    private int videoEncoderRotation = 0;//角度
    private int videoResolutionMode = 0;//0竖屏 1横屏

    private boolean isMuteState = false;//是否是禁止接收视频
    private boolean isMuteTab = false;//是否是禁止接收视频切换音频
    private boolean isEnableTabVieo = true;//是否允许切换视频/语音
    /**
     * minImageMode and maxImageMode use 1 to mean rounded avatar corners, 55 dp for the small
     * avatar and a radius of 50 for the large ones.
     */
    private int minImageMode = 0;
    private int maxImageMode = 0;
    private String playPath = "";

    private boolean enableVibrator = false;//触屏震动开启功能 默认false 关闭
    private boolean enableAudio = false;
    private boolean hideTabVoice = false;//隐藏静音按钮
    /**
     * Passed to enableGSensor when entering the room to switch the SDK's G-sensor mode on or off.
     */
    private boolean enableGSensor = false;

    /**
     * Toggled by tabVideoVoice when callType is 3, where the left button mutes the microphone
     * instead of switching video.
     */
    private boolean ismute =false;//是否是静音状态
    private int mBeautyLevel = 5;
    private int mWhiteningLevel = 3;
    private int mRuddyLevel = 2;
    private int mBeautyStyle = 0;
    private int mSdkAppId = -1;
    private int typenum = 1;//1一对一  2一对多
    public static boolean iosbg =false;//是否是进入后台模式

    private int endTime = 0;//通话最大时长
    /**
     * False when the activity was relaunched with "istask"; startLocalVideo then stops the preview
     * before restarting it.
     */
    private boolean isnew=true;

    /**
     * Sets up the window, restores or saves the launch Intent, reads all call settings, builds the
     * room parameters and then asks VideoService to join; room entry itself waits for the
     * service's join callback because mTRTCCloud is null until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is made transparent and full-screen so the call view can draw under the
        // status and navigation bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示，隐藏导航栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        // These flags let an incoming call appear over the lock screen and switch the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setFullScreenWindowLayoutInDisplayCutout(getWindow());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(this.KEYGUARD_SERVICE);
        // isLocked is a snapshot taken right after the keyguard is disabled. It is not refreshed
        // later. onDestroy re-enables the keyguard.
        (keyguardLock = keyguardManager.newKeyguardLock("1")).disableKeyguard();
        isLocked = keyguardManager.inKeyguardRestrictedInputMode();

        Intent intent = getIntent();
        // With "istask" the activity is re-shown for a call already in progress, so the saved
        // Intent and static call state are reused; a fresh launch resets that static state and
        // saves this Intent for later relaunches.
        boolean istask = intent.getBooleanExtra("istask", false);
        if (istask) {
            isnew=false;
            intent = saveIntent;
        } else {
            isjoin=false;
            frontCamera = true;
            OneUserId = "";
            iosbg =false;
            isnew=true;
            saveIntent = intent;
        }

        // The layout must be inflated before any findViewById call below or in initView.
        setContentView(R.layout.main_activity_call);


        mSdkAppId = intent.getIntExtra("sdkAppId", 0);
        int roomId = intent.getIntExtra("roomId", 0);
        typenum = intent.getIntExtra("typenum", 1);
        String userId = intent.getStringExtra("userId");
        String userSig = intent.getStringExtra("userSig");

        username = intent.getStringExtra("username");
        avatar = intent.getStringExtra("avatar");
        myname = intent.getStringExtra("myname");
        myavatar = intent.getStringExtra("myavatar");
        callType = intent.getIntExtra("callType", 0);
        isshowFloat = intent.getIntExtra("isshowFloat", 0);
        isorientation = intent.getIntExtra("isorientation", 0);
        Log.i("isshowFloat", "isshowFloat=====" + isshowFloat);

        // btuText is replaced only when the extra is present, so a launch without it keeps the
        // previous static value.
        if (intent.getStringExtra("btuText") != null) {
            btuText = JSONObject.parseObject(intent.getStringExtra("btuText"));
        }
        videoRotationNum = intent.getIntExtra("setVideoRotation", 0);
        videoEncoderRotation = intent.getIntExtra("videoEncoderRotation", 0);
        videoResolutionMode = intent.getIntExtra("videoResolutionMode", 0);
        iscallPageSate = intent.getBooleanExtra("isCall", false);
        playPath = intent.getStringExtra("AudioPath");
        enableVibrator = intent.getBooleanExtra("enableVibrator", false);
        enableAudio = intent.getBooleanExtra("enableAudio", false);
        hideTabVoice = intent.getBooleanExtra("hideTabVoice", false);
        enableGSensor = intent.getBooleanExtra("enableGSensor", false);
        minWinText = intent.getStringExtra("minWinText");
        videoResolution = intent.getStringExtra("videoResolution");
        bg_blurry_img_view = (ImageView) findViewById(R.id.bg_blurry_img_view);
        // The beauty settings JSON is read later in enterRoom, which takes its four int values
        // from it.
        setBeautyStyle = JSONObject.parseObject(intent.getStringExtra("setBeautyStyle"));
        videoFps = intent.getIntExtra("videoFps", 15);
        videoBitrate = intent.getIntExtra("videoBitrate", 850);
        TextView textwait = findViewById(R.id.waitText);
        textwait.setText(intent.getStringExtra("wait"));

        promptText = intent.getStringExtra("prompt");
        //房间号 如果有 用该房间号
        String strRoomId = intent.getStringExtra("strRoomId");
        // A missing or empty privateMapKey becomes an empty string.
        String privateMapKey = TextUtils.isEmpty(intent.getStringExtra("privateMapKey")) ? "" : intent.getStringExtra("privateMapKey");
        // Switching is allowed unless the "isEnableVideo" extra is true; the extra defaults to
        // false, so by default switching stays enabled.
        isEnableTabVieo = !intent.getBooleanExtra("isEnableVideo", false);
        minImageMode = intent.getIntExtra("minImageMode", 0);
        maxImageMode = intent.getIntExtra("maxImageMode", 0);
        isCalls = intent.getBooleanExtra("isCalls", false);
        //最大通话时长
        endTime = intent.getIntExtra("endTime", 0);
        // A non-empty string room id takes precedence over the numeric roomId extra.
        if (!TextUtils.isEmpty(strRoomId)) {
            mTRTCParams = new TRTCCloudDef.TRTCParams(mSdkAppId, userId, userSig, strRoomId, privateMapKey, "");
        } else {
            mTRTCParams = new TRTCCloudDef.TRTCParams(mSdkAppId, userId, userSig, roomId, privateMapKey, "");
        }
        if (typenum == 2) {
            //不允许切换语音/视频模式
            isEnableTabVieo = false;
        }
        // initView reads mTRTCParams.userId and roomId and the parsed btuText, so it must run
        // after both are set.
        initView();


        //启动视频电话
        intent.setClass(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        intent.putExtra("toType", "join");//开始入房
        startService(intent);
        // Registers the callback whose join() finishes setup: it fetches the shared TRTCCloud,
        // then either enters the room or, in the incoming-call state, only starts the local
        // preview until the user answers.
        VideoService.setState(new VideoService.OnsetState() {
            @Override
            public void join() {
                Log.e(TAG, "====加入vvvv==");
                mTRTCCloud = TRTCCloudClass.getTrtcCloud();
                if (!iscallPageSate) {
                    enterRoom();
                } else {
                    setStartLocalVideo();
                }
                // A relaunch into a call that has already joined restores the remote user and
                // their video state from the static OneUserId and saveAvailable.
                if (!isnew && isjoin) {
                    enableAudioHandFree(false);
                    userJoin(OneUserId);
                    VideoAvailable(OneUserId, saveAvailable);
                }
            }
        });

        RoundedImageView user_avatar_max = findViewById(R.id.user_avatar);
        // When "blurred" is false, the decoded avatar is also blurred into the background image
        // view; when true that view is left as it is.
        boolean blurred = intent.getBooleanExtra("blurred", false);

        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(avatar).error(R.drawable.avater)
                    .centerCrop().apply(new RequestOptions().transform(new BitmapTransformation() {
                @Override
                protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                    if (!blurred) {
                        bg_blurry_img_view.setVisibility(View.VISIBLE);
                        Blurry.with(TRTCMainActivity_OneByOneVideo.this).radius(20).async().sampling(2).from(toTransform).into(bg_blurry_img_view);
                    }
                    return toTransform;
                }

                @Override
                public void updateDiskCacheKey(MessageDigest messageDigest) {

                }
            })).into(user_avatar_max);
        }


    }

    /**
     * Asks VideoService to stop playback via toType "stopPlay"; it is called when the remote user
     * joins or the call is answered or declined.
     */
    private void stopPlay() {
        Intent intent = new Intent(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        intent.putExtra("toType", "stopPlay");
        startService(intent);
    }

    /**
     * Bit passed unchanged to the vendor addHwFlags method below.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    /**
     * Loads a vendor LayoutParamsEx class by reflection and adds the flag to the window's
     * attributes; each failure is only logged, so on devices without that class the window keeps
     * its normal layout.
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        try {
            // 设置刘海模式
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    /**
     * On API 23 and later, if camera or microphone permission is missing, shows a toast when a
     * rationale is due, requests both with request code 1005 and returns false; otherwise returns
     * true.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(getApplicationContext(), "允许使用摄像头及麦克风权限才能正常使用", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1005);
                return false;
            }
        }
        return true;
    }

    private boolean isLocked = false;
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Forces landscape when isorientation is 1, clears isretclose, and when the floating window is
     * enabled stops and restarts the remote view for OneUserId on the layout's view before asking
     * the service to hide the floating window.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "===回到前台显示===");
        if (isorientation == 1 && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏
        }
        isretclose = false;
        if (isshowFloat == 0) {
            if (mTRTCCloud != null && isjoin && bEnableVideo) {
                mTRTCCloud.stopRemoteView(OneUserId);
                TXCloudVideoView cloudVideoView = mVideoViewLayout.onMemberEnter(OneUserId);
                mTRTCCloud.startRemoteView(OneUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, cloudVideoView);
            }


            dismissFloatingView();
        }


        //关闭后台广播
        FloatingService.isbackpage = false;
        // The local preview is restarted on every return to the foreground while video is on.
        setStartLocalVideo();
    }

    /**
     * Starts the local preview only once mTRTCCloud exists and video is enabled, so it does
     * nothing before the join callback has run.
     */
    private void setStartLocalVideo() {
        if (mTRTCCloud != null && bEnableVideo) {
            startLocalVideo(true);
        }
    }

    // 监听横竖屏切换
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
    }

    /**
     * Unless the close was deliberate, marks the page as backgrounded; the floating window is
     * requested only if it is enabled, the device was not locked at creation, and overlay
     * permission is granted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isretclose) {
            FloatingService.isbackpage = true;
        }
        if (!isretclose && isshowFloat == 0 && !isLocked) {
            if (checkFloatPermission(this)) {
                showFloatingView();
            }
        }
    }


    /**
     * Releases the receiver registered twice in initView (one unregister covers both filters) and
     * re-enables the keyguard disabled in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(userStateReceiver);
        keyguardLock.reenableKeyguard();
    }

    private ImageView floatingDialog;

    private void dismissFloatingView() {
        Intent intent = new Intent();
        intent.putExtra("toType", "dismissFloatingView");
        intent.setClass(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        startService(intent);
    }

    /**
     * Sends the service a snapshot of the call state, including the current time label, join flag,
     * call type and remote user id.
     */
    private void showFloatingView() {
        Intent intent = new Intent();
        intent.putExtra("toType", "showFloatingView");
        intent.putExtra("iscallPageSate", iscallPageSate);
        intent.putExtra("time", user_tab_call_time.getText().toString());
        intent.putExtra("isjoin", isjoin);
        intent.putExtra("minWinText", minWinText);
        intent.putExtra("callType", callType);
        intent.putExtra("OneUserId", OneUserId);
        intent.setClass(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        startService(intent);
    }

    /**
     * Request code 10012 comes from the overlay-permission settings screen opened by the floating
     * button; both branches clear isretclose so later pauses behave normally again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10012) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(TRTCMainActivity_OneByOneVideo.this)) {
                    Log.e(TAG, "已经打开悬浮窗权限");
                    isretclose = false;
                } else {
                    isretclose = false;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so pressing it does not leave the call screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the call-state and close broadcasts registered in initView; each is told apart by
     * its "state" extra.
     */
    class UserStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // The microphone is started at speech quality before the remote user's view is set up.
            if (state.equals("onRemoteUserEnterRoom")) {
                String userId = intent.getStringExtra("userId");
                mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);

                userJoin(userId);
            } else if (state.equals("onRemoteUserLeaveRoom")) {
                String userId = intent.getStringExtra("userId");
                userOut(userId);
                finish();
            } else if (state.equals("onRecvCustomCmdMsg")) {
                String msg = intent.getStringExtra("msg");
                setTimeShow(msg);

            } else if (state.equals("onUserVideoAvailable")) {
                String userId = intent.getStringExtra("userId");
                boolean available = intent.getBooleanExtra("available", false);
                VideoAvailable(userId, available);
            } else if (state.equals("onError")) {
                int errCode = intent.getIntExtra("errCode", 0);
                String errMsg = intent.getStringExtra("errMsg");
                // The same error codes as the SDK listener's onError get dedicated messages, and
                // -3301 additionally triggers exitRoom.
                if (errCode == -100013) {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "欠费导致服务暂停", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102005) {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "房间不存在", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102003) {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "签名错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TRTCMainActivity_OneByOneVideo.this, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
                }
                if (errCode == -3301) {
                    exitRoom();
                }
            } else if (state.equals("onBg")) {
                String msg = intent.getStringExtra("msg");
                // While iosbg is true, VideoAvailable ignores every availability change.
                iosbg = msg.equals("bg") ? true : false;

                Log.e(TAG, "===对方进入了后台通话===");
            } else if (state.equals("close")) {
                // isretclose is set first so the pause caused by finish does not show the floating
                // window.
                isretclose = true;
                finish();
            } else if (state.equals("tip")) {
                String msg = intent.getStringExtra("msg");
                // The toast is posted to the UI thread with the broadcast's "msg" text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TRTCMainActivity_OneByOneVideo.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });



            }
        }
    }

    /**
     * Marks the remote user as joined: records OneUserId, stops playback, shows the remote view
     * and hang-up control, swaps the dialing controls for the in-call buttons, routes audio to the
     * speaker, and updates the layout with status "join".
     */
    private void userJoin(String userId) {
        OneUserId = userId;
        //关闭提示
        stopPlay();
        TXCloudVideoView cloudVideoView = mVideoViewLayout.onMemberEnter(userId);
        if (cloudVideoView != null) {
            findViewById(R.id.user_close).setVisibility(View.VISIBLE);
            user_close_tit.setVisibility(View.VISIBLE);
            cloudVideoView.setVisibility(View.VISIBLE);
            if (isshowFloat == 0) {
                floatingDialog.setVisibility(View.VISIBLE);
            }


        }
        // With typenum 2 the large avatar panel is hidden and its text switches to the saved
        // "prompt" extra.
        if (typenum == 2) {
            if (onebyonelinearLayout_max != null) {
                onebyonelinearLayout_max.setVisibility(View.GONE);
            }
            TextView textview_wting_max = findViewById(R.id.textview_wting_max);
            textview_wting_max.setText(saveIntent.getStringExtra("prompt"));


        }
        ivCamera.setVisibility(View.GONE);
        user_tab_voice_title.setVisibility(View.GONE);
        user_join_call.setVisibility(View.GONE);
        user_tab_voice_icon.setVisibility(View.VISIBLE);
        user_tab_video.setVisibility(View.VISIBLE);
        user_tab_voice_icon_tit.setVisibility(View.VISIBLE);
        user_tab_video_tit.setVisibility(View.VISIBLE);
        // hideTabVoice hides the left button only outside typenum 2.
        if (hideTabVoice && typenum != 2) {
            user_tab_voice_icon.setVisibility(View.GONE);
            user_tab_voice_icon_tit.setVisibility(View.GONE);
        }
        user_close_tit.setText(btuText.getString("hangUpText"));
        // In voice mode the left label comes from leftButtonText; with a "|" at index 2 or later
        // it is split and the second part used, so "AAA|BBB" gives "BBB", while "A|B" (separator
        // at index 1) is shown whole.
        if (!bEnableVideo) {
            String leftText = btuText.getString("leftButtonText");
            if (callType == 3) {
                user_tab_voice_icon_tit.setText(leftText);
                user_tab_voice_icon.setImageResource(R.drawable.bqd);
            } else {
                if (leftText.indexOf("|") > 1) {
                    String duowenben[] = leftText.split("\\|");

                    user_tab_voice_icon_tit.setText(duowenben[bEnableVideo ? 0 : 1]);
                } else {
                    user_tab_voice_icon_tit.setText(leftText);
                }
                user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice :R.drawable.tab_video_icon);
            }
            user_tab_video.setImageResource(R.drawable.bq4);
        }
        //音频输出为扬声器
        enableAudioHandFree(false);
        mVideoViewLayout.updateVideoStatus(mTRTCParams.userId, bEnableVideo, false, username, avatar, myname, myavatar, "join", promptText, maxImageMode);
    }

    /**
     * Marks the call as over: disabling switching and setting isMuteState makes every later
     * VideoAvailable call return early, and isretclose keeps the following finish from opening the
     * floating window.
     */
    private void userOut(String userId) {
        isEnableTabVieo = false;
        isMuteState = true;

        //用户离开自动回到界面
        dismissFloatingView();
        updateCloudMixtureParams();
        TestRenderVideoFrame testRenderVideoFrame = mCustomRenderMap.get(userId);
        if (testRenderVideoFrame != null) {
            testRenderVideoFrame.stop();
            mCustomRenderMap.remove(userId);
        }

        isretclose = true;
    }


    /**
     * Applies a remote video on/off change. It returns early while the call is ended or the remote
     * side is in the background. Otherwise it records saveAvailable, attaches or detaches the
     * remote view, and updates mRoomMembers and the mix layout. Then it switches the local UI
     * through tabMute or tabVideoVoice.
     */
    private void VideoAvailable(String userId, boolean ava) {
        Log.e(TAG, "==VideoAvailable===切换=" + ava + "==iosbg=" + iosbg);
        if ((!isEnableTabVieo && isMuteState) || iosbg) {
            return;
        }
        saveAvailable = ava;
        if (ava) {
            // When onMemberEnter returns no view, nothing is rendered, but the user is still added
            // to mRoomMembers.
            TXCloudVideoView cloudVideoView = mVideoViewLayout.onMemberEnter(userId);
            if (cloudVideoView != null) {
                mTRTCCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
                mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, cloudVideoView);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cloudVideoView.setUserId(userId);
                    }
                });
            }
            mRoomMembers.add(userId);
            //静音按钮能恢复状态
            if (!isEnableTabVieo) {
                if (!isMuteState) {
                    bEnableVideo = false;
                    tabMute(0);
                }
            } else {
                bEnableVideo = false;
                tabVideoVoice();
            }

            if (ava) {
                updateCloudMixtureParams();
                if (typenum == 2) {
                    if (onebyonelinearLayout_max != null) {
                        onebyonelinearLayout_max.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            //静音按钮能恢复状态
            if (typenum == 2) {
                if (onebyonelinearLayout_max != null) {
                    onebyonelinearLayout_max.setVisibility(View.VISIBLE);
                }
                callType = 3;
            }

            mTRTCCloud.stopRemoteView(userId);
            mVideoViewLayout.onMemberLeave(userId);
            mRoomMembers.remove(userId);
            updateCloudMixtureParams();
            //静音按钮能恢复状态
            if (!isEnableTabVieo) {
                if (!isMuteState) {
                    isMuteState = true;
                    leftState = false;
                    bEnableVideo = true;
                    tabMute(1);
                }

            } else {
                Log.e("isMuteState", "==isMuteState=bEnableVideo==tttvv=11=" + bEnableVideo);
                bEnableVideo = true;
                tabVideoVoice();
            }

        }
        // In typenum 2 the layout status is not updated here.
        if (typenum != 2) {
            mVideoViewLayout.updateVideoStatus(userId, ava, false, username, avatar, myname, myavatar, "available", promptText, maxImageMode);
        }
    }

    /**
     * Expects "mm:ss" with integer parts. With endTime above zero it shows the remaining time
     * instead of the elapsed time, e.g. "02:05" is 125 s, and with endTime 600 the label shows
     * "07:55". When the remainder reaches zero or below, the screen closes with isretclose set.
     */
    private void setTimeShow(String msg) {
        String res[] = msg.split(":");
        int secondNum = Integer.parseInt(res[1]);
        int minuteNum = Integer.parseInt(res[0]);
        int setTime = minuteNum * 60 + secondNum;

        user_tab_call_time.setVisibility(View.VISIBLE);
        if (endTime > 0) {
            // 剩余时长倒计时，到时自动结束
            int timeEnd = endTime - setTime;
            if (timeEnd > 0) {
                int localtimeEMinuteNum = timeEnd / 60;//分钟
                int localtimeESecondNum = timeEnd % 60;//秒
                String localtimeN = new Formatter().format("%02d:%02d", localtimeEMinuteNum, localtimeESecondNum).toString();
                user_tab_call_time.setText(localtimeN);
            } else {
                isretclose = true;
                finish();
            }
        } else {
            user_tab_call_time.setText(msg);
        }
    }

    static Date beginDate = null;


    /**
     * Leaving is delegated to the service; the activity is not finished here.
     */
    @Override
    public void onBackPressed() {
        exitRoom();
    }

    /**
     * Binds views and listeners, sets the button labels from btuText, registers the broadcast
     * receiver and, in the incoming-call state, switches the bottom controls to decline/answer.
     */
    private void initView() {
        initClickableLayout(R.id.ll_beauty);
        initClickableLayout(R.id.ll_camera);
        initClickableLayout(R.id.ll_voice);
        initClickableLayout(R.id.ll_log);
        initClickableLayout(R.id.ll_role);
        initClickableLayout(R.id.ll_more);

        mVideoViewLayout = findViewById(R.id.ll_mainview);
        mVideoViewLayout.setUserId(mTRTCParams.userId);
        mVideoViewLayout.setListener(this);
        TXCloudVideoView view = mVideoViewLayout.getCloudVideoViewByIndex(0);
        view.setUserId(mTRTCParams.userId);
        ivShowMode = findViewById(R.id.iv_show_mode);
        ivShowMode.setOnClickListener(this);

        ivBeauty = findViewById(R.id.iv_beauty);
        ivLog = findViewById(R.id.iv_log);
        ivVoice = findViewById(R.id.iv_mic);
        ivCamera = findViewById(R.id.user_tab_voice);
        ivVideo = findViewById(R.id.iv_more);

        etRoomId = (EditText) findViewById(R.id.edit_room_id);
        etUserId = (EditText) findViewById(R.id.edit_user_id);
        user_tab_voice_title = findViewById(R.id.user_tab_voice_title);
        user_tab_voice_icon_tit = findViewById(R.id.user_tab_voice_icon_tit);
        user_close_tit = findViewById(R.id.user_close_tit);
        user_tab_video_tit = findViewById(R.id.user_tab_video_tit);


        user_tab_voice_icon = findViewById(R.id.user_tab_voice_icon);
        user_tab_video = findViewById(R.id.user_tab_video);

        user_name = findViewById(R.id.user_name);
        user_avatar = findViewById(R.id.user_avatar_icon);
        // Rounded corners are converted from 55 dp to pixels with dip2px.
        if (minImageMode == 1) {
            user_avatar.setCornerRadius(dip2px(55));
        }
        user_tab_call_time = findViewById(R.id.user_tab_call_time);

        // The floating-window button is hidden when isshowFloat is 1; otherwise it is shown for
        // typenum 2 now and for others once the remote user joins.
        floatingDialog = findViewById(R.id.floatingDialog);
        if (isshowFloat == 1) {
            floatingDialog.setVisibility(View.GONE);
        } else if (typenum == 2) {
            floatingDialog.setVisibility(View.VISIBLE);
        }
        // Sets isretclose first so the pause caused by leaving does not request the floating
        // window a second time; without overlay permission it opens the settings screen with
        // request code 10012, otherwise it shows the floating view and moves the task to the back.
        floatingDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isretclose = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkFloatPermission(TRTCMainActivity_OneByOneVideo.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 10012);
                        return;
                    } else {
                        //开启悬浮窗口
                        showFloatingView();
                        TRTCMainActivity_OneByOneVideo.this.moveTaskToBack(true);
                    }
                } else {
                    showFloatingView();
                    TRTCMainActivity_OneByOneVideo.this.moveTaskToBack(true);
                }
            }
        });
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(avatar).centerCrop().into(user_avatar);
        }
        if (!TextUtils.isEmpty(username)) {
            user_name.setText(username);
        }
        // The right label uses the first "|" part while bEnableVideo is true and the second
        // otherwise, e.g. "AA|BB" gives "AA" with video on.
        user_close_tit.setText(btuText.getString("cancelText"));
        String text = btuText.getString("rightButtonText");
        if (text.indexOf("|") > 1) {
            String duowenben[] = text.split("\\|");

            user_tab_video_tit.setText(duowenben[bEnableVideo ? 0 : 1]);
        } else {
            user_tab_video_tit.setText(text);
        }
        String leftText = btuText.getString("leftButtonText");
        if (leftText.indexOf("|") > 1) {
            String duowenben[] = leftText.split("\\|");

            user_tab_voice_icon_tit.setText(duowenben[bEnableVideo ? 0 : 1]);
        } else {
            user_tab_voice_icon_tit.setText(leftText);
        }

        //oneByOneVideo左下角
        LinearLayout onebyoneLayout = findViewById(R.id.onebyonelinearLayout);
        // This panel is shown again only in the incoming-call state outside typenum 2.
        onebyoneLayout.setVisibility(View.GONE);
        user_join_call = findViewById(R.id.user_join_call);

        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.user_tab_voice).setOnClickListener(this);
        tvRoomId = (TextView) findViewById(R.id.tv_room_id);
        tvRoomId.setText(mTRTCParams.roomId + "");
        findViewById(R.id.rtc_double_room_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭后台广播
                FloatingService.isbackpage = false;
                exitRoom();
            }
        });
        //挂断事件
        findViewById(R.id.user_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭后台广播
                FloatingService.isbackpage = false;
                isretclose = true;
                exitRoom();
                Plug.setRteurn(1, user_tab_call_time.getText().toString(), null);
                finish();
            }
        });
        //切换事件
        user_tab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iscallPageSate) {
                    //结束声音等待播放
                    stopPlay();
                    user_tab_voice_icon.setVisibility(View.INVISIBLE);
                    user_tab_voice_icon_tit.setVisibility(View.INVISIBLE);
                    findViewById(R.id.user_close).setVisibility(View.VISIBLE);
                    user_close_tit.setVisibility(View.VISIBLE);
                    user_tab_video.setVisibility(View.INVISIBLE);
                    user_tab_video_tit.setVisibility(View.INVISIBLE);
                    iscallPageSate = false;
                    saveIntent.putExtra("isCall", iscallPageSate);
                    enterRoom();
                    if (!TextUtils.isEmpty(OneUserId)) {
                        userJoin(OneUserId);
                        VideoAvailable(OneUserId, true);
                    }
                    return;
                }
                Log.e("isMuteState", "===isMuteState=ttttttt====bEnableVideo=" + bEnableVideo);
                if (bEnableVideo) {
                    frontCamera = !frontCamera;
                    mTRTCCloud.getDeviceManager().switchCamera(frontCamera);
                } else {
                    //切换到外放
                    isRoute = !isRoute;
                    if (!isRoute) {
                        user_tab_video.setImageResource(R.drawable.bq3);
                        enableAudioHandFree(true);


                    } else {

                        user_tab_video.setImageResource(R.drawable.bq4);
                        enableAudioHandFree(false);
                    }
                }
            }
        });

        //切换语音事件
        user_tab_voice_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iscallPageSate) {
                    isretclose = true;
                    iscallPageSate = false;
                    //关闭声音
                    stopPlay();
                    exitRoom();
                    Plug.setRteurn(9, user_tab_call_time.getText().toString(), null);
                    finish();
                } else {

                    // If video can still be switched, this stops the remote view and leaves the
                    // video layout. Otherwise the button only toggles the local microphone mute,
                    // and isMuteTab and leftState record that choice.
                    if (!isMuteState || isEnableTabVieo) {
                        leftState = false;
                        rigthState = false;
                        mTRTCCloud.stopRemoteView(OneUserId);
                        tabVideoVoice();
                        // typenum 2 clears every view from the layout and sets callType 3, so
                        // further presses toggle mute through tabVideoVoice.
                        if (typenum == 2) {
                            onebyonelinearLayout_max.setVisibility(View.VISIBLE);
                            callType = 3;
                            mVideoViewLayout.removeAllViews();
                        } else {
                            mVideoViewLayout.onMemberLeave(OneUserId);
                        }

                        mRoomMembers.remove(OneUserId);
                        updateCloudMixtureParams();
                    } else {
                        isMuteTab = !isMuteTab;
                        leftState = isMuteTab;
                        mTRTCCloud.muteLocalAudio(isMuteTab);
                        user_tab_voice_icon.setImageResource(isMuteTab ? R.drawable.bqc : R.drawable.bqd);
                    }
                }
            }
        });

        // Both filters feed the same receiver, and RECEIVER_NOT_EXPORTED means only broadcasts
        // from this app reach it.
        userStateReceiver = new UserStateReceiver();

        IntentFilter filterCallState = new IntentFilter();
        filterCallState.addAction("CallState-" + getPackageName());
        ContextCompat.registerReceiver(this, userStateReceiver, filterCallState, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filterClose = new IntentFilter();
        filterClose.addAction("trtc_close-" + getPackageName());
        filterClose.addAction("trtc_close");
        ContextCompat.registerReceiver(this, userStateReceiver, filterClose, ContextCompat.RECEIVER_NOT_EXPORTED);

        // typenum 2 shows the large avatar panel with the caller's name and the saved "wait" text.
        if (typenum == 2) {
            onebyonelinearLayout_max = findViewById(R.id.onebyonelinearLayout_max);
            onebyonelinearLayout_max.setVisibility(View.VISIBLE);
            RoundedImageView user_avatar_max = findViewById(R.id.user_avatar_max);
            if (maxImageMode == 1) {
                user_avatar_max.setCornerRadius(50);
            }
            if (!TextUtils.isEmpty(avatar)) {
                Glide.with(this).load(avatar).centerCrop().into(user_avatar_max);
            }
            TextView textview_userid_max = findViewById(R.id.textview_userid_max);
            textview_userid_max.setText(username);
            TextView textview_wting_max = findViewById(R.id.textview_wting_max);
            textview_wting_max.setText(saveIntent.getStringExtra("wait"));


        }


        //角色色来电拨号 状态
        if (iscallPageSate) {

            user_tab_voice_icon.setVisibility(View.VISIBLE);
            user_tab_voice_icon.setImageResource(R.drawable.bc6);
            user_tab_voice_icon_tit.setVisibility(View.VISIBLE);
            if (leftText.indexOf("|") > 1) {
                String duowenben[] = leftText.split("\\|");
                if (duowenben.length >= 1) {
                    user_tab_voice_icon_tit.setText(duowenben[0]);
                } else {
                    user_tab_voice_icon_tit.setText("拒绝");
                }
            } else {
                user_tab_voice_icon_tit.setText("拒绝");
            }

            findViewById(R.id.user_close).setVisibility(View.INVISIBLE);
            user_close_tit.setVisibility(View.INVISIBLE);
            ivCamera.setVisibility(View.GONE);
            user_join_call.setVisibility(View.GONE);
            if (typenum != 2) {
                onebyoneLayout.setVisibility(View.VISIBLE);
            }
            user_tab_video.setVisibility(View.VISIBLE);
            user_tab_video.setImageResource(R.drawable.b8f);
            user_tab_video_tit.setVisibility(View.VISIBLE);
            if (text.indexOf("|") > 1) {
                String duowenben[] = text.split("\\|");
                if (duowenben.length >= 1) {
                    user_tab_video_tit.setText(duowenben[0]);
                } else {
                    user_tab_video_tit.setText("接听");
                }
            } else {
                user_tab_video_tit.setText("接听");
            }
            RoundedImageView user_avatar = findViewById(R.id.user_avatar);
            if (maxImageMode == 1) {
                user_avatar.setCornerRadius(50);
            }
            if (!TextUtils.isEmpty(avatar)) {
                Glide.with(this).load(avatar).centerCrop().into(user_avatar);
            }
            TextView textview_userid = findViewById(R.id.textview_userid);
            textview_userid.setText(username);
            TextView textview_wting = findViewById(R.id.textview_wting);
            textview_wting.setText(saveIntent.getStringExtra("wait"));
        }
    }

    /**
     * Static so they survive a relaunch: leftState holds the last microphone mute choice, and
     * rigthState is true when audio last went to the speaker; tabMute reads both when dropping to
     * voice.
     */
    private static boolean leftState;
    private static boolean rigthState;

    /**
     * isRoute true goes with the speaker icon and false with the earpiece icon in the right-button
     * handler.
     */
    private boolean isRoute = true;//是否扬声器状态

    /**
     * With callType 3 the left button only toggles microphone mute; for any other call type it
     * switches between video and voice.
     */
    private void tabVideoVoice() {

        Log.e(TAG, "纯语音通话:-->");
        if (callType == 3) {
            ismute = !ismute;
            mTRTCCloud.muteLocalAudio(ismute);
            user_tab_voice_icon.setImageResource(ismute ? R.drawable.bqc : R.drawable.bqd);
        } else {
            tabVideoOrVoice();
        }
    }


    /**
     * 检测 Android 系统是否有悬浮窗口权限
     */
    private boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return (Boolean) Settings.class.getDeclaredMethod("canDrawOverlays", Context.class).invoke(null, context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return getAppOps(context);
        }

    }

    /**
     * Calls AppOpsManager.checkOp by reflection with op 24, the calling uid and this package, and
     * returns true only for MODE_ALLOWED; a missing service or any exception gives false.
     */
    private static boolean getAppOps(Context context) {
        try {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            if (object == null) {
                return false;
            }
            Class localClass = object.getClass();
            Class[] arrayOfClass = new Class[3];
            arrayOfClass[0] = Integer.TYPE;
            arrayOfClass[1] = Integer.TYPE;
            arrayOfClass[2] = String.class;
            Method method = localClass.getMethod("checkOp", arrayOfClass);
            if (method == null) {
                return false;
            }
            Object[] arrayOfObject1 = new Object[3];
            arrayOfObject1[0] = Integer.valueOf(24);
            arrayOfObject1[1] = Binder.getCallingUid();
            arrayOfObject1[2] = context.getPackageName();
            int m = (Integer) method.invoke(object, arrayOfObject1);
            return m == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
        }
        return false;
    }

    private boolean isCalls;


    private LinearLayout initClickableLayout(int id) {
        LinearLayout layout = (LinearLayout) findViewById(id);
        layout.setOnClickListener(this);
        return layout;
    }

    /**
     * Rounds half up, e.g. 55 dp at density 3.0 is 165 + 0.5 = 165.5, truncated to 165 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Flips bEnableVideo and relabels both buttons from the third "|" part in voice mode or the
     * second in video mode. A label such as "A|B" in voice mode falls back to the default text.
     * type 1 clears the layout, while type 0 outside typenum 2 updates it. When the result is
     * voice, the saved mute and route states are reapplied.
     */
    private void tabMute(int type) {
        bEnableVideo = !bEnableVideo;
        Log.e(TAG, "===startLocalVideo==a02==" + bEnableVideo + "===num=" + type);

        user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice : R.drawable.bqd);
        String leftText = btuText.getString("leftButtonText");
        String rigthText = btuText.getString("rightButtonText");
        if (leftText.indexOf("|") > 1) {
            String duowenben[] = leftText.split("\\|");
            if (duowenben.length > (bEnableVideo ? 1 : 2)) {
                user_tab_voice_icon_tit.setText(duowenben[bEnableVideo ? 1 : 2]);
            } else {
                user_tab_voice_icon_tit.setText("静音");
            }
        } else {
            user_tab_voice_icon_tit.setText(leftText);
        }


        user_tab_video.setImageResource(bEnableVideo ? R.drawable.tab_video : R.drawable.bq4);
        if (rigthText.indexOf("|") > 1) {
            String duowenben[] = rigthText.split("\\|");
            if (duowenben.length > (bEnableVideo ? 1 : 2)) {
                user_tab_video_tit.setText(duowenben[bEnableVideo ? 1 : 2]);
            } else {
                user_tab_video_tit.setText("免提");
            }
        } else {
            user_tab_video_tit.setText(rigthText);
        }
        // This call also sets rigthState to true, and that value is what the branch below reads.
        enableAudioHandFree(false);

        if (typenum == 2 || type != 0) {
            if (type == 1) {
                mVideoViewLayout.removeAllViews();
            }
        } else {


            mVideoViewLayout.updateVideoStatus(mTRTCParams.userId, bEnableVideo, false, username, avatar, myname, myavatar, "", promptText, maxImageMode);
        }
        if (!bEnableVideo) {
            Log.e(TAG, "====leftState===" + leftState + "==rigthState==" + rigthState);
            isMuteTab = leftState;
            mTRTCCloud.muteLocalAudio(leftState);
            user_tab_voice_icon.setImageResource(leftState ? R.drawable.bqc : R.drawable.bqd);

            if (!rigthState) {
                isRoute = false;
                user_tab_video.setImageResource(R.drawable.bq3);
                enableAudioHandFree(true);


            } else {
                isRoute = true;
                user_tab_video.setImageResource(R.drawable.bq4);
                enableAudioHandFree(false);
            }
        }
    }

    /**
     * 视频切换开关
     */
    private void tabVideoOrVoice() {
        bEnableVideo = !bEnableVideo;
        startLocalVideo(false);
        Log.e(TAG, "====hhhhh==" + bEnableVideo);

        if (!isEnableTabVieo) {
            user_tab_voice_icon.setImageResource(R.drawable.bqd);
        } else {
            user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice : R.drawable.tab_video_icon);
        }

        String leftText = btuText.getString("leftButtonText");
        String rigthText = btuText.getString("rightButtonText");
        if (leftText.indexOf("|") > 1) {
            String duowenben[] = leftText.split("\\|");
            if (duowenben.length > 2) {
                user_tab_voice_icon_tit.setText(duowenben[2]);
            } else {
                user_tab_voice_icon_tit.setText("静音");
            }
        } else {
            user_tab_voice_icon_tit.setText("静音");
        }

        user_tab_video.setImageResource(bEnableVideo ? R.drawable.tab_video : R.drawable.bq4);
        if (rigthText.indexOf("|") > 1) {
            String duowenben[] = rigthText.split("\\|");
            if (duowenben.length > 2) {
                user_tab_video_tit.setText(duowenben[2]);
            } else {
                user_tab_video_tit.setText("免提");
            }
        } else {
            user_tab_video_tit.setText("免提");
        }

        //音频输出为扬声器
        enableAudioHandFree(false);
        mVideoViewLayout.updateVideoStatus(mTRTCParams.userId, bEnableVideo, false, username, avatar, myname, myavatar, "", promptText, maxImageMode);


    }

    /**
     * Maps the resolution string to an SDK constant, with any unlisted value falling back to
     * 960x540. It then applies frame rate, bitrate, portrait or landscape mode, and the default
     * QoS settings.
     */
    private void setTRTCCloudParam() {
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        if (videoResolution.equals("1920x1080")) {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080;
        } else if (videoResolution.equals("1280x720")) {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720;
        } else if (videoResolution.equals("960x540")) {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
        } else if (videoResolution.equals("640x360")) {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
        } else if (videoResolution.equals("640x480")) {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480;
        } else if (videoResolution.equals("480x270")) {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270;
        } else {
            encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
        }
        encParam.videoFps = videoFps;//帧率
        encParam.videoBitrate = videoBitrate;//码率

        encParam.videoResolutionMode = videoResolutionMode == 0 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
        //设置分辨率
        mTRTCCloud.setVideoEncoderParam(encParam);

        TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
        mTRTCCloud.setNetworkQosParam(qosParam);
    }

    /**
     * Applies encoder and beauty settings, then enters the room in video-call scene unless the
     * incoming-call screen is still showing. Because onEnableVideo flips bEnableVideo, callType 0
     * and 2 end with the flag true and 1 and 3 end with it false. Beauty values missing from the
     * JSON read as 0 through getIntValue.
     */
    private void enterRoom() {
        setTRTCCloudParam();

        if (callType == 0) {
            bEnableVideo = false;
            onEnableVideo();
        } else if (callType == 1) {
            bEnableVideo = true;
            onEnableVideo();
        } else if (callType == 2) {
            user_tab_voice_title.setVisibility(View.GONE);
            ivCamera.setVisibility(View.GONE);
            bEnableVideo = false;
            onEnableVideo();
        } else if (callType == 3) {
            user_tab_voice_title.setVisibility(View.GONE);
            ivCamera.setVisibility(View.GONE);
            bEnableVideo = true;
            onEnableVideo();
        }
        //美颜
        TXBeautyManager beautyManager = mTRTCCloud.getBeautyManager();
        beautyManager.setBeautyStyle(setBeautyStyle.getIntValue("beautyStyle"));
        beautyManager.setBeautyLevel(setBeautyStyle.getIntValue("beautyLevel"));
        beautyManager.setWhitenessLevel(setBeautyStyle.getIntValue("whitenessLevel"));
        beautyManager.setRuddyLevel(setBeautyStyle.getIntValue("ruddinessLevel"));

        //自适应手机屏幕方向
        enableGSensor(enableGSensor);
        // The member list is emptied before entering so the mix layout starts with no remote
        // users.
        mRoomMembers.clear();
        if (!iscallPageSate) {
            mTRTCCloud.enterRoom(mTRTCParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        }
    }

    /**
     * Only asks VideoService to exit via toType "exitRoom"; the screen closes later through the
     * close broadcast or onExitRoom.
     */
    private void exitRoom() {
        Intent intent = new Intent(TRTCMainActivity_OneByOneVideo.this, VideoService.class);
        intent.putExtra("toType", "exitRoom");
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id; ids not listed here are ignored.
        if (v.getId() == R.id.iv_show_mode) {
            onChangeMode();
        } else if (v.getId() == R.id.ll_beauty) {
            onChangeBeauty();
        } else if (v.getId() == R.id.user_tab_voice) {
            onEnableVideo();
        } else if (v.getId() == R.id.ll_voice) {
            onEnableAudio();
        } else if (v.getId() == R.id.ll_log) {
            onChangeLogStatus();
        } else if (v.getId() == R.id.ll_more) {
            onShowMoreDlg();
        } else if (v.getId() == R.id.btn_confirm) {
            startLinkMic();
        } else if (v.getId() == R.id.btn_cancel) {
            hideLinkMicLayout();
        }
    }

    private void onChangeMode() {
        // changeMode returns the new mode, and 1 selects the float icon.
        int mode = mVideoViewLayout.changeMode();
        ivShowMode.setImageResource(mode == 1 ? R.mipmap.ic_float : R.mipmap.ic_gird);
    }

    private void onChangeBeauty() {
        bBeautyEnable = !bBeautyEnable;
        ivBeauty.setImageResource(bBeautyEnable ? R.mipmap.beauty : R.mipmap.beauty2);
    }

    /**
     * Flips bEnableVideo, starts or stops the local preview to match, and updates the layout. The
     * join-call panel is shown only in video mode and is kept hidden for typenum 2.
     */
    private void onEnableVideo() {
        bEnableVideo = !bEnableVideo;
        Log.e(TAG, "===startLocalVideo==a04=vv=" + bEnableVideo);
        startLocalVideo(bEnableVideo);
        mVideoViewLayout.updateVideoStatus(mTRTCParams.userId, bEnableVideo, true, username, avatar, myname, myavatar, "", promptText, maxImageMode);
        user_join_call.setVisibility(bEnableVideo ? View.VISIBLE : View.GONE);
        ivCamera.setImageResource(bEnableVideo ? R.drawable.bpk : R.drawable.bpm_video);

        if (typenum == 2) {
            user_join_call.setVisibility(View.GONE);
        }
    }

    private void onEnableAudio() {
        bEnableAudio = !bEnableAudio;
        mTRTCCloud.muteLocalAudio(!bEnableAudio);
        ivVoice.setImageResource(bEnableAudio ? R.mipmap.mic_disable : R.mipmap.mic_enable);
    }

    private void onChangeLogStatus() {
        // Example: 2 becomes (2 + 1) % 3 = 0, which switches the debug view off.
        iDebugLevel = (iDebugLevel + 1) % 3;
        ivLog.setImageResource(iDebugLevel == 0 ? R.mipmap.log2 : R.mipmap.log);
        mTRTCCloud.showDebugView(iDebugLevel);
    }


    private void onShowMoreDlg() {
        // The icon is chosen from the value before the toggle below.
        ivVideo.setImageResource(bEnableVideoTab ? R.mipmap.ic_change_tab : R.mipmap.ic_change);
        if (bEnableVideoTab) {
            bEnableVideoTab = false;
        } else {
            bEnableVideoTab = true;
        }
    }


    @Override
    public void onEnableRemoteVideo(String userId, boolean enable) {
    }

    @Override
    public void onEnableRemoteAudio(String userId, boolean enable) {
        // The layout reports enable, so the remote stream is muted when enable is false.
        mTRTCCloud.muteRemoteAudio(userId, !enable);
    }

    @Override
    public void onChangeVideoFillMode(String userId, boolean isFill) {
        mTRTCCloud.setRemoteViewFillMode(userId, isFill ? TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL : TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
    }

    private void setVideoFillMode(boolean isFill) {
        if (isFill) {
            mTRTCCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
        } else {
            mTRTCCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
        }
    }

    /**
     * Maps 90, 180 and 270 degrees to SDK rotations; 0 and any other value give no rotation.
     */
    private void setVideoRotation(int rotation) {
        switch (rotation) {
            case 90:
                mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
                break;
            case 180:
                mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
                break;
            case 270:
                mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
                break;
            case 0:
            default:
                mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
        }
    }

    /**
     * For 90, 180 and 270 the G-sensor is turned off before a fixed encoder rotation is set; 0 and
     * other values leave the G-sensor mode unchanged.
     */
    private void setVideoEncoderRotation(int rotation) {
        switch (rotation) {
            case 90:
                mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);//关闭手机屏幕自适应方向
                mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
                break;
            case 180:
                mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);//关闭手机屏幕自适应方向
                mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
                break;
            case 270:
                mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);//关闭手机屏幕自适应方向
                mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
                break;
            case 0:
            default:
                mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
        }
    }


    private void enableAudioCapture(boolean enabled) {
        if (enabled) {
            mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
        } else {
            mTRTCCloud.stopLocalAudio();
        }
    }

    /**
     * true selects the earpiece and false the speaker; rigthState is set to !enable so it is true
     * exactly when the speaker was chosen.
     */
    private void enableAudioHandFree(boolean enable) {
        rigthState = !enable;
        if (!enable) {
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
    }


    private void enableVideoEncMirror(boolean enable) {
        mTRTCCloud.setVideoEncoderMirror(enable);
    }

    private void setLocalViewMirrorMode(int mode) {
        mTRTCCloud.setLocalViewMirror(mode);
    }


    private void enableGSensor(boolean enable) {

        if (enable) {
            //自适应手机屏幕方向
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);
        } else {
            //关闭手机屏幕自适应方向
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        }
    }

    /**
     * A nonzero interval (200) turns volume callbacks on; 0 turns them off and the volume bars are
     * hidden as well.
     */
    private void enableAudioVolumeEvaluation(boolean enable) {
        if (enable) {
            mTRTCCloud.enableAudioVolumeEvaluation(200);
        } else {
            mTRTCCloud.enableAudioVolumeEvaluation(0);
            //去掉音量波形显示
            mVideoViewLayout.hideAudioVolumeProgressBar();
        }
    }

    /**
     * Builds a 544x960 mix config with the local user filling the canvas at z-order 0. When
     * Plug.isCloudMixture is true, each remote member is added at a higher z-order and the config
     * is sent; otherwise it is built and dropped. The first three members share x 368, y 30 at
     * 171x304. The next three get x 5 and y 606, 302 and -2. Set iteration order decides which
     * member gets which slot.
     */
    private void updateCloudMixtureParams() {
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
        config.appId   = -1;
        config.bizId   = -1;
        config.videoWidth = 544;
        config.videoHeight = 960;
        config.videoGOP = 3;
        config.videoFramerate = 15;
        config.videoBitrate = 1000;
        config.audioSampleRate = 48000;
        config.audioBitrate = 64;
        config.audioChannels = 1;

        //设置混流后主播的画面位置
        TRTCCloudDef.TRTCMixUser localMixUser = new TRTCCloudDef.TRTCMixUser();
        localMixUser.userId = mTRTCParams.userId;
        localMixUser.zOrder = 0;
        localMixUser.x      = 0;
        localMixUser.y      = 0;
        localMixUser.width  = 544;
        localMixUser.height = 960;
        config.mixUsers = new ArrayList<TRTCCloudDef.TRTCMixUser>();
        config.mixUsers.add(localMixUser);
        int index = 0;

        if (Plug.isCloudMixture) {
            for (String userId : mRoomMembers) {
                TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser();
                mixUser.userId = userId;
                mixUser.zOrder = index + 1;
                if (index < 3) {
                    mixUser.x = 368;
                    mixUser.y = 30;
                    mixUser.width = 171;
                    mixUser.height = 304;
                } else if (index < 6) {
                    mixUser.x = 5;
                    mixUser.y = 606 - (index - 3) * 304;
                    mixUser.width = 171;
                    mixUser.height = 304;
                }
                config.mixUsers.add(mixUser);
                index++;
            }
            Log.e("TranscodingConfig", "==vvvv==");
            mTRTCCloud.setMixTranscodingConfig(config);
        }


    }

    // TRTCCloudListener 的实现类
    class TRTCCloudListenerImpl extends TRTCCloudListener implements TRTCCloudListener.TRTCVideoRenderListener {

        private WeakReference<TRTCMainActivity_OneByOneVideo> mContext;

        public TRTCCloudListenerImpl(TRTCMainActivity_OneByOneVideo v) {
            super();
            mContext = new WeakReference<>(v);
        }

        //错误回调，表示 SDK 不可恢复的错误，一定要监听并分情况给用户适当的界面提示
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            TRTCMainActivity_OneByOneVideo v = mContext.get();
            if (v != null) {
                if (errCode == -100013) {
                    Toast.makeText(v, "欠费导致服务暂停", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102005) {
                    Toast.makeText(v, "房间不存在", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102003) {
                    Toast.makeText(v, "签名错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(v, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
                }
                if (errCode == -3301) {
                    v.exitRoom();
                }
            }
        }

        //进房成功的事件回调
        @Override
        public void onEnterRoom(long elapsed) {
            TRTCMainActivity_OneByOneVideo v = mContext.get();
            if (v != null) {
                // A positive elapsed value marks a successful entry; the layout is told, the mix
                // is rebuilt, and result code 2 is reported with the current time text.
                if (elapsed > 0) {
                    v.mVideoViewLayout.onRoomEnter();
                    v.updateCloudMixtureParams();
                    Plug.setRteurn(2, user_tab_call_time.getText().toString(), null);
                }
            }
        }

        @Override
        public void onExitRoom(int reason) {
            TRTCMainActivity_OneByOneVideo v = mContext.get();
            if (v != null) {
                // isretclose is set first so finishing does not open the floating window.
                isretclose = true;
                v.finish();
            }
        }

        @Override
        public void onScreenCaptureStarted() {
            Log.e("TRTCCloudListener", "==开始分享屏幕=");
            // Each screen-capture event sends a code from 101 to 104 to the script callback;
            // invokeAndKeepAlive keeps that callback usable for later events.
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("code", 101);
                json.put("msg", "屏幕分享开启");
                callback.invokeAndKeepAlive(json);
            }

        }

        @Override
        public void onScreenCapturePaused() {
            Log.e("TRTCCloudListener", "==暂停分享屏幕=");

            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("code", 102);
                json.put("msg", "屏幕分享暂停");
                callback.invokeAndKeepAlive(json);
            }
        }

        @Override
        public void onScreenCaptureResumed() {
            Log.e("TRTCCloudListener", "==恢复分享屏幕=");
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("code", 103);
                json.put("msg", "屏幕分享恢复");
                callback.invokeAndKeepAlive(json);
            }
        }

        @Override
        public void onScreenCaptureStopped(int reason) {
            Log.e("TRTCCloudListener", "==停止分享屏幕=");
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("code", 104);
                json.put("msg", "屏幕分享停止");
                callback.invokeAndKeepAlive(json);
            }
        }


        //有新的用户加入了当前视频房间
        @Override
        public void onRemoteUserEnterRoom(String userId) {
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            // Reports the remote sub-stream change as code 105 with the user id and flag through
            // Plug.setRteurn with type 10.
            JSONObject json = new JSONObject();
            json.put("code", 105);
            json.put("msg", "对方" + (available ? "开启" : "关闭") + "了屏幕共享");
            json.put("outUserid", userId);
            json.put("available", available);
            Plug.setRteurn(10, "", json);
        }

        //有用户离开了当前视频房间
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] msg) {
            // The bytes are decoded with the platform default charset and must form "mm:ss" for
            // setTimeShow.
            setTimeShow(new String(msg));
        }

        //远端用户是否存在可播放的主路画面（一般用于摄像头）
        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
        }

        public void onFirstVideoFrame(String userId, int streamType, int width) {
            TRTCMainActivity_OneByOneVideo v = mContext.get();
            if (v != null) {
                v.mVideoViewLayout.freshToolbarLayoutOnMemberEnter(userId);
            }
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
        }

        @Override
        public void onStatistics(TRTCStatistics trtcStatistics) {
        }


        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
        }

        @Override
        public void onStartPublishCDNStream(int err, String errMsg) {
        }

        @Override
        public void onStopPublishCDNStream(int err, String errMsg) {
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        }

        @Override
        public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        }
    }


    /**
     * Returns the lowercase hex MD5 of the text encoded with the default charset, or "" for empty
     * input or a missing algorithm. Each byte is shifted into 0–255 and padded to two digits, so
     * -1 becomes "ff" and 10 becomes "0a".
     */
    protected String stringToMd5(String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    //                      输入房间号(主播ID) 跨房连麦相关
    //
    ///////////////////////////////////////////////////////////////////////////////////

    private EditText etRoomId;
    private EditText etUserId;

    //显示连麦输入框
    private void showLinkMicLayout() {
        ((FrameLayout) findViewById(R.id.layout_linkmic)).setVisibility(View.VISIBLE);
        etRoomId.setText("");
        etUserId.setText("");
    }

    //隐藏连麦输入框
    private void hideLinkMicLayout() {
        ((FrameLayout) findViewById(R.id.layout_linkmic)).setVisibility(View.GONE);
    }

    //显示连麦Loading
    private void startLinkMicLoading() {
        ((FrameLayout) findViewById(R.id.layout_linkmic_loading)).setVisibility(View.VISIBLE);
        // The loading image is assumed to be an AnimationDrawable, and it is started only when
        // getDrawable returns one.
        ImageView imageView = (ImageView) findViewById(R.id.imageview_linkmic_loading);
        imageView.setImageResource(R.drawable.trtc_linkmic_loading);
        AnimationDrawable background = (AnimationDrawable) imageView.getDrawable();
        if (background != null) {
            background.start();
        }
    }

    //关闭连麦Loading
    private void stopLinkMicLoading() {
        ((FrameLayout) findViewById(R.id.layout_linkmic_loading)).setVisibility(View.GONE);
        AnimationDrawable background = (AnimationDrawable) ((ImageView) findViewById(R.id.imageview_linkmic_loading)).getDrawable();
        if (background != null) {
            background.stop();
        }
    }

    /**
     * Rejects an empty room or user id with a toast. The room id is inserted unquoted and the user
     * id quoted, so "123" and "u1" give {"roomId":123,"userId":"u1"}. The request is then sent,
     * the input panel hidden and the loading animation started.
     */
    private void startLinkMic() {
        String roomId = etRoomId.getText().toString();
        String userId = etUserId.getText().toString();
        if (roomId == null || roomId.isEmpty()) {
            Toast.makeText(getApplicationContext(),
                    "请输入目标房间名",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (userId == null || userId.isEmpty()) {
            Toast.makeText(getApplicationContext(),
                    "请输入目标用户ID",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        mUserIdBeingLink = userId;

        String param = String.format("{\"roomId\":%s,\"userId\":\"%s\"}", roomId, userId);
        mTRTCCloud.ConnectOtherRoom(param);

        hideLinkMicLayout();
        startLinkMicLoading();
    }

    private void stopLinkMic() {
        mTRTCCloud.DisconnectOtherRoom();
    }


    /**
     * With video off it stops the preview and ignores enabled. Otherwise it shows the local view
     * and either starts the preview with the current camera or stops it. After a join or on a
     * relaunch, the preview is stopped first so it restarts on the view that is current now.
     */
    private void startLocalVideo(boolean enabled) {
        if (!bEnableVideo) {
            mTRTCCloud.stopLocalPreview();
            return;
        }
        TXCloudVideoView localView = mVideoViewLayout.getCloudVideoViewByUseId(mTRTCParams.userId);
        localView.setUserId(mTRTCParams.userId);
        localView.setVisibility(View.VISIBLE);

        if (mTRTCCloud != null) {
            if (enabled) {
                if (isjoin||!isnew) {
                    mTRTCCloud.stopLocalPreview();
                }
                mTRTCCloud.startLocalPreview(frontCamera, localView);
            } else {
                mTRTCCloud.stopLocalPreview();
            }
        }
    }


}
