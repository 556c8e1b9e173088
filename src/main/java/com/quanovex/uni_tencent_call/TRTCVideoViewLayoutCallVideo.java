/*
 * The video area of a one-to-one call, built in code on a RelativeLayout: a cover holding an
 * avatar, a name and a prompt, a local video view, and remote views added beneath both.
 * onMemberEnter and onMemberLeave keep remoteViews in step with the children and call relayout.
 * relayout sizes every view from the current mode and from whether any remote view exists, and
 * changeMode flips the mode and calls relayout. updateVideoStatus hides or shows a view and fills
 * in the cover.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 一对一通话的视频区域 (main_activity_call 的 R.id.ll_mainview): 对方视频全屏, 本地视频在角落小窗 (float)
 * 或上下各半 (grid); 对方视频关闭时显示对方头像、名称和提示.
 */
public class TRTCVideoViewLayoutCallVideo extends RelativeLayout {

    public interface ITRTCVideoViewLayoutListener {
        void onEnableRemoteVideo(String userId, boolean enable);

        void onEnableRemoteAudio(String userId, boolean enable);

        void onChangeVideoFillMode(String userId, boolean isFill);
    }

    private final TXCloudVideoView localView;
    private final LinkedHashMap<String, TXCloudVideoView> remoteViews = new LinkedHashMap<>();
    /**
     * Ids of remote users switched to fit mode by a tap; an id that is absent means fill.
     */
    private final ArrayList<String> fitUsers = new ArrayList<>();
    private final LinearLayout cover;
    private final RoundedImageView coverAvatar;
    private final TextView coverName, coverPrompt;
    /**
     * Starts as an empty string, so getCloudVideoViewByUseId can call equals before setUserId has
     * run.
     */
    private String userId = "";
    private ITRTCVideoViewLayoutListener listener;
    private int mode = 1;//1 float 0 grid

    public TRTCVideoViewLayoutCallVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        cover = new LinearLayout(context);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setVisibility(GONE);
        coverAvatar = new RoundedImageView(context);
        coverAvatar.setImageResource(R.drawable.avater);
        // A 90 dp square; updateVideoStatus rounds it with a 45 dp radius, half the side, to make
        // a circle.
        cover.addView(coverAvatar, new LinearLayout.LayoutParams(PermissionStatus.dip2px(getContext(), 90), PermissionStatus.dip2px(getContext(), 90)));
        coverName = text(cover, 20);
        coverPrompt = text(cover, 14);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        localView = new TXCloudVideoView(context);
        addView(localView);
        relayout();
    }

    private TextView text(LinearLayout parent, int sp) {
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setPadding(0, PermissionStatus.dip2px(getContext(), 8), 0, 0);
        parent.addView(t);
        return t;
    }

    //没有对方时本地全屏; float: 对方全屏+本地小窗; grid: 上下各半
    private void relayout() {
        // Half of the screen height rather than of this view, so in grid mode the halves follow
        // the display size; a 1920 px display gives 960 px each.
        int half = getResources().getDisplayMetrics().heightPixels / 2;
        for (TXCloudVideoView v : remoteViews.values()) {
            // Remote views are aligned to the bottom and fill the parent in float mode, or the
            // lower half in grid mode.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mode == 1 ? LayoutParams.MATCH_PARENT : half);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            v.setLayoutParams(lp);
        }
        LayoutParams lp;
        if (remoteViews.isEmpty()) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else if (mode == 1) {
            lp = new LayoutParams(PermissionStatus.dip2px(getContext(), 100), PermissionStatus.dip2px(getContext(), 160));
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.setMargins(0, PermissionStatus.dip2px(getContext(), 60), PermissionStatus.dip2px(getContext(), 16), 0);
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, half);
        }
        // Every case aligns the local view to the top, so in grid mode it takes the upper half.
        lp.addRule(ALIGN_PARENT_TOP);
        localView.setLayoutParams(lp);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setListener(ITRTCVideoViewLayoutListener listener) {
        this.listener = listener;
    }

    public TXCloudVideoView getCloudVideoViewByIndex(int index) {
        return index == 0 ? localView : null;
    }

    public TXCloudVideoView getCloudVideoViewByUseId(String id) {
        // A null or unknown id falls through to remoteViews.get, which returns null.
        return userId.equals(id) ? localView : remoteViews.get(id);
    }

    /**
     * 对方的视频窗口 (已有则返回它); 没有 userId 时返回 null.
     */
    public TXCloudVideoView onMemberEnter(final String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        TXCloudVideoView view = getCloudVideoViewByUseId(id);
        if (view == null) {
            view = new TXCloudVideoView(getContext());
            view.setUserId(id);
            //点击切换填充/适应
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns true when the id was in fitUsers. So the first tap reports
                    // fill = false and records the id, and the next tap reports fill = true and
                    // clears it.
                    boolean fill = fitUsers.remove(id);
                    if (!fill) {
                        fitUsers.add(id);
                    }
                    if (listener != null) {
                        listener.onChangeVideoFillMode(id, fill);
                    }
                }
            });
            remoteViews.put(id, view);
            // Index 0 puts the remote view beneath the cover and the local view, so the local
            // window stays visible on top of it.
            addView(view, 0);
            relayout();
        }
        return view;
    }

    public void onMemberLeave(String id) {
        // An unknown id does nothing and skips relayout.
        TXCloudVideoView view = remoteViews.remove(id);
        if (view != null) {
            removeView(view);
            relayout();
        }
    }

    /**
     * 移除所有对方窗口, 本地窗口和头像层保留.
     */
    @Override
    public void removeAllViews() {
        for (TXCloudVideoView v : remoteViews.values()) {
            removeView(v);
        }
        remoteViews.clear();
        relayout();
    }

    /**
     * videoOn: 显示 userId 的视频, 否则隐藏它并显示对方头像、名称和提示 (maxImageMode 1 为圆形头像).
     */
    public void updateVideoStatus(String id, boolean videoOn, boolean isLocal, String username, String avatar,
                                  String myname, String myavatar, String event, String prompt, int maxImageMode) {
        TXCloudVideoView view = getCloudVideoViewByUseId(id);
        if (view != null) {
            view.setVisibility(videoOn ? VISIBLE : GONE);
        }
        // With no remote view yet, turning one's own video off still shows the cover.
        if (isLocal && userId.equals(id) && !remoteViews.isEmpty()) {
            return;//通话中只关闭了自己的摄像头
        }
        cover.setVisibility(videoOn ? GONE : VISIBLE);
        coverName.setText(username);
        coverPrompt.setText(prompt);
        coverAvatar.setCornerRadius(maxImageMode == 1 ? PermissionStatus.dip2px(getContext(), 45) : 0);
        // An empty avatar leaves the image loaded earlier, or the default drawable, in place.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(getContext()).load(avatar).centerCrop().into(coverAvatar);
        }
    }

    public int changeMode() {
        mode = mode == 1 ? 0 : 1;
        relayout();
        return mode;
    }

    public void onRoomEnter() {
        // Only changes visibility; sizes are left to relayout.
        localView.setVisibility(VISIBLE);
    }

    public void freshToolbarLayoutOnMemberEnter(String id) {
        TXCloudVideoView view = remoteViews.get(id);
        if (view != null) {
            view.setVisibility(VISIBLE);
        }
    }

    public void hideAudioVolumeProgressBar() {
        //此布局没有音量条
    }
}
