/*
 * Keeps the call's shared TRTCCloud alive for the call activity and draws a small system overlay
 * for the call. A bound client reaches the service and the cloud through CallServiceBind, calls
 * floatShow when it leaves the call page, and calls hideLoading once someone is in the call to
 * replace the spinner with a clock. showLoading switches back to the spinner, and floatDismiss
 * removes the window. The clock is a single Runnable re-posted every second on the main looper,
 * and every path that replaces or removes the overlay cancels it first.
 */
package com.quanovex.uni_tencent_call.style2;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.Locale;

/**
 * Bound by VoiceOneByOneActivity: owns the TRTCCloud of the call and the small overlay window shown while
 * the call page is in the background (the remote video or the avatar, the name, its own clock or a spinner).
 */
public class VideoOrVoiceCallService extends Service {
    private TRTCCloud trtcCloud;
    private WindowManager windowManager;
    View floatView;
    private TextView nameText;
    private TextView timeText;
    private String avatar;
    private int callType;
    /**
     * The id whose video the overlay shows; hideLoading compares against it to decide whether to
     * rebuild the overlay for a newly joined user.
     */
    private String shownUserId = "";
    private View loadingView;
    private int clockSecs;
    /**
     * A value above 0 makes the clock count down from clockSecs; 0 or less makes it count up.
     */
    private int endTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The current value is shown before it changes, so the first run from hideLoading
            // displays clockSecs at once; 75 shows as 01:15, and minutes are not capped, so 6000
            // shows as 100:00.
            timeText.setText(String.format(Locale.ROOT, "%02d:%02d", clockSecs / 60, clockSecs % 60));
            if (endTime > 0) {
                // 倒计时，到0停
                if (clockSecs <= 0) {
                    // A countdown stops after showing 00:00 and is not posted again.
                    return;
                }
                clockSecs--;
            } else {
                clockSecs++;
            }
            handler.postDelayed(this, 1000);
        }
    };

    public class CallServiceBind extends Binder {
        public VideoOrVoiceCallService getService() {
            return VideoOrVoiceCallService.this;
        }

        public TRTCCloud getTrtcCloud() {
            return trtcCloud;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        trtcCloud = TRTCCloud.sharedInstance(getApplicationContext());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CallServiceBind();
    }

    @Override
    public void onDestroy() {
        floatDismiss();
        // Removing the overlay first also cancels any pending clock tick.
        TRTCCloud.destroySharedInstance();
        super.onDestroy();
    }

    /**
     * Shows the overlay: minUserId's video in a video call with someone in the room, else the avatar.
     */
    public void floatShow(String avatar, String name, int callType, String minUserId, int userCount, int clockSecs, int endTime) {
        // Without the overlay permission nothing is shown, and any existing overlay is left in
        // place.
        if (!PermissionStatus.checkFloatPermission(this)) {
            return;
        }
        // Dropping the previous overlay keeps only one window attached and cancels its clock;
        // floatShow never starts the clock itself, which waits for hideLoading.
        floatDismiss();
        this.avatar = avatar;
        this.callType = callType;
        this.clockSecs = clockSecs;
        this.endTime = endTime;
        // The video layout needs callType 2, someone in the room and a user id; a video call with
        // userCount 0, for example, still gets the avatar layout.
        boolean video = callType == 2 && userCount > 0 && !TextUtils.isEmpty(minUserId);
        floatView = LayoutInflater.from(this).inflate(video ? R.layout.style2_floating_video_view : R.layout.style2_floating_view, null);
        // In the video layout, child 0 is the video view and child 1 is the info group; in the
        // avatar layout the root is the info group itself, whose children are the avatar image,
        // name, clock text and spinner.
        ViewGroup info = video ? (ViewGroup) ((ViewGroup) floatView).getChildAt(1) : (ViewGroup) floatView;
        nameText = (TextView) info.getChildAt(1);
        nameText.setText(name);
        timeText = (TextView) info.getChildAt(2);
        loadingView = info.getChildAt(3);
        if (video) {
            TXCloudVideoView videoView = (TXCloudVideoView) ((ViewGroup) floatView).getChildAt(0);
            videoView.setUserId(minUserId);
            shownUserId = minUserId;
            trtcCloud.startRemoteView(minUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, videoView);
        } else {
            Glide.with(this).load(avatar).error(R.drawable.avater).into((ImageView) info.getChildAt(0));
        }
        // 点击浮窗回到通话页
        floatView.setOnClickListener(v -> startActivity(new Intent(this, VoiceOneByOneActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
        // TYPE_APPLICATION_OVERLAY is required from Android O on, and TYPE_PHONE is used before
        // that; FLAG_NOT_FOCUSABLE leaves key input with whatever is behind the overlay.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.y = PermissionStatus.dip2px(this, 90);
        windowManager.addView(floatView, lp);
    }

    /**
     * Someone is in the call: the spinner gives way to the clock (counting down from clockSecs when endTime > 0).
     */
    public void hideLoading(String userId, int clockSecs, int endTime, String name) {
        this.clockSecs = clockSecs;
        this.endTime = endTime;
        if (floatView == null) {
            return;
        }
        // Only a video call showing a different user rebuilds the overlay, and userCount 1 forces
        // the video layout; a rebuild replaces nameText, timeText and loadingView with the new
        // window's views before the lines below use them.
        if (callType == 2 && !TextUtils.isEmpty(userId) && !userId.equals(shownUserId)) {
            // 视频通话有人进来：浮窗改为显示其视频
            floatShow(avatar, name, callType, userId, 1, clockSecs, endTime);
        }
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        }
        loadingView.setVisibility(View.GONE);
        timeText.setVisibility(View.VISIBLE);
        // Cancelling first keeps a single tick chain, so repeated calls don't speed the clock up;
        // run() then draws at once and schedules the next second.
        handler.removeCallbacks(tick);
        tick.run();
    }

    /**
     * Nobody has joined yet: the spinner instead of the clock.
     */
    public void showLoading() {
        if (floatView == null) {
            return;
        }
        handler.removeCallbacks(tick);
        timeText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void floatDismiss() {
        handler.removeCallbacks(tick);
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
            shownUserId = "";
        }
    }
}
