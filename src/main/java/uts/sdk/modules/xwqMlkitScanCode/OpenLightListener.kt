/*
 * Click listener that forwards each click to the OnOpenLightListener given through
 * setOnOpenLightListener. Clicks made before one is set are ignored.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.view.View

/* 打开手电筒功能 */
open class OpenLightListener : View.OnClickListener {
	private var onOpenLightListener : OnOpenLightListener? = null;
	open var host : Activity

	constructor(activity : Activity) {
		host = activity
	}
	open fun setOnOpenLightListener(listener : OnOpenLightListener){
		onOpenLightListener = listener;
	}
	override fun onClick(v : View?) {
		if(onOpenLightListener != null){
			onOpenLightListener?.OnOpenLight();
		}
	}
}
