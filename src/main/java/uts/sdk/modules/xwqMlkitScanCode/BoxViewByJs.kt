/*
 * Makes BoxView's protected onDraw and its other overlay methods callable under ByJs names. Each
 * method forwards its arguments unchanged to the inherited one and returns that method's result.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uts.UTSArray

public class BoxViewByJs(context: Context, attrs: AttributeSet?) : BoxView(context, attrs) {
	public fun onDrawByJs(canvas: Canvas) {
		this.onDraw(canvas)
	}

	public fun addRectByJs(rect: UTSArray<RectF>, barCodesList: List<Barcode>, activity: Activity) {
		this.addRect(rect, barCodesList, activity)
	}

	public fun getBarcodesInfoByJs(currentBarcodes: Barcode, continuous: Boolean) {
		this.getBarcodesInfo(currentBarcodes, continuous)
	}

	public fun closeOverlyByJs() {
		this.closeOverly()
	}

	public fun getScanPointByJs(): BoxViewPoiType {
		return this.getScanPoint()
	}
}
