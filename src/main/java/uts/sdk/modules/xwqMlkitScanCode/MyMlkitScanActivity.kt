/*
 * Runs a full-screen camera scanner: CameraX frames go through ImgAnalysis to an ML Kit barcode
 * scanner, and OnSuccessListenerClass turns each result into one or more of these: callbacks on
 * the shared defaultParams, sound, vibration, on-screen markers, or finishing the activity. When a
 * scanBox view is present, each frame is first cropped to that box and turned upright; otherwise
 * the whole frame is scanned with its reported rotation. A frame's ImageProxy stays open through a
 * 200 ms delay and the detection, and the result listeners close it; with the keep-only-latest
 * strategy, this paces the next frame. Empty results start an 800 ms interval whose tick count
 * drives optional zoom steps and, from 20 ticks on, ends the scan with an error. Gallery pictures
 * from onActivityResult go through the same listener with no frame attached, and the activity
 * drives its own LifecycleRegistry so CameraX use cases can be bound to it.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ExifInterface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.Camera
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.setTimeout
import io.dcloud.uts.setInterval
import io.dcloud.uts.clearInterval

import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

/**
 * Implements LifecycleOwner itself so CameraX use cases can be bound to a plain Activity;
 * mLifecycleRegistry is moved only by onStart, onStop and onDestroy below.
 */
class MyMlkitScanActivity : Activity(), LifecycleOwner {
	private val mLifecycleRegistry = LifecycleRegistry(this);
	private var barcodeScanner: BarcodeScanner? = null
	/**
	 * Set true on the first result that holds any code; while true, OnPriviewTouchListenerClass
	 * ignores taps on the preview.
	 */
	private var isFinish : Boolean = false;
	/**
	 * Handle from setInterval, started on the first empty result; non-null means the no-code timer
	 * is running. It is cleared on a hit, on timeout and in onDestroy.
	 */
	var interval: Number? = null;
	
	var ivPic: ImageView? = null;
	var cameraProvider: ProcessCameraProvider? = null;
	var toastIns: Toast? = null;
	var ivStatus : Boolean = false;

	private var mediaPlayer: MediaPlayer? = null;
	/**
	 * One thread, so analyze calls run one after another; it is shut down in onDestroy, after
	 * which no new frames can be handed to it.
	 */
	private val analysisExecutor = Executors.newSingleThreadExecutor();
	private var footerAsml:ImageView? = null;
	private var bottomLinearLayout:LinearLayout? = null;
	private var flashlightWrapLayout:LinearLayout? = null;
	
	
	/**
	 * Factors set by initScale that map image pixels to overlay pixels; translateX and translateY
	 * multiply by them.
	 */
	private var scaleX : Number = 0;
	private var scaleY : Number = 0;
	private var offsetX : Number = 0;
	private var offsetY : Number = 0;

	var lightOnText : String = "轻触打开";
	var lightOffText : String = "轻触关闭";
	
	/**
	 * Counts 800 ms ticks of the interval since the first empty result; reset to 0 whenever the
	 * interval is cleared. It also gates zoom steps to every third tick.
	 */
	var timeoutNum : Number = 0;
	
	/**
	 * Doubled on each automatic zoom step, so the steps go 2, 4, 8; zoomValList records each step
	 * and stepping stops at three entries.
	 */
	private var addZoomVal : Number = 1.0;
	private var zoomValList : UTSArray<Number> = UTSArray();
	
	override val lifecycle: Lifecycle
		get() = mLifecycleRegistry;
	private var detector: BarcodeScanner? = null;
    var mPreviewView: PreviewView? = null;
	var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null;
  	var overlay: ScanOverlay? = null;
	var scanBoxOverlay: BoxView? = null;
	var preview: Preview? = null;
	var imageCapture: ImageCapture? = null;
	var mCamera: Camera? = null;
	/**
	 * triggerAutoSetZoomRatio stops stepping once the current ratio reaches half of this; while it
	 * stays 1.0, half is 0.5, so any current ratio of at least 0.5 ends stepping.
	 */
	var maxZoomRatio: Float = 1.0F;

	private var initialFocusCompleted = false;

	/**
	 * Outer and inner circle radii, in bitmap pixels, for the markers drawn by cteateMarkesCode.
	 */
	private var cRadius: Float = 50.0F;
	private var cNRadius: Float = 40.0F;
	/**
	 * Marker centres keyed by the code's index in the list passed to cteateMarkesCode; a later
	 * frame overwrites entries with the same index.
	 */
	private var circleInfo: Map<Number, CicleType> = Map();

