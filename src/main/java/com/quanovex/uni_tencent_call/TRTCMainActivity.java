/*
 * Runs one video call screen on the TRTCCloud SDK. onCreate reads the call, beauty, toolbar and
 * encoder settings from the launching intent and builds the room parameters. It then lays out the
 * views and enters the room once camera and microphone permission is granted, either at once or
 * later from the permission result. SDK events arrive in the static TRTCCloudListenerImpl, which
 * reaches the activity through a weak reference, updates the video grid and the mixed-stream
 * layout, and reports room events to Plug. The deliberate exit paths set isretclose, so leaving on
 * purpose does not also open the floating window that onPause shows when the app goes to the
 * background.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.TestCustomVideo.TestRenderVideoFrame;
import com.quanovex.uni_tencent_call.TestCustomVideo.TestSendCustomVideoData;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;
import com.tencent.ugc.videobase.utils.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Acts as its own click listener and as the listener for both dialogs and the video grid, so a
 * change in a dialog goes straight to trtcCloud through the helper methods below.
 */
public class TRTCMainActivity extends AppCompatActivity
    implements View.OnClickListener,
        TRTCSettingDialog.ISettingListener,
        TRTCMoreDialog.IMoreListener,
        TRTCVideoViewLayout.ITRTCVideoViewLayoutListener {
  private static final String TAG = TRTCMainActivity.class.getSimpleName();
  private TRTCVideoViewLayout mVideoViewLayout;
  /**
   * Null until permission allows entering the room, and null again after onDestroy; onPause and
   * exitRoom check for null, while most helpers call it directly and so run only after setup.
   */
  private TRTCCloud trtcCloud; // SDK 核心类
  private TRTCCloudListenerImpl trtcListener;
  private TRTCReceiver receiver;

  private EditText etRoomId;
  private EditText etUserId;
  private TextView tvRoomId;
  private ImageView ivShowMode;
  private ImageView ivBeauty, ivCamera, ivVoice, ivLog, ivVideo;
  private boolean bBeautyEnable = true;
  private boolean bEnableVideo = true;
  private boolean bEnableAudio = true;
  private boolean beingLinkMic = false;
  /**
   * Only picks the switch-camera icon; the SDK switches the camera on every click whatever this
   * holds.
   */
  private boolean bEnableVideoTab = true;
  private boolean enableGSensor = false;

  private TRTCCloudDef.TRTCParams trtcParams;
  /**
   * Cycles through 0, 1 and 2 in onChangeLogStatus and is passed unchanged to showDebugView.
   */
  private int iDebugLevel = 0;

  /**
   * User id of the current cross-room link target; it is cleared when the link fails or ends.
   */
  private String mUserIdBeingLink = "";
  private ImageView floatingDialog;

  private TRTCSettingDialog settingDlg;
  private TRTCMoreDialog moreDlg;

  /**
   * Remote users whose video is shown; updateCloudMixtureParams lays out a tile for each one, and
   * enterRoom clears the set before every entry.
   */
  private HashSet<String> mRoomMembers = new HashSet<>();
  private TestSendCustomVideoData mCustomCapture;
  private TestRenderVideoFrame mCustomRender;
  private boolean mEnableCustomVideoCapture = false;

  private int mBeautyLevel = 5;
  private int mWhiteningLevel = 3;
  private int mRuddyLevel = 2;
  private int mBeautyStyle = 0;
  private int mSdkAppId = -1;
  /**
   * 0 hides the back button, 1 shows it, and 3 hides both it and the floating button; with 2 or 3
   * the hardware back key does nothing (see dispatchKeyEvent).
   */
  private int isShowBackIcon = 0;
  /**
   * Beauty values are read with getIntValue, so a missing key applies 0.
   */
  private JSONObject setBeautyStyle;
  /**
   * A toolbar key set to 1 hides the matching toolbar entry in initView.
   */
  private JSONObject buttons;
  private int videoFps = 15;
  private int videoBitrate = 600;
  private boolean isretclose = false;
  /**
   * 0 shows the floating button and moves the call into a floating window when the screen goes to
   * the background; 1 hides that button and never floats the call.
   */
  private int isshowFloat = 0;
  /**
   * 1 forces landscape in onResume; other values leave the orientation alone.
   */
  private int isorientation = 0;
  /**
   * Rotation in degrees for the local preview; only 90, 180 and 270 take effect, and any other
   * value maps to no rotation.
   */
  private int videoRotationNum = 0;
  /**
   * Rotation in degrees for the encoder; a value of 90, 180 or 270 also turns the G-sensor off in
   * setVideoEncoderRotation.
   */
  private int videoEncoderRotation = 0;
  /**
   * 0 encodes portrait and any other value encodes landscape, for both the big stream and the
   * small stream.
   */
  private int videoResolutionMode = 0;
  private String minWinText;
  /**
   * Text such as 1280x720 picks the encoder resolution in setTRTCCloudParam; text that matches
   * none of the cases falls back to 960x540.
   */
  private String videoResolution;
  // 全面屏相关参数
  public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //设置一直亮屏幕
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Lets content draw under the status bar and navigation bar; the transparent status bar colour
    // set next keeps the video visible behind the bar.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
    setFullScreenWindowLayoutInDisplayCutout(getWindow());
    //刘海屏全屏显示FLAG
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    // When PermissionStatus.isMIUI matches, the status bar is made translucent and switched to its
    // dark mode through the reflective helper below.
    if (PermissionStatus.isMIUI("xiaomi")) {
      Window window = getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      setXiaomiStatusBar(window, true);
    }
    // Every setting comes from the launching intent; integer extras fall back to the defaults
    // given here, and string extras are null when absent.
    Intent intent = getIntent();
    mSdkAppId = intent.getIntExtra("sdkAppId", 0);
    int roomId = intent.getIntExtra("roomId", 0);
    String userId = intent.getStringExtra("userId");
    String userSig = intent.getStringExtra("userSig");
    isShowBackIcon = intent.getIntExtra("isShowBackIcon", 0);
    setBeautyStyle = JSONObject.parseObject(intent.getStringExtra("setBeautyStyle"));
    buttons = JSONObject.parseObject(intent.getStringExtra("buttons"));
    isshowFloat = intent.getIntExtra("isshowFloat", 0);
    isorientation = intent.getIntExtra("isorientation", 0);
    videoFps = intent.getIntExtra("videoFps", 15);
    videoBitrate = intent.getIntExtra("videoBitrate", 600);
    videoRotationNum = intent.getIntExtra("setVideoRotation", 0);
    videoEncoderRotation = intent.getIntExtra("videoEncoderRotation", 0);
    videoResolutionMode = intent.getIntExtra("videoResolutionMode", 0);
    enableGSensor = intent.getBooleanExtra("enableGSensor", false);
    minWinText = intent.getStringExtra("minWinText");
    videoResolution = intent.getStringExtra("videoResolution");
    String  strRoomId = intent.getStringExtra("strRoomId");
    String  privateMapKey = intent.getStringExtra("privateMapKey");
    // An absent or empty private map key is sent as an empty string.
    if (TextUtils.isEmpty(privateMapKey)) privateMapKey = "";
    else privateMapKey = intent.getStringExtra("privateMapKey");
    // A non-empty string room id takes precedence over the integer one; the integer roomId is 0
    // when the intent has none.
    if (!TextUtils.isEmpty(strRoomId)) {
      trtcParams =  new TRTCCloudDef.TRTCParams(mSdkAppId, userId, userSig, strRoomId, privateMapKey, "");
    }else{
      trtcParams = new TRTCCloudDef.TRTCParams(mSdkAppId, userId, userSig, roomId, privateMapKey, "");
    }

    // initView must run after trtcParams is built, because it reads the user id and room id. It
    // must also run before enterRoom, which needs the video layout and both dialogs.
    initView();

    // While permission is still missing, setup waits for onRequestPermissionsResult, which repeats
    // these same steps.
    if (checkPermission()) {
      trtcListener = new TRTCCloudListenerImpl(TRTCMainActivity.this);
      trtcCloud = TRTCCloud.sharedInstance(this);
      trtcCloud.setListener(trtcListener);
      // Publishes the instance through TRTCCloudClass so code outside this activity can use the
      // same SDK object.
      TRTCCloudClass.setTrtcCloud(trtcCloud);
      enterRoom();
    }

    // The receiver is registered even while permission is pending, so a close broadcast can end
    // the screen at any time; onDestroy unregisters it.
    receiver = new TRTCReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("trtc_close-"+getPackageName());
    filter.addAction("trtc_close");
    // From Android 8.0 the receiver is registered with the exported flag, which lets broadcasts
    // from outside the app reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }else{
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Looks up an extra status-bar flag constant and the window's setExtraFlags(int, int) method by
   * reflection. The flag is always passed as the mask, and as the value only when dark is true, so
   * false clears it. Any failure, such as the class not existing, is printed and ignored.
   */
  public static void setXiaomiStatusBar(Window window, boolean dark) {
    Class<? extends Window> clazz = window.getClass();
    try {
      @SuppressLint("PrivateApi")
      Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
      Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
      int darkModeFlag = field.getInt(layoutParams);
      Class[] clsArray = {int.class, int.class};
      Method extraFlagField = clazz.getMethod("setExtraFlags", clsArray);
      extraFlagField.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps the window attributes in a vendor layout class loaded by reflection and adds a notch
   * flag through it. Where that class or method is absent, the error is logged and the window
   * stays as it was. A null window is ignored.
   */
  public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
    if (window == null) {
      return;
    }
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    try {
      // 华为刘海屏
      Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
      Constructor con=layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
      Object layoutParamsExObj=con.newInstance(layoutParams);
      Method method=layoutParamsExCls.getMethod("addHwFlags", int.class);
      method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
        | InstantiationException | InvocationTargetException e) {
      Log.e("test", "hw add notch screen flag api error");
    } catch (Exception e) {
      Log.e("test", "other Exception");
    }
  }

  /**
   * Returns true when camera and microphone are both granted, or on releases below Android 6.0.
   * Otherwise it starts the system request with code 1005 and returns false, and the outcome comes
   * back in onRequestPermissionsResult. The toast shows only when the system reports that a
   * rationale should be shown.
   */
  private boolean checkPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    int cameraPerm = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    int audioPerm = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
    if (cameraPerm != PackageManager.PERMISSION_GRANTED || audioPerm != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        Toast.makeText(getApplicationContext(), "允许使用摄像头及麦克风权限才能正常使用", Toast.LENGTH_SHORT).show();
      }
      String[] permission = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
      ActivityCompat.requestPermissions(this, permission, 1005);
      return false;
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Counts the results that are granted camera or microphone permissions. For example, both
    // granted gives 2 of 2 and enters the room, while camera granted and microphone denied gives 1
    // of 2.
    int count = 0;
    for (int index = 0; index < grantResults.length; ++index) {
      if (permissions[index].equals(Manifest.permission.CAMERA) || permissions[index].equals(Manifest.permission.RECORD_AUDIO)) {
        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
          ++count;
        }
      }
    }
    // Enters the room only when every returned result is a granted camera or microphone
    // permission. A cancelled request returns no results and does not enter. Any other outcome
    // asks again through checkPermission while the system can still show the request, and
    // otherwise closes the screen.
    if (grantResults.length > 0 && count == grantResults.length) {
      trtcListener = new TRTCCloudListenerImpl(TRTCMainActivity.this);
      trtcCloud = TRTCCloud.sharedInstance(this);
      trtcCloud.setListener(trtcListener);
      TRTCCloudClass.setTrtcCloud(trtcCloud);
      enterRoom();
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
      checkPermission();
    } else {
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if(isorientation == 1){
      // Landscape is requested only when it is not already set.
      if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    }
    // Coming back to the screen clears any earlier exit mark. In floating mode it also removes the
    // floating window, because the call is visible again.
    isretclose = false;
    if(isshowFloat == 0) dismissFloatingView();
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig){
    super.onConfigurationChanged(newConfig);
    boolean isLandscape;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      isLandscape = true;
    }else {
      isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.i(TAG, "==="+"回到/处于后台显示"+isretclose);
    // isretclose is set true on every deliberate exit (back button, close broadcast, floating
    // button, exitRoom), so leaving does not also open the floating window. onResume resets it to
    // false. Nothing floats before the SDK is set up, e.g. while the permission request shows.
    if(!isretclose){
      if(isshowFloat == 0 && trtcCloud != null) showFloatingView();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Reports event code 1 to Plug before the SDK is torn down.
    Plug.setAllRteurn(1, null);
    unregisterReceiver(receiver);
    // exitRoom leaves the room before destroySharedInstance releases the SDK singleton. trtcCloud
    // is then set to null, so the null checks in onPause and exitRoom skip it from here on.
    exitRoom();
    TRTCCloud.destroySharedInstance();
    trtcCloud = null;
    if(isshowFloat == 0) dismissFloatingView();
    if (FloatingService.isStart) {
      stopService(new Intent(this, FloatingService.class));
    }
  }

  /**
   * Does nothing unless FloatingService reports that it is running; in that case it tells the
   * service to hide its window and then stops it.
   */
  private void dismissFloatingView() {
    if (FloatingService.isStart) {
      LocalBroadcastManager.getInstance().sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
      stopService(new Intent(this, FloatingService.class));
    }
  }

  /**
   * Hands the SDK instance and minWinText to FloatingService through its static setter and fields,
   * then shows the window. If the service already runs it is told by broadcast, otherwise the
   * service is started. moveTaskToBack keeps the activity alive, so the call continues while the
   * app is hidden.
   */
  private void showFloatingView() {
    FloatingService.typefloat = 3;
    FloatingService.typeid = 3;
    FloatingService.setTRTCCloud(trtcCloud, "", minWinText);
    if (FloatingService.isStart) {
      LocalBroadcastManager.getInstance().sendBroadcast(new Intent(FloatingService.ACTION_SHOW_FLOATING));
    }else {
      startService(new Intent(this, FloatingService.class));
    }
    moveTaskToBack(true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 10012 is the request code used by requestSettingCanDrawOverlays. Both outcomes clear
    // isretclose, which the floating button had set, so the next onPause may float the call again.
    if(requestCode == 10012 ) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Settings.canDrawOverlays(this)){
          Log.e(TAG, "已经打开悬浮窗权限");
          isretclose = false;
        }else{
          isretclose = false;
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Marks the exit as deliberate before exitRoom finishes the screen, so onPause does not float
    // the call.
    isretclose = true;
    exitRoom();
  }

  private void initView() {
    setContentView(R.layout.main_activity);

    // Each toolbar entry goes through onClick, which dispatches on the view id.
    initClickableLayout(R.id.ll_beauty);
    initClickableLayout(R.id.ll_camera);
    initClickableLayout(R.id.ll_voice);
    initClickableLayout(R.id.ll_log);
    initClickableLayout(R.id.ll_role);
    initClickableLayout(R.id.ll_more);

    mVideoViewLayout = findViewById(R.id.ll_mainview);
    mVideoViewLayout.setUserId(trtcParams.userId);
    mVideoViewLayout.setListener(this);
    // Index 0 of the layout is the local preview tile.
    TXCloudVideoView localView= mVideoViewLayout.getCloudVideoViewByIndex(0);
    localView.setUserId(trtcParams.userId);

    ivShowMode = findViewById(R.id.iv_show_mode);
    ivShowMode.setOnClickListener(this);
    ivBeauty = findViewById(R.id.iv_beauty);
    ivLog = findViewById(R.id.iv_log);
    ivVoice = findViewById(R.id.iv_mic);
    ivCamera = findViewById(R.id.iv_camera);
    ivVideo = findViewById(R.id.iv_more);
    floatingDialog = findViewById(R.id.floatingDialog);


    etRoomId = findViewById(R.id.edit_room_id);
    etUserId = findViewById(R.id.edit_user_id);
    findViewById(R.id.btn_confirm).setOnClickListener(this);
    findViewById(R.id.btn_cancel).setOnClickListener(this);

    tvRoomId = findViewById(R.id.tv_room_id);
    tvRoomId.setText("" + trtcParams.roomId);

    settingDlg = new TRTCSettingDialog(this, this);
    moreDlg = new TRTCMoreDialog(this, this);

    ImageView backButton = findViewById(R.id.rtc_double_room_back_button);
    if (isShowBackIcon == 0) {
      backButton.setVisibility(View.GONE);
    } else if (isShowBackIcon == 1) {
      backButton.setVisibility(View.VISIBLE);
    }else if (isShowBackIcon == 3) {
      backButton.setVisibility(View.GONE);
      floatingDialog.setVisibility(View.GONE);
    }
    // Leaves the room and closes the screen as a deliberate exit.
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isretclose = true;
        exitRoom();
      }
    });

    if(isshowFloat == 1){
      floatingDialog.setVisibility(View.GONE);
    }else{
      floatingDialog.setVisibility(View.VISIBLE);
    }

    // Setting isretclose first means the onPause caused by moveTaskToBack in showFloatingView does
    // not try to open the floating window a second time.
    floatingDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isretclose = true;
        // On Android 6.0 and later the overlay permission is checked first; without it the
        // settings page opens instead and no window is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (!checkFloatPermission(TRTCMainActivity.this)) {
            requestSettingCanDrawOverlays();
          } else {
            showFloatingView();
          }
        } else {
          showFloatingView();
        }
      }
    });

    // A value of 1 hides an entry, and an absent key reads as 0 and leaves it visible. The camera
    // key hides ll_more, which onClick maps to switching cameras.
    if (buttons.getIntValue("float") == 1) findViewById(R.id.ll_show_mode).setVisibility(View.GONE);
    if (buttons.getIntValue("beauty") == 1) findViewById(R.id.ll_beauty).setVisibility(View.GONE);
    if (buttons.getIntValue("videoEnable") == 1) findViewById(R.id.ll_camera).setVisibility(View.GONE);
    if (buttons.getIntValue("mic") == 1) findViewById(R.id.ll_voice).setVisibility(View.GONE);
    if (buttons.getIntValue("camera") == 1) findViewById(R.id.ll_more).setVisibility(View.GONE);

  }

  /**
   * From Android 8.0 the general overlay settings page opens. On 6.0 and 7.x the intent carries a
   * package URI so that it opens this app's entry. Both results come back to onActivityResult with
   * code 10012.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void requestSettingCanDrawOverlays() {
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= Build.VERSION_CODES.O) {//8.0以上
      Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
      startActivityForResult(intent, 10012);
    } else if (sdkInt >= Build.VERSION_CODES.M) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
      intent.setData(Uri.parse("package:" + getPackageName()));
      startActivityForResult(intent, 10012);
    }
  }

  /**
   * On Android 6.0 and later this calls Settings.canDrawOverlays through reflection and returns
   * false if that call throws. On older releases it asks AppOpsManager through getAppOps.
   */
  private boolean checkFloatPermission(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean result = false;
      try {
        Class clazz = Settings.class;
        Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
        result = (boolean) canDrawOverlays.invoke(null, context);
        Log.e(TAG, "checkFloatPermission:-->" + result);
        return result;
      } catch (Exception e) {
        e.printStackTrace();
        return result;
      }
    }
    return getAppOps(context);
  }

  /**
   * Calls AppOpsManager checkOp(int, int, String) by reflection with op code 24, the calling uid
   * and this package name. Only MODE_ALLOWED counts as granted. A missing service, a missing
   * method or any exception gives false.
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
      arrayOfObject1[0] = 24;
      arrayOfObject1[1] = Binder.getCallingUid();
      arrayOfObject1[2] = context.getPackageName();
      int m = (Integer) method.invoke(object, arrayOfObject1);
      return m == AppOpsManager.MODE_ALLOWED;
    } catch (Exception ex) {
      Log.e(TAG, "permissions judge: -->" + ex.toString());
    }
    return false;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // With isShowBackIcon 2 or 3 the back key is consumed and the screen stays. Otherwise the key
    // marks a deliberate exit and finishes the screen, and the event still goes on to the default
    // handling.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      Log.i("isShowBackIcon", "=000="+isShowBackIcon);
      if (isShowBackIcon == 2 || isShowBackIcon == 3) {
        return true;
      }else{
        isretclose = true;
        this.finish();
      }
    }
    return super.dispatchKeyEvent(event);
  }

  private LinearLayout initClickableLayout(int id) {
    LinearLayout layout;

    layout = findViewById(id);
    layout.setOnClickListener(this);

    return layout;
  }

  /**
   * Applies the encoder and network settings. The main stream uses the intent values, network QoS
   * comes from the settings dialog, and a small 160x90 stream uses bitrate 100 with its frame rate
   * taken from the dialog. This runs before entering the room and again from onComplete when the
   * settings dialog is confirmed.
   */
  private void setTRTCCloudParam() {
    TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
    // Default used when none of the strings below match.
    int resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
    if (videoResolution.equals("1920x1080")) {
      resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080;
    }else if (videoResolution.equals("1280x720")) {
      resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720;
    }else if (videoResolution.equals("960x540")) {
      resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
    }else if (videoResolution.equals("640x360")) {
      resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
    }else if (videoResolution.equals("640x480")) {
      resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480;
    }else if (videoResolution.equals("480x270")) {
      resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270;
    }else {
      resolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
    }
    encParam.videoResolution = resolution;
    encParam.videoFps = videoFps;
    encParam.videoBitrate = videoBitrate;
    // Portrait when videoResolutionMode is 0 and landscape otherwise; the small stream below uses
    // the same rule.
    encParam.videoResolutionMode = videoResolutionMode ==0 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT:TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
    trtcCloud.setVideoEncoderParam(encParam);

    TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
    qosParam.controlMode = settingDlg.getQosMode();
    qosParam.preference = settingDlg.getQosPreference();
    trtcCloud.setNetworkQosParam(qosParam);

    TRTCCloudDef.TRTCVideoEncParam smallParam = new TRTCCloudDef.TRTCVideoEncParam();
    smallParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90;
    smallParam.videoFps = settingDlg.getVideoFps();
    smallParam.videoBitrate = 100;
    smallParam.videoResolutionMode = videoResolutionMode ==0 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT:TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
    // Whether the small stream is encoded, and which stream type remote users get first, both come
    // from public flags on the settings dialog.
    trtcCloud.enableEncSmallVideoStream(settingDlg.enableSmall, smallParam);
    trtcCloud.setPriorRemoteVideoStreamType(
        settingDlg.priorSmall
            ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL
            : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
  }

  /**
   * Order matters here. Encoder parameters and the local preview are set up first, then beauty,
   * audio, G-sensor, rotation and mirror settings reach the SDK, and only then is the room joined.
   * The SDK answers with onEnterRoom in the listener.
   */
  private void enterRoom() {
    setTRTCCloudParam();  //需要在进房前设置

    startLocalVideo(true);
    TXBeautyManager tXBeautyManager = trtcCloud.getBeautyManager();
    tXBeautyManager.setBeautyStyle(setBeautyStyle.getIntValue("beautyStyle"));
    tXBeautyManager.setBeautyLevel(setBeautyStyle.getIntValue("beautyLevel"));
    tXBeautyManager.setWhitenessLevel(setBeautyStyle.getIntValue("whitenessLevel"));
    tXBeautyManager.setRuddyLevel(setBeautyStyle.getIntValue("ruddinessLevel"));

    if (moreDlg.isEnableAudioCapture()) {
      trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
    }
    // enableGSensor runs before setVideoEncoderRotation, so an encoder rotation of 90, 180 or 270
    // turns the G-sensor off again even when enableGSensor is true.
    enableGSensor(enableGSensor);
    setVideoFillMode(moreDlg.isVideoFillMode());
    setVideoRotation(videoRotationNum);
    setVideoEncoderRotation(videoEncoderRotation);
    enableAudioHandFree(moreDlg.isAudioHandFreeMode());
    enableAudioVolumeEvaluation(moreDlg.isAudioVolumeEvaluation());
    enableVideoEncMirror(moreDlg.isRemoteVideoMirror());
    setLocalViewMirrorMode(moreDlg.getLocalVideoMirror());

    // Members from any earlier session are dropped, so the mixed layout starts with only the local
    // user.
    mRoomMembers.clear();
    trtcCloud.enterRoom(trtcParams, settingDlg.getAppScene());

  }

  /**
   * Stops any custom capture or render, leaves the room when the SDK exists, then marks the exit
   * as deliberate and finishes. The null check lets it run before setup, for example from the back
   * button while permission is still pending.
   */
  private void exitRoom() {
    if (mCustomCapture != null) {
      mCustomCapture.stop();
    }

    if (mCustomRender != null) {
      mCustomRender.stop();
    }
    if (trtcCloud != null) trtcCloud.exitRoom();
    isretclose = true;
    finish();
  }

  @Override
  public void onClick(View v) {
    // Ids not listed below are ignored.
    if (v.getId() == R.id.iv_show_mode) {
      onChangeMode();
    } else if (v.getId() == R.id.ll_beauty) {
      onChangeBeauty();
    } else if (v.getId() == R.id.ll_camera) {
      onEnableVideo();
    } else if (v.getId() == R.id.ll_voice) {
      onEnableAudio();
    } else if (v.getId() == R.id.ll_log) {
      onChangeLogStatus();
    } else if (v.getId() == R.id.ll_role) {
      onShowSettingDlg();
    } else if (v.getId() == R.id.ll_more) {
      onClickSwitchCamera();
    } else if (v.getId() == R.id.btn_confirm) {
      startLinkMic();
    } else if (v.getId() == R.id.btn_cancel) {
      hideLinkMicLayout();
    }
  }

  private void onChangeMode() {
    // changeMode returns the new mode; the button shows the float icon in float mode and the grid
    // icon in any other mode.
    int newMode = mVideoViewLayout.changeMode();
    if (newMode == TRTCVideoViewLayout.MODE_FLOAT) {
      ivShowMode.setImageResource(R.mipmap.ic_float);
    } else {
      ivShowMode.setImageResource(R.mipmap.ic_gird);
    }
  }

  private void onChangeBeauty() {
    // Turning beauty off sets the style and all three levels to 0. Turning it back on reapplies
    // the intent values, so nothing changed through other means is kept.
    bBeautyEnable = !bBeautyEnable;
    TXBeautyManager tXBeautyManager = trtcCloud.getBeautyManager();
    if (bBeautyEnable){
      tXBeautyManager.setBeautyStyle(setBeautyStyle.getIntValue("beautyStyle"));
      tXBeautyManager.setBeautyLevel(setBeautyStyle.getIntValue("beautyLevel"));
      tXBeautyManager.setWhitenessLevel(setBeautyStyle.getIntValue("whitenessLevel"));
      tXBeautyManager.setRuddyLevel(setBeautyStyle.getIntValue("ruddinessLevel"));
    } else {
      tXBeautyManager.setBeautyStyle(0);
      tXBeautyManager.setBeautyLevel(0);
      tXBeautyManager.setWhitenessLevel(0);
      tXBeautyManager.setRuddyLevel(0);
    }

    ivBeauty.setImageResource(bBeautyEnable ? R.mipmap.beauty : R.mipmap.beauty2);
  }

  private void onEnableVideo() {
    // Stopping video also stops the custom capture and render objects when custom capture is on
    // (see startLocalVideo).
    bEnableVideo = !bEnableVideo;
    startLocalVideo(bEnableVideo);
    mVideoViewLayout.updateVideoStatus(trtcParams.userId, bEnableVideo, false,"","","", "", "","");
    ivCamera.setImageResource(bEnableVideo ? R.mipmap.remote_video_enable : R.mipmap.remote_video_disable);
  }

  private void onEnableAudio() {
    bEnableAudio = !bEnableAudio;
    // The microphone is muted with muteLocalAudio rather than stopped with stopLocalAudio.
    trtcCloud.muteLocalAudio(!bEnableAudio);
    ivVoice.setImageResource(bEnableAudio ? R.mipmap.mic_enable : R.mipmap.mic_disable);
  }

  private void onChangeLogStatus() {
    // Cycles 0, 1, 2 and back to 0; the log2 icon shows only at level 0.
    iDebugLevel = (iDebugLevel + 1) % 3;
    ivLog.setImageResource(iDebugLevel == 0 ? R.mipmap.log2 : R.mipmap.log);
    trtcCloud.showDebugView(iDebugLevel);
  }

  private void onShowSettingDlg() {
    settingDlg.show();
  }

  private void onClickSwitchCamera() {
    // The icon is chosen from the state before it flips.
    ivVideo.setImageResource(bEnableVideoTab ? R.mipmap.camera2 : R.mipmap.camera);
    if (bEnableVideoTab) {
      bEnableVideoTab = false;
    } else {
      bEnableVideoTab = true;
    }
    // The initial camera facing comes from the more dialog in startLocalVideo; every click
    // switches from there.
    trtcCloud.switchCamera();
  }

  /**
   * Called when the settings dialog is confirmed. Encoder parameters are reapplied, and the local
   * fill mode follows the dialog's vertical-video option, which is also pushed into the more
   * dialog so both dialogs agree.
   */
  @Override
  public void onComplete() {
    setTRTCCloudParam();
    setVideoFillMode(settingDlg.isVideoVertical());
    moreDlg.updateVideoFillMode(settingDlg.isVideoVertical());
  }

  @Override
  public void onEnableRemoteVideo(String userId, boolean enable) {
    // Rendering starts only when the layout already has a view for that user. The view's user id
    // and toolbar are then updated on the UI thread.
    if (enable) {
      TXCloudVideoView view = mVideoViewLayout.getCloudVideoViewByUseId(userId);
      if (view != null) {
        this.trtcCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
        this.trtcCloud.startRemoteView(userId, view);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            view.setUserId(userId);
            mVideoViewLayout.freshToolbarLayoutOnMemberEnter(userId);
          }
        });
      }
    } else {
      this.trtcCloud.stopRemoteView(userId);
    }
  }

  @Override
  public void onEnableRemoteAudio(String userId, boolean enable) {
    // A disabled user is muted, not removed; true unmutes them.
    trtcCloud.muteRemoteAudio(userId, !enable);
  }

  @Override
  public void onChangeVideoFillMode(String userId, boolean isFillMode) {
    // Fill crops the frame to cover the view, while fit shows the whole frame inside it.
    trtcCloud.setRemoteViewFillMode(userId, isFillMode ? TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL : TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
  }

  @Override
  public void onSwitchCamera(boolean isFront) {
    trtcCloud.switchCamera();
  }

  @Override
  public void onFillModeChange(boolean isFill) {
    setVideoFillMode(isFill);
  }

  @Override
  public void onEnableAudioCapture(boolean enable) {
    enableAudioCapture(enable);
  }

  @Override
  public void onEnableAudioHandFree(boolean enable) {
    enableAudioHandFree(enable);
  }

  @Override
  public void onVideoRotationChange(boolean isEnable) {}

  @Override
  public void onMirrorLocalVideo(int mode) {
    setLocalViewMirrorMode(mode);
  }

  @Override
  public void onMirrorRemoteVideo(boolean enable) {
    enableVideoEncMirror(enable);
  }

  @Override
  public void onEnableGSensor(boolean isEnable) {
    enableGSensor(isEnable);
  }

  @Override
  public void onEnableAudioVolumeEvaluation(boolean enable) {
    enableAudioVolumeEvaluation(enable);
  }

  @Override
  public void onEnableCloudMixture(boolean enable) {
    // updateCloudMixtureParams reads Plug.isCloudMixture to decide whether a mix config is sent.
    updateCloudMixtureParams();
  }

  @Override
  public void onClickButtonGetPlayUrl() {
    if (trtcParams == null) return;

    // For room 123 and user u1 the text hashed is 123_u1_main. Its MD5 hex gets a fixed prefix and
    // is placed into the play address that the share chooser offers.
    String streamId = trtcParams.roomId + "_" + trtcParams.userId + "_main";
    streamId = stringToMd5(streamId);
    streamId = "3891_" + streamId;
    String playUrl = "http://3891.liveplay.myqcloud.com/live/" + streamId + ".flv";
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, playUrl);
    sendIntent.setType("text/plain");
    startActivity(Intent.createChooser(sendIntent, "分享"));
  }

  @Override
  public void onClickButtonLinkMic() {
    // beingLinkMic is set only by the link callbacks, so this either stops a live link or opens
    // the link panel.
    if (beingLinkMic) {
      stopLinkMic();
    } else {
      showLinkMicLayout();
    }
  }

  private void setVideoFillMode(boolean isFillMode) {
    if (isFillMode) {
      trtcCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
    } else {
      trtcCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
    }
  }

  private void setVideoRotation(int videoRotation) {
    switch (videoRotation) {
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
  }

  /**
   * The three non-zero rotations disable the G-sensor before fixing the encoder rotation. The
   * default case sets rotation 0 and leaves the G-sensor mode as it was.
   */
  private void setVideoEncoderRotation(int videoRotation) {
    switch (videoRotation) {
      case 90:
        trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
        break;
      case 180:
        trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
        break;
      case 270:
        trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
        break;
      default:
        trtcCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
        break;
    }
  }

  private void enableAudioCapture(boolean enable) {
    if (enable) {
      // Uses speech quality, the same quality enterRoom starts with.
      trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
    } else {
      trtcCloud.stopLocalAudio();
    }
  }

  private void enableAudioHandFree(boolean enable) {
    if (enable) {
      trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
    } else {
      trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }
  }

  /**
   * Mirrors the encoded stream that remote users see. The local preview mirror is set separately
   * by setLocalViewMirrorMode, which passes the dialog's mode through unchanged.
   */
  private void enableVideoEncMirror(boolean enable) {
    trtcCloud.setVideoEncoderMirror(enable);
  }

  private void setLocalViewMirrorMode(int mode) {
    trtcCloud.setLocalViewMirror(mode);
  }

  private void enableGSensor(boolean enable) {
    if (enable) {
      trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);
    } else {
      trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
    }
  }

  private void enableAudioVolumeEvaluation(boolean enable) {
    if (enable) {
      // A positive value turns on volume callbacks at that interval; 0 turns them off, and the
      // layout's volume bars are hidden as well.
      trtcCloud.enableAudioVolumeEvaluation(200);
    } else {
      trtcCloud.enableAudioVolumeEvaluation(0);
      mVideoViewLayout.hideAudioVolumeProgressBar();
    }
  }

  /**
   * Builds a transcoding layout sized from the settings dialog's resolution. The local user fills
   * the whole canvas at z-order 0. Members from mRoomMembers become small tiles, the first three
   * stacked up the right edge and the next three up the left edge. Several cases use a portrait
   * canvas, for example 640x360 gives 368 wide by 640 high.
   */
  private void updateCloudMixtureParams() {
    int videoWidth = 0, videoHeight = 0, videoBitrate = 0; // 整个大画面的宽高和码率
    int subWidth = 0, subHeight = 0, offsetX = 0, offsetY = 0;
    Log.e("onRemoteUserEnterRoom", "背景大画面宽高=====");
    switch(settingDlg.getResolution()) {
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_160:
        videoWidth = 160;
        videoHeight = 160;
        subWidth = 27;
        subHeight = 48;
        offsetX = 5;
        offsetY = 20;
        videoBitrate = 200;
        break;
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_480:
        videoWidth = 480;
        videoHeight = 480;
        subWidth = 72;
        subHeight = 128;
        offsetX = 5;
        offsetY = 50;
        videoBitrate = 600;
        break;
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_240:
        videoWidth = 240;
        videoHeight = 320;
        subWidth = 54;
        subHeight = 96;
        offsetX = 5;
        offsetY = 50;
        videoBitrate = 400;
        break;
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480:
        videoWidth = 480;
        videoHeight = 640;
        subWidth = 90;
        subHeight = 160;
        offsetX = 5;
        offsetY = 50;
        videoBitrate = 800;
        break;
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180:
        videoWidth = 192;
        videoHeight = 336;
        subWidth = 54;
        subHeight = 96;
        offsetX = 5;
        offsetY = 30;
        videoBitrate = 400;
        break;
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360:
        videoWidth = 368;
        videoHeight = 640;
        subWidth = 90;
        subHeight = 160;
        offsetX = 5;
        offsetY = 50;
        videoBitrate = 800;
        break;
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540:
        videoWidth = 544;
        videoHeight = 960;
        subWidth = 171;
        subHeight = 304;
        offsetX = 5;
        offsetY = 50;
        videoBitrate = 1000;
        break;
      case TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720:
        videoWidth = 720;
        videoHeight = 1280;
        subWidth = 180;
        subHeight = 320;
        offsetX = 5;
        offsetY = 50;
        videoBitrate = 1500;
        break;
      default:
        videoWidth = 720;
        videoHeight = 1280;
        subWidth = 180;
        subHeight = 320;
        offsetX = 5;
        offsetY = 50;
        videoBitrate = 200;
        break;
    }
    TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
    config.appId = -1;
    config.bizId = -1;
    config.videoWidth = videoWidth;
    config.videoHeight = videoHeight;
    config.videoGOP = 3;
    config.videoFramerate = 15;
    config.videoBitrate = videoBitrate;
    config.audioSampleRate = 48000;
    config.audioBitrate = 64;
    config.audioChannels = 1;

    // mix local user
    TRTCCloudDef.TRTCMixUser local = new TRTCCloudDef.TRTCMixUser();
    local.userId = trtcParams.userId;
    local.zOrder = 0;
    local.x = 0;
    local.y = 0;
    local.width = videoWidth;
    local.height = videoHeight;

    config.mixUsers = new ArrayList<>();
    config.mixUsers.add(local);

    if (Plug.isCloudMixture) {
      // index is 1 for the first member. With 1280x720 (canvas 720x1280, tile 180x320, offsets 5
      // and 50), member 1 sits at x 535, y 910, member 2 at y 590 and member 3 at y 270. Members 4
      // to 6 use x 5 with the same y steps. HashSet order decides which member lands where.
      int index = 0;
      for (String entry : mRoomMembers) {
        TRTCCloudDef.TRTCMixUser user = new TRTCCloudDef.TRTCMixUser();
        user.userId = entry;
        user.zOrder = (++index);
        if (index<4) {
          user.x = videoWidth - offsetX - subWidth;
          user.y = videoHeight-  offsetY - subHeight*(index-1) - subHeight;
          user.width = subWidth;
          user.height = subHeight;
        } else if (index < 7) {
          user.x = offsetX;
          user.y = videoHeight-  offsetY - subHeight*(index-4) - subHeight;
          user.width = subWidth;
          user.height = subHeight;
        }
        config.mixUsers.add(user);
      }
      // The config is sent only when Plug.isCloudMixture is true; otherwise the layout is built
      // and dropped.
      trtcCloud.setMixTranscodingConfig(config);
    }
  }

  /**
   * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex digits. Each
   * byte is masked to 0 to 255 and padded to two digits, so byte 10 gives 0a and byte -1 gives ff.
   * Null or empty input gives an empty string.
   */
  protected String stringToMd5(String string) {
    if (TextUtils.isEmpty(string)) {
      return "";
    }
    MessageDigest md5 = null;
    try {
      md5 = MessageDigest.getInstance("MD5");
      byte[] bytes = md5.digest(string.getBytes());
      String result = "";
      for (byte b : bytes) {
        String temp = Integer.toHexString(b & 0xff);
        if (temp.length() == 1) {
          temp = "0" + temp;
        }
        result += temp;
      }
      return result;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  private void showLinkMicLayout() {
    FrameLayout layout = findViewById(R.id.layout_linkmic);
    layout.setVisibility(View.VISIBLE);
    // 清空房间ID、用户ID输入框
    etRoomId.setText("");
    etUserId.setText("");
  }

  private void hideLinkMicLayout() {
    FrameLayout layout = findViewById(R.id.layout_linkmic);
    layout.setVisibility(View.GONE);
  }

  /**
   * Sets the loading drawable again, then starts it as an AnimationDrawable; stopLinkMicLoading
   * reuses the same drawable to stop it.
   */
  private void startLinkMicLoading() {
    FrameLayout layout = findViewById(R.id.layout_linkmic_loading);
    layout.setVisibility(View.VISIBLE);
    ImageView img = findViewById(R.id.imageview_linkmic_loading);
    img.setImageResource(R.drawable.trtc_linkmic_loading);
    AnimationDrawable animDrawable = (AnimationDrawable) img.getDrawable();
    if (animDrawable != null) {
      animDrawable.start();
    }
  }

  private void stopLinkMicLoading() {
    FrameLayout layout = findViewById(R.id.layout_linkmic_loading);
    layout.setVisibility(View.GONE);
    ImageView img = findViewById(R.id.imageview_linkmic_loading);
    AnimationDrawable animDrawable = (AnimationDrawable) img.getDrawable();
    if (animDrawable != null) {
      animDrawable.stop();
    }
  }

  /**
   * Both fields must be non-empty. The request is sent as JSON with the room id unquoted, so room
   * 123 and user u2 give {"roomId":123,"userId":"u2"}. The loading panel then stays until
   * onConnectOtherRoom reports the result.
   */
  private void startLinkMic() {

    String strRoomId = etRoomId.getText().toString();
    String strUserId = etUserId.getText().toString();
    if (strRoomId == null || strRoomId.isEmpty()) {
      Toast.makeText(getApplicationContext(), "请输入目标房间名", Toast.LENGTH_SHORT).show();
      return;
    }

    if (strUserId == null || strUserId.isEmpty()) {
      Toast.makeText(getApplicationContext(), "请输入目标用户ID", Toast.LENGTH_SHORT).show();
      return;
    }
    mUserIdBeingLink = strUserId;
    trtcCloud.ConnectOtherRoom(String.format("{\"roomId\":%s,\"userId\":\"%s\"}", strRoomId, strUserId));

    hideLinkMicLayout();
    startLinkMicLoading();
  }

  private void stopLinkMic() {
    // The result arrives in onDisConnectOtherRoom, which clears the link state.
    trtcCloud.DisconnectOtherRoom();
  }

  /**
   * Makes the local tile visible, then starts or stops local video. With custom capture off, the
   * camera preview starts on the tile, using the facing from the more dialog. With it on, a render
   * listener is set and, when a custom renderer exists, a new TextureView is added to the tile for
   * it. Stopping follows the same two branches.
   */
  private void startLocalVideo(boolean start){
    TXCloudVideoView localView = mVideoViewLayout.getCloudVideoViewByUseId(trtcParams.userId);
    localView.setUserId(trtcParams.userId);
    localView.setVisibility(View.VISIBLE);
    if (start) {
      trtcCloud.enableCustomVideoCapture(mEnableCustomVideoCapture);
      if (!mEnableCustomVideoCapture) {
        trtcCloud.startLocalPreview(moreDlg.isCameraFront(), localView);
      }else{
        trtcCloud.setLocalVideoRenderListener(TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_Texture_2D, TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_TEXTURE, mCustomRender);
        if (mCustomRender != null) {
          TextureView localTextureView = new TextureView(this);
          localView.addVideoView(localTextureView);
          mCustomRender.start(localTextureView);
        }
      }
    } else {
      if (!mEnableCustomVideoCapture) {
        trtcCloud.stopLocalPreview();
      }else{
        if (mCustomCapture != null) {
          mCustomCapture.stop();
        }
        if (mCustomRender != null) {
          mCustomRender.stop();
        }
      }
    }
  }

  // 视频 remote 监听
  static class TRTCCloudListenerImpl extends TRTCCloudListener
      implements TRTCCloudListener.TRTCVideoRenderListener {

    /**
     * The weak reference keeps the SDK listener from holding a finished activity; each callback
     * that uses the activity returns early once it is gone.
     */
    private WeakReference<TRTCMainActivity> mContext;
    /**
     * Custom renderers per user; a user's renderer is stopped and removed when that user leaves.
     */
    private HashMap<String, TestRenderVideoFrame> mCustomRender;
    /**
     * Remote user ids reported to Plug with each enter and leave event; an id appears at most
     * once, and count is the list's size. For example, after u1 and u2 enter the count is 2, and
     * after u1 leaves it is 1 with userList holding only u2.
     */
    private JSONArray countArray = new JSONArray();
    public TRTCCloudListenerImpl(TRTCMainActivity activity) {
      super();
      mContext = new WeakReference<>(activity);
      mCustomRender = new HashMap<>(10);
    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
      Log.d(TAG, "sdk callback onError");
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      // Three codes show their own message and return at once; any other code shows the SDK
      // message with its code.
      if (errCode == -100013) {
        Toast.makeText(activity, "欠费导致服务暂停", Toast.LENGTH_SHORT).show();
        return;
      } else if (errCode == -102005) {
        Toast.makeText(activity, "房间不存在", Toast.LENGTH_SHORT).show();
        return;
      } else if (errCode == -102003) {
        Toast.makeText(activity, "签名错误", Toast.LENGTH_SHORT).show();
        return;
      } else {
        Toast.makeText(activity, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
      }
      // 进房失败时退出房间
      if (errCode == -3301) {
        activity.exitRoom();
      }
    }

    @Override
    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
      Log.d(TAG, "sdk callback onWarning");
    }

    @Override
    public void onEnterRoom(long result) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      // Only a positive result goes on. The layout is told that the room was entered, the mix
      // layout is sent, and event code 2 goes to Plug.
      if (result > 0) {
        activity.mVideoViewLayout.onRoomEnter();
        activity.updateCloudMixtureParams();
        Plug.setAllRteurn(2, null);
      }
    }

    @Override
    public void onExitRoom(int reason) {
      TRTCMainActivity activity = mContext.get();
      if (activity != null) {
        // Any exit reason closes the screen.
        activity.finish();
      }
    }

    @Override
    public void onStatistics(TRTCStatistics statis) {
    }

    // 当有新的用户加入了当前房间
    @Override
    public void onRemoteUserEnterRoom(String userId) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      Log.e("onRemoteUserEnterRoom", "有新的用户加入了当前视频房间");
      //创建一个JSONObject
      JSONObject obj1 = new JSONObject();
      obj1.put("userid",userId);
      // The id is added only when absent; event code 4 then carries the id, the count and the
      // list.
      if (countArray.contains(userId)) ;
      else {
        countArray.add(userId);
      }
      obj1.put("count",countArray.size());
      obj1.put("userList",countArray);
      Plug.setAllRteurn(4, obj1);

    }

    // 有用户离开了当前房间
    @Override
    public void onRemoteUserLeaveRoom(String userId, int reason) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      // 释放view
      Log.e("onUserExit", "有用户离开了当前视频房间=="+userId);
      // Stops both the main and sub-stream views, frees the tile, drops the user from the mix
      // layout and resends it, all before event code 3 is reported.
      activity.trtcCloud.stopRemoteView(userId);
      activity.trtcCloud.stopRemoteSubStreamView(userId);
      activity.mVideoViewLayout.onMemberLeave(userId);
      activity.mRoomMembers.remove(userId);
      activity.updateCloudMixtureParams();

      TestRenderVideoFrame customRender = mCustomRender.get(userId);
      if (customRender != null) {
        customRender.stop();
        mCustomRender.remove(userId);
      }
      //创建一个JSONObject
      JSONObject obj1 = new JSONObject();
      obj1.put("userid",userId);
      if (countArray.contains(userId)) {
        countArray.remove(userId);
      }
      obj1.put("count",countArray.size());
      obj1.put("userList",countArray);
      Plug.setAllRteurn(3, obj1);
    }

    @Override
    public void onUserSubStreamAvailable(String userId, boolean available) {

      Log.e("onRemoteUserEnterRoom", "有新的用户加入了当前视频房间======");
      //创建一个JSONObject
      JSONObject obj1 = new JSONObject();
      // Goes to Plug as event 10, with code 105 and whether the remote user's sub-stream is now
      // on.
      obj1.put("code",105);
      obj1.put("msg","对方" + (available ? "开启" : "关闭") + "了屏幕共享");
      obj1.put("outUserid",userId);
      obj1.put("available",available);
      Plug.setAllRteurn(10, obj1);
    }

    @Override
    public void onUserVideoAvailable(final String userId, boolean available) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      if (available) {
        // onMemberEnter returns the user's tile, or null, in which case no rendering starts.
        final TXCloudVideoView view = activity.mVideoViewLayout.onMemberEnter(userId);
        if (view != null) {
          // 启动视频
          TRTCCloudDef.TRTCRenderParams p = new TRTCCloudDef.TRTCRenderParams();
          p.fillMode = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL;
          // Remote video is requested as the small stream with fill rendering.
          activity.trtcCloud.setRemoteRenderParams(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, p);
          activity.trtcCloud.startRemoteView(userId,TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, view);
          // Membership and the mix layout change on the UI thread, after rendering has started.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              view.setUserId(userId);
              activity.mRoomMembers.add(userId);
              activity.updateCloudMixtureParams();
            }
          });
        }
      } else {
        // 关闭视频
        activity.trtcCloud.stopRemoteView(userId);
        // When video goes away the member leaves the mix at once, on the callback's own thread.
        activity.mRoomMembers.remove(userId);
        activity.updateCloudMixtureParams();
      }
      // Runs for both outcomes, so the tile always reflects the new video state.
      activity.mVideoViewLayout.updateVideoStatus(userId, available, false,"","","", "", "all","");
    }

    // 当屏幕开始分享
    @Override
    public void onScreenCaptureStarted() {
      Log.e("TRTCCloudListener", "==开始分享屏幕=");
      // Screen-share events go to the JS callback held by TRTCCloudClass with codes 101 to 104 and
      // are skipped when no callback is set; invokeAndKeepAlive lets the same callback fire again
      // for later events.
      JSCallback callback = TRTCCloudClass.getCallback();
      if (callback !=null) {
        JSONObject obj1 = new JSONObject();
        obj1.put("code",101);
        obj1.put("msg","屏幕分享开启");
        callback.invokeAndKeepAlive(obj1);
      }
    }
    // 当屏幕暂停分享
    @Override
    public void onScreenCapturePaused() {
      Log.e("TRTCCloudListener", "==暂停分享屏幕=");
      JSCallback callback = TRTCCloudClass.getCallback();
      if (callback !=null) {
        JSONObject obj1 = new JSONObject();
        obj1.put("code",102);
        obj1.put("msg","屏幕分享暂停");
        callback.invokeAndKeepAlive(obj1);
      }
    }
    // 当屏幕恢复分享
    @Override
    public void onScreenCaptureResumed() {
      Log.e("TRTCCloudListener", "==恢复分享屏幕=");
      JSCallback callback = TRTCCloudClass.getCallback();
      if (callback !=null) {
        JSONObject obj1 = new JSONObject();
        obj1.put("code",103);
        obj1.put("msg","屏幕分享恢复");
        callback.invokeAndKeepAlive(obj1);
      }
    }
    // 当屏幕停止分享
    @Override
    public void onScreenCaptureStopped(int errorCode) {
      Log.e("TRTCCloudListener", "==停止分享屏幕=");
      JSCallback callback = TRTCCloudClass.getCallback();
      if (callback !=null) {
        JSONObject obj1 = new JSONObject();
        obj1.put("code",104);
        obj1.put("msg","屏幕分享停止");
        callback.invokeAndKeepAlive(obj1);
      }
    }
    @Override
    public void onUserAudioAvailable(String userId, boolean available) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      // Audio only makes the user's tile visible; nothing happens when audio stops.
      if (available) {
        TXCloudVideoView view = activity.mVideoViewLayout.onMemberEnter(userId);
        if (view != null) {
          view.setVisibility(View.VISIBLE);
        }
      }
    }

    public void onFirstVideoFrame(String userId, int width, int height) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      // Refreshes the user's toolbar in the layout when that user's first video frame arrives.
      activity.mVideoViewLayout.freshToolbarLayoutOnMemberEnter(userId);
    }

    @Override
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      // The loading panel is hidden in both outcomes; errCode 0 means the link is up, and the more
      // dialog then shows the linked state.
      activity.stopLinkMicLoading();
      if (errCode == 0) {
        activity.beingLinkMic = true;
        activity.moreDlg.updateLinkMicState(true);
        Toast.makeText(activity.getApplicationContext(), "连麦成功", Toast.LENGTH_LONG).show();
      } else {
        activity.mUserIdBeingLink = "";
        activity.beingLinkMic = false;
        activity.moreDlg.updateLinkMicState(false);
        Toast.makeText(activity.getApplicationContext(), "连麦失败", Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onDisConnectOtherRoom(int errCode, String errMsg) {
      TRTCMainActivity activity = mContext.get();
      if (activity == null) return;
      // Any disconnect result resets the link state, whatever its error code.
      activity.mUserIdBeingLink = "";
      activity.beingLinkMic = false;
      activity.moreDlg.updateLinkMicState(false);
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {

    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {

    }

    @Override
    public void onStartPublishCDNStream(int errCode, String errMsg) {

    }

    @Override
    public void onStopPublishCDNStream(int errCode, String errMsg) {

    }

    @Override
    public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame trtcVideoFrame) {

    }
  }

  /**
   * An inner, non-static class, so it can set isretclose and finish this activity; getPackageName
   * here resolves on the activity.
   */
  public class TRTCReceiver extends BroadcastReceiver {
    public TRTCReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Accepts both the package-scoped close action and the plain one; either ends the screen as
      // a deliberate exit.
      if (intent.getAction().equals("trtc_close-"+getPackageName()) || intent.getAction().equals("trtc_close")) {
        isretclose = true;
        finish();
      }
    }
  }

}
