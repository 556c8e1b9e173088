// Stand-in for CameraX's Camera: the bound camera's control and info.
package androidx.camera.core;

/**
 * CameraX's Camera is an interface; here it is a concrete class.
 */
public class Camera {
    private final CameraInfo info = new CameraInfo();
    private final CameraControl control = new CameraControl(info);

    public CameraControl getCameraControl() { return control; }
    public CameraInfo getCameraInfo() { return info; }
}