	// 获取屏幕尺寸
	private fun getScreenBoundsWithDecor(): Unit {
		var windowManager = this.getWindowManager();
		var displayMetrics = DisplayMetrics();
		
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		
		var previewWidth = displayMetrics.widthPixels;
		var previewHeight = displayMetrics.heightPixels;   
	}
	companion object {
		
		/**
		 * Static weak handle to the live activity, so delayed runnables, ML Kit listeners and the
		 * zoom callback can reach it without holding it; onDestroy clears it.
		 */
		private var weakActivity : WeakReference<MyMlkitScanActivity>? = null;
		
		/**
		 * Returns null before onCreate has run or after onDestroy has cleared the reference.
		 */
		fun getInstance(): MyMlkitScanActivity? {
		  return weakActivity?.get();
		}
	
	}	
	/**
	 * Picks a layout and then wires views, the ML Kit detector, the analysis use case and the
	 * camera start. The camera is bound later, when the provider future completes on the main
	 * executor.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState);
		hideNavigation_statuBar();
		// styleFollowIos is checked first, so with both flags true the iOS-style layout loads;
		// scanBox still decides below which overlay is looked up and whether frames are cropped.
		if (defaultParams.styleFollowIos != null && defaultParams.styleFollowIos == true) {
			this.setContentView(R.layout.scan_code_activity_fllow_ios);
			lightOnText = "轻触点亮";
    		lightOffText = "轻触关闭";
		}else if(defaultParams.scanBox != null && defaultParams.scanBox == true){
			this.setContentView(R.layout.scan_code_activity_tm);
		}else{
			this.setContentView(R.layout.scan_code_activity);
		}
		
		bottomLinearLayout = this.findViewById<LinearLayout>(R.id.bottom_content);
		flashlightWrapLayout = this.findViewById<LinearLayout>(R.id.flashlight_wrap);
		// Set before the detector options are built, because the zoom callback there reads it.
		weakActivity = WeakReference<MyMlkitScanActivity>(this);		
		// 初始化播放器
		mediaPlayer = MediaPlayer.create(this, R.raw.scan_audio);
		// Only one of the two overlays is looked up and the other stays null. ImgAnalysis receives
		// scanBoxOverlay, so a non-null box switches analysis into cropping mode.
		if (defaultParams.scanBox != null && defaultParams.scanBox == true) {
			scanBoxOverlay = findViewById<BoxView>(R.id.scan_box_wrap);
		}else{
			overlay = findViewById<ScanOverlay>(R.id.overlay);
		}
		
	    ivPic = findViewById<ImageView>(R.id.ivPic);
		// CENTER shows the frozen frame bitmap at its own pixel size, centred, without scaling.
		ivPic!!.setScaleType(ImageView.ScaleType.CENTER);
		mPreviewView = findViewById<PreviewView>(R.id.camera_preview);
		if (defaultParams.markeTitle != null && defaultParams.markeTitle != "") {
			findViewById<TextView>(R.id.footer_recognition).setText(defaultParams.markeTitle);
		}

		if (defaultParams.lightOnText != null && defaultParams.lightOnText != "") {
			lightOnText = defaultParams.lightOnText!!;
		}

		if (defaultParams.lightOffText != null && defaultParams.lightOffText != "") {
			lightOffText = defaultParams.lightOffText!!;
		}

		var limitScanAreaWidth = 1280;
		var limitScanAreaHeigth = 720;
		// On API 30 and below, the analysis resolution is half the screen in each dimension. Above
		// that it stays 1280x720. The window's metrics fetched first are replaced by the resources'
		// metrics.
		if (Build.VERSION.SDK_INT <= 30) {
			var windowManager = this.getWindowManager();
			var displayMetrics = DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			// displayMetrics is replaced here, so the window's values read just above are not used.
			displayMetrics = resources.getDisplayMetrics();
			// Integer division: a 1080x2340 screen gives a 540x1170 target. CameraX treats this as
			// a target and picks a nearby supported output size.
			limitScanAreaWidth = displayMetrics.widthPixels / 2;
			limitScanAreaHeigth = displayMetrics.heightPixels / 2;
		}

    	// Returns at once with a future; the provider is only used in the listener registered
    	// below.
    	cameraProviderFuture = ProcessCameraProvider.getInstance(this);
		
		// An unknown formatsVal falls back to FORMAT_ALL_FORMATS.
		if (defaultParams.formatsVal != null) {
			// barCodeFomat is keyed by format value. If the fallback key is missing too, the !!
			// throws; when formatsVal is null, FormatTypeDefault keeps whatever value it already
			// had.
			var data = barCodeFomat.get(defaultParams.formatsVal!!);
			if (data == null) {
				data = barCodeFomat.get(Barcode.FORMAT_ALL_FORMATS)!!;
			}
			FormatTypeDefault = data;
		}

		val options = BarcodeScannerOptions.Builder()
			.setBarcodeFormats(FormatTypeDefault.toInt())
			.setZoomSuggestionOptions(
				ZoomSuggestionOptions.Builder {
					// This callback applies no zoom itself; it only answers whether the activity
					// is still alive and not destroyed.
					val value = weakActivity?.get();
					return@Builder value != null && value.isDestroyed() == false;
				}.setMaxSupportedZoomRatio(10f).build(),
			)
			.build()
		// detector and barcodeScanner are the same instance. Detection and the close after a hit
		// go through detector, while onDestroy closes it through barcodeScanner.
		detector = BarcodeScanning.getClient(options);
		barcodeScanner = detector;


		// With STRATEGY_KEEP_ONLY_LATEST, CameraX hands the analyzer no new frame until the
		// current ImageProxy is closed, so each open frame blocks the next one.
		val imgAnalysis = ImageAnalysis.Builder()
			.setTargetResolution(Size(limitScanAreaWidth, limitScanAreaHeigth))
			.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
			.setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
			.build();
        // scanBoxOverlay is null unless scanBox is true, so this choice fixes the analyzer's mode
        // for the life of the activity.
        var analyzer = ImgAnalysis(mPreviewView,scanBoxOverlay);
        imgAnalysis.setAnalyzer(analysisExecutor,analyzer);

		val cameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager;
		val cameraIds = cameraManager.getCameraIdList();
		// Facing and sensor orientation are read for each camera but not kept; only the id list
		// itself goes on to CameraStarter.
		for (i in 0..(cameraIds.size-1)) {
			val characteristics = cameraManager.getCameraCharacteristics(cameraIds[i].toString())
			// 获取相机朝向
			val facing = characteristics.get(CameraCharacteristics.LENS_FACING);
			val orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		}
		// CameraStarter runs on the main thread once the provider is ready. Its arguments are
		// wrapped in Ref.ObjectRef holders by ref at the bottom of the file.
		cameraProviderFuture?.addListener(
			CameraStarter(ref(this), ref(cameraIds), ref(cameraManager), ref(imgAnalysis), this),
			ContextCompat.getMainExecutor(this)
		);

		var header_back = findViewById<ImageView>(R.id.header_back);
		var finishListener = ActivityFinishListener(this);
		finishListener.setOnCloseActivity(CloseListener(ref(this)));
		header_back.setOnClickListener(finishListener);
		footerAsml = findViewById<ImageView>(R.id.footer_asml);
		footerAsml!!.setOnClickListener(PhotoAlbumListener(this));
		// Only an explicit false hides the flashlight; the cast assumes the flashlight icon's
		// parent is a LinearLayout.
		if (defaultParams.showLamplight != null && defaultParams.showLamplight == false) {
			var flashlightParent = findViewById<ImageView>(R.id.flashlight).getParent() as LinearLayout;
			flashlightParent.setVisibility(View.GONE);
		}
		// In scanBox mode the album button is hidden whatever showPhotoAlbum says.
		if (defaultParams.scanBox != null && defaultParams.scanBox == true) {
			footerAsml?.setVisibility(View.GONE);
		}
		if (defaultParams.showPhotoAlbum != null && defaultParams.showPhotoAlbum == false) {
			// In the iOS-style and scanBox layouts only the icon is hidden; in the default layout
			// its whole parent LinearLayout goes, which again assumes that parent type.
			if (defaultParams.styleFollowIos != null && defaultParams.styleFollowIos == true || defaultParams.scanBox != null && defaultParams.scanBox == true) {
				footerAsml?.setVisibility(View.GONE);
			}else{
				var albumParent = this.footerAsml?.getParent() as LinearLayout;
				albumParent.setVisibility(View.GONE);	
			}
			
		}

	}
	override fun onStart() {
		super.onStart();
		// Forwarded after super.onStart, so CameraX sees the start once the activity itself is
		// started.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}
	override fun onStop() {
		// Sent before super.onStop, mirroring onStart, so bound use cases stop before the activity
		// does.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
		super.onStop();
	}
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles a picture chosen through PhotoAlbumListener; a cancelled pick or missing URI
		// does nothing.
		if (requestCode == PhotoAlbumListener.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			val uri = data.data;
			if (uri != null) {
			try {
				// 读取 Bitmap
				val inputStream = contentResolver.openInputStream(uri)
				// A file that is no picture decodes to null and, like a missing one, is passed over.
				val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) } ?: return
				// -------- 调用 ML Kit --------
				val image = InputImage.fromBitmap(bitmap, 0)
				val scanner =  detector;
				var task: Task<List<Barcode>>? = null;
				if(scanner != null){
					task = scanner.process(image)
				}
				// 记录原始图片大小
				val width = bitmap.width
				val height = bitmap.height;
				// A null frame makes OnSuccessListenerClass take its gallery branch: it reports
				// the first code and finishes after 500 ms. An empty result there only starts the
				// no-code timer.
				task?.addOnSuccessListener(OnSuccessListenerClass(null,width,height,this));
				task?.addOnFailureListener(OnFailureListenerClass());
				task?.addOnCompleteListener(OnCompleteListenerClass(null));
			} catch (e: FileNotFoundException) {
				e.printStackTrace()
			}

				
			}
		}
	}
    override fun onBackPressed() {
        if(defaultParams != null && defaultParams.cancel != null){
            // The cancel callback runs before super.onBackPressed finishes the activity.
            defaultParams.cancel?.invoke();
        }
        super.onBackPressed();
    }
	/**
	 * Releases in order: lifecycle, camera bindings, scanner, static reference, overlays, timer,
	 * analysis thread, player and recorded codes. Clearing weakActivity makes runnables still
	 * waiting in ImgAnalysis's handler skip detection.
	 */
	override fun onDestroy() {
		super.onDestroy();
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		try {
			if (null != cameraProvider) { 
				cameraProvider!!.unbindAll(); 
			}
		} catch (e: Throwable) {
			console.error("unbindAll error:", e);
		}
		try {
			if (barcodeScanner != null) {
				barcodeScanner!!.close();
				barcodeScanner = null;
			}
		} catch (e: Throwable) {
			console.error("barcodeScanner close error:", e);
		}
		if (weakActivity != null) {
			weakActivity!!.clear();
			weakActivity = null;
		}
		if(overlay != null){
			overlay!!.closeOverly();
		}
		if(scanBoxOverlay != null){
			scanBoxOverlay!!.closeOverly();
		}
		if (interval != null) {
			clearInterval(interval!!);
			interval = null;
		}
		// shutdown lets an analyze call already running finish but accepts no new tasks.
		analysisExecutor.shutdown();
		mediaPlayer?.release();
		mediaPlayer = null;
		cameraProviderFuture = null;
		overlay = null;
		scanBoxOverlay = null;
		ivStatus = false;
		recordBarCodes.clear();
		moreCodeImageProxy = null;
	}

