/*
 * Mirrors InitParamsType as a JSON object so JavaScript callers can pass options that
 * openCameraByJs copies field by field.
 */
package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Options stay null when absent; success and error are lateinit and must be assigned before a scan
 * result or error is forwarded to them, while cancel may stay null.
 */
open class InitParamsTypeJSONObject : UTSJSONObject() {
	open var showToast: Boolean? = null;
	open var showToastText: String? = null;
	open var cameraType: String? = null;
	open var continuous: Boolean? = null;
	open var autoZoom: Boolean? = null;
	open var showPhotoAlbum: Boolean? = null;
	open var showLamplight: Boolean? = null;
	open var markeTitle: String? = null;
	open var lightOnText: String? = null;
	open var lightOffText: String? = null;
	open var photoText: String? = null;
	open var formatsVal: Number? = null;
	open var styleFollowIos: Boolean? = null;
	open var scanBox: Boolean? = null;
	open var scanBoxTitle: String? = null;
	open var scanBoxTitleColor: String? = null;
	open var scanBoxTitleSize: Number? = null;
	open var scanBoxHeight: Number? = null;
	lateinit open var success: UTSCallback;
	lateinit open var error: UTSCallback;
	open var cancel: UTSCallback? = null;
}
