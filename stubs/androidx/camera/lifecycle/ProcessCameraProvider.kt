// Stand-in for CameraX's ProcessCameraProvider: a plain camera without hardware. Once bound to a STARTED lifecycle
// it feeds the ImageAnalysis analyzer frames of the picture that the system property "camera.picture" names (a
// blank frame when none is named), the next frame 100 ms after the analyzer closes the last one; it stops when the
// lifecycle stops or the use cases are unbound.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class ProcessCameraProvider private constructor() {
    private val bindings = ArrayList<Binding>()

    /**
     * The selector is ignored and every call gives a new Camera; CameraX binds the chosen lens and
     * fails when none matches.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
        val b = Binding(owner, useCases.filterIsInstance<ImageAnalysis>().firstOrNull())
        useCases.filterIsInstance<ImageCapture>().forEach { it.source = ::picture }
        bindings.add(b)
        owner.lifecycle.addObserver(b)
        return b.camera
    }

    fun unbindAll() { bindings.forEach { it.unbind() }; bindings.clear() }

    private class Binding(val owner: LifecycleOwner, val analysis: ImageAnalysis?) : LifecycleEventObserver {
        val camera = Camera()
        private val main = Handler(Looper.getMainLooper())
        private var running = false
        private val tick = Runnable { if (running) analysis?.deliver(ImageProxy(picture()) { main.post(::next) }) }

        fun next() { main.removeCallbacks(tick); main.postDelayed(tick, 100) }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> { running = true; next() }
                Lifecycle.Event.ON_STOP -> running = false
                Lifecycle.Event.ON_DESTROY -> unbind()
                else -> {}
            }
        }

        fun unbind() { running = false; main.removeCallbacks(tick); owner.lifecycle.removeObserver(this) }
    }

    companion object {
        /**
         * A new provider on every call, unlike CameraX's one per process, so unbindAll reaches
         * only bindings made through that same instance.
         */
        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(ProcessCameraProvider())

        /** What the lens sees now. */
        private fun picture(): Bitmap = System.getProperty("camera.picture")?.let { p -> File(p).inputStream().use { BitmapFactory.decodeStream(it) } }
            ?: Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    }
}
