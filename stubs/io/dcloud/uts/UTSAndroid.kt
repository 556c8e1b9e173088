// Stand-in for the uni-app runtime's UTSAndroid: the page's activity, the app context, the main-thread dispatcher
// and system permission requests. The host (the page's activity) sets uniActivity and passes its permission
// results to onRequestPermissionsResult.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    @get:JvmName("uniActivity") @JvmStatic
    var uniActivity: Activity? = null

    @JvmStatic fun getUniActivity(): Activity? = uniActivity
    @JvmStatic fun getAppContext(): Context? = uniActivity?.applicationContext
    /**
     * The name is ignored, so every dispatcher here posts to the main looper, whereas the runtime
     * gives a background thread for names such as io.
     */
    @JvmStatic fun getDispatcher(name: String?): Dispatcher = Dispatcher()

    class Dispatcher {
        fun async(action: (Any?) -> Unit, param: Any? = null) { Handler(Looper.getMainLooper()).post { action(param) } }
    }

    private class Request(val activity: Activity, val perms: List<String>, val success: (Boolean, UTSArray<String>) -> Unit, val fail: (Boolean, UTSArray<String>) -> Unit)
    private val pending = HashMap<Int, Request>()
    private var seq = 0

    /** success(allGranted, granted) when any is granted; fail(doNotAskAgain, denied) when any is denied. */
    @JvmStatic fun requestSystemPermission(activity: Activity, perms: UTSArray<String>, success: (Boolean, UTSArray<String>) -> Unit, fail: (Boolean, UTSArray<String>) -> Unit) {
        val missing = perms.toList().filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return success(true, UTSArray(perms))
        val code = 0x5c00 + (++seq and 0xff)
        pending[code] = Request(activity, ArrayList(perms), success, fail)
        activity.requestPermissions(missing.toTypedArray(), code)
    }

    @JvmStatic fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val r = pending.remove(requestCode) ?: return
        val answered = permissions.indices.associate { permissions[it] to grantResults[it] }
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        for (p in r.perms) (if ((answered[p] ?: r.activity.checkSelfPermission(p)) == PackageManager.PERMISSION_GRANTED) granted else denied).add(p)
        if (granted.isNotEmpty()) r.success(denied.isEmpty(), granted)
        if (denied.isNotEmpty()) r.fail(denied.any { !r.activity.shouldShowRequestPermissionRationale(it) }, denied)
    }
}
