// Stand-in for the TRTC SDK's TXDeviceManager (the camera device): it keeps which camera is in use.
package com.tencent.liteav.device;

public class TXDeviceManager {
    public boolean front = true;

    public void switchCamera(boolean frontCamera) { front = frontCamera; }
}
