/*
 * A view group that lays out a fixed set of cells for a multi-user room, with cells 1 to 6 handed
 * to remote users as they join. onMemberEnter and onMemberLeave claim and free cells by the user
 * id stored on each video view, then change visibility and request a layout. onMeasure and
 * onLayout both take their sizes from rects, which looks only at the visible cells and the current
 * mode. Toolbar taps are reported through the listener.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;

/**
 * 多人视频画面布局：第 0 格为本地画面，其余格给远端用户（远端格后加入，画在本地画面之上）；九宫格（MODE_GRID）或悬浮（MODE_FLOAT：本地全屏，
 * 远端小窗在右侧自下而上排列）。远端格底部的工具条可开关对方视频、声音和填充模式。
 */
public class TRTCVideoViewLayout extends ViewGroup {
  public static final int MODE_GRID = 0;
  public static final int MODE_FLOAT = 1;
  /**
   * Fixes the number of cells created, so at most MAX_USER - 1 = 6 remote users get a view.
   */
  public static final int MAX_USER = 7;

  public interface ITRTCVideoViewLayoutListener {
    void onEnableRemoteVideo(String userId, boolean enable);

    void onEnableRemoteAudio(String userId, boolean enable);

    void onChangeVideoFillMode(String userId, boolean isFillMode);
  }

  private final ArrayList<Cell> cells = new ArrayList<>();
  private ITRTCVideoViewLayoutListener listener;
  private int mode = MODE_GRID;

  /** 一格：视频画面、关闭视频时的遮罩、远端工具条 */
  private class Cell {
    final FrameLayout root;
    final TXCloudVideoView video;
    final TextView cover;
    final View toolbar;
    /**
     * Per-cell toggle state drawn by freshToolbar; reset to true when the user leaves.
     */
    boolean videoOn = true, audioOn = true, fillMode = true;

    Cell(Context context, boolean local) {
      root = new FrameLayout(context);
      video = new TXCloudVideoView(context);
      root.addView(video, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      cover = new TextView(context);
      cover.setText("视频已关闭");
      cover.setTextColor(Color.WHITE);
      cover.setBackgroundColor(0xFF424242);
      cover.setGravity(Gravity.CENTER);
      cover.setVisibility(GONE);
      root.addView(cover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      toolbar = LayoutInflater.from(context).inflate(R.layout.layout_toolbar, root, false);
      toolbar.setVisibility(GONE);
      root.addView(toolbar);
      // Remote cells start GONE, so rects gives them no space until onMemberEnter shows them.
      root.setVisibility(local ? VISIBLE : GONE);
      if (!local) {
        // The toggle flips before the listener is told, so the listener receives the new state.
        // setListener must have run before a toolbar can be tapped.
        toolbar.findViewById(R.id.btn_remote_video).setOnClickListener(v -> {
          videoOn = !videoOn;
          freshToolbar();
          listener.onEnableRemoteVideo(video.getUserId(), videoOn);
        });
        toolbar.findViewById(R.id.btn_remote_audio).setOnClickListener(v -> {
          audioOn = !audioOn;
          freshToolbar();
          listener.onEnableRemoteAudio(video.getUserId(), audioOn);
        });
        toolbar.findViewById(R.id.btn_fill_mode).setOnClickListener(v -> {
          fillMode = !fillMode;
          freshToolbar();
          listener.onChangeVideoFillMode(video.getUserId(), fillMode);
        });
      }
    }

    void freshToolbar() {
      ((ImageView) toolbar.findViewById(R.id.btn_remote_video)).setImageResource(videoOn ? R.mipmap.remote_video_enable : R.mipmap.remote_video_disable);
      ((ImageView) toolbar.findViewById(R.id.btn_remote_audio)).setImageResource(audioOn ? R.mipmap.remote_audio_enable : R.mipmap.remote_audio_disable);
      ((ImageView) toolbar.findViewById(R.id.btn_fill_mode)).setImageResource(fillMode ? R.mipmap.fill_scale : R.mipmap.fill_adjust);
    }
  }

  public TRTCVideoViewLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    for (int i = 0; i < MAX_USER; i++) {
      Cell c = new Cell(context, i == 0);
      cells.add(c);
      addView(c.root);
    }
  }

  public void setUserId(String userId) {
    cells.get(0).video.setUserId(userId);
  }

  public void setListener(ITRTCVideoViewLayoutListener listener) {
    this.listener = listener;
  }

  public TXCloudVideoView getCloudVideoViewByIndex(int index) {
    return cells.get(index).video;
  }

  public TXCloudVideoView getCloudVideoViewByUseId(String userId) {
    Cell c = find(userId);
    return c == null ? null : c.video;
  }

  private Cell find(String userId) {
    for (Cell c : cells) {
      // A null id never matches, so find(null) returns null even for cells that have no user.
      if (userId != null && userId.equals(c.video.getUserId())) return c;
    }
    return null;
  }

  public void onRoomEnter() {
    cells.get(0).root.setVisibility(VISIBLE);
    requestLayout();
  }

