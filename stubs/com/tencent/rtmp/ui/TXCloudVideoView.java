// Stand-in for the TRTC SDK's TXCloudVideoView: the view the SDK renders a user's video into (a FrameLayout that
// carries the user id and takes a TextureView for custom rendering).
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private String userId;

    public TXCloudVideoView(Context context) { super(context); }
    public TXCloudVideoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setUserId(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }

    public void addVideoView(TextureView view) {
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
