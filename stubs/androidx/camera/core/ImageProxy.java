// Stand-in for CameraX's ImageProxy: one camera frame, kept as a Bitmap; getImage() gives it as a YUV_420_888
// media Image (its luminance plane), as the camera's analysis output is.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

public class ImageProxy implements AutoCloseable {
    private final Bitmap bitmap;
    private final Runnable onClose;
    private boolean closed;
    private Image image;

    public ImageProxy(Bitmap bitmap, Runnable onClose) { this.bitmap = bitmap; this.onClose = onClose; }

    public int getWidth() { return bitmap.getWidth(); }
    public int getHeight() { return bitmap.getHeight(); }
    /**
     * Rotation is always 0 here; CameraX reports the frame's actual rotation.
     */
    public ImageInfo getImageInfo() { return new ImageInfo(0); }
    public Bitmap toBitmap() { return bitmap; }

    public synchronized Image getImage() {
        if (image != null) return image;
        final int w = getWidth(), h = getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        final ByteBuffer y = ByteBuffer.allocate(w * h);
        for (int p : px) y.put((byte) ((((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000));
        y.flip();
        final Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return w; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return y.duplicate(); }
        };
        return image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return w; }
            public int getHeight() { return h; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            // Only the luminance plane; a real YUV_420_888 image has three planes, Y, U and V.
            public Image.Plane[] getPlanes() { return new Image.Plane[] {plane}; }
            public void close() { }
        };
    }

    public synchronized void close() {
        if (!closed) { closed = true; onClose.run(); }
    }
}