  /** 远端用户的画面：已有则返回原画面，否则占用一个空格；没有空格时返回 null */
  public TXCloudVideoView onMemberEnter(String userId) {
    Cell c = find(userId);
    // A known user keeps their old cell. Otherwise the lowest-index free cell from 1 upward is
    // taken, which skips the local cell 0.
    for (int i = 1; c == null && i < cells.size(); i++) {
      if (TextUtils.isEmpty(cells.get(i).video.getUserId())) c = cells.get(i);
    }
    if (c == null) return null;
    c.video.setUserId(userId);
    c.root.setVisibility(VISIBLE);
    requestLayout();
    return c.video;
  }

  public void onMemberLeave(String userId) {
    Cell c = find(userId);
    // The local cell is never cleared, even when its id is passed.
    if (c == null || c == cells.get(0)) return;
    // Clearing the id is what marks the cell as free for the next onMemberEnter.
    c.video.setUserId(null);
    c.video.removeAllViews();
    // Resets the toggles so the next user in this cell starts with video, audio and fill on.
    c.videoOn = c.audioOn = c.fillMode = true;
    c.cover.setVisibility(GONE);
    c.toolbar.setVisibility(GONE);
    c.root.setVisibility(GONE);
    requestLayout();
  }

  /** 切换九宫格/悬浮布局，返回新模式：1 悬浮，0 九宫格 */
  public int changeMode() {
    mode = mode == MODE_GRID ? MODE_FLOAT : MODE_GRID;
    requestLayout();
    return mode;
  }

  /** 用户视频开关：关闭时在其画面上显示遮罩 */
  public void updateVideoStatus(String userId, boolean bHasVideo, boolean isSub, String username, String avatar, String myname,
      String myavatar, String event, String prompt) {
    Cell cell = find(userId);
    if (cell == null) return;
    // Only userId and bHasVideo are used; the other arguments are ignored here.
    cell.cover.setVisibility(bHasVideo ? GONE : VISIBLE);
  }

  /** 远端用户首帧到达后显示其工具条 */
  public void freshToolbarLayoutOnMemberEnter(String userId) {
    Cell c = find(userId);
    if (c == null || c == cells.get(0)) return;
    c.freshToolbar();
    c.toolbar.setVisibility(VISIBLE);
  }

  public void hideAudioVolumeProgressBar() {
    for (Cell c : cells) c.toolbar.findViewById(R.id.audio_volume).setVisibility(GONE);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
    setMeasuredDimension(w, h);
    int[][] rects = rects(w, h);
    for (int i = 0; i < cells.size(); i++) {
      // Each cell is measured exactly to its rectangle, so hidden cells get 0 by 0.
      cells.get(i).root.measure(MeasureSpec.makeMeasureSpec(rects[i][2], MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(rects[i][3], MeasureSpec.EXACTLY));
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Uses the same rects as onMeasure, so measured and laid-out sizes agree for the same width
    // and height.
    int[][] rects = rects(r - l, b - t);
    for (int i = 0; i < cells.size(); i++) {
      int[] x = rects[i];
      cells.get(i).root.layout(x[0], x[1], x[0] + x[2], x[1] + x[3]);
    }
  }

  /** 每格的 {x, y, 宽, 高}：九宫格按可见格数排成 n 列；悬浮为本地全屏，远端 1/4 宽的小窗 */
  private int[][] rects(int w, int h) {
    int[][] out = new int[cells.size()][];
    ArrayList<Integer> shown = new ArrayList<>();
    for (int i = 0; i < cells.size(); i++) {
      out[i] = new int[] {0, 0, 0, 0};
      // INVISIBLE cells still count as shown; only GONE frees their space.
      if (cells.get(i).root.getVisibility() != GONE) shown.add(i);
    }
    if (mode == MODE_FLOAT) {
      // For a 1080 by 1920 view, sw = 270 and sh = 360. The k-th visible remote cell sits at the
      // right edge at y = 1920 - 360 * (k + 1), so the first is at 1560 and the next at 1200.
      int sw = w / 4, sh = sw * 4 / 3, k = 0;
      for (int i : shown) {
        if (i == 0) out[i] = new int[] {0, 0, w, h};
        else { out[i] = new int[] {w - sw, h - sh * (1 + k), sw, sh}; k++; }
      }
    } else {
      // With 5 visible cells, cols = 3 and rows = 2, so on 1080 by 1920 each cell is 360 by 960,
      // and cell k goes to column k % 3, row k / 3. With no visible cells the loop is skipped, so
      // the zero divisor is never used.
      int cols = (int) Math.ceil(Math.sqrt(shown.size()));
      int rows = cols == 0 ? 0 : (shown.size() + cols - 1) / cols;
      for (int k = 0; k < shown.size(); k++) {
        int cw = w / cols, ch = h / rows;
        out[shown.get(k)] = new int[] {(k % cols) * cw, (k / cols) * ch, cw, ch};
      }
    }
    return out;
  }
}
