// Stand-in for CameraX's CameraInfo: the camera's zoom state (1x to 10x).
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class CameraInfo {
    /**
     * Maximum zoom is fixed at 10x here; CameraX reads it from the device.
     */
    final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(new ZoomState(1f, 10f));

    public LiveData<ZoomState> getZoomState() { return zoom; }
}