	private fun hideNavigation_statuBar() {
		// Must run before setContentView, since Android only accepts window features requested
		// before content is added; onCreate calls this first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
	}

	/**
		 * Trigger auto-focus on the central area
	*/
	fun triggerAutoFocus() {
		try {
			if(mPreviewView != null){
				val activity = this;
				UTSAndroid.getDispatcher("main").async({ _ ->
					val previewView = activity.mPreviewView!!;
					var precision = 0.05f //精度
					var p1 = previewView.getMeteringPointFactory().createPoint(previewView.getWidth() * (0.5f - precision),previewView.getHeight() * (0.5f - precision)); // 左上
					var p2 = previewView.getMeteringPointFactory().createPoint(previewView.getWidth() * (0.5f + precision),previewView.getHeight() * (0.5f + precision)); // 右下
					var p3 = previewView.getMeteringPointFactory().createPoint(previewView.getWidth() * 0.5f,previewView.getHeight() * 0.5f); // 中心
					var action = FocusMeteringAction.Builder(p1)
						.addPoint(p2)
						.addPoint(p3)
						.disableAutoCancel().build();
						
					val cameraControl = activity.mCamera?.getCameraControl();
					// Each focus request first resets exposure compensation to index 0.
					cameraControl?.setExposureCompensationIndex(0);
					//开始对焦
					var result: ListenableFuture<FocusMeteringResult>? = null
					if(cameraControl != null){
						result = cameraControl.startFocusAndMetering(action);
					}
					if(result != null){
						result!!.addListener(AutoFocusRunnable(), ContextCompat.getMainExecutor(activity))
					}
				})
			}
		} catch (e: Exception) {
			console.error("Focus","Auto focus failed", e);
			
		}
	}

	/**
	 * With a value, sets that ratio at once and empties zoomValList; the continuous branch calls
	 * this with 1 to reset. With null, steps the zoom: with maxZoomRatio 8, ticks 3 and 6 set 2x
	 * and 4x, and at tick 9 the current 4x already equals 8/2, so stepping ends.
	 */
	private fun triggerAutoSetZoomRatio(zoomRateVal: Number?) {
		try {
			if(mPreviewView != null){
				val activity = this;
				UTSAndroid.getDispatcher("main").async({ _ ->
					var cameraControl = activity.mCamera?.getCameraControl();
					cameraControl?.setExposureCompensationIndex(0);

					var curZoomRatio = activity.mCamera?.getCameraInfo()?.getZoomState()?.getValue()?.getZoomRatio()!!;
					if(zoomRateVal != null){
						// Only the list is emptied here; addZoomVal keeps its last doubled value.
						activity.zoomValList = UTSArray();
						cameraControl?.setZoomRatio(zoomRateVal.toFloat());
						return@async;
					}
					if(curZoomRatio >= (activity.maxZoomRatio / 2)){
						return@async;
					}
					if(numberEquals(activity.zoomValList.length, 3)){
						return@async;
					}
					// The interval increments timeoutNum before calling, so the first step comes
					// on tick 3, then ticks 6 and 9.
					if(numberEquals(activity.timeoutNum % 3, 0)){
						activity.addZoomVal *= 2;
						activity.zoomValList.push(activity.addZoomVal);
						cameraControl?.setZoomRatio(activity.addZoomVal.toFloat());
					}
				})
			}
		} catch (e: Exception) {
			console.error("Focus","Auto focus failed", e);
			
		}
	}


