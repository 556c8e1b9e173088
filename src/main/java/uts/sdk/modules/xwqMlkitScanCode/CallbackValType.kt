/*
 * Success payload: a barcode type label plus its OptionType details.
 */
package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

public class CallbackValType(
	@JsonNotNull var type: String,
	@JsonNotNull var option: OptionType,
) : UTSObject()
//成功
