/*
 * Sets up the camera for the scan activity. It takes the camera provider from the activity's
 * future, builds preview and still-capture use cases, and binds them to the activity's lifecycle
 * with the shared image analysis. It then wires the flashlight button and the album label. Every
 * result is written onto the activity held in that. Lens choice depends on
 * defaultParams.cameraType and on how many camera ids cameraList holds. Any throwable is
 * swallowed, so a failure at any step skips all later steps.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Rational
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R

import kotlin.jvm.internal.Ref

/* 启动相机 */
open class CameraStarter (private var that  : Ref.ObjectRef<MyMlkitScanActivity>,private var cameraList  : Ref.ObjectRef<Array<String>>,private var cameraManager  : Ref.ObjectRef<CameraManager>,private var mImageAnalysis  : Ref.ObjectRef<ImageAnalysis>,private var activity  : MyMlkitScanActivity) : Runnable{
    override fun run() {
        try {

            // get() blocks until the provider future completes; a null future leaves
            // cameraProvider null and binding is skipped.
            that.element.cameraProvider = if (that.element.cameraProviderFuture != null) that.element.cameraProviderFuture!!.get() else null
            // Rational(3, 4).toInt() truncates 3/4, so the integer passed as the target ratio is
            // 0.
            that.element.preview = Preview.Builder()
                    .setTargetAspectRatio(Rational(3, 4).toInt())
                    .build()

            that.element.imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
			that.element.preview?.setSurfaceProvider(that.element.mPreviewView?.getSurfaceProvider());
            // Only a device with exactly one camera id has its real lens facing read; otherwise
            // the value defaults to back.
            val Facings : Int = if (cameraList.element!!.size == 1) (cameraManager.element!!.getCameraCharacteristics(cameraList.element!![0]).get(CameraCharacteristics.LENS_FACING) as Int) else CameraSelector.LENS_FACING_BACK
            // With one camera and any non-null cameraType, that camera's own facing wins.
            // Otherwise "FRONT" selects the front lens and anything else, null included, selects
            // the back lens. For example, two cameras with "FRONT" give front.
            val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(
                        if (defaultParams.cameraType != null && cameraList.element!!.size == 1) Facings else (if (defaultParams.cameraType == "FRONT") CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK)
                    )
                    .build()
            // Unbinding first clears use cases left from an earlier bind before the new set is
            // bound.
            if (that.element.cameraProvider != null) {
                that.element.cameraProvider!!.unbindAll()
            }
            that.element.mCamera =
                (if (that.element.cameraProvider != null) that.element.cameraProvider!!.bindToLifecycle(
                    that.element,
                    cameraSelector,
					that.element.imageCapture,
					mImageAnalysis.element,
                    that.element.preview
                ) else null)
            // If the camera, its info or its zoom value is missing, the trailing !! throws and the
            // catch ends setup here.
            that.element.maxZoomRatio = (if (that.element.mCamera != null && that.element.mCamera!!.cameraInfo != null && that.element.mCamera!!.cameraInfo.zoomState != null && that.element.mCamera!!.cameraInfo.zoomState.value != null) that.element.mCamera!!.cameraInfo.zoomState.value!!.maxZoomRatio!! else null)!!
            that.element.triggerAutoFocus()
            that.element.mPreviewView?.setOnTouchListener(activity.OnPriviewTouchListenerClass())
            val flashlightText : Ref.ObjectRef<TextView?> = Ref.ObjectRef();
            flashlightText.element = (that.element.findViewById(R.id.text_flashlight))
			flashlightText.element!!.setText(that.element.lightOnText);
            val flashlight : Ref.ObjectRef<ImageView?> = Ref.ObjectRef();
            flashlight.element = (that.element.findViewById(R.id.flashlight))
            /* 开灯监听器 */
            val openLightListener : OpenLightListener = OpenLightListener(that.element);
            openLightListener.setOnOpenLightListener(FlashlightListener(that,flashlight,flashlightText));
            flashlight.element?.setOnClickListener(openLightListener);
            if (defaultParams.photoText != null && defaultParams.photoText != "" && defaultParams.showPhotoAlbum == true) {
                val asml : TextView? = that.element.findViewById(R.id.text_asml)
				asml?.setText(defaultParams.photoText);
            }
            // Only an explicit false hides the icon's parent row; null keeps it visible.
            if (defaultParams.showLamplight != null && defaultParams.showLamplight == false) {
                (flashlight.element!!.parent as LinearLayout).visibility = View.GONE
            }
        }catch (e: Throwable) {
        }
    }
}
