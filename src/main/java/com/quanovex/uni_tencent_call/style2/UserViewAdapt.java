/*
 * List adapter over a fastjson array of JSON strings, also extended by the video grid adapter,
 * which reuses its context and data fields. getCount and getItem read the array directly, so data
 * must be non-null before the list asks for rows. Each row is rebuilt from its parsed item, with
 * the avatar, name and level bars, reusing convertView when the list passes one.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.R;

/**
 * Rows of the voice user list; items are JSON strings {userid, name, avatar, iscall, vol}.
 */
public class UserViewAdapt extends BaseAdapter {
    protected final Context context;
    protected JSONArray data;

    public UserViewAdapt(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.getString(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift whenever setData reorders or replaces the items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_voice_list_layout, parent, false);
        }
        JSONObject u = JSONObject.parseObject(data.getString(position));
        // The row's first child holds, in order, the avatar image, the name text and the level
        // bars.
        LinearLayout left = (LinearLayout) ((LinearLayout) convertView).getChildAt(0);
        Glide.with(context).load(u.getString("avatar")).error(R.drawable.avater).into((ImageView) left.getChildAt(0));
        ((TextView) left.getChildAt(1)).setText(u.getString("name"));
        SoundLevelView level = (SoundLevelView) left.getChildAt(2);
        level.setUserId(u.getString("userid"));
        // Integer division, so a vol of 95 lights 9 bars.
        level.setVol(u.getIntValue("vol") / 10);
        return convertView;
    }
}
