/*
 * Callback interface that FlashlightListener implements to handle flashlight clicks.
 */
package uts.sdk.modules.xwqMlkitScanCode

/* 开灯监听器接口 */
interface OnOpenLightListener{
    fun OnOpenLight();
}
