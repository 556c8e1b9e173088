/*
 * Handles a flashlight button click. It flips the activity's isFlashlightOn flag, then sets the
 * icon, the torch and the label to match. When styleFollowIos or scanBox is true the
 * flashlight_on/off icons are used; otherwise light_open/close are used. The label names the
 * opposite action, so it shows lightOffText while the torch is lit.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.widget.ImageView
import android.widget.TextView

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R

import kotlin.jvm.internal.Ref

/* 开灯事件监听器 */
class FlashlightListener (private var that:Ref.ObjectRef<MyMlkitScanActivity>,private var flashlight:Ref.ObjectRef<ImageView?>,private var flashlightText:Ref.ObjectRef<TextView?>) : OnOpenLightListener{
    override fun OnOpenLight() {
        // The flag flips before the branches, so each branch describes the new state; from false,
        // one click turns the torch on.
        that.element.isFlashlightOn = !that.element.isFlashlightOn
        if (that.element.isFlashlightOn) {
            if (defaultParams.styleFollowIos == true || defaultParams.scanBox == true) {
                flashlight.element!!.setImageResource(R.drawable.flashlight_on)
            } else {
                flashlight.element!!.setImageResource(R.drawable.light_open)
            }
            // Without a bound camera the torch call is skipped, but the icon and label still
            // change.
            if (that.element.mCamera != null && that.element.mCamera!!.cameraControl != null) {
                that.element.mCamera!!.cameraControl.enableTorch(true)
            }
            flashlightText.element!!.setText(that.element.lightOffText);
        } else {
            if (defaultParams.styleFollowIos == true || defaultParams.scanBox == true) {
                flashlight.element!!.setImageResource(R.drawable.flashlight_off)
            } else {
                flashlight.element!!.setImageResource(R.drawable.light_close)
            }
            if (that.element.mCamera != null && that.element.mCamera!!.cameraControl != null) {
                that.element.mCamera!!.cameraControl.enableTorch(false)
            }
            flashlightText.element!!.setText(that.element.lightOnText);
        }
    }
}
