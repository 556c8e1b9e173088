package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/* 扫描框位置 */
open class BoxViewPoiType(
	@field:JsonNotNull
	var left: Float,
	@field:JsonNotNull
	var top: Float,
	@field:JsonNotNull
	var right: Float,
	@field:JsonNotNull
	var bottom: Float,
) : UTSObject()
