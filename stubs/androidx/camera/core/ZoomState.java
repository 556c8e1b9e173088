// Stand-in for CameraX's ZoomState.
package androidx.camera.core;

public class ZoomState {
    private final float ratio, max;

    /**
     * No minimum ratio or linear zoom, which CameraX's ZoomState also gives.
     */
    ZoomState(float ratio, float max) { this.ratio = ratio; this.max = max; }
    public float getZoomRatio() { return ratio; }
    public float getMaxZoomRatio() { return max; }
}
