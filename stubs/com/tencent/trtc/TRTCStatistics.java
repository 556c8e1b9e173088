// Stand-in for the TRTC SDK's TRTCStatistics: the call statistics the listener receives (no member is read).
package com.tencent.trtc;

public class TRTCStatistics {
}
