// Stand-in for the TRTC SDK's TRTCCloud: the real engine is native media code talking to a cloud service, neither runs
// here. This is a plain in-process room: it records what the app asks for (preview, views, audio, encoder, mixing...),
// answers enterRoom/exitRoom and the other-room link through the listener on the main thread, and lets a test or the
// example play the far end (remoteUserEnter/Leave, remoteVideo, remoteAudio, remoteVolume, remoteCustomCmd).
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TRTCCloud {
    private static TRTCCloud sInstance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private int seq;
    // what the app asked for (read by tests and the example)
    public TRTCCloudDef.TRTCParams params;
    public int appScene = -1, audioRoute = -1, localFillMode, debugLevel, volumeInterval, priorStreamType;
    public boolean inRoom, previewing, frontCamera = true, localAudio, localAudioMuted, localVideoMuted, encoderMirror,
            smallStream;
    public TXCloudVideoView localView;
    public TRTCCloudDef.TRTCVideoEncParam encParam, smallEncParam;
    public TRTCCloudDef.TRTCNetworkQosParam qosParam;
    public TRTCCloudDef.TRTCTranscodingConfig mixConfig;
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    public final Set<String> mutedRemoteAudio = new LinkedHashSet<>(), remoteUsers = new LinkedHashSet<>();
    public final ArrayList<String> sentCmds = new ArrayList<>();

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) sInstance = new TRTCCloud();
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        sInstance = null;
    }

    public void setListener(TRTCCloudListener listener) { this.listener = listener; }

    private void post(Runnable r) { main.post(r); }

    public void enterRoom(TRTCCloudDef.TRTCParams param, int scene) {
        params = param;
        appScene = scene;
        final long start = SystemClock.elapsedRealtime();
        post(() -> {
            inRoom = true;
            if (listener != null) listener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start));
        });
    }

    public void exitRoom() {
        post(() -> {
            boolean was = inRoom;
            inRoom = false;
            remoteUsers.clear();
            remoteViews.clear();
            if (was && listener != null) listener.onExitRoom(0);
        });
    }

    public void ConnectOtherRoom(String param) {
        JSONObject o = JSONObject.parseObject(param);
        // Always reports success (error 0), whatever the target room.
        post(() -> { if (listener != null) listener.onConnectOtherRoom(o.getString("userId"), 0, ""); });
    }

    public void DisconnectOtherRoom() {
        post(() -> { if (listener != null) listener.onDisConnectOtherRoom(0, ""); });
    }

    public TXBeautyManager getBeautyManager() { return beautyManager; }
    public TXDeviceManager getDeviceManager() { return deviceManager; }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        deviceManager.front = frontCamera;
        localView = view;
        previewing = true;
    }

    public void stopLocalPreview() { previewing = false; }
    public void switchCamera() { frontCamera = !frontCamera; deviceManager.front = frontCamera; }
    public void startLocalAudio(int quality) { localAudio = true; }
    public void stopLocalAudio() { localAudio = false; }
    public void muteLocalAudio(boolean mute) { localAudioMuted = mute; }
    public void muteLocalVideo(int streamType, boolean mute) { localVideoMuted = mute; }
    public void muteRemoteAudio(String userId, boolean mute) { if (mute) mutedRemoteAudio.add(userId); else mutedRemoteAudio.remove(userId); }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) { remoteViews.put(userId, view); }
    public void startRemoteView(String userId, TXCloudVideoView view) { remoteViews.put(userId, view); }
    public void stopRemoteView(String userId) { remoteViews.remove(userId); }
    public void stopRemoteView(String userId, int streamType) { remoteViews.remove(userId); }
    public void stopRemoteSubStreamView(String userId) {}
    public void setRemoteViewFillMode(String userId, int mode) {}
    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams p) {}
    public void setPriorRemoteVideoStreamType(int streamType) { priorStreamType = streamType; }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) { encParam = param; }
    public void enableEncSmallVideoStream(boolean enable, TRTCCloudDef.TRTCVideoEncParam param) {
        smallStream = enable;
        smallEncParam = param;
    }
    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) { qosParam = param; }
    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) { mixConfig = config; }
    public void setLocalViewFillMode(int mode) { localFillMode = mode; }
    public void setLocalViewRotation(int rotation) {}
    public void setLocalViewMirror(int mode) {}
    public void setVideoEncoderRotation(int rotation) {}
    public void setVideoEncoderMirror(boolean mirror) { encoderMirror = mirror; }
    public void setGSensorMode(int mode) {}
    public void setAudioRoute(int route) { audioRoute = route; }
    public void enableAudioVolumeEvaluation(int intervalMs) { volumeInterval = intervalMs; }
    public void showDebugView(int level) { debugLevel = level; }
    /**
     * Ignored here, unlike TRTC, where the app then supplies the frames.
     */
    public void enableCustomVideoCapture(boolean enable) {}
    /**
     * The listener is never kept or called, so no rendered frames arrive, unlike TRTC, which
     * delivers each local frame.
     */
    public void setLocalVideoRenderListener(int pixelFormat, int bufferType, TRTCCloudListener.TRTCVideoRenderListener l) {}

    /** Sends a custom message to the room; recorded as "cmdId:text". Only possible while in a room. */
    public boolean sendCustomCmdMsg(int cmdId, byte[] data, boolean reliable, boolean ordered) {
        // No size or rate limit is checked here, unlike TRTC, which caps custom messages.
        if (!inRoom) return false;
        sentCmds.add(cmdId + ":" + new String(data));
        return true;
    }

    /** Draws the view that shows the user's video (the local preview for a null user) into a bitmap. */
    public void snapshotVideo(String userId, int streamType, TRTCCloudListener.TRTCSnapshotListener l) {
        TXCloudVideoView v = userId == null ? (previewing ? localView : null) : remoteViews.get(userId);
        post(() -> {
            Bitmap b = null;
            if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
                b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(b));
            }
            l.onSnapshotComplete(b);
        });
    }

    // ---- the far end, played by a test or the example ----
    public void remoteUserEnter(String userId) {
        post(() -> { if (inRoom && remoteUsers.add(userId) && listener != null) listener.onRemoteUserEnterRoom(userId); });
    }

    public void remoteUserLeave(String userId) {
        post(() -> { if (remoteUsers.remove(userId) && listener != null) listener.onRemoteUserLeaveRoom(userId, 0); });
    }

    /** The user turns the camera on/off; on, the first frame follows. */
    public void remoteVideo(String userId, boolean on) {
        post(() -> {
            if (!remoteUsers.contains(userId) || listener == null) return;
            listener.onUserVideoAvailable(userId, on);
            if (on) listener.onFirstVideoFrame(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, 0);
        });
    }

    public void remoteAudio(String userId, boolean on) {
        post(() -> { if (remoteUsers.contains(userId) && listener != null) listener.onUserAudioAvailable(userId, on); });
    }

    public void remoteVolume(String userId, int volume) {
        post(() -> {
            if (listener == null || !volumeOn()) return;
            TRTCCloudDef.TRTCVolumeInfo v = new TRTCCloudDef.TRTCVolumeInfo();
            v.userId = userId;
            v.volume = volume;
            ArrayList<TRTCCloudDef.TRTCVolumeInfo> list = new ArrayList<>();
            list.add(v);
            listener.onUserVoiceVolume(list, volume);
        });
    }

    private boolean volumeOn() { return inRoom && volumeInterval > 0; }

    public void remoteCustomCmd(String userId, int cmdId, byte[] message) {
        post(() -> { if (remoteUsers.contains(userId) && listener != null) listener.onRecvCustomCmdMsg(userId, cmdId, ++seq, message); });
    }
}
