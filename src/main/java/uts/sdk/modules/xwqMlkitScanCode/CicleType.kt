package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/* 圆点中心坐标 */
open class CicleType(
	@field:JsonNotNull
	var x: Float,
	@field:JsonNotNull
	var y: Float,
) : UTSObject()
