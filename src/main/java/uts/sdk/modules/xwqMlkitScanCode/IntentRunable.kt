/*
 * Starts MyMlkitScanActivity from the current uni activity with an explicit intent.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.content.Intent

import io.dcloud.uts.UTSAndroid

open class IntentRunable : Runnable{
	override fun run() {
		val intent = Intent(UTSAndroid.getUniActivity(),MyMlkitScanActivity()::class.java);
		UTSAndroid.getUniActivity()!!.startActivity(intent);
	}
}
