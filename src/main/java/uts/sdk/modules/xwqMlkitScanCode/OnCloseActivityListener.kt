/*
 * Callback interface that CloseListener implements to run cleanup on close.
 */
package uts.sdk.modules.xwqMlkitScanCode

/* 关闭监听器接口 */
interface OnCloseActivityListener{
    fun onCloseActivity();
}
