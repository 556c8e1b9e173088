package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/* 底框信息 */
open class Paints(
	/* 线宽(二维码识别框) */
	@field:JsonNotNull
	var width: Float = 0f,
	/* 模糊度 */
	@field:JsonNotNull
	var blur: Float = 0f,
	/* 颜色透明度 */
	@field:JsonNotNull
	var alpha: Number,
) : UTSObject()
