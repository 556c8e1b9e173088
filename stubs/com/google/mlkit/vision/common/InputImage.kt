// Stand-in for ML Kit's InputImage: the picture to scan, held as ZXing luminance (a bitmap turned upright by its
// rotation, or the luminance plane of a YUV media image, taken as it is: the camera stand-in's frames are upright).
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource

class InputImage private constructor(internal val source: LuminanceSource) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val b = if (rotationDegrees % 360 == 0) bitmap
                else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
            val px = IntArray(b.width * b.height)
            b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
            return InputImage(RGBLuminanceSource(b.width, b.height, px))
        }

        /**
         * rotationDegrees is ignored here, unlike ML Kit, which uses it to turn the image upright.
         */
        @JvmStatic fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val y = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            return InputImage(PlanarYUVLuminanceSource(y, plane.rowStride, image.height, 0, 0, image.width, image.height, false))
        }
    }
}
