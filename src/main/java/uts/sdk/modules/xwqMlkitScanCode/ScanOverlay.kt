/*
 * Draws a camera scan overlay with three parts: a glowing horizontal line that sweeps up and down
 * a fixed band around the view centre, a yellow rounded focus box at a given point, and a hint
 * when several codes are detected. onDraw creates the sweep animator the first time it draws; the
 * animator's updates write moveY and invalidate, so each frame redraws the line at a new height.
 * addRect and closeOverly cancel that animator and turn the line off, and addRect also stores the
 * detected rectangles, barcodes and host activity. getBarcodesInfo turns one ML Kit barcode into a
 * typed result passed to defaultParams success and, unless scanning is continuous, finishes the
 * stored activity.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo

import java.nio.charset.Charset

import kotlin.text.Charsets

class ScanOverlay : View {
	/**
	 * Upper and lower bounds of the sweep, set by onDraw before the animator is built, because
	 * getAnimator takes its range from bottomPoint minus topPoint.
	 */
	private var topPoint : Float = 0.0f
	private var bottomPoint : Float = 0.0f
	private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private var paint2 = Paint(Paint.ANTI_ALIAS_FLAG)
	private var paint3 = Paint(Paint.ANTI_ALIAS_FLAG)
	private var bitmap : Bitmap? = null
	private var showLine : Boolean = true
	private var animator : ValueAnimator? = null
	private var floatYFraction : Number = 3
	private var cRadius = 50f // 设置小圆点的半径m
	private var cNRadius = 40f // 设置小圆点的半径m
	private var circleInfo : Map<Number, CicleType> = Map()
	private var mFocusPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private  var mFocusRect: Rect = Rect()
	/**
	 * Side length of the focus box in pixels; the animation scales half of it, so integer division
	 * gives 75.
	 */
	private  var mFocusSize: Int = 150
	private  var mFocusAnimator: ValueAnimator? = null
	private  var mFocusRadius: Float = 10F
	/**
	 * Read by onDraw; while true the focus box is drawn, and a delayed task after the focus
	 * animation ends sets it back to false.
	 */
	private  var mIsFocusing: Boolean = false
	// #ifdef APP-ANDROID || APP-HARMONY
	private var ctx: Context
	// #endif
	// #ifdef APP-ANDROID
	private var barCodes : List<Barcode>? = null
	// #endif
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		// #ifdef APP-ANDROID || APP-HARMONY
		  ctx = context
		// #endif
		mFocusPaint.color = 0xFFFFFF00.toInt()
		// STROKE draws only the outline, so the preview under the focus box stays visible.
		mFocusPaint.style = Paint.Style.STROKE
		mFocusPaint.strokeWidth = 3f
		mFocusPaint.isAntiAlias = true
	}
	/** 主绘图方法 **/
	// #ifdef APP-ANDROID
	private var resultRect : UTSArray<RectF>? = null
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		 // The hint is drawn only when more than one rectangle was passed to addRect; with one or
		 // none it is skipped. Because ascent is negative, subtracting it moves the baseline down
		 // by the text height before the 350 px offset is applied.
		 if (this.resultRect != null && this.resultRect!!.length > 1) {
			 val textPaint = Paint()
			 	textPaint.color = Color.WHITE
			 	textPaint.textSize = 40f
			 	textPaint.textAlign = Paint.Align.CENTER
			 	canvas.drawText("识别到多个二维码，请选择一个打开", (width / 2).toFloat(), height - textPaint.descent() - textPaint.ascent() - 350, textPaint)
		 }
		         // 绘制对焦框
		if (mIsFocusing) {
		    canvas.drawRoundRect(
		        mFocusRect.left.toFloat(),
		        mFocusRect.top.toFloat(),
		        mFocusRect.right.toFloat(),
		        mFocusRect.bottom.toFloat(),
		        mFocusRadius,
		        mFocusRadius,
		        mFocusPaint
		    )
		}
		
		if(showLine){
			val width = this.width
			val height = this.height
			val centerX = width / 2
			val centerY = height / 2
			// Example with a 1080x2000 view: centerX 540 and centerY 1000, so minTop 300,
			// maxBottom 1500, left 140 and right 940. The line is always 800 px wide.
			val viewfinderWidth = 800
			val minTop = centerY - 700
			val maxBottom = centerY + 500
			val left = centerX - viewfinderWidth / 2
			val right = centerX + viewfinderWidth / 2
			
			// The animator is built only once, so the band measured on the first draw is kept even
			// if the view is resized later. If addRect or closeOverly created it first, its range
			// is 0 and this branch never runs.
			if (animator == null) {
				this.bottomPoint = maxBottom.toFloat()
				this.topPoint = minTop.toFloat()
				getAnimator().start()
			}
			// moveY runs from 0 to maxBottom minus minTop. In the example above that is 0 to 1200,
			// so top moves between 310 and 1510.
			val top = 10 + (minTop + moveY)
			// 柔和渐变
			val gradient = LinearGradient(
				left.toFloat(), top, right.toFloat(), top,
				intArrayOf(
					Color.TRANSPARENT,
					Color.GREEN,
					Color.GREEN,
					Color.TRANSPARENT
				),
				floatArrayOf(0.0f, 0.2f, 0.8f, 1.0f),  // 平滑过渡点
				Shader.TileMode.CLAMP
			)
			
			// 三层光晕
			val lineLayers = _uA(
				Paints(width = 30f, blur = 20f, alpha = 80),
				Paints(width = 18f, blur = 10f, alpha = 120),
				Paints(width = 8f, blur = 3f, alpha = 255)
			)

			// The layers are drawn widest and most blurred first, so the narrow opaque core ends
			// up on top of the two softer halos. All three share one gradient, which fades to
			// transparent at both ends.
			for (layer in lineLayers) {
				val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
					shader = gradient
					strokeWidth = layer.width
					alpha = layer.alpha as Int
					layer.blur.let {
						if (it > 0) {
							// BlurMaskFilter is added only for a positive radius, so a layer with
							// blur 0 would draw a sharp line.
							maskFilter = BlurMaskFilter(it, BlurMaskFilter.Blur.NORMAL)
						}
					}
				}
				canvas.drawLine(left.toFloat(), top, right.toFloat(), top, paint)
			}
		}
	}
	// #endif
	private fun getAnimator() : ValueAnimator {
		if (this.animator == null) {
			// The animator produces an offset from the top bound, not an absolute y. It runs for 2
			// s in each direction and repeats forever.
			this.animator = ValueAnimator.ofFloat(0f, this.bottomPoint - this.topPoint)
			this.animator!!.setDuration(2000)
							// 设置无限重复动画
			this.animator!!.setRepeatCount(ValueAnimator.INFINITE)
			// With REVERSE and infinite repeats the line sweeps down for 2 s and then back up.
			this.animator!!.setRepeatMode(ValueAnimator.REVERSE)
			this.animator!!.addUpdateListener(object: AnimatorUpdateListener {
				override fun onAnimationUpdate(animation: ValueAnimator){
					// Each frame stores the offset and invalidates the view, so onDraw repaints
					// the line at the new height.
					this@ScanOverlay.moveY = (animation.animatedValue as Float)
					invalidate()
				}
			})
		}
		return this.animator!!
	}
	private var host: Activity? = null
	// #ifdef APP-ANDROID || APP-HARMONY
	fun addRect(rect: UTSArray<RectF>, barCodesList: List<Barcode> , activity: Activity?) {
		// The activity is kept so that getBarcodesInfo can finish it later; closeOverly clears it
		// again.
		this.host = activity
		this.resultRect = rect
		this.barCodes = barCodesList
		// 停止动画
		getAnimator().cancel()
		showLine = false
		invalidate()
	}
	// #endif
	private var moveY: Float = 0.0f
	// 多指触控（忽略）
	override fun onTouchEvent(event: MotionEvent): Boolean {
		// Touch events are not handled here; focus taps reach this view only through
		// startFocusAnimation.
		return super.onTouchEvent(event)
	}
	/**
	 * Shows a focus box centred on (x, y) that shrinks from 1.3x to its normal size, then hides
	 * it.
	 */
	fun startFocusAnimation(x: Float, y: Float) {
							// 取消之前的动画
		if (mFocusAnimator != null && mFocusAnimator!!.isRunning) {
			mFocusAnimator!!.cancel()
		}
									// 设置对焦框位置
		mFocusRect.set(x.toInt() - mFocusSize / 2, y.toInt() - mFocusSize / 2,
			x.toInt() + mFocusSize / 2, y.toInt() + mFocusSize / 2
		)
		// The box is drawn right away at its base size, before the first animation frame rescales
		// it.
		mIsFocusing = true
		invalidate()
		// 创建动画
		mFocusAnimator = ValueAnimator.ofFloat(1.3f, 1.0f)
		mFocusAnimator!!.setDuration(300)
		mFocusAnimator!!.setInterpolator(DecelerateInterpolator())
		mFocusAnimator!!.addUpdateListener { animation ->
			val value = animation.getAnimatedValue() as Float
			val centerX = mFocusRect.centerX()
			val centerY = mFocusRect.centerY()
			// Example: at the first frame value is 1.3, so 75 * 1.3 = 97.5 and halfSize is 97; at
			// the end it is 75, a 150 px square.
			val halfSize = (mFocusSize / 2 * value).toInt()
			// The box is rebuilt around its current centre, so it shrinks in place rather than
			// drifting.
			mFocusRect.set(
				centerX - halfSize, centerY - halfSize,
				centerX + halfSize, centerY + halfSize
			)
			invalidate()
		}
		mFocusAnimator!!.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				// The box stays visible for 600 ms after the shrink ends, then the flag is cleared
				// and the view redrawn.
				handler.postDelayed(HandlerRunnable({
					mIsFocusing = false
					invalidate()
				}), 600)
			}
		})
		mFocusAnimator!!.start()
	}
	// 关闭控件
	fun closeOverly() {
		// Stops the sweep and hides the line. It also drops the activity reference, so a later
		// getBarcodesInfo call cannot finish it.
		getAnimator().cancel()
		showLine = false
		 host = null
		invalidate()
	}
	private fun decodeBarcodeData(rawData: String): String {
		return try {
			// The string is turned back into bytes with ISO-8859-1, one byte per char, and those
			// bytes are then read as GBK. If the exception is caught, the result is the empty
			// string.
			val isoBytes = rawData.toByteArray(Charsets.ISO_8859_1) // 直接按ISO读取字节
			String(isoBytes, Charset.forName("GBK")) // 按正确编码重新解码
		} catch (e: java.io.UnsupportedEncodingException) {
			e.printStackTrace()
			""
		}
	}

	// #ifdef APP-ANDROID
	fun getBarcodesInfo(currentBarcodes: Barcode, continuous: Boolean){
		// Maps the ML Kit value type to a type label and OptionType arguments. Types not listed
		// reach the else branch and produce no callback.
		val valueType = currentBarcodes.valueType
		var text : String? = currentBarcodes.rawValue
		when (valueType) {
		Barcode.TYPE_UNKNOWN -> {
			defaultParams!!.success(CallbackValType("UNKNOWN", OptionType(text)))
		}
		Barcode.TYPE_CONTACT_INFO -> {
			val addresses = currentBarcodes.contactInfo?.addresses
			val emails = currentBarcodes.contactInfo?.emails
			val name = currentBarcodes.contactInfo?.name?.formattedName
			val organization = currentBarcodes.contactInfo?.organization
			val title = currentBarcodes.contactInfo?.title
			val urls = currentBarcodes.contactInfo?.urls
			Toast.makeText(UTSAndroid.getAppContext(), "名片信息===${addresses}--${emails}--${name}--${organization}", Toast.LENGTH_LONG).show()
			defaultParams!!.success(CallbackValType("contact", OptionType(text)))
		}
		Barcode.TYPE_EMAIL -> {
			val address = currentBarcodes.email?.address
			val subject = currentBarcodes.email?.subject
			val body = currentBarcodes.email?.body
			// The email address is passed both as the first argument and as the seventh.
			defaultParams!!.success(CallbackValType("email", OptionType(address, null, null, null, null, null, address)))
		}
		Barcode.TYPE_ISBN -> {
			defaultParams!!.success(CallbackValType("ISBN", OptionType(text)))
		}
		Barcode.TYPE_PHONE -> {
			val phoneNumber = currentBarcodes.phone?.number
			defaultParams!!.success(CallbackValType("phone", OptionType(phoneNumber, null, null, null, phoneNumber)))
		}
		Barcode.TYPE_PRODUCT -> {
			// 产品编号
			val productInfo = currentBarcodes.displayValue
			defaultParams!!.success(CallbackValType("product", OptionType(productInfo, null, null, null, null, productInfo)))
		}
		Barcode.TYPE_SMS -> {
			// 短信
			Toast.makeText(UTSAndroid.getAppContext(), "短信信息", Toast.LENGTH_LONG).show()
			defaultParams!!.success(CallbackValType("sms", OptionType(text)))
		}
		Barcode.TYPE_TEXT -> {
			// 文本
			if(text== null || text=="" ){
				// For text codes an empty or null rawValue falls back to displayValue, and then to
				// an empty string.
				text = if(currentBarcodes.displayValue != null){currentBarcodes.displayValue}else{""}
			}
			defaultParams!!.success(CallbackValType("text", OptionType(text)))
		}
		Barcode.TYPE_URL -> {
			val title = currentBarcodes.url?.title
			val url = currentBarcodes.url?.url
			defaultParams!!.success(CallbackValType("url", OptionType(text, null, null, url)))
		}
		Barcode.TYPE_WIFI -> {
			val ssid = currentBarcodes.wifi?.ssid
			val password = currentBarcodes.wifi?.password
			val type = currentBarcodes.wifi?.encryptionType
			defaultParams!!.success(CallbackValType("wifi", OptionType(text, ssid, password)))
		}
		Barcode.TYPE_GEO -> {
			// 经纬度
			defaultParams!!.success(CallbackValType("geo", OptionType(text)))
		}
		Barcode.TYPE_CALENDAR_EVENT -> {
			// 日历事件
			Toast.makeText(UTSAndroid.getAppContext(), "日历事件", Toast.LENGTH_LONG).show()
			defaultParams!!.success(CallbackValType("calendar", OptionType(text)))
		}
		Barcode.TYPE_DRIVER_LICENSE -> {
			// 驾照信息
			Toast.makeText(UTSAndroid.getAppContext(), "驾照信息", Toast.LENGTH_LONG).show()
			defaultParams!!.success(CallbackValType("driverLicense", OptionType(text)))
		}
		else -> {}
		}
	
		// In single-scan mode the stored activity is closed after the callback. If addRect was
		// never called or closeOverly cleared host, nothing is closed.
		if(!continuous){
			this.host?.finish()
		}

		
	}

	// #endif

}
