// Stand-in for ML Kit barcode scanning: the detector hands the decoding to ZXing (every code in the picture, of
// the formats the options allow) and answers through a play-services Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.EnumMap

object BarcodeScanning {
    @JvmStatic fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZXingScanner(options.formats)
}

interface BarcodeScanner : AutoCloseable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS
        fun setBarcodeFormats(format: Int) = apply { formats = format }
        fun setZoomSuggestionOptions(options: ZoomSuggestionOptions) = this
        fun build() = BarcodeScannerOptions(formats)
    }
}

/** Zoom suggestions: ZXing suggests none, so the callback is never asked. */
class ZoomSuggestionOptions private constructor() {
    fun interface ZoomCallback { fun setZoom(zoomRatio: Float): Boolean }
    class Builder(callback: ZoomCallback) {
        fun setMaxSupportedZoomRatio(ratio: Float) = this
        fun build() = ZoomSuggestionOptions()
    }
}

private class ZXingScanner(formats: Int) : BarcodeScanner {
    private var closed = false
    private val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
        put(DecodeHintType.TRY_HARDER, true)
        if (formats != Barcode.FORMAT_ALL_FORMATS) put(DecodeHintType.POSSIBLE_FORMATS, FORMATS.filterKeys { it and formats != 0 }.values.toList())
    }

    override fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(IllegalStateException("BarcodeScanner is closed"))
        // Decoding runs on the calling thread, and the returned Task is already complete. ML Kit
        // instead detects in the background and completes the Task later.
        val found = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(image.source)), hints)
        } catch (e: NotFoundException) { emptyArray() }
        return Tasks.forResult(found.mapTo(ArrayList()) { Barcode(it) })
    }

    override fun close() { closed = true }

    companion object {
        val FORMATS = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC)
    }
}
