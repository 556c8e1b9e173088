/*
 * Binds the cells of a video grid from the JSON strings held in the inherited data array, parsing
 * one item per getView call. A cell whose item has no userid is hidden and loses its click
 * listener. A filled cell starts that user's remote stream into its video view and shows the
 * avatar, the name and the level bars. setTrtcCloud must be called before any filled cell is
 * bound, because getView uses the cloud directly. The listener from addOnViewItemClick is read
 * only when a tap happens, so it can be set or replaced after binding.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.R;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

/**
 * Cells of the video grid; items are JSON strings {userid, name, avatar, iscall, vol}, "{}" for an empty slot.
 * Each user's remote video is started in its cell.
 */
public class UserVideoViewAdapt extends UserViewAdapt {
    /**
     * Receives the tapped cell view itself, not a position.
     */
    public interface OnViewItemClick {
        void onClick(View cell);
    }

    private TRTCCloud trtcCloud;
    private OnViewItemClick onViewItemClick;

    public UserVideoViewAdapt(Context context, JSONArray data) {
        super(context, data);
    }

    public void setTrtcCloud(TRTCCloud trtcCloud) {
        this.trtcCloud = trtcCloud;
    }

    public void addOnViewItemClick(OnViewItemClick onViewItemClick) {
        this.onViewItemClick = onViewItemClick;
    }

    public void setData(JSONArray data, String minUserId) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_video_list_layout, parent, false);
        }
        // This relies on the order of the cell layout's children: 0 is the video view, 1 is the
        // avatar image and 2 is the info column, whose children are 0 the name text and 1 the
        // level bars.
        RelativeLayout cell = (RelativeLayout) convertView;
        TXCloudVideoView videoView = (TXCloudVideoView) cell.getChildAt(0);
        LinearLayout info = (LinearLayout) cell.getChildAt(2);
        SoundLevelView level = (SoundLevelView) info.getChildAt(1);
        JSONObject u = JSONObject.parseObject(data.getString(position));
        String uid = u.getString("userid");
        // A recycled cell can still carry an earlier user's id, so the ids on the video view and
        // the level bars are both cleared.
        if (TextUtils.isEmpty(uid)) {
            // empty slot
            videoView.setUserId("");
            level.setUserId("");
            cell.setVisibility(View.INVISIBLE);
            cell.setOnClickListener(null);
            return cell;
        }
        cell.setVisibility(View.VISIBLE);
        videoView.setUserId(uid);
        trtcCloud.startRemoteView(uid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, videoView);
        Glide.with(context).load(u.getString("avatar")).error(R.drawable.avater).into((ImageView) cell.getChildAt(1));
        ((TextView) info.getChildAt(0)).setText(u.getString("name"));
        level.setUserId(uid);
        // Integer division turns vol into bars, so 57 lights 5; a missing vol reads as 0 through
        // getIntValue.
        level.setVol(u.getIntValue("vol") / 10);
        cell.setOnClickListener(v -> {
            if (onViewItemClick != null) {
                onViewItemClick.onClick(v);
            }
        });
        return cell;
    }
}
