/*
 * A Runnable whose run body is empty, so running it does nothing.
 */
package uts.sdk.modules.xwqMlkitScanCode

/* 自动对焦回调，无需处理 */
class AutoFocusRunnable : Runnable {
    override fun run() {
    }
}
