/*
 * Draws the camera scan overlay and turns ML Kit barcodes into success callbacks. Each onDraw
 * centres a box in the view using offsetX and half the configured box height. It dims the area
 * outside the box, strokes the corners, draws a gradient scan line and writes the title above the
 * box. A looping ValueAnimator moves the scan line and forces a redraw on every update. addRect
 * and closeOverly cancel the animation and clear showLine, after which frames draw nothing.
 * getBarcodesInfo reports one barcode through defaultParams.success and, unless scanning is
 * continuous, finishes the Activity given to addRect half a second later.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout

open class BoxView(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {
    private var resultRect: UTSArray<RectF>? = null;// 存放二维码坐标
    private var barCodes: List<Barcode>? = null;// 二维码信息
    /**
     * One Paint is reconfigured in place by every drawing step, so each step must set what it
     * relies on. The title step leaves the style at FILL, which is what lets the next frame's
     * dimming rectangles fill.
     */
    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG);
    private var showLine: Boolean = true;
    private var moveY = 0f;
    private var animator: ValueAnimator? = null;
    private var leftPoint = 0f;
    private var rightPoint = 0f;
    private var topPoint = 0f;
    private var bottomPoint = 0f;
    private var floatYFraction: Number = 3;// 停留的浮动值
    private var cRadius = 50f;// 触摸圆圈的半径
    private var cNRadius = 40f;// 触摸到圆的半径
    private var circleInfo: Map<Number, CicleType> = Map<Number, CicleType>();
    /**
     * Evaluated once at construction, so defaultParams and scanBoxHeight must already be set or
     * the !! throws. Example: a box height of 500 gives 250.
     */
    private var offsetY: Number = defaultParams!!.scanBoxHeight!!.div(2);
    /**
     * Fixed half width: the box is always 900 px wide, whatever the screen width.
     */
    private var offsetX: Number = 450;
    private var cornerLineLen: Float = 60f;
    private var host: Activity? = null;// 宿主Activity
    private var bitmap: Bitmap? = null;
    private lateinit var ctx: Context

    init {
        // Runs after offsetY is initialised because its declaration comes first. A box no taller
        // than 200 gets 30 px corner arms instead of 60.
        if (offsetY <= 100) {
            cornerLineLen = 30f;
        }
        ctx = context
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas);
        // Once showLine is cleared, nothing is drawn at all, so the dimming and the box vanish.
        if (!showLine) {
            return
        }
        // 获取宽度 算出扫描框的范围
        var w = width;
        var h = height;
        // 画背景
        paint.color = Color.parseColor("#40000000");
        // 中间镂空 画矩形
        var midX = w.div(2);
        var midY = h.div(2);
        var top = midY.minus(offsetY);
        var bottom = midY.plus(offsetY);
        var left = midX.minus(offsetX);
        var right = midX.plus(offsetX);
        // Only on the first frame are the edges captured and the sweep started. Later frames reuse
        // the running animator, so resizing the view does not change the sweep range.
        if (animator == null) {
            topPoint = top.toFloat()
            rightPoint = right.minus(left).minus(10).toFloat()
            bottomPoint = bottom.toFloat()
            leftPoint = left.toFloat()
            getAnimator().start()
        }

        canvas.drawColor(Color.TRANSPARENT);
        // Four rectangles, above, below, left and right of the box, dim everything except the box
        // itself.
        canvas.drawRect(0f, 0f, w.toFloat(), top.toFloat(), paint)
        canvas.drawRect(0f, bottom.toFloat(), w.toFloat(), h.toFloat(), paint)
        canvas.drawRect(0f, top.toFloat(), left.toFloat(), bottom.toFloat(), paint)
        canvas.drawRect(right.toFloat(), top.toFloat(), w.toFloat(), bottom.toFloat(), paint)
        // 画扫描框边上的角
        paint.color = ContextCompat.getColor(ctx, R.color.colorAccent)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 14f;
        // This is half the 14 px stroke. The horizontal arms start this far outside the corner, so
        // they cover the outer half of the vertical stroke and the corner looks square.
        val cornerWidth = 7f;
        var cLineLen: Float = cornerLineLen;
        // 左上角
        canvas.drawLine((left.toFloat() - cornerWidth), top.toFloat(), (left + cLineLen).toFloat(), top.toFloat(), paint)
        canvas.drawLine(left.toFloat(), top.toFloat(), left.toFloat(), (top + cLineLen).toFloat(), paint)
        // 右上角
        canvas.drawLine((right.toFloat() + cornerWidth), top.toFloat(), (right - cLineLen).toFloat(), top.toFloat(), paint)
        canvas.drawLine(right.toFloat(), top.toFloat(), right.toFloat(), (top + cLineLen).toFloat(), paint)
        // 左下角
        canvas.drawLine((left.toFloat() - cornerWidth), bottom.toFloat(), (left + cLineLen).toFloat(), bottom.toFloat(), paint)
        canvas.drawLine(left.toFloat(), bottom.toFloat(), left.toFloat(), (bottom - cLineLen).toFloat(), paint)
        // 右下角
        canvas.drawLine((right.toFloat() + cornerWidth), bottom.toFloat(), (right - cLineLen).toFloat(), bottom.toFloat(), paint)
        canvas.drawLine(right.toFloat(), bottom.toFloat(), right.toFloat(), (bottom - cLineLen).toFloat(), paint)

        // 画动画渐变效果

        var scanLineTop = (top + moveY + 10);
        // The gradient is transparent at both ends and solid green from 20% to 80% of a line inset
        // 70 px from each side of the box.
        var gradient: Shader =
            LinearGradient((left + 70).toFloat(), scanLineTop.toFloat(), (right - 70).toFloat(), scanLineTop.toFloat(), intArrayOf(Color.TRANSPARENT, Color.GREEN, Color.GREEN, Color.TRANSPARENT), floatArrayOf(0.0f, 0.2f, 0.8f, 1.0f), Shader.TileMode.CLAMP);
        var lineLayers: UTSArray<Paints> =
            _uA(Paints(30f, 20f, 80), Paints(18f, 10f, 120), Paints(8f, 3f, 255))
        // Each layer gets a fresh Paint, so its width, alpha and blur never reach the shared
        // paint. A blur filter is set only when blur is positive.
        lineLayers.forEach { it ->
            val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(gradient);
            paint.setStrokeWidth(it.width);
            paint.setAlpha(it.alpha.toInt());
            if (it.blur > 0) {
                paint.setMaskFilter(BlurMaskFilter(it.blur, BlurMaskFilter.Blur.NORMAL));// 模糊
            }
            canvas.drawLine((left + 70).toFloat(), scanLineTop.toFloat(), (right - 70).toFloat(), scanLineTop.toFloat(), paint);
        }
        paint.setMaskFilter(null);

        // 画说明文字
        paint.setColor(Color.parseColor(defaultParams!!.scanBoxTitleColor));
        // The title size is converted from page pixels, and the text is centred horizontally 80 px
        // above the box.
        paint.setTextSize(htmlPxToAndroidPx(defaultParams!!.scanBoxTitleSize!!.toInt()).toFloat());
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(defaultParams!!.scanBoxTitle!!, midX.toFloat(), (top - 80).toFloat(), paint);

    }

    // 获取动画 扫描线的动画
    private fun getAnimator(): ValueAnimator {
        // Builds a single animator lazily and returns the same one afterwards. Its range is fixed
        // from topPoint and bottomPoint at creation. If addRect or closeOverly calls this before
        // the first draw, both are 0, and that animator is only ever cancelled.
        if (this.animator == null) {
            this.animator = ValueAnimator.ofFloat(0f, bottomPoint - topPoint - 10);
            animator!!.setDuration(2000);
            animator!!.setRepeatCount(ValueAnimator.INFINITE);
            // With REVERSE, each 2 s sweep down is followed by a sweep back up, forever until
            // cancelled.
            animator!!.setRepeatMode(ValueAnimator.REVERSE);

            // 设置动画更新的监听
            class AnimatorUpdate : ValueAnimator.AnimatorUpdateListener {
                public override fun onAnimationUpdate(animation: ValueAnimator) {
                    // 获取扫描线当前的偏移量
                    moveY = animation.getAnimatedValue() as Float;
                    invalidate();//刷新重绘，重新调用onDraw方法
                }
            }

            animator!!.addUpdateListener(AnimatorUpdate());
        }
        return this.animator!!;
    }

    private fun htmlPxToAndroidPx(htmlPx: Int): Int {
        var density: Float = UTSAndroid.getAppContext()!!.getResources().getDisplayMetrics().density;
        // Scales by screen density and rounds half up: 17 at density 2.75 gives 46.75 + 0.5,
        // truncated to 47.
        return (htmlPx * density + 0.5).toInt();
    }

    // 填充二维码Rect 说明：二维码信息的范围，被扫描到的barCodes信息，被调用该方法的Activity
    public open fun addRect(rect: UTSArray<RectF>, barCodesList: List<Barcode>, activity: Activity) {
        // Keeps the Activity for the delayed finish in getBarcodesInfo and stops the sweep.
        // Clearing showLine makes the following redraw empty.
        host = activity;
        resultRect = rect;
        barCodes = barCodesList
        getAnimator().cancel();
        showLine = false;
        invalidate()
    }

    /**
     * Contact, SMS, calendar and driver licence codes also show a Toast. Unlisted types do nothing.
     */
    public open fun getBarcodesInfo(currentBarcodes: Barcode, continuous: Boolean) {
        // 按条码类型回调结果
        val valueType = currentBarcodes.getValueType();
        // The raw value is the default payload. Email, phone and product put a parsed value first
        // instead, while url and wifi keep the raw value first and add parsed fields after it.
        var contentText: String? = currentBarcodes.getRawValue();
        val resultText = currentBarcodes.getDisplayValue();
        when (valueType) {
            Barcode.TYPE_UNKNOWN -> {
                defaultParams!!.success.invoke(CallbackValType("UNKNOWN", OptionType(contentText)))
            }
            Barcode.TYPE_CONTACT_INFO -> {
                // 联系方式
                val contactInfo = currentBarcodes.getContactInfo();
                val addressesResult = contactInfo?.getAddresses();
                val emailsResult = contactInfo?.getEmails();
                val nameFormattedName = contactInfo?.getName()?.getFormattedName();
                val organizationResult = contactInfo?.getOrganization();
                val titleResult = contactInfo?.getTitle();
                val urlsResult = contactInfo?.getUrls();
                Toast.makeText(UTSAndroid.getAppContext()!!, "名片信息===" + addressesResult + "--" + emailsResult + "--" + nameFormattedName + "--" + organizationResult, Toast.LENGTH_LONG).show()
                defaultParams!!.success.invoke(CallbackValType("contact", OptionType(contentText)))
            }
            Barcode.TYPE_EMAIL -> {
                // 邮箱地址
                val emailAddress = currentBarcodes.getEmail()?.getAddress();
                val emailSubject = currentBarcodes.getEmail()?.getSubject();
                val emailBody = currentBarcodes.getEmail()?.getBody();
                // The address fills both the first and the seventh OptionType slot.
                defaultParams!!.success.invoke(CallbackValType("email", OptionType(emailAddress, null, null, null, null, null, emailAddress)))
            }
            Barcode.TYPE_ISBN -> {
                // 图书国际标准条形码
                defaultParams!!.success.invoke(CallbackValType("ISBN", OptionType(contentText)))
            }
            Barcode.TYPE_PHONE -> {
                // 电话号码
                val phoneNumber = currentBarcodes.getPhone()?.getNumber();
                // The number fills the first and fifth slots.
                defaultParams!!.success.invoke(CallbackValType("phone", OptionType(phoneNumber, null, null, null, phoneNumber)))
            }
            Barcode.TYPE_PRODUCT -> {
                val displayValue = currentBarcodes.getDisplayValue();
                // The display value fills the first and sixth slots.
                defaultParams!!.success.invoke(CallbackValType("product", OptionType(displayValue, null, null, null, null, displayValue)))
            }
            Barcode.TYPE_SMS -> {
                // 短信
                Toast.makeText(UTSAndroid.getAppContext()!!, "短信信息", Toast.LENGTH_LONG).show()
                defaultParams!!.success.invoke(CallbackValType("sms", OptionType(contentText)))
            }
            Barcode.TYPE_TEXT -> {
                // 文本
                if (contentText == null || contentText == "") {
                    contentText = currentBarcodes.getDisplayValue() ?: "";
                }
                defaultParams!!.success.invoke(CallbackValType("text", OptionType(contentText)))
            }
            Barcode.TYPE_URL -> {
                // URL
                val urlTitle = currentBarcodes.getUrl()?.getTitle();
                val url = currentBarcodes.getUrl()?.getUrl();
                // The raw value goes first and the parsed URL fourth.
                defaultParams!!.success.invoke(CallbackValType("url", OptionType(contentText, null, null, url)))
            }
            Barcode.TYPE_WIFI -> {
                // WIFI名称
                val ssid = currentBarcodes.getWifi()?.getSsid();
                // WIFI密码
                val password = currentBarcodes.getWifi()?.getPassword();
                val encryptionType = currentBarcodes.getWifi()?.getEncryptionType();
                // The raw value goes first, then the SSID second and the password third.
                defaultParams!!.success.invoke(CallbackValType("wifi", OptionType(contentText, ssid, password)))
            }
            Barcode.TYPE_CALENDAR_EVENT -> {
                Toast.makeText(UTSAndroid.getAppContext()!!, "日历事件", Toast.LENGTH_LONG).show()
                defaultParams!!.success.invoke(CallbackValType("calendar", OptionType(contentText)))
            }
            Barcode.TYPE_DRIVER_LICENSE -> {
                Toast.makeText(UTSAndroid.getAppContext()!!, "驾照信息", Toast.LENGTH_LONG).show()
                defaultParams!!.success.invoke(CallbackValType("driverLicense", OptionType(contentText)))
            }
            Barcode.TYPE_GEO -> {
                defaultParams!!.success.invoke(CallbackValType("geo", OptionType(contentText)))
            }
            else -> {
            }
        }
        // 不连续扫码时关闭当前页面
        if (!continuous) {
            // host is read when the timer fires, so nothing finishes if addRect was never called
            // or closeOverly ran in the meantime.
            setTimeout(fun() {
                host?.finish();
            }, 500);
        }
    }

    /**
     * Stops the sweep, blanks the next frame and drops host, which also turns any pending delayed
     * finish from getBarcodesInfo into a no-op.
     */
    public open fun closeOverly() {
        getAnimator().cancel();
        showLine = false;
        host = null;
        invalidate();
    }

    /**
     * Repeats the box maths from onDraw, so the two must be changed together. Before layout the
     * width and height are 0, so with offsetY 250 this returns left -450, top -250, right 450,
     * bottom 250.
     */
    public open fun getScanPoint(): BoxViewPoiType {
        var w = width;
        var h = height;
        // 中间镂空 画矩形
        var midX = w.div(2);
        var midY = h.div(2);
        var top = midY.minus(offsetY);
        var bottom = midY.plus(offsetY);
        var left = midX.minus(offsetX);
        var right = midX.plus(offsetX);
        return BoxViewPoiType(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat());
    }
}
