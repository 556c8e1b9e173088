package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/* 权限信息 */
open class Perssion(
	@field:JsonNotNull
	var isPass : Boolean = false,
	/* 拒绝列表 */
	var failList: UTSArray<String>? = null,
	/* 成功列表 */
	var successList: UTSArray<String>? = null,
) : UTSObject()
