/*
 * Logs the input, turns its characters back into ISO-8859-1 bytes and decodes those bytes as GBK;
 * null yields an empty string.
 */
package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.console

import java.nio.charset.Charset

/* 编码函数 */
object NativeCode {
		fun stringCharsetFormate (str : String? ) : String {
            if (str != null) {
            console.log(str); 
            return String(str.toByteArray(charset("ISO-8859-1")) , Charset.forName("GBK")); 
            }else {
                return "";
            }
        }
}
