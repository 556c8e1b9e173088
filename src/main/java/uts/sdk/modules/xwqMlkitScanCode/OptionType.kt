package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.UTSObject

/* 选项类型 */
open class OptionType(
	/* 识别结果回显 */
	var textVal: String? = null,
	/* wifi名称 */
	var ssid: String? = null,
	/* wifi密码 */
	var password: String? = null,
	/* 网址链接 */
	var url: String? = null,
	/* 电话号码 */
	var phone: String? = null,
	var proNumber: String? = null,
	/* 邮箱 */
	var emailAddress: String? = null,
) : UTSObject()
