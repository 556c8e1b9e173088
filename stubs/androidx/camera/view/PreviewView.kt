// Stand-in for CameraX's PreviewView: the view the preview would be shown in (no frames are drawn here); it maps
// view pixels to metering points.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * An empty provider, unlike CameraX's, which supplies a surface; nothing is drawn.
     */
    private val surfaceProvider = object : Preview.SurfaceProvider {}
    fun getSurfaceProvider(): Preview.SurfaceProvider = surfaceProvider
    fun getMeteringPointFactory() = MeteringPointFactory(width.toFloat(), height.toFloat())
}