	/**
	 * Codes of the frozen multi-code frame, in the same order as the markers drawn by
	 * cteateMarkesCode and the indices in circleInfo.
	 */
	var recordBarCodes : MutableList<Barcode> = UTSArray();
	var moreCodeImageProxy : ImageProxy? = null;
	/**
	 * Contact, SMS, calendar and licence codes also show a toast. When continuous is false the
	 * activity finishes after any code. When continuous is null it stays open.
	 */
	fun getBarcodesInfo(currentBarcodes: Barcode): Unit {
		var currentType = currentBarcodes.valueType;
		var currentVal = currentBarcodes.rawValue;
		var displayValue = currentBarcodes.displayValue;
		// Each branch invokes success once with a type tag. A valueType not listed reports
		// nothing, but still reaches the continuous check at the end.
		when (currentType) {
			Barcode.TYPE_CONTACT_INFO -> {
				//名片信息
				var address = currentBarcodes.contactInfo?.addresses;
				var email = currentBarcodes.contactInfo?.emails;
				var name = currentBarcodes.contactInfo?.name?.formattedName;
				var org = currentBarcodes.contactInfo?.organization;
				var title = currentBarcodes.contactInfo?.title;
				var urls = currentBarcodes.contactInfo?.urls;
				var appContext = UTSAndroid.getAppContext();
				// The contact lists are concatenated as their default string forms; only the raw
				// value goes into the callback.
				Toast.makeText(appContext!!,"名片信息===" + address + "--" + email + "--" + name + "--" + org,Toast.LENGTH_LONG).show();
				defaultParams.success.invoke(CallbackValType("contact", OptionType(textVal = currentVal)));
			}
			Barcode.TYPE_EMAIL -> {
				var address = currentBarcodes.email?.address;
				var subject = currentBarcodes.email?.subject;
				var body = currentBarcodes.email?.body;
				// For email, textVal is the address, not the raw value; subject and body are read
				// but not passed on.
				defaultParams.success.invoke(CallbackValType(
					"email",
					OptionType(
						textVal = address,
						emailAddress = address,
					)
				));
			}
			Barcode.TYPE_PHONE -> {
				var phone = currentBarcodes.phone?.number;
				defaultParams.success.invoke(CallbackValType(
					"phone",
					OptionType(
						textVal = phone,
						phone = phone,
					)
				));
			}
			Barcode.TYPE_SMS -> {
				var appContext = UTSAndroid.getAppContext();
				Toast.makeText(appContext!!,"短信信息",Toast.LENGTH_LONG).show();
				defaultParams.success.invoke(CallbackValType("sms", OptionType(textVal = currentVal)));
			}
			Barcode.TYPE_URL -> {
				var title = currentBarcodes.url?.title;
				var url = currentBarcodes.url?.url;
				defaultParams.success.invoke(CallbackValType(
					"url",
					OptionType(
						textVal = currentVal,
						url = url,
					)
				));
			}
			Barcode.TYPE_WIFI -> {
				var ssid = currentBarcodes.wifi?.ssid;
				var password = currentBarcodes.wifi?.password;
				var type = currentBarcodes.wifi?.encryptionType;
				defaultParams.success.invoke(CallbackValType(
					"wifi",
					OptionType(
						textVal = currentVal,
						ssid = ssid,
						password = password,
					)
				));
			}
			Barcode.TYPE_CALENDAR_EVENT -> {
				var appContext = UTSAndroid.getAppContext();
				Toast.makeText(appContext!!,"日历事件",Toast.LENGTH_LONG).show();
				defaultParams.success.invoke(CallbackValType("calendar", OptionType(textVal = currentVal)));
			}
			Barcode.TYPE_DRIVER_LICENSE -> {
				var appContext = UTSAndroid.getAppContext();
				Toast.makeText(appContext!!,"驾照信息",Toast.LENGTH_LONG).show();
				defaultParams.success.invoke(CallbackValType("driverLicense", OptionType(textVal = currentVal)));
			}
			Barcode.TYPE_TEXT -> {
				// An empty raw value falls back to displayValue, and to "" if that is null too, so
				// the text callback gets a non-null string.
				if(currentVal == null || currentVal == ""){
					if(currentBarcodes.displayValue != null){
						currentVal = currentBarcodes.displayValue;
					}else{
						currentVal = "";
					}
				}
				defaultParams.success.invoke(CallbackValType(
					"text",
					OptionType(
						textVal = currentVal,
					)
				));
			}
			Barcode.TYPE_ISBN -> {
				defaultParams.success.invoke(CallbackValType(
					"ISBN",
					OptionType(
						textVal = currentVal,
					)
				));
			}
			Barcode.TYPE_PRODUCT -> {
				// Product codes report displayValue in both fields rather than the raw value.
				defaultParams.success.invoke(CallbackValType(
					"product",
					OptionType(
						textVal = displayValue,
						proNumber = displayValue,
					)
				));
			}
			Barcode.TYPE_GEO -> {
				defaultParams.success.invoke(CallbackValType("geo", OptionType(textVal = currentVal)));
			}
			Barcode.TYPE_UNKNOWN -> {
				defaultParams.success.invoke(CallbackValType(
					"UNKNOWN",
					OptionType(
						textVal = currentVal,
					)
				));
			}
		}
		
		if(defaultParams.continuous != null && defaultParams.continuous == false){
			this.finish();
		}
	}
	var isFlashlightOn: Boolean = false;

	/**
	 * Hides the bottom controls and unbinds every use case, which stops preview and analysis; it
	 * is used before a multi-code frame is frozen on ivPic.
	 */
	private fun clearPageView(){
		bottomLinearLayout?.setVisibility(View.GONE);
		flashlightWrapLayout?.setVisibility(View.GONE);
		footerAsml?.setVisibility(View.GONE);

		// 摄像头/分析资源
		cameraProvider?.unbindAll();
		
	}
	/**
	 * Draws a marker for each code on the given canvas, centred on the bounding box and shifted
	 * left by cRadius/2. A box (100,200)-(300,400) has centre (200,300), so both circles sit at
	 * (175,300) with radii 50 and 40. The square spans x 155 to 175 and y 290 to 310, and the
	 * arrow tip is at (195,300).
	 */
	private fun cteateMarkesCode(canvas: Canvas, barCodes: List<Barcode>,width:Number,height:Number){
		var rectPaint = Paint(Paint.ANTI_ALIAS_FLAG);
		var rectAccentPaint = Paint(Paint.ANTI_ALIAS_FLAG);
		var circlePaint = Paint(Paint.ANTI_ALIAS_FLAG);
		rectPaint.style = Paint.Style.FILL;
		rectPaint.color = ContextCompat.getColor(this, R.color.colorWhite);
		rectPaint.strokeWidth = 3F;

		rectAccentPaint.style = Paint.Style.FILL;
		rectAccentPaint.color = ContextCompat.getColor(this, R.color.colorAccent);
		rectAccentPaint.strokeWidth = 3F;

		circlePaint.style = Paint.Style.FILL;
		circlePaint.color = ContextCompat.getColor(this, R.color.colorWhite);
		circlePaint.strokeWidth = 2F;

		for (i in 0..(barCodes.size-1)) {
			val rect = barCodes[i].getBoundingBox();
			if (rect != null) {
				// The half-widths are integer divisions done before toFloat, so a 201-pixel-wide
				// box from left 0 gives a centre x of 100.
				val cCenterX = (rect.left + (rect.right - rect.left) / 2).toFloat();
				val cCenterY = (rect.top + (rect.bottom - rect.top) / 2).toFloat();
				// A code without a bounding box gets no marker, and its index is not set here.
				circleInfo.set(i, CicleType(cCenterX, cCenterY));
				
				canvas.drawCircle(cCenterX - cRadius / 2, cCenterY, cRadius, rectPaint); // 左圆形
				canvas.drawCircle(cCenterX - cRadius / 2, cCenterY, cNRadius, rectAccentPaint);// 左内圆形
				
				val path = Path();
				// 方块
				path.moveTo(cCenterX - cRadius / 2 - 20, cCenterY - 10);
				path.lineTo(cCenterX - cRadius / 2, cCenterY - 10);
				path.lineTo(cCenterX - cRadius / 2, cCenterY - 10 + 20);
				path.lineTo(cCenterX - cRadius / 2 - 20, cCenterY - 10 + 20);
				path.lineTo(cCenterX - cRadius / 2 - 20, cCenterY - 10);

				// 三角箭头
				path.moveTo(cCenterX - cRadius / 2, cCenterY - 10);
				path.lineTo(cCenterX - cRadius / 2, cCenterY - 10 - 10);
				path.lineTo(cCenterX - cRadius / 2 + 20, cCenterY - 10 + 10);
				path.lineTo(cCenterX - cRadius / 2, cCenterY - 10 + 10 + 10 + 10);
				path.lineTo(cCenterX - cRadius / 2, cCenterY - 10 + 20);
				path.close();

				canvas.drawPath(path, circlePaint);
			}
			
		}
		val paint = Paint();
		paint.color = Color.WHITE;
    	paint.textSize = 40f ;
    	paint.textAlign = Paint.Align.CENTER;
		val x = width / 2;
		// ascent is negative, so subtracting it moves the baseline down by the text height. The x
		// and y come from the width and height passed in, which the caller takes from the overlay
		// rather than the bitmap.
		val y = height - paint.descent() - paint.ascent() - 350;
		canvas.drawText("识别到多个二维码，请选择一个打开", x.toFloat(), y.toFloat(), paint);		
	}

