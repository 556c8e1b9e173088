/*
 * Robolectric tests that drive the scan plug-in end to end and check what it reports through the
 * page's success, error and cancel callbacks. Each test names the picture the camera sees in the
 * "camera.picture" property and calls openCameraByJs through open(). It then builds the scan page
 * from the intent the host started and advances the main looper with ScanKit.runUntil until ok,
 * errs or cancels show the result. setUp makes a fresh host with CAMERA granted and clears the
 * picture, so every test starts on a blank camera. Some tests read the page's private fields by
 * reflection, or read the torch, focus and zoom that the bound camera's control recorded.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.FocusMeteringAction
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import example.ScanExample
import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import java.io.InputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanCodeTest {
    /**
     * Rebuilt in every setUp and set as UTSAndroid.uniActivity; startedPage and the permission
     * test look for the plug-in's activity starts among those recorded on it.
     */
    private lateinit var host: Activity
    /**
     * Filled by the callbacks that options() installs; JUnit makes a new test instance per test,
     * so ok, errs and cancels start empty in each one.
     */
    private val ok = ArrayList<CallbackValType>()
    private val errs = ArrayList<ErrorCallbackValType>()
    private var cancels = 0

    // The camera's picture is 320x470, the size of the preview here; codes at (90,165) sit in the scan box.
    private fun look(vararg codes: ScanKit.Code) = System.setProperty("camera.picture", ScanKit.picture(320, 470, *codes))
    private fun code(text: String, x: Int = 90, y: Int = 165) = ScanKit.Code(text, x, y)

    @Before fun setUp() {
        // setup() takes the host through create, start, resume and visible before anything is
        // asked of it.
        host = Robolectric.buildActivity(ScanExample.Host::class.java).setup().get()
        UTSAndroid.uniActivity = host
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        // Cleared so that a test which never calls look gets the blank 320x240 frame, where
        // nothing can be found.
        System.clearProperty("camera.picture")
    }

    /** The page's options; every option is given, since the plug-in keeps earlier calls' options. */
    private fun options(f: InitParamsTypeJSONObject.() -> Unit = {}) = InitParamsTypeJSONObject().apply {
        // A full baseline is set on every call, so no earlier test's choice can carry over into
        // the next page.
        showToast = false; continuous = false; autoZoom = false; showPhotoAlbum = true; showLamplight = true
        styleFollowIos = true; scanBox = false; formatsVal = 0; markeTitle = ""; photoText = ""; lightOnText = ""; lightOffText = ""
        // Each callback keeps only its first argument, cast to the payload type the assertions
        // read.
        success = UTSCallback { ok.add(it[0] as CallbackValType) }
        error = UTSCallback { errs.add(it[0] as ErrorCallbackValType) }
        cancel = UTSCallback { cancels++ }
        // f runs last, so a test's own settings override the baseline above.
        f()
    }

    /** The scan page the host asked Android to start, if any (the platform's permission dialog is skipped). */
    private fun startedPage(): Intent? = generateSequence { shadowOf(host).nextStartedActivity }
        .firstOrNull { it.component?.className == MyMlkitScanActivity::class.java.name }

    /**
     * Controller of the last page that open() built, kept so the next open() can destroy it once
     * it is finishing and so a test can stop it by hand.
     */
    private var page: ActivityController<MyMlkitScanActivity>? = null

    /** openCameraByJs as the page calls it, then Android starts the page it asked for (null if none), having
     *  destroyed the one that finished before. */
    private fun open(o: InitParamsTypeJSONObject = options()): MyMlkitScanActivity? {
        // A page that is finishing is taken through pause, stop and destroy, which ends any camera
        // binding tied to its lifecycle; a page still open is left running.
        page?.takeIf { it.get().isFinishing }?.pause()?.stop()?.destroy()
        openCameraByJs(o)
        val started = startedPage() ?: return null
        // The page is built from the very intent the host started, so it gets whatever the plug-in
        // put in it; setup() reaches ON_START, which is what starts frames in
        // ProcessCameraProvider.
        return Robolectric.buildActivity(MyMlkitScanActivity::class.java, started).setup().also { page = it }.get()
    }

    /**
     * Down time, event time and meta state are 0; dispatchTouchEvent goes through the view's touch
     * listener and onTouchEvent as a finger would.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test fun singleScanInEachLayoutReportsTypeAndKeysThenCloses() {
        val wifi = "WIFI:S:home;T:WPA;P:secret1;;"
        // Each case is options, the code's text and the payload keys expected: type at the top
        // level and the rest under option; the cases alternate styleFollowIos and scanBox so each
        // layout is covered.
        val cases = listOf(
            Triple(options(), "hello scanner", mapOf("type" to "text", "textVal" to "hello scanner")),
            Triple(options { styleFollowIos = false }, "https://example.com/a", mapOf("type" to "url", "textVal" to "https://example.com/a", "url" to "https://example.com/a")),
            Triple(options { styleFollowIos = false; scanBox = true }, wifi, mapOf("type" to "wifi", "textVal" to wifi, "ssid" to "home", "password" to "secret1")),
            Triple(options(), "geo:48.85,2.35", mapOf("type" to "geo", "textVal" to "geo:48.85,2.35")),
            Triple(options { styleFollowIos = false; scanBox = true }, "SMSTO:10086:hi", mapOf("type" to "sms", "textVal" to "SMSTO:10086:hi")))
        // Registers the beep's raw resource with ShadowMediaPlayer as 150 ms long and prepared at
        // once; without media info Robolectric's player rejects the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${host.packageName}/${R.raw.scan_audio}"), ShadowMediaPlayer.MediaInfo(150, 0))
        for ((o, text, expected) in cases) {
            // Cleared per case, so ok[0] and the size check below concern this case only.
            ok.clear()
            look(code(text))
            val page = open(o)!!
            // runUntil returns as soon as a success arrives; false would mean that no payload came
            // within 8000 ms of looper time.
            assertTrue(ScanKit.runUntil(8000) { ok.isNotEmpty() })
            // Either state shows that start() was called, whether or not the 150 ms clip has
            // already ended.
            val beep = MyMlkitScanActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(page) as MediaPlayer
            assertTrue(shadowOf(beep).state in setOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED))
            // the payload as the page sees it
            val json = JSONObject(JSON.stringify(ok[0]))
            // Builds a map with the same keys from the JSON, so one assertEquals compares every
            // expected key; optString gives a default rather than throwing on a missing key, so a
            // gap shows up in the map diff.
            assertEquals(expected, expected.mapValues { (k, _) -> if (k == "type") json.getString(k) else json.getJSONObject("option").optString(k) })
            // A condition that never holds just lets 600 ms pass, giving the page time to finish
            // after reporting.
            ScanKit.runUntil(600) { false }
            assertTrue(page.isFinishing)
            assertEquals(1, ok.size)
        }
        // Checked once after all five cases; Robolectric's vibrator keeps only the last duration,
        // which is the last scan's.
        assertEquals(200L, shadowOf(host.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }

    @Test fun overlayReportsAGeoCodeThenClosesItsHost() {
        val code = Barcode(Result("geo:48.85,2.35", null, arrayOf(), BarcodeFormat.QR_CODE))
        // The callback goes on defaultParams directly, without openCameraByJs, so the overlay
        // reports into ok with no scan page open.
        defaultParams.success = { ok.add(it) }
        val overlay = ScanOverlay(host, Robolectric.buildAttributeSet().build())
        // The host itself is passed as the activity, so the finishing asserted below is the
        // host's.
        overlay.addRect(UTSArray(), listOf(code), host)
        overlay.getBarcodesInfo(code, false)
        assertEquals(listOf("geo" to "geo:48.85,2.35"), ok.map { it.type to it.option.textVal })
        assertTrue(host.isFinishing)
    }

    @Test fun aFrameWhoseDetectionFailsIsClosedAndScanningGoesOn() {
        look(code("after a failure"))
        val page = open()!!
        // Swaps the page's private detector for one whose first process() returns an already
        // failed task and whose later calls go to the real detector.
        val field = MyMlkitScanActivity::class.java.getDeclaredField("detector").apply { isAccessible = true }
        val real = field.get(page) as BarcodeScanner
        var failed = false
        field.set(page, object : BarcodeScanner {
            override fun process(image: InputImage) = if (failed) real.process(image) else { failed = true; Tasks.forException(Exception("model not ready")) }
            override fun close() = real.close()
        })
        // A success after that failure shows scanning went on; failed confirms that the failing
        // call was actually made.
        assertTrue(ScanKit.runUntil(8000) { ok.isNotEmpty() })
        assertTrue(failed)
    }

    @Test fun continuousScanReportsEveryCodeAndStays() {
        // Each code is 140 px wide, so at x 10 and 170 they fill columns 10 to 149 and 170 to 309
        // of the 320 px frame without touching.
        look(code("one", 10, 165), code("two", 170, 165))
        val page = open(options { continuous = true; showToast = true; showToastText = "got it" })!!
        // At least four reports from two codes means codes are reported again on later frames
        // while the page stays open.
        assertTrue(ScanKit.runUntil(10000) { ok.size >= 4 })
        assertEquals(setOf("one", "two"), ok.map { it.option.textVal }.toSet())
        assertEquals("got it", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
    }

    @Test fun twoCodesInOneFrameFreezeTheFrameAndTheTappedOneIsReported() {
        look(code("one", 10, 165), code("two", 170, 165))
        val page = open()!!
        val iv = page.findViewById<ImageView>(R.id.ivPic)
        // With two codes and single mode, the test expects the frame to be shown in ivPic as a
        // bitmap instead of a report.
        assertTrue(ScanKit.runUntil(8000) { iv.drawable is BitmapDrawable })
        assertTrue(ok.isEmpty())
        val box = page.recordBarCodes.first { it.rawValue == "two" }.boundingBox!!
        val bmp = (iv.drawable as BitmapDrawable).bitmap
        // The bitmap is taken as centred in the view at its own size, so a box point maps to the
        // view by adding half the spare room, halved as Int; for example, a 320 px bitmap in a 361
        // px wide view shifts x by 20.
        val x = box.exactCenterX() + (iv.width - bmp.width) / 2
        val y = box.exactCenterY() + (iv.height - bmp.height) / 2
        // A down then an up at the same point is a tap; the test expects the up to pick the code
        // under it.
        touch(iv, MotionEvent.ACTION_DOWN, x, y)
        touch(iv, MotionEvent.ACTION_UP, x, y)
        assertEquals(listOf("two"), ok.map { it.option.textVal })
        assertTrue(page.isFinishing)
    }

    @Test fun scanBoxModeDecodesOnlyTheBox() {
        // At (90,0) the code fills rows 0 to 139 at the top of the frame; in box mode none of it
        // may be decoded.
        look(code("outside", 90, 0))
        val page = open(options { styleFollowIos = false; scanBox = true })!!
        // assertFalse needs the whole 3000 ms to pass with no report.
        assertFalse(ScanKit.runUntil(3000) { ok.isNotEmpty() })
        look(code("inside"))
        assertTrue(ScanKit.runUntil(8000) { ok.isNotEmpty() })
        assertEquals("inside", ok[0].option.textVal)
        ScanKit.runUntil(600) { false }
        assertTrue(page.isFinishing)
    }

    @Test fun pictureFromTheAlbumIsDecodedAndAFileThatIsNoneIsPassedOver() {
        val page = open()!!
        // Taps the album button, takes the ACTION_PICK the page started for a result, registers
        // file as the content of a media URI and returns that URI with RESULT_OK, as a gallery app
        // would.
        fun pick(n: Int, file: InputStream) {
            page.findViewById<View>(R.id.footer_asml).performClick()
            val pick = shadowOf(page).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            val uri = Uri.parse("content://media/external/images/media/$n")
            shadowOf(page.contentResolver).registerInputStream(uri, file)
            shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // These bytes decode to no bitmap; the page must still be open after 600 ms, so such a
        // file is passed over.
        pick(6, "not a picture".byteInputStream())
        ScanKit.runUntil(600) { false }
        assertFalse(page.isFinishing)
        // A 200x200 picture with the code at (30,30), so its 140 px fill 30 to 169 and fit inside.
        pick(7, File(ScanKit.picture(200, 200, code("from album", 30, 30))).inputStream())
        assertTrue(ScanKit.runUntil(1000) { ok.isNotEmpty() })
        assertEquals("from album", ok[0].option.textVal)
        assertTrue(page.isFinishing)
    }

    @Test fun torchTurnsOnAndOffWithItsLabel() {
        val page = open(options { lightOnText = "开灯"; lightOffText = "关灯" })!!
        // 200 ms of posted work lets the page bind the camera and set its labels before they are
        // read.
        ScanKit.runUntil(200) { false }
        val label = page.findViewById<TextView>(R.id.text_flashlight)
        // The control keeps the last enableTorch value in torch, so each click's effect can be
        // read back.
        val camera = page.mCamera!!.cameraControl
        assertEquals("开灯", label.text.toString())
        page.findViewById<View>(R.id.flashlight).performClick()
        assertEquals("关灯", label.text.toString())
        assertTrue(camera.torch)
        page.findViewById<View>(R.id.flashlight).performClick()
        assertEquals("开灯", label.text.toString())
        assertFalse(camera.torch)
    }

    @Test fun focusesOnTheCentreThenWhereTappedAndZoomsInALittle() {
        val page = open()!!
        ScanKit.runUntil(200) { false }
        // The first focus has three points; scaled by 100 and rounded, both x and y are 45, 55 and
        // 50, points near the middle of the preview.
        val centre = page.mCamera!!.cameraControl.lastFocus!!.points
        assertEquals(listOf(45, 55, 50), centre.map { Math.round(it.x * 100) })
        assertEquals(listOf(45, 55, 50), centre.map { Math.round(it.y * 100) })
        val preview = page.mPreviewView!!
        // A touch at half the width and a quarter of the height is expected as the single point
        // (0.5, 0.25).
        touch(preview, MotionEvent.ACTION_DOWN, preview.width / 2f, preview.height / 4f)
        val focus = page.mCamera!!.cameraControl.lastFocus!!
        // Only autofocus, not the builder's default of AF, AE and AWB together.
        assertEquals(FocusMeteringAction.FLAG_AF, focus.flags)
        assertEquals(0.5f, focus.points.single().x, 0.01f)
        assertEquals(0.25f, focus.points.single().y, 0.01f)
        assertEquals(1.1f, page.mCamera!!.cameraInfo.zoomState.value!!.zoomRatio, 0.01f)
    }

    @Test fun autoZoomStepsUpAfterMissesAndTheirCountStopsWithThePage() {
        val page = open(options { autoZoom = true })!!
        // Null-safe, so reading the zoom never throws before the camera is bound.
        val zoom = { page.mCamera?.cameraInfo?.zoomState?.value?.zoomRatio }
        assertTrue(ScanKit.runUntil(4000) { page.interval != null })
        assertEquals(1f, zoom())
        // Zoom is expected to rise from 1x to 2x, later to reach 8x, and then hold at 8x for three
        // more seconds.
        assertTrue(ScanKit.runUntil(4000) { zoom() == 2f })
        assertTrue(ScanKit.runUntil(7000) { zoom() == 8f })
        ScanKit.runUntil(3000) { false }
        assertEquals(8f, zoom())
        // this.page is the controller field, not the local activity also named page; destroying it
        // ends the page's lifecycle.
        this.page!!.pause().stop().destroy()
        val misses = page.timeoutNum
        ScanKit.runUntil(2000) { false }
        // The same timeoutNum after 2000 ms of looper time shows the count stopped with the page.
        assertEquals(misses, page.timeoutNum)
    }

    @Test fun noCodeForSixteenSecondsReportsErrorAndCloses() {
        val start = SystemClock.uptimeMillis()
        val page = open()!!
        assertTrue(ScanKit.runUntil(25000) { errs.isNotEmpty() })
        // uptimeMillis is Robolectric's clock, moved by idleFor, so this measures looper time: the
        // error must come no sooner than 16000 ms after opening.
        assertTrue(SystemClock.uptimeMillis() - start >= 16000)
        assertEquals("error", errs[0].type)
        assertEquals("未识别到二维码！", errs[0].msg)
        assertTrue(page.isFinishing)
        assertTrue(ok.isEmpty())
    }

    @Test fun backAndTheHeaderBackCancel() {
        val page = open()!!
        page.onBackPressed()
        assertEquals(1, cancels)
        assertTrue(page.isFinishing)
        val page2 = open()!!
        page2.findViewById<View>(R.id.header_back).performClick()
        assertEquals(2, cancels)
        assertTrue(page2.isFinishing)
        // ivPic, where the frozen frame is shown, is expected to be hidden on a page that was
        // cancelled.
        assertEquals(View.GONE, page2.findViewById<View>(R.id.ivPic).visibility)
    }

    @Test fun closeCameraByJsClosesTheOpenPage() {
        val page = open()!!
        closeCameraByJs()
        assertTrue(page.isFinishing)
    }

    @Test fun withoutCameraPermissionNoPageOpensUntilGrantedAndAPermanentDenialReportsAnError() {
        // CAMERA is denied while Android would still show a rationale, the case where the plug-in
        // is expected to ask again rather than report an error.
        shadowOf(host.application).denyPermissions(Manifest.permission.CAMERA)
        shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // the platform's permission dialog answers the host
        fun answer(result: Int) {
            val dialog = generateSequence { shadowOf(host).nextStartedActivityForResult }.first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            assertEquals(listOf(Manifest.permission.CAMERA), dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
            // The grant is recorded before the result is delivered, since code reacting to the
            // result may check the permission again.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
            shadowOf(host).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        }
        assertNull(open())
        answer(PackageManager.PERMISSION_DENIED)
        // A denial while a rationale still shows opens nothing; granting later starts the page
        // without a second openCameraByJs.
        assertNull(startedPage())
        answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(startedPage() != null)
        assertTrue(errs.isEmpty())
        // "don't ask again": Android shows no rationale any more
        shadowOf(host.application).denyPermissions(Manifest.permission.CAMERA)
        shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        assertNull(open())
        answer(PackageManager.PERMISSION_DENIED)
        // After a denial with no rationale, no further permission request may be started.
        assertTrue(generateSequence { shadowOf(host).nextStartedActivityForResult }.none { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS })
        assertEquals(listOf("error"), errs.map { it.type })
    }

    @Test fun unregisteredPageShowsAToastAndCallsNothing() {
        // With the page no longer registered, starting it fails as if it were not declared.
        shadowOf(host.packageManager).removeActivity(ComponentName(host, MyMlkitScanActivity::class.java))
        assertNull(open())
        assertEquals("请打自定义基座后再运行", ShadowToast.getTextOfLatestToast())
        // The extra 1000 ms shows that no callback arrives late either.
        ScanKit.runUntil(1000) { false }
        assertTrue(ok.isEmpty() && errs.isEmpty() && cancels == 0)
    }

    @Test fun formatFilterThatExcludesTheCodeFindsNothing() {
        look(code("a qr code"))
        // formatsVal is a Double, so the format constant is converted; a CODE_128-only filter
        // excludes the QR code drawn here.
        open(options { formatsVal = Barcode.FORMAT_CODE_128.toDouble() })!!
        assertFalse(ScanKit.runUntil(3000) { ok.isNotEmpty() })
    }

    @Test fun displayOptionsShowTitlesAndHideControls() {
        val page = open(options { styleFollowIos = false; markeTitle = "扫描工单"; photoText = "图库"; showLamplight = false; showPhotoAlbum = false })!!
        ScanKit.runUntil(200) { false }
        assertEquals("扫描工单", page.findViewById<TextView>(R.id.footer_recognition).text.toString())
        // The parents are checked, so hiding is expected on each control's container.
        assertEquals(View.GONE, (page.findViewById<View>(R.id.flashlight).parent as View).visibility)
        assertEquals(View.GONE, (page.findViewById<View>(R.id.footer_asml).parent as View).visibility)
    }
}
