/*
 * A started service that owns the one-to-one call's TRTC room and acts as its SDK listener.
 * Callers send commands in the toType extra. join takes the shared TRTCCloud, installs
 * CallListener, tells the page through OnsetState and rings if no one has answered yet. The other
 * commands stop the ring, show or dismiss the overlay, or leave the room. Listener events and the
 * once-a-second clock go out as broadcasts, and onExitRoom stops the clock, ring and overlay
 * before sending the close broadcast that pages listen for.
 */
package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.Locale;

/**
 * 一对一视频通话服务: 持有 TRTC 房间并作为 SDK 监听, 等待接听时响铃/震动, 通话计时, 悬浮小窗.
 * Tells TRTCMainActivity_OneByOneVideo what happens with the "CallState-<package>" broadcast.
 */
public class VideoService extends Service {
    private static final String TAG = "VideoService";

    public interface OnsetState {
        void join();
    }

    /**
     * Static, so the page can register before the service exists; setState must have run by the
     * time the posted join runnable executes.
     */
    private static OnsetState onsetState;

    public static void setState(OnsetState state) {
        onsetState = state;
    }

    private TRTCCloud trtcCloud;
    private MediaPlayer player;
    private Vibrator vibrator;
    private View floatView;
    private TextView floatTime;
    /**
     * The elapsedRealtime value at the moment the remote user entered. The clock counts from here,
     * so wall-clock changes do not affect it.
     */
    private long clockStart;
    private int endTime;//最大通话时长(秒), 0 不限
    //通话计时, 每秒把 "mm:ss" 发给页面
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Seconds since clockStart: 125 s formats as "02:05". Past 99 minutes the minute field
            // grows, so 6000 s gives "100:00".
            long s = (SystemClock.elapsedRealtime() - clockStart) / 1000;
            String time = String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
            send(new Intent().putExtra("state", "onRecvCustomCmdMsg").putExtra("msg", time));
            if (floatTime != null) {
                floatTime.setText(time);
            }
            //倒计时结束: 页面自行关闭, 这里离开房间
            if (endTime > 0 && s >= endTime) {
                // Returning without reposting stops the tick; onExitRoom, once the SDK reports it,
                // then stops the clock, ring and overlay.
                trtcCloud.exitRoom();
                return;
            }
            // Reposted on the page's shared timeHandler, which stopClock must also use so that
            // removeCallbacks finds this runnable.
            TRTCMainActivity_OneByOneVideo.timeHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown toType falls through every branch and does nothing.
        String toType = intent == null ? null : intent.getStringExtra("toType");
        if ("join".equals(toType)) {
            trtcCloud = TRTCCloud.sharedInstance(getApplicationContext());
            endTime = intent.getIntExtra("endTime", 0);
            TRTCCloudClass.setTrtcCloud(trtcCloud);
            trtcCloud.setListener(new CallListener());
            // Posted to the main looper, so the page's join handler runs on the UI thread after
            // this command returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onsetState != null) {
                        onsetState.join();
                    }
                }
            });
            // No ring when the page already reports the call as joined.
            if (!TRTCMainActivity_OneByOneVideo.isjoin) {
                startPlay(intent);
            }
        } else if ("stopPlay".equals(toType)) {
            stopPlay();
        } else if ("showFloatingView".equals(toType)) {
            showFloatingView(intent);
        } else if ("dismissFloatingView".equals(toType)) {
            dismissFloatingView();
        } else if ("exitRoom".equals(toType)) {
            // The ring stops at once; the rest of the teardown happens in onExitRoom when the SDK
            // reports leaving.
            stopPlay();
            if (trtcCloud != null) {
                trtcCloud.exitRoom();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopClock();
        stopPlay();
        dismissFloatingView();
    }

    private void startPlay(Intent intent) {
        // Clears any ring already running, so repeated join commands never stack two players or
        // two vibrations.
        stopPlay();
        String path = intent.getStringExtra("AudioPath");
        if (intent.getBooleanExtra("enableAudio", false) && !TextUtils.isEmpty(path)) {
            try {
                player = new MediaPlayer();
                player.setDataSource(path);
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.e(TAG, "ring: " + path, e);
                stopPlay();
            }
        }
        if (intent.getBooleanExtra("enableVibrator", false)) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern {0, 1000, 1000} with repeat index 0 starts at once, vibrates 1 s, pauses
            // 1 s, and repeats until cancel.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }
    }

    private void stopPlay() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    private void stopClock() {
        TRTCMainActivity_OneByOneVideo.timeHandler.removeCallbacks(tick);
    }

    private void send(Intent intent) {
        intent.setAction("CallState-" + getPackageName()).setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void showFloatingView(Intent intent) {
        // Removes any existing overlay first, so only one is ever attached.
        dismissFloatingView();
        // call_floating_view: [0] 对方视频, [1] 文字, [2] 通话时间
        ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.call_floating_view, null);
        // Relies on the layout's child order; reordering call_floating_view breaks these casts.
        TXCloudVideoView videoView = (TXCloudVideoView) view.getChildAt(0);
        TextView text = (TextView) view.getChildAt(1);
        floatTime = (TextView) view.getChildAt(2);
        floatTime.setText(intent.getStringExtra("time"));
        int callType = intent.getIntExtra("callType", 0);
        // Video is shown only when the call is joined, the call page is not in front, callType is
        // 1 or 3, and video is enabled. For example, callType 2 always gets the text version.
        boolean video = intent.getBooleanExtra("isjoin", false) && !intent.getBooleanExtra("iscallPageSate", false)
                && (callType == 1 || callType == 3) && TRTCMainActivity_OneByOneVideo.bEnableVideo;
        if (video && trtcCloud != null) {
            text.setVisibility(View.GONE);
            trtcCloud.startRemoteView(intent.getStringExtra("OneUserId"), TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, videoView);
        } else {
            videoView.setVisibility(View.GONE);
            text.setText(intent.getStringExtra("minWinText"));
        }
        //点击悬浮窗回到通话页面
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent back = new Intent(VideoService.this, TRTCMainActivity_OneByOneVideo.class);
                back.putExtra("istask", true);
                back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(back);
                dismissFloatingView();
            }
        });
        // 90 by 160 dp with video, 90 by 90 dp for text.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(PermissionStatus.dip2px(this, 90), PermissionStatus.dip2px(this, video ? 160 : 90),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.y = PermissionStatus.dip2px(this, 60);
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, lp);
            floatView = view;
        } catch (Exception e) {
            // Without overlay permission addView throws. floatTime is cleared so the tick stops
            // writing to a detached view, and the page is told to ask for permission.
            floatTime = null;
            send(new Intent().putExtra("state", "tip").putExtra("msg", "请开启悬浮窗权限"));
        }
    }

    private void dismissFloatingView() {
        if (floatView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
            floatTime = null;
        }
    }

    class CallListener extends TRTCCloudListener {
        @Override
        public void onEnterRoom(long elapsed) {
            // Only a positive elapsed value reports code 2, together with the page's current call
            // time.
            if (elapsed > 0) {
                Plug.setRteurn(2, TRTCMainActivity_OneByOneVideo.user_tab_call_time.getText().toString(), null);
            }
        }

        @Override
        public void onExitRoom(int reason) {
            stopClock();
            stopPlay();
            dismissFloatingView();
            // The same close broadcast that Plug.closeCall sends, so pages close whichever side
            // ended the call.
            sendBroadcast(new Intent("trtc_close-" + getPackageName()).setPackage(getPackageName()).putExtra("state", "close"));
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            TRTCMainActivity_OneByOneVideo.isjoin = true;
            stopPlay();
            send(new Intent().putExtra("state", "onRemoteUserEnterRoom").putExtra("userId", userId));
            // Stopping first means a repeated enter restarts the clock at 00:00 instead of running
            // two ticks.
            stopClock();
            clockStart = SystemClock.elapsedRealtime();
            TRTCMainActivity_OneByOneVideo.timeHandler.postDelayed(tick, 1000);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            stopClock();
            send(new Intent().putExtra("state", "onRemoteUserLeaveRoom").putExtra("userId", userId));
            //一对一通话, 对方离开即结束
            trtcCloud.exitRoom();
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            send(new Intent().putExtra("state", "onUserVideoAvailable").putExtra("userId", userId).putExtra("available", available));
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {
            // "mm:ss" 为对方的通话时间, 其余 ("bg"/"fg") 为对方前后台状态
            String msg = new String(message);
            // Digits, a colon and digits, such as "02:05", count as a time; "bg", "fg" or any
            // other text is sent as onBg.
            boolean clock = msg.matches("\\d+:\\d+");
            send(new Intent().putExtra("state", clock ? "onRecvCustomCmdMsg" : "onBg").putExtra("msg", msg));
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            send(new Intent().putExtra("state", "onError").putExtra("errCode", errCode).putExtra("errMsg", errMsg));
        }
    }
}
