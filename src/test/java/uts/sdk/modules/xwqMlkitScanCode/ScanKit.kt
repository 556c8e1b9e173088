/*
 * Makes the pictures the camera shows in the scan tests and advances Robolectric's main looper for
 * them; picture writes a PNG whose path the tests put in "camera.picture", and runUntil moves
 * looper time while the analyzer thread catches up.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Test data and clock for the scan plug-in's tests and example. */
object ScanKit {
    /** A 140 px QR code showing text, drawn at (x, y). */
    class Code(val text: String, val x: Int, val y: Int)

    /** A white w x h picture with the codes drawn by ZXing's writer, saved as PNG; returns its path. */
    @JvmStatic fun picture(w: Int, h: Int, vararg codes: Code): String {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (c in codes) {
            // A 140x140 module matrix with a one-module margin; x must be at most w-140 and y at
            // most h-140, or setPixel throws for pixels off the bitmap.
            val m = MultiFormatWriter().encode(c.text, BarcodeFormat.QR_CODE, 140, 140, mapOf(EncodeHintType.MARGIN to 1))
            for (y in 0 until m.height) for (x in 0 until m.width) if (m[x, y]) b.setPixel(c.x + x, c.y + y, Color.BLACK)
        }
        val f = File.createTempFile("scan", ".png").apply { deleteOnExit() }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.path
    }

    /** Lets the main looper run (50 ms steps of its clock) until cond holds or ms have passed; the camera's
     *  analyzer runs on its own thread meanwhile. */
    @JvmStatic fun runUntil(ms: Long, cond: () -> Boolean): Boolean {
        var t = 0L
        // Each pass moves 50 ms of looper time and sleeps 5 ms of real time so the analyzer thread
        // can finish a frame; t counts looper time only.
        while (!cond() && t < ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5); t += 50 }
        // cond is checked once more, so a condition met on the final step still counts.
        return cond()
    }
}
