/*
 * Adapts a Kotlin lambda to Runnable, invoking it on each run.
 */
package uts.sdk.modules.xwqMlkitScanCode

public class HandlerRunnable(callback: () -> Unit) :// 包装回调的Runnable
	Runnable {
	private var cb: (() -> Unit)? = callback

	override fun run() {
		cb?.invoke()
	}
}
