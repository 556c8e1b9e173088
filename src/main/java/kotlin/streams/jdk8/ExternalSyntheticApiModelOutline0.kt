/*
 * Three static helpers, each forwarding to one call: a ClassValue lookup, a new empty
 * CompletableFuture, or a permission request on an UpdateDialog.
 */
package kotlin.streams.jdk8

import java.util.concurrent.CompletableFuture

import uni.plugin.upgrateapp.utils.appupdate.widget.UpdateDialog

// Static wrappers around single API calls.
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(classValue: ClassValue<*>, type: Class<*>?): Any? = classValue.get(type)

    /**
     * The future starts incomplete; callers must complete it themselves.
     */
    @JvmStatic
    fun m(): CompletableFuture<Any?> = CompletableFuture<Any?>()

    @JvmStatic
    fun m(dialog: UpdateDialog, permissions: Array<String?>?, requestCode: Int) {
        // Arguments pass through unchanged.
        dialog.requestPermissions(permissions, requestCode)
    }
}
