/*
 * On close, cancels the activity's interval timer if one is set and hides the ivPic image view.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.view.View

import io.dcloud.uts.clearInterval

import kotlin.jvm.internal.Ref

/* 关闭监听器 */
class CloseListener (private var that  : Ref.ObjectRef<MyMlkitScanActivity>)  : OnCloseActivityListener{
    override fun onCloseActivity() {
        if (that.element.interval != null) {
			clearInterval(that.element.interval!!);
        }
        if (that.element.ivPic != null && that.element.ivPic!! != null) {
            that.element.ivPic!!.visibility = View.GONE
        }
    }
}
