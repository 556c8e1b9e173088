/*
 * Error payload pairing an error type label with its message.
 */
package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

public class ErrorCallbackValType(
	@JsonNotNull var type: String,
	@JsonNotNull var msg: String,
) : UTSObject()
//错误回调
