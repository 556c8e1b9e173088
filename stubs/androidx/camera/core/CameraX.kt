// Stand-in for CameraX's use cases and camera control (androidx.camera.core): no camera hardware runs here. The
// analysis keeps its analyzer; the control records torch, zoom and focus requests on the bound camera.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

annotation class ExperimentalGetImage

abstract class UseCase

class Preview private constructor() : UseCase() {
    /**
     * The provider is ignored, so nothing is drawn; in CameraX the preview requests its surface
     * from it.
     */
    fun setSurfaceProvider(p: SurfaceProvider?) {}
    interface SurfaceProvider
    class Builder {
        fun setTargetAspectRatio(ratio: Int) = this
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.executor = executor; this.analyzer = analyzer }
    /** The camera hands a frame to the analyzer on its executor. */
    internal fun deliver(frame: ImageProxy) { val a = analyzer ?: return frame.close(); executor!!.execute { a.analyze(frame) } }
    interface Analyzer {
        fun analyze(image: ImageProxy)
        fun getDefaultTargetResolution(): Size? = null
    }
    class Builder {
        /**
         * These settings are all ignored, unlike in CameraX; frames come at whatever size the
         * picture has.
         */
        fun setTargetResolution(size: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis()
    }
    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}

class ImageCapture private constructor() : UseCase() {
    /** The bound camera's current picture. */
    internal var source: (() -> Bitmap)? = null
    fun takePicture(options: OutputFileOptions, executor: Executor, cb: OnImageSavedCallback) {
        val picture = source?.invoke() ?: return executor.execute { cb.onError(ImageCaptureException("not bound to a camera")) }
        FileOutputStream(options.file).use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        executor.execute { cb.onImageSaved(OutputFileResults()) }
    }
    class OutputFileOptions(val file: File) { class Builder(private val file: File) { fun build() = OutputFileOptions(file) } }
    class OutputFileResults
    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }
    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }
    companion object { const val CAPTURE_MODE_MINIMIZE_LATENCY = 1 }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageInfo(private val rotationDegrees: Int) { fun getRotationDegrees() = rotationDegrees }

class CameraSelector private constructor() {
    class Builder {
        fun requireLensFacing(facing: Int) = this
        fun build() = CameraSelector()
    }
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

/** A point in normalized sensor coordinates (0..1). */
class MeteringPoint(val x: Float, val y: Float)

/** Maps view pixels of a width x height view to metering points. */
class MeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(val points: List<MeteringPoint>, val flags: Int) {
    class Builder @JvmOverloads constructor(point: MeteringPoint, private val flags: Int = FLAG_AF or FLAG_AE or FLAG_AWB) {
        private val points = arrayListOf(point)
        fun addPoint(point: MeteringPoint) = apply { points.add(point) }
        /**
         * Ignored; in CameraX it stops the focus from cancelling itself after a timeout.
         */
        fun disableAutoCancel() = this
        fun build() = FocusMeteringAction(points, flags)
    }
    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
        const val FLAG_AWB = 4
    }
}

class FocusMeteringResult

class CameraControl(private val info: CameraInfo) {
    var torch = false
        private set
    var lastFocus: FocusMeteringAction? = null
        private set
    fun enableTorch(on: Boolean): ListenableFuture<Void?> { torch = on; return Futures.immediateFuture(null) }
    /**
     * Out-of-range ratios are clamped to 1 to 10 here; in CameraX the future fails and the zoom
     * stays unchanged.
     */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        val max = info.zoomState.value!!.maxZoomRatio
        info.zoom.value = ZoomState(ratio.coerceIn(1f, max), max)
        return Futures.immediateFuture(null)
    }
    /**
     * Nothing changes and any index succeeds; CameraX changes exposure and fails for indexes out
     * of range.
     */
    fun setExposureCompensationIndex(index: Int): ListenableFuture<Int> = Futures.immediateFuture(index)
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> { lastFocus = action; return Futures.immediateFuture(FocusMeteringResult()) }
}