	private fun rotateBitmap(original: Bitmap, degrees: Int): Bitmap {
        // At 0 degrees a mutable ARGB_8888 copy is returned, so a Canvas can draw on it; other
        // angles go through createBitmap with the rotation matrix.
        if (degrees == 0) return original.copy(Bitmap.Config.ARGB_8888, true);
        
        val matrix = Matrix();
        matrix.postRotate(degrees.toFloat());
        
        return Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true);
    }

    //坐标转换
	private fun translateX(x: Float): Float {
		// Multiplies by the factor set in initScale; until initScale runs, the factor is 0 and
		// every result is 0.
		return (x * scaleX).toFloat();
	}

	private fun translateY(y: Float): Float {
		return (y * scaleY).toFloat();
	}

	private fun translateRect(rect: Rect): RectF {
		return RectF(
			translateX(rect.left.toFloat()),
			translateY(rect.top.toFloat()),
			translateX(rect.right.toFloat()),
			translateY(rect.bottom.toFloat())
		)
	}

	/**
	 * Does nothing in scanBox mode. In portrait, the image's width is matched to the overlay's
	 * height: for an overlay of 1080x2340 and an image of 1280x720, scaleY is 2340/1280 ≈ 1.83 and
	 * scaleX is 1080/720 = 1.5.
	 */
	private fun initScale(imageWidth: Int, imageHeight: Int) {
		if (defaultParams.scanBox != null && defaultParams.scanBox == true) {
			return;
		}

		// 横屏时需要交换宽高
		if (isPortraitMode(this)) {
			// 竖屏模式
			scaleY = (overlay!!.getHeight() / imageWidth.toFloat())
			scaleX = (overlay!!.getWidth() / imageHeight.toFloat())
		} else {
			// 横屏模式
			scaleY = (overlay!!.getHeight() / imageHeight.toFloat())
			scaleX = (overlay!!.getWidth() / imageWidth.toFloat())
		}

	}

	private fun isPortraitMode(context: Context): Boolean {
		val orientation = context.getResources().getConfiguration().orientation
		return orientation == Configuration.ORIENTATION_PORTRAIT
	}

	/**
	 * Saves to photo.jpg in the app's external pictures folder. imageCapture must already be
	 * bound, or the !! throws; the callback runs on the main executor.
	 */
	private fun takePhoto() {
        val photoFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build();
		
        imageCapture!!.takePicture(outputOptions, ContextCompat.getMainExecutor(this), ImageCapturedCallback(photoFile));
		
    }

	/**
	 * Shows the saved photo on ivPic, turned by the display rotation value plus the EXIF angle,
	 * then hides the controls and unbinds the camera so the picture stays in view.
	 */
	private inner class ImageCapturedCallback(imgFile: File) : ImageCapture.OnImageSavedCallback {
		
		var file: File = imgFile;
		
		override fun onError(exception: ImageCaptureException) {
            
        }

        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
			
			if (ivPic != null) {
				val bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				
				// getRotation() returns a Surface rotation value and is added as is to the EXIF
				// degrees; for example, EXIF 90 with value 0 gives 90.
				var display_rotation = (this@MyMlkitScanActivity.getWindowManager().getDefaultDisplay().getRotation() + getImageRotation(file)) % 360;
				var rotationDegrees: Float = (display_rotation).toFloat();
				var displayMetrics = DisplayMetrics();
				this@MyMlkitScanActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				var viewWidth = displayMetrics.widthPixels;
				var viewHeight = displayMetrics.heightPixels;
				val matrix =  Matrix();
				matrix.postRotate(rotationDegrees);
				// 创建新的 Bitmap
				val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				ivPic!!.setImageBitmap(rotatedBitmap);
				bottomLinearLayout?.setVisibility(View.GONE);
		 
				flashlightWrapLayout?.setVisibility(View.GONE);
		 
				footerAsml?.setVisibility(View.GONE);
			}
			if (cameraProvider != null) { 
				cameraProvider!!.unbindAll(); 
			}
        }

		/**
		 * Only the three plain rotations map to degrees; any other EXIF orientation, flips
		 * included, gives 0.
		 */
		private fun getImageRotation(file: File): Int {
			val exif = ExifInterface(file.getAbsolutePath());
			val orientation = exif.getAttributeInt(
				ExifInterface.TAG_ORIENTATION, 
				ExifInterface.ORIENTATION_NORMAL
			);
			var rotation = 0;
			 
			when (orientation) {
				ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90;
				ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180;
				ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270;
				
			}
			return rotation;
		}
		private fun createCircle(barCodes: UTSArray<RectF>){
			// Requires the activity to still be alive; after onDestroy the !! throws. The
			// rectangles go to the overlay with an empty barcode list.
			val activity = weakActivity?.get()!!;
			if(overlay != null){
				overlay!!.addRect(barCodes,UTSArray<Barcode>(),activity);
			}
		}
	}


	/**
	 * On each touch-down, plays the overlay's focus animation, focuses at the touched point and
	 * raises zoom by 0.1 (1.0, then 1.1, 1.2). CameraX fails a zoom request outside the camera's
	 * range, so past the maximum the ratio stays. Every event is consumed by returning true.
	 */
	inner class OnPriviewTouchListenerClass : View.OnTouchListener {
		override fun onTouch(v: View, event: MotionEvent): Boolean {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				val tx = event.getX()
				val ty = event.getY()
				if(this@MyMlkitScanActivity.isFinish){
					return true;
				}
				if (defaultParams.scanBox != null && defaultParams.scanBox == true) {
					return true;
				}
				overlay?.startFocusAnimation(tx, ty)
				val factory = mPreviewView?.getMeteringPointFactory();
				val point = factory?.createPoint(event.getX(), event.getY());
				val cameraControl = mCamera?.getCameraControl();
				cameraControl?.setExposureCompensationIndex(0);
				// point is null only if the preview view or its factory is missing, and then the
				// !! throws.
				var action = FocusMeteringAction.Builder(point!!, FocusMeteringAction.FLAG_AF).build();
				cameraControl?.startFocusAndMetering(action);
				
				var curZoomRatio = mCamera?.getCameraInfo()?.getZoomState()?.getValue()?.getZoomRatio()!!;
				 //控制变焦
				cameraControl?.setZoomRatio((curZoomRatio + 0.1).toFloat());
			}
			return true
		}
	}

	/**
	 * Feeds frames to the detector in one of two modes, chosen by whether both views were given.
	 * The no-argument Handler binds to the thread that builds this object, which is the main
	 * thread in onCreate, so detection is started there after the delay.
	 */
	private inner class ImgAnalysis(previewView: PreviewView?, scanBox: BoxView?) : ImageAnalysis.Analyzer {
		private var previewView: PreviewView? = previewView;
		private var scanBox: BoxView? = scanBox;
		private var handler = Handler();
		private var delay : Number = 200;
		/**
		 * Returning null leaves the resolution to the ImageAnalysis builder's own target.
		 */
		override fun getDefaultTargetResolution(): Size? = null;
		@ExperimentalGetImage
        override fun analyze(imageProxy: ImageProxy) {
			var handleImgWidth = imageProxy.width;
			var handleImgHeight = imageProxy.height;
			try {
				if(previewView != null && scanBox != null) {
					// In crop mode, a null crop (too small or failed) closes the frame at once so
					// the next one can come.
					val cropped = cropToScanArea(imageProxy, scanBox!!, previewView!!);
					if(cropped != null){
						// cropToScanArea has already turned the crop upright.
						val image = InputImage.fromBitmap(cropped, 0);
						// 延迟处理
						handler.postDelayed(HandlerRunnable({
							// If the activity is gone or destroyed by the time the delay ends, no
							// detection is started.
							val activity = weakActivity?.get();
							if(activity != null && activity.isDestroyed() == false){
								val scanner = activity.detector;
								var task: Task<List<Barcode>>? = null;
								if(scanner != null){
									task = scanner.process(image);
								}
								task?.addOnSuccessListener(OnSuccessListenerClass(imageProxy,handleImgWidth, handleImgHeight, activity));
								task?.addOnFailureListener(OnFailureListenerClass());
								task?.addOnCompleteListener(OnCompleteListenerClass(imageProxy));
							}
							
						}), this.delay.toLong());
					}else{
						imageProxy.close();
					}
					
				} else {
					if (imageProxy.getImage() != null && imageProxy.getImageInfo().getRotationDegrees() >= 0) {
						// Here the whole frame goes to ML Kit as a media image, with CameraX's
						// rotation so the scanner reads it upright.
						val image = InputImage.fromMediaImage(imageProxy.getImage()!!, imageProxy.getImageInfo().getRotationDegrees());
						// 延迟处理
						handler.postDelayed(HandlerRunnable({
							val activity = weakActivity?.get();
							if(activity != null && activity.isDestroyed() == false){
								val scanner = activity.detector;
								var task: Task<List<Barcode>>? = null;
								if(scanner != null){
									task = scanner.process(image);
								}
								task?.addOnSuccessListener(OnSuccessListenerClass(imageProxy,handleImgWidth, handleImgHeight, activity));
								task?.addOnFailureListener(OnFailureListenerClass());
								task?.addOnCompleteListener(OnCompleteListenerClass(imageProxy));
							}
							
						}), this.delay.toLong());
					}else{
						imageProxy.close();
					}
				}
			} catch (e: Exception) {
				
			}
		}
		
		/**
		 * Maps the box's scan rectangle into preview coordinates: the box view's screen offset
		 * from the preview, plus the scan rect inside the box. With the box at screen (0,300), the
		 * preview at (0,0) and a scan rect of (140,100)-(940,900), the result is
		 * (140,400)-(940,1200); the float edges are truncated by toInt.
		 */
		private  fun getBoxViewInPreviewCoordinates(boxView: BoxView, previewView: android.view.View): Rect {
			// 获取 BoxView 在屏幕上的位置
			val boxView_location = IntArray(2);
			boxView.getLocationOnScreen(boxView_location);
			val boxView_x = boxView_location[0];
			val boxView_y = boxView_location[1];
			
			// 获取 PreviewView 在屏幕上的位置
			val previewView_location = IntArray(2);
			previewView.getLocationOnScreen(previewView_location);
			val previewView_x = previewView_location[0];
			val previewView_y = previewView_location[1];
			
			// 计算 BoxView 相对于 PreviewView 的偏移
			val offsetPreviewViewX = boxView_x - previewView_x;
			val offsetPreviewViewY = boxView_y - previewView_y;
			
			// 获取 BoxView 的扫描框在自身坐标系中的位置
			val boxRect = boxView.getScanPoint();
			
			// 计算该位置在 PreviewView 坐标系中的实际位置
			val actualLeftInPreview = offsetPreviewViewX + boxRect.left.toInt();
			val actualTopInPreview = offsetPreviewViewY + boxRect.top.toInt();
			val actualRightInPreview = offsetPreviewViewX + boxRect.right.toInt();
			val actualBottomInPreview = offsetPreviewViewY + boxRect.bottom.toInt();
			
			return Rect(
				actualLeftInPreview,
				actualTopInPreview,
				actualRightInPreview,
				actualBottomInPreview
			);
		}

		// 统一的坐标转换函数（带旋转）
		private fun calculateImageRectWithRotation(
			previewRect: Rect,
			previewWidth: Number,
			previewHeight: Number,
			imageWidth: Number,
			imageHeight: Number,
			rotationDegrees: Number
		): Rect {
			 
			// 基础缩放因子
			val scaleX = imageWidth / previewWidth;
			val scaleY = imageHeight / previewHeight;
		
			if (numberEquals(rotationDegrees, 90)) {
				
				val scaleXVal = imageWidth / previewHeight;
				val scaleYVal = imageHeight / previewWidth;
				// 顺时针旋转90度
				return Rect(
					Math.floor(previewRect.top * scaleXVal).toInt(),
					Math.floor((previewWidth - previewRect.right) * scaleYVal).toInt(),
					Math.floor(previewRect.bottom * scaleXVal).toInt(),
					Math.floor((previewWidth - previewRect.left) * scaleYVal).toInt()
				);
			}else if (numberEquals(rotationDegrees, 270)) {
					
				val scaleXVal = imageWidth / previewHeight;
				val scaleYVal = imageHeight / previewWidth;
				return Rect(
					Math.floor((previewHeight - previewRect.bottom) * scaleXVal).toInt(),
					Math.floor((previewRect.left) * scaleYVal).toInt(),
					Math.floor((previewHeight - previewRect.top) * scaleXVal).toInt(),
					Math.floor((previewRect.right) * scaleYVal).toInt()
				);
			} else if (numberEquals(rotationDegrees, 180)) {
					
				// 顺时针旋转180度
				return Rect(
					Math.floor((previewWidth - previewRect.right) * scaleX).toInt(),
					Math.floor((previewHeight - previewRect.bottom) * scaleY).toInt(),
					Math.floor((previewWidth - previewRect.left) * scaleX).toInt(),
					Math.floor((previewHeight - previewRect.top) * scaleY).toInt()
					
				);
			} else if(numberEquals(rotationDegrees, 0)){
				return Rect(
					Math.floor((previewRect.left) * scaleX).toInt(),
					Math.floor((previewRect.top) * scaleY).toInt(),
					Math.floor((previewRect.right) * scaleX).toInt(),
					Math.floor((previewRect.bottom) * scaleY).toInt()
				);
			}else{
				return Rect(
					Math.floor((previewRect.left) * scaleX).toInt(),
					Math.floor((previewRect.top) * scaleY).toInt(),
					Math.floor((previewRect.right) * scaleX).toInt(),
					Math.floor((previewRect.bottom) * scaleY).toInt()
				);
			}
		}
		/**
		 * Only 90, 180 and 270 rotate; any other value returns the same bitmap object unchanged.
		 */
		private fun rotateBitmap(bitmap: Bitmap, rotationDegrees: Number): Bitmap {
			val matrix = Matrix();
			 
			when {
				numberEquals(rotationDegrees, 90) -> matrix.postRotate(90f);
				numberEquals(rotationDegrees, 180) -> matrix.postRotate(180f);
				numberEquals(rotationDegrees, 270) -> matrix.postRotate(270f);
				else -> return bitmap
			}
			// 创建旋转后的 Bitmap
			return Bitmap.createBitmap(
				bitmap, 
				0, 0, 
				bitmap.getWidth(), bitmap.getHeight(), 
				matrix, 
				true
			);
		}
	
		// 边界安全检查
		private fun ensureRectInBounds(
			rect: Rect, 
			maxWidth: Number, 
			maxHeight: Number
		): Rect {
			val left = Math.max(0, Math.min(rect.left, maxWidth - 1) );
			val top = Math.max(0, Math.min(rect.top, maxHeight - 1));
			val right = Math.max(left + 1, Math.min(rect.right, maxWidth));
			val bottom = Math.max(top + 1, Math.min(rect.bottom, maxHeight));
		
			return Rect(
				left.toInt(),
				top.toInt(),
				right.toInt(),
				bottom.toInt()
			);
		}
		
		/**
		 * 从 ImageProxy 载入 Bitmap，并裁剪到 BoxView 上的扫描区域
		 * previewView: PreviewView 对象（用于获取其尺寸）
		 * scanOverlay: BoxView 对象（用于获取扫描框位置）
		 *
		 * 返回裁剪后的 Bitmap（可能是已旋转的 bitmap），或者 null 表示失败
		 */
		@ExperimentalGetImage
		private fun cropToScanArea(
			imageProxy: ImageProxy,
			scanOverlay: BoxView,
			previewView: PreviewView
		): Bitmap?{
			try {
				
				val scanRect = getBoxViewInPreviewCoordinates(scanOverlay,previewView);
				// 获取预览尺寸
				val previewWidth = previewView.getWidth();
				val previewHeight = previewView.getHeight();
					
				// 获取ImageProxy尺寸
				val imageWidth = imageProxy.getWidth();
				val imageHeight = imageProxy.getHeight(); 
				var rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

				var cropRectImageCoord = calculateImageRectWithRotation(
					scanRect,
					previewWidth,
					previewHeight,
					imageWidth,
					imageHeight,
					rotationDegrees
				);
				// 重要：验证图片尺寸
				var originalBitmap = imageProxy.toBitmap();
				cropRectImageCoord = ensureRectInBounds(cropRectImageCoord, originalBitmap.getWidth(), originalBitmap.getHeight());

				// 创建裁剪后的 Bitmap
				if(cropRectImageCoord.width() > 10 && cropRectImageCoord.height() > 10) {
					var croppedBitmap = Bitmap.createBitmap(
						originalBitmap,
						cropRectImageCoord.left,
						cropRectImageCoord.top,
						cropRectImageCoord.width(),
						cropRectImageCoord.height()
					);
					// 旋转裁剪后的图片
					if(rotationDegrees != 0){
						croppedBitmap = rotateBitmap(croppedBitmap, rotationDegrees);
					}
					return croppedBitmap;
				}else{
					console.error("截取区域太小:", cropRectImageCoord.width(), cropRectImageCoord.height());
					return null;
				}
					
			} catch (e:Throwable) {
				console.error("截取失败:", e);
				return null;
			}
		}
		
		
	}

	/**
	 * Shared by camera frames, which carry an ImageProxy, and gallery pictures, which pass null.
	 * Which branch runs depends on that, on continuous and on scanBox.
	 */
	inner class OnSuccessListenerClass(imgProxy: ImageProxy?, w: Number, h: Number, activity: Activity) : OnSuccessListener<List<Barcode>> {
		var imageProxy : ImageProxy? = null;
		var img_w : Number = 0;
		var img_h : Number = 0;
		lateinit var host:Activity;
		init {
			this.imageProxy = imgProxy;
			this.img_w = w;
			this.img_h = h;
			host = activity;
		}
		override fun onSuccess(barCodes: List<Barcode>) {
			// Any code stops the no-code timer and marks the scan as finished for taps.
			if (barCodes.size > 0) {
				
				this@MyMlkitScanActivity.ivStatus = true;
				this@MyMlkitScanActivity.isFinish = true;
				if (this@MyMlkitScanActivity.interval != null) {
					clearInterval(this@MyMlkitScanActivity.interval!!);
					this@MyMlkitScanActivity.interval = null;
					this@MyMlkitScanActivity.timeoutNum = 0;
				}
				// Continuous mode reports every code, optionally shows a toast, and after 800 ms
				// closes the frame so scanning resumes. The zoom is then reset to 1x, and the
				// detector stays open.
				if(defaultParams.continuous != null && defaultParams.continuous == true){
					val host = this@MyMlkitScanActivity;
					
					var i = 0;
					while (i < barCodes.size) {
						if (defaultParams.scanBox != null && defaultParams.scanBox == true) {
							host.scanBoxOverlay?.getBarcodesInfo(barCodes[i],true);
						}else{
							host.getBarcodesInfo(barCodes[i]);
						}
						i++;
					}
					var listener = this;
					if(defaultParams.showToast != null && defaultParams.showToast == true){
						val appContext = UTSAndroid.getAppContext();
						host.toastIns = Toast.makeText(appContext!!,defaultParams.showToastText,Toast.LENGTH_SHORT)
						host.toastIns?.show();
					}
					setTimeout({
						host.toastIns?.cancel();
						listener.imageProxy?.close();
						host.triggerAutoSetZoomRatio(1);
					}, 800)
				}else{
					// A camera hit outside continuous mode: in scanBox mode the box gets the codes
					// and only the first one is reported.
					if(imageProxy != null){
						if (defaultParams.scanBox != null && defaultParams.scanBox == true) {
							this@MyMlkitScanActivity.scanBoxOverlay?.addRect(UTSArray<RectF>(),barCodes,host);
							this@MyMlkitScanActivity.scanBoxOverlay?.getBarcodesInfo(barCodes[0],false);
						}else{
							// A single code is reported at once and the camera is unbound. With
							// several codes, the frame is frozen on ivPic with markers, and the
							// choice is left to ImageTouchListener.
							if(barCodes.size == 1){
								this@MyMlkitScanActivity.overlay?.addRect(UTSArray<RectF>(),barCodes,null);
								this@MyMlkitScanActivity.getBarcodesInfo(barCodes[0]);
								cameraProvider?.unbindAll();
							}else{	
								// Each code must have a bounding box here, or the !! throws. The
								// frame is rotated upright and shown on ivPic after the camera is
								// unbound; the markers are then drawn onto that same bitmap.
								this@MyMlkitScanActivity.recordBarCodes.clear();
								this@MyMlkitScanActivity.recordBarCodes = barCodes as MutableList<Barcode>;
								var rectList: UTSArray<RectF> = UTSArray();
								var i = 0;
								while (i < barCodes.size) {
									val rect = barCodes[i].getBoundingBox()!!;
									val rectInfo = RectF(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat());
									rectList.push(rectInfo);
									i++;
								}
								var bitmap = imageProxy!!.toBitmap();
								var imgRotationDegrees = imageProxy!!.getImageInfo().getRotationDegrees();
								clearPageView();
								bitmap = this@MyMlkitScanActivity.rotateBitmap(bitmap, imgRotationDegrees);
								val canvas = Canvas(bitmap);
								ivPic!!.setImageBitmap(bitmap);
								ivPic!!.setOnTouchListener(ImageTouchListener(this@MyMlkitScanActivity));
								overlay!!.addRect(rectList,barCodes,null);
								this@MyMlkitScanActivity.cteateMarkesCode(canvas,barCodes,overlay!!.getWidth(),overlay!!.getHeight());
							}
							
						}

					}else{
						// A gallery hit reports the first code, except in scanBox mode, where
						// nothing is reported; the activity finishes after 500 ms either way.
						if (defaultParams.scanBox != null && defaultParams.scanBox == true) {
							
						}else{
							overlay!!.closeOverly();
							this@MyMlkitScanActivity.getBarcodesInfo(barCodes[0]);
						}
						var listener = this;
						setTimeout({
							listener.host.finish();
						}, 500);

					}

					// After any non-continuous hit the scanner is closed, so this activity runs no
					// further detections with it.
					detector?.close();
					
				}

				// Sound and vibration follow every hit, including each result in continuous mode.
				mediaPlayer?.start();
				openVibrator();
			} else {
				// The timeout is checked only when an empty result arrives. Once 20 ticks (about
				// 16 s at 800 ms) have passed since the first empty result, the next empty frame
				// closes the scanner, finishes the activity and reports the error.
				if(this@MyMlkitScanActivity.interval != null && this@MyMlkitScanActivity.timeoutNum >= 20){
					detector?.close();
					clearInterval(this@MyMlkitScanActivity.interval!!);
					this@MyMlkitScanActivity.interval = null;
					this@MyMlkitScanActivity.timeoutNum = 0;
					host.finish();
					defaultParams.error.invoke(ErrorCallbackValType("error", "未识别到二维码！"));
					return;
					
					
				}else if (this@MyMlkitScanActivity.interval == null) {
					var cameraControl = this@MyMlkitScanActivity.mCamera?.getCameraControl();
					val host = this@MyMlkitScanActivity;
					// Only the first empty result starts the interval. Automatic zoom needs
					// scanBox to be off, autoZoom true and continuous explicitly false.
					host.interval = setInterval({
						host.timeoutNum = host.timeoutNum + 1;
						if(defaultParams.scanBox != null && defaultParams.scanBox == true){
							
						}else{
							if(defaultParams.autoZoom != null && defaultParams.autoZoom == true ){
								
								if(defaultParams.continuous != null && defaultParams.continuous == false){
									host.triggerAutoSetZoomRatio(null);
								}
								
							}
						}
					}, 800);
				}
				
				// An empty result closes its frame here so CameraX delivers the next one.
				if (imageProxy != null) {
					imageProxy!!.close();    
				}
			}
		}
	}

	/**
	 * Failures do nothing here; OnCompleteListenerClass closes the frame of a failed task.
	 */
	private inner class OnFailureListenerClass : OnFailureListener {

		override fun onFailure(e: Exception) {
		}
	}

	private inner class OnCompleteListenerClass(imgProxy: ImageProxy?) : OnCompleteListener<List<Barcode>> {
		var imageProxy : ImageProxy? = null;
		init {
			this.imageProxy = imgProxy;
		}
		/**
		 * Successful tasks are left alone, because OnSuccessListenerClass closes or keeps their
		 * frame itself.
		 */
		override fun onComplete(task: Task<List<Barcode>>) {
			// A failed detection closes its frame, as an empty result does, so the next one comes.
			if (!task.isSuccessful()) {
				imageProxy?.close();
			}
		}
	}
}

/**
 * Wraps a value in Kotlin's Ref.ObjectRef holder, the form CameraStarter takes its arguments in.
 */
private fun <T> ref(v: T): Ref.ObjectRef<T> = Ref.ObjectRef<T>().also { it.element = v }
