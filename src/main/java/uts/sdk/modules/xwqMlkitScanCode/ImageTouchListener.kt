/*
 * When a finger lifts over the still image view, maps the touch point into bitmap pixels and
 * reports the recorded barcode whose bounding box contains it through getBarcodesInfo.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

/* 点击识别二维码事件监听器 */
class ImageTouchListener (private var activity: MyMlkitScanActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val eventX = event.x
            val eventY = event.y
            val imageView: ImageView? = activity.ivPic;
            val drawable = imageView!!.drawable as BitmapDrawable
            val bitmap = drawable.bitmap
            if (bitmap == null) {
                return false
            }
            val actualBitmapWidth: Int = bitmap.width
            val actualBitmapHeight: Int = bitmap.height
            // The bitmap is treated as drawn unscaled and centred. A 1080x1920 view holding a
            // 720x720 bitmap gives left 180 and top 600, so a touch at (400, 900) maps to (220,
            // 300).
            val showBitmapLeft = (imageView.width - actualBitmapWidth) / 2
            val showBitmapTop = (imageView.height - actualBitmapHeight) / 2
            val bitmapX = eventX - showBitmapLeft
            val bitmapY = eventY - showBitmapTop
            // Touches outside the bitmap area do nothing; the break reports only the first
            // matching box.
            if (bitmapX >= 0 && bitmapX < actualBitmapWidth && bitmapY >= 0 && bitmapY < actualBitmapHeight) {
                for (i in activity.recordBarCodes!!.indices) {
                    val rect = activity.recordBarCodes!![i]!!.boundingBox
                    if (rect != null) {
                        if (rect.contains(bitmapX.toInt(), bitmapY.toInt())) {
                            activity.getBarcodesInfo(
                                activity.recordBarCodes!![i]
                            )
                            break
                        }
                    }
                }
            }
        }
		// Every event except one with a null bitmap is consumed, so the view keeps receiving the
		// gesture.
		return true;
    }
}
