// Stand-in for the TRTC SDK's TRTCCloudDef: the constants (with the SDK's values) and parameter classes that the call
// plug-in uses.
package com.tencent.trtc;

import java.util.ArrayList;

public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0, TRTC_APP_SCENE_LIVE = 1, TRTC_APP_SCENE_AUDIOCALL = 2;
    public static final int TRTCRoleAnchor = 20;
    public static final int TRTC_VIDEO_RESOLUTION_160_160 = 3, TRTC_VIDEO_RESOLUTION_480_480 = 7,
            TRTC_VIDEO_RESOLUTION_320_240 = 56, TRTC_VIDEO_RESOLUTION_640_480 = 62,
            TRTC_VIDEO_RESOLUTION_160_90 = 100, TRTC_VIDEO_RESOLUTION_320_180 = 104, TRTC_VIDEO_RESOLUTION_480_270 = 106,
            TRTC_VIDEO_RESOLUTION_640_360 = 108, TRTC_VIDEO_RESOLUTION_960_540 = 110,
            TRTC_VIDEO_RESOLUTION_1280_720 = 112, TRTC_VIDEO_RESOLUTION_1920_1080 = 114;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE = 0, TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0, TRTC_VIDEO_STREAM_TYPE_SMALL = 1;
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 0, TRTC_VIDEO_RENDER_MODE_FIT = 1;
    public static final int TRTC_VIDEO_ROTATION_0 = 0, TRTC_VIDEO_ROTATION_90 = 1, TRTC_VIDEO_ROTATION_180 = 2,
            TRTC_VIDEO_ROTATION_270 = 3;
    public static final int TRTC_GSENSOR_MODE_DISABLE = 0, TRTC_GSENSOR_MODE_UIFIXLAYOUT = 2;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1, TRTC_AUDIO_QUALITY_DEFAULT = 2;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0, TRTC_AUDIO_ROUTE_EARPIECE = 1;
    public static final int TRTC_VIDEO_PIXEL_FORMAT_Texture_2D = 2;
    public static final int TRTC_VIDEO_BUFFER_TYPE_TEXTURE = 3;
    public static final int TRTC_QOS_CONTROL_MODE_CLIENT = 0, TRTC_QOS_CONTROL_MODE_SERVER = 1;
    public static final int TRTC_VIDEO_QOS_PREFERENCE_SMOOTH = 1, TRTC_VIDEO_QOS_PREFERENCE_CLEAR = 2;

    public static class TRTCParams {
        public int sdkAppId, roomId, role;
        public String userId, userSig, strRoomId = "";

        public TRTCParams() {}

        /**
         * privateMapKey and businessInfo are dropped here, while TRTC's TRTCParams keeps them as
         * fields.
         */
        public TRTCParams(int sdkAppId, String userId, String userSig, int roomId, String privateMapKey, String businessInfo) {
            this.sdkAppId = sdkAppId; this.userId = userId; this.userSig = userSig; this.roomId = roomId;
        }

        public TRTCParams(int sdkAppId, String userId, String userSig, String strRoomId, String privateMapKey, String businessInfo) {
            this(sdkAppId, userId, userSig, 0, privateMapKey, businessInfo);
            this.strRoomId = strRoomId;
        }
    }

    public static class TRTCVideoEncParam {
        public int videoResolution, videoResolutionMode, videoFps, videoBitrate;
    }

    public static class TRTCNetworkQosParam {
        public int controlMode, preference;
    }

    public static class TRTCMixUser {
        public String userId;
        public int zOrder, x, y, width, height;
    }

    public static class TRTCTranscodingConfig {
        public int appId, bizId, videoWidth, videoHeight, videoGOP, videoFramerate, videoBitrate, audioSampleRate,
                audioBitrate, audioChannels;
        public ArrayList<TRTCMixUser> mixUsers;
    }

    public static class TRTCRenderParams {
        public int fillMode;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }

    /**
     * Empty here, unlike TRTC's, which carries a user id and a quality level.
     */
    public static class TRTCQuality {
    }

    /**
     * Empty here, while TRTC's frame carries the pixels or texture and its size.
     */
    public static class TRTCVideoFrame {
    }
}
