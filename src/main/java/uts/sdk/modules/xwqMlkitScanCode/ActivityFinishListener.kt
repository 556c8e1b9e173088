/*
 * Click handler that closes its host Activity: it notifies the optional close listener, finishes
 * the host, invokes defaultParams.cancel if set, then clears host so repeat clicks finish nothing.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.view.View

public class ActivityFinishListener(activity: Activity) : View.OnClickListener {
    var host: Activity? = activity
    private var onCloseActivityListener: OnCloseActivityListener? = null

    public fun setOnCloseActivity(listener: OnCloseActivityListener) {
        this.onCloseActivityListener = listener;
    }

    public override fun onClick(v: View?) {
        onCloseActivityListener?.onCloseActivity()
        host?.finish()
        defaultParams?.cancel?.invoke()
        host = null;
    }
}
